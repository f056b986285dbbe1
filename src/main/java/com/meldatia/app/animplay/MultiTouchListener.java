/*
 * Turns touch events on a view into drag, pinch-zoom and twist-rotate changes to that view's
 * translation, scale, rotation and pivot. onTouch first feeds every event to a double-tap detector
 * and a scale detector, then handles one-finger dragging itself. The scale detector's listener
 * builds a TransformInfo and passes it to move. Dragging and pinching share the view's own
 * properties as state, and a drag is skipped while the scale detector reports a gesture in
 * progress. The public flags and limits are read on each event, and MainActivity's static switches
 * further gate which scale axes and rotation move applies.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public class MultiTouchListener implements View.OnTouchListener
{
    // These member variables are used to set the specific transformation features of the touch listener.
    // They can be set through the public member functions.
    public boolean isRotateEnabled = true;
    public boolean isTranslateEnabled = true;
    /**
     * When true, this replaces the isTranslateEnabled check in onTouch, and one-finger dragging
     * happens only while the view's scale differs from exactly 1.0 on either axis.
     */
    public boolean isTranslateOnZoomEnabled = false;  // Find out if translations allowed only in zoomed case
    public boolean isScaleEnabled = true;
    /**
     * Bounds for the view's scale factor, applied after multiplying: a current scale of 8 times a
     * pinch factor of 1.5 gives 12, which move stores as 10.
     */
    public float minimumScale = .1f;
    public float maximumScale = 10.0f;

    // These member variables are private and are used only internally by the listener class
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Touch point in the view's local coordinates, saved on ACTION_DOWN or taken from the
     * remaining finger when the tracked one lifts; moves are measured against it, not against the
     * previous move.
     */
    private float mPrevX, mPrevY;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    private Context context;
    private OnTouchedListener onTouchedListener;
    private OnDoubleTapListener onDoubleTapListener;
    /**
     * Holds the ID rather than the index of the dragging finger, because pointer indices shift as
     * fingers go down and up; it is INVALID_POINTER_ID when no drag is active.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * While true, onTouch casts the view to MaskedImageView on every down, so the listener must
     * then be attached only to that type or the cast throws ClassCastException.
     */
    public boolean isTransparentAreaTouchEnabled = true;      // If mask allows  Touches

    // Touch event callback interface
    public interface OnTouchedListener
    {
        public void onTouched();
    }

    // Double Tap event callback interface
    public interface OnDoubleTapListener
    {
        public void onDoubleTap();
    }

    // This class describes the transformations that needs to be done on the surface based on the motion events.
    private class TransformInfo
    {
        public TransformInfo()
        {
        }

        /**
         * Deltas are added to, or for scale multiplied into, the view's current values; the pivot
         * is in local coordinates, and the limits are copied in so that move can stay static.
         */
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public float deltaAngle;
        public float pivotX;
        public float pivotY;
        public float minimumScale;
        public float maximumScale;
    }

    public MultiTouchListener(Context context, OnTouchedListener onTouchedListener, OnDoubleTapListener onDoubleTapListener)
    {
        this.context = context;
        this.onTouchedListener = onTouchedListener;
        this.onDoubleTapListener = onDoubleTapListener;
        mScaleGestureDetector = new ScaleGestureDetector(new ScaleGestureListener());
        mGestureDetector = new GestureDetectorCompat(context, new MyGestureListener());
    }

    // Applies the pivot, translation, clamped scale and rotation described by info to the view,
    // honouring the scale and rotation switches in MainActivity.
    private static void move(View view, TransformInfo info)
    {
        // The pivot is moved first so the scaling and rotation below turn around the gesture's
        // focus point rather than the previous pivot.
        computeRenderOffset(view, info.pivotX, info.pivotY);
        adjustTranslation(view, info.deltaX, info.deltaY);

        // Each axis multiplies its own current scale by the same factor and is clamped separately,
        // so the axes can differ if one MainActivity switch was off earlier.
        float scaleX = Math.max(info.minimumScale, Math.min(info.maximumScale, view.getScaleX() * info.deltaScale));
        float scaleY = Math.max(info.minimumScale, Math.min(info.maximumScale, view.getScaleY() * info.deltaScale));

        if(MainActivity.allowScaleX)
            view.setScaleX(scaleX);
        if(MainActivity.allowScaleY)
            view.setScaleY(scaleY);

        // Rotation accumulates on the current angle and is wrapped by adjustAngle.
        if(MainActivity.allowRotation)
            view.setRotation(adjustAngle(view.getRotation() + info.deltaAngle));
    }

    private static void adjustTranslation(View view, float deltaX, float deltaY)
    {
        // The delta is in the view's local coordinates; mapping it as a vector applies the view's
        // scale and rotation but not its translation, so at scale 2 a local move of 10 becomes a
        // translation change of 20.
        float[] deltaVector = {deltaX, deltaY};
        view.getMatrix().mapVectors(deltaVector);
        view.setTranslationX(view.getTranslationX() + deltaVector[0]);
        view.setTranslationY(view.getTranslationY() + deltaVector[1]);
    }

    private static void computeRenderOffset(View view, float pivotX, float pivotY)
    {
        // Moving the pivot of a scaled or rotated view shifts where it is drawn, so the local
        // origin is mapped before and after and translation absorbs the difference: at scale 2,
        // pivot X 50 to 100 moves the origin from -50 to -100, so translationX grows by 50.
        if (view.getPivotX() == pivotX && view.getPivotY() == pivotY)
        {
            return;
        }

        float[] prevPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(prevPoint);
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        float[] currPoint = {0.0f, 0.0f};
        view.getMatrix().mapPoints(currPoint);

        float offsetX = currPoint[0] - prevPoint[0];
        float offsetY = currPoint[1] - prevPoint[1];

        view.setTranslationX(view.getTranslationX() - offsetX);
        view.setTranslationY(view.getTranslationY() - offsetY);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Let the detectors inspect all events.
        mGestureDetector.onTouchEvent(event);
        // Both detectors see the event before any early return below, so double taps and pinches
        // still work when dragging is off or a transparent touch is turned away.
        mScaleGestureDetector.onTouchEvent(view, event);

        if(isTranslateOnZoomEnabled)
        {
            // The comparison is exact, so any zoom on either axis, even 1.01 or 0.99, re-enables
            // dragging.
            if(view.getScaleX() == 1.0f && view.getScaleY() == 1.0f)
                return true;
        }
        else if(isTranslateEnabled == false)
            return true;

        final int action = event.getAction();
        // Masking drops the pointer-index bits so multi-finger actions such as ACTION_POINTER_UP
        // match their cases.
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                mPrevY = event.getY();

                // Fires on every down, before the transparency test, so it also fires for touches
                // that are then refused.
                if(onTouchedListener != null)
                    onTouchedListener.onTouched();

                if(isTransparentAreaTouchEnabled == true)
                {
                    MaskedImageView maskedImageView = (MaskedImageView) view;
                    // A transparent pixel returns false before the pointer ID is saved, so the
                    // touch is not reported as consumed and no drag starts from it.
                    if (maskedImageView.isTransparentPixel((int) mPrevX, (int) mPrevY))
                    {
                        Log.i("touchdebug", "Is Transparent " + mPrevX + ", " + mPrevY);
                        return false;
                    }
                }

                // Save the ID of this pointer
                mActivePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                final int pointerIndexMove = event.findPointerIndex(mActivePointerId);
                // findPointerIndex gives -1 when the tracked finger is not in this event, for
                // example while mActivePointerId is INVALID_POINTER_ID, and the move is ignored.
                if (pointerIndexMove != -1)
                {
                    final float xMove = event.getX(pointerIndexMove);
                    final float yMove = event.getY(pointerIndexMove);

                    if(!mScaleGestureDetector.isInProgress())
                    {
                        // Because the view moves under the finger, the finger's local position
                        // returns toward mPrevX/mPrevY once the view catches up, so measuring from
                        // the down point does not build up a growing offset.
                        adjustTranslation(view, xMove - mPrevX, yMove - mPrevY);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Extract the index of the pointer that left the touch sensor
                final int pointerIndexPointerUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndexPointerUp);
                if (pointerId == mActivePointerId)
                {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndexPointerUp == 0 ? 1 : 0;
                    mPrevX = event.getX(newPointerIndex);
                    mPrevY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                break;
        }

        // Every event that gets here is reported as consumed, including actions no case handles.
        return true;
    }

    /**
     * Wraps by at most one full turn: 190 becomes -170, -200 becomes 160, and values already
     * within -180..180 pass through.
     */
    private static float adjustAngle(float degrees)
    {
        if (degrees > 180.0f)
        {
            degrees -= 360.0f;
        }
        else if (degrees < -180.0f)
        {
            degrees += 360.0f;
        }

        return degrees;
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Focus at gesture start; it stays the pivot for the whole pinch, and the focus drifting
         * away from it becomes the translation.
         */
        private float mPivotX;
        private float mPivotY;
        /**
         * Set only in onScaleBegin, so each rotation delta is the angle from the starting finger
         * orientation to the current one, as Vector2D.getAngle computes it.
         */
        private Vector2D mPrevSpanVector = new Vector2D();

        @Override
        public boolean onScaleBegin(View view, ScaleGestureDetector detector)
        {
            mPivotX = detector.getFocusX();
            mPivotY = detector.getFocusY();
            mPrevSpanVector.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onScale(View view, ScaleGestureDetector detector)
        {
            TransformInfo info = new TransformInfo();
            // A disabled feature contributes its neutral value, 1 for scale and 0 for angle and
            // offsets, so move still runs and still re-pivots.
            info.deltaScale = isScaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.deltaAngle = isRotateEnabled ? Vector2D.getAngle(mPrevSpanVector, detector.getCurrentSpanVector()) : 0.0f;
            info.deltaX = isTranslateEnabled ? detector.getFocusX() - mPivotX : 0.0f;
            info.deltaY = isTranslateEnabled ? detector.getFocusY() - mPivotY: 0.0f;
            info.pivotX = mPivotX;
            info.pivotY = mPivotY;
            info.minimumScale = minimumScale;
            info.maximumScale = maximumScale;

            move(view, info);
            return false;
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Notifies the owner, and the detector's default result is still returned.
            if (onDoubleTapListener != null)
                onDoubleTapListener.onDoubleTap();
            return super.onDoubleTap(e);
        }
    }
}
