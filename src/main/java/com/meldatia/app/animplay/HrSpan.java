/*
 * Span that hides the text it covers and draws a horizontal rule across the full canvas width at
 * the vertical middle of its line. HtmlTagHandler attaches it for <hr>.
 */
package com.meldatia.app.animplay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class HrSpan extends ReplacementSpan {

    private int strokeWidthPx;

    public HrSpan(int strokeWidthPx) {
        super();
        this.strokeWidthPx = strokeWidthPx;
    }

    /**
     * Returning 0 gives the replaced characters no width, so no visible text is laid out where the
     * rule sits.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                   Paint.FontMetricsInt fm) {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidthPx);

        // For a line with top 40 and bottom 80, the rule is drawn at y 60. The x argument is
        // ignored, so the rule always starts at the left edge.
        int centerY = (top + bottom) / 2;
        canvas.drawLine(0, centerY, canvas.getWidth(), centerY, paint);
    }
}
