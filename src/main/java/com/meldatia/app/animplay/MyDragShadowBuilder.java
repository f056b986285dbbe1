package com.meldatia.app.animplay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Builds a drag shadow drawn as the view scaled by a fixed factor, with the touch point at its
 * centre.
 */
public class MyDragShadowBuilder extends View.DragShadowBuilder
{
    private float mScale;
    private Point mShadowSize;    // Shadow size computed in onProvideShadowMetrics()
    private View view;

    public MyDragShadowBuilder(View v, float scale)
    {
        super(v);
        view = v;
        // Sets the scale to the constructor argument
        mScale = scale;
    }

    // Defines a callback that sends the drag shadow dimensions and touch point back to the system.
    @Override
    public void onProvideShadowMetrics(Point size, Point touch)
    {
        int width, height;

        width = (int) ((getView().getWidth()) * mScale);
        height = (int) (getView().getHeight() * mScale);
        size.set(width, height);
        // onDrawShadow reads this, so it relies on the system calling onProvideShadowMetrics
        // first.
        mShadowSize = size;
        touch.set(width / 2, height / 2);
    }

    /**
     * Sizes are truncated to int: a 101 px wide view at 0.5 gives a 50 px shadow and a canvas
     * scale of 50/101.
     */
    @Override
    public void onDrawShadow(Canvas canvas)
    {
        // Scales the canvas so that it matches the size specified in onProvideShadowMetrics().
        canvas.scale(
                (float) mShadowSize.x / getView().getWidth(),
                (float) mShadowSize.y / getView().getHeight());

        // Draws the view in the scaled Canvas
        getView().draw(canvas);
    }
}
