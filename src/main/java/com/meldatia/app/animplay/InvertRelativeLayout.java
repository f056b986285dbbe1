package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that can draw itself upside down.
 */
public class InvertRelativeLayout extends RelativeLayout {

    private boolean inverted = false;

    public InvertRelativeLayout(Context context) {
        super(context);
    }

    public InvertRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvertRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isInverted() {
        return inverted;
    }

    /**
     * invalidate() redraws the view, so the flip shows without any other change.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        this.invalidate();
    }

    // A layout without a background skips onDraw, so the flip is applied where the children draw.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.inverted) {
            // Flip the canvas
            canvas.scale(1f, -1f, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        }
        // Draw everything else
        super.dispatchDraw(canvas);
    }
}
