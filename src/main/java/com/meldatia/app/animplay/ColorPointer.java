package com.meldatia.app.animplay;

import android.graphics.PointF;

/**
 * A colour picked in the Color Eraser: where it was tapped, as fractions of the image size, the
 * colour of the image there, and the tolerance (colour distance in percent, see ColorDifference)
 * within which other pixels count as the same colour.
 */
public class ColorPointer {
    private PointF percentPoint;
    private int color;
    private int tolerance;

    public ColorPointer(PointF percentPoint, int color, int tolerance) {
        this.percentPoint = percentPoint;
        this.color = color;
        this.tolerance = tolerance;
    }

    public PointF getPercentPoint() {
        return percentPoint;
    }

    public int getColor() {
        return color;
    }

    public int getTolerance() {
        return tolerance;
    }
}
