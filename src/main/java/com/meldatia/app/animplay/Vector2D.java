package com.meldatia.app.animplay;

import android.graphics.PointF;

/**
 * A 2D vector, such as the span between two fingers. set(Vector2D) comes from PointF.
 */
public class Vector2D extends PointF {

    public Vector2D() {
        super();
    }

    /**
     * Angle in degrees that turns vector1 onto vector2, in -180..180. With y pointing down a
     * positive angle is clockwise, the same sense as View.setRotation: (1, 0) to (0, 1) gives 90.
     */
    public static float getAngle(Vector2D vector1, Vector2D vector2) {
        double degrees = Math.toDegrees(Math.atan2(vector2.y, vector2.x) - Math.atan2(vector1.y, vector1.x));
        if (degrees > 180.0) {
            degrees -= 360.0;
        } else if (degrees < -180.0) {
            degrees += 360.0;
        }
        return (float) degrees;
    }
}
