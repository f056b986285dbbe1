package com.meldatia.app.animplay;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a two-finger pinch on a view and reports the change of span (scale), of the vector
 * between the fingers (rotation) and of their midpoint (focus).
 *
 * Unlike android.view.ScaleGestureDetector, the view is passed along to the listener, and the
 * previous state is kept until onScale returns true. A listener returning false therefore gets
 * every step measured from where the pinch began.
 */
public class ScaleGestureDetector {

    private final SimpleOnScaleGestureListener mListener;
    private boolean mInProgress = false;

    // The two tracked pointers are the first two fingers down; they keep their ids while moving.
    private int mFirstPointerId;
    private int mSecondPointerId;

    private float mFocusX;
    private float mFocusY;
    private final Vector2D mCurrSpanVector = new Vector2D();
    private final Vector2D mPrevSpanVector = new Vector2D();

    /**
     * Listener for pinch steps. onScaleBegin returns whether the gesture is accepted; onScale
     * returns whether this step becomes the new reference for the next one.
     */
    public static class SimpleOnScaleGestureListener {

        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            return true;
        }

        public boolean onScale(View view, ScaleGestureDetector detector) {
            return false;
        }
    }

    public ScaleGestureDetector(SimpleOnScaleGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the pinch; what remains is a one-finger drag.
                mInProgress = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress && event.getPointerCount() >= 2) {
                    mFirstPointerId = event.getPointerId(0);
                    mSecondPointerId = event.getPointerId(1);
                    updateCurrent(event);
                    mPrevSpanVector.set(mCurrSpanVector);
                    mInProgress = mListener.onScaleBegin(view, this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    updateCurrent(event);
                    if (mListener.onScale(view, this)) {
                        mPrevSpanVector.set(mCurrSpanVector);
                    }
                }
                break;
        }
        return true;
    }

    private void updateCurrent(MotionEvent event) {
        int first = event.findPointerIndex(mFirstPointerId);
        int second = event.findPointerIndex(mSecondPointerId);
        float x0 = event.getX(first);
        float y0 = event.getY(first);
        float x1 = event.getX(second);
        float y1 = event.getY(second);
        mFocusX = (x0 + x1) / 2;
        mFocusY = (y0 + y1) / 2;
        mCurrSpanVector.set(x1 - x0, y1 - y0);
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Midpoint between the two fingers in the coordinates of the last event.
     */
    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    /**
     * Current finger distance over the reference distance; 1 while the reference span is zero.
     */
    public float getScaleFactor() {
        float prevSpan = mPrevSpanVector.length();
        if (prevSpan == 0) {
            return 1.0f;
        }
        return mCurrSpanVector.length() / prevSpan;
    }

    /**
     * Vector from the first finger to the second, in the coordinates of the last event.
     */
    public Vector2D getCurrentSpanVector() {
        return mCurrSpanVector;
    }
}
