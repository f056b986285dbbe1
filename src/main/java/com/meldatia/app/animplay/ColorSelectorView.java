package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * View laid over the Color Eraser's image. Tapping the image picks the colour of the crop bitmap
 * under the finger, with the tolerance in force; tapping a picked point again removes it.
 *
 * Its caller sizes it wider than the image by one polygonViewCircleWidth on each side and taller
 * by one in all, so markers at the edges stay whole; the parent may clip that width. The image is
 * taken to be centred in it; positions are kept as fractions of the image size.
 */
public class ColorSelectorView extends View {

    /**
     * Tolerance given to newly picked colours, set from the tolerance popup.
     */
    public static int gTolerance = 12;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(ArrayList<ColorPointer> colors);
    }

    private ArrayList<ColorPointer> pointers = new ArrayList<>();
    private Bitmap cropBitmap;
    private OnSelectionChangedListener onSelectionChangedListener;
    private int polyWidth, dotRadius;
    private Paint fillPaint, linePaint, outerPaint;

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        polyWidth = context.getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        dotRadius = context.getResources().getDimensionPixelSize(R.dimen.polygonViewDotRadius);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.polygonViewLineWidth));
        linePaint.setColor(ContextCompat.getColor(context, R.color.polygonViewLineColor));

        outerPaint = new Paint(linePaint);
        outerPaint.setColor(ContextCompat.getColor(context, R.color.polygonViewColor));
    }

    public void setCropBitmap(Bitmap cropBitmap) {
        this.cropBitmap = cropBitmap;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    /**
     * The picked colours in the order they were tapped, as a new list.
     */
    public ArrayList<ColorPointer> getSelectedColors() {
        return new ArrayList<>(pointers);
    }

    public void clear() {
        pointers.clear();
        selectionChanged();
    }

    /**
     * Picks the colours at the given fractions of the image size, replacing the selection. Null
     * leaves the selection as it is.
     */
    public void setPercentPoints(List<PointF> points) {
        if (points == null || cropBitmap == null) {
            return;
        }
        pointers.clear();
        for (PointF point : points) {
            pointers.add(new ColorPointer(new PointF(point.x, point.y), getColorAt(point), gTolerance));
        }
        selectionChanged();
    }

    private void selectionChanged() {
        invalidate();
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(getSelectedColors());
        }
    }

    // The image area: the size the caller asked for less the margins, centred in the view as
    // laid out (a parent narrower than the asked size clips the view, not the image).
    private float getImageLeft() {
        return (getWidth() - getImageWidth()) / 2f;
    }

    private float getImageTop() {
        return (getHeight() - getImageHeight()) / 2f;
    }

    private float getImageWidth() {
        return getLayoutParams().width - 2 * polyWidth;
    }

    private float getImageHeight() {
        return getLayoutParams().height - polyWidth;
    }

    private int getColorAt(PointF percentPoint) {
        int x = Math.min(cropBitmap.getWidth() - 1, Math.max(0, (int) (percentPoint.x * cropBitmap.getWidth())));
        int y = Math.min(cropBitmap.getHeight() - 1, Math.max(0, (int) (percentPoint.y * cropBitmap.getHeight())));
        return cropBitmap.getPixel(x, y);
    }

    /**
     * Index of the picked point within polyWidth of (x, y) in view coordinates, the nearest if
     * several are; -1 if none is.
     */
    private int getNearestPointerIndex(float x, float y) {
        int index = -1;
        double minDist = polyWidth;
        for (int i = 0; i < pointers.size(); i++) {
            PointF p = pointers.get(i).getPercentPoint();
            double dist = Math.hypot(x - (getImageLeft() + p.x * getImageWidth()), y - (getImageTop() + p.y * getImageHeight()));
            if (dist <= minDist) {
                minDist = dist;
                index = i;
            }
        }
        return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cropBitmap == null || getImageWidth() <= 0 || getImageHeight() <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int index = getNearestPointerIndex(event.getX(), event.getY());
                if (index != -1) {
                    pointers.remove(index);
                    selectionChanged();
                    return true;
                }
                PointF percentPoint = new PointF((event.getX() - getImageLeft()) / getImageWidth(),
                        (event.getY() - getImageTop()) / getImageHeight());
                // A tap on the margin around the image picks nothing.
                if (percentPoint.x < 0 || percentPoint.x > 1 || percentPoint.y < 0 || percentPoint.y > 1) {
                    return true;
                }
                pointers.add(new ColorPointer(percentPoint, getColorAt(percentPoint), gTolerance));
                selectionChanged();
                return true;
        }
        return true;
    }

    /**
     * Each picked point is a dot of its colour (drawn opaque) ringed by the line colour, inside a
     * circle of diameter polyWidth in the polygon colour.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ColorPointer pointer : pointers) {
            float cx = getImageLeft() + pointer.getPercentPoint().x * getImageWidth();
            float cy = getImageTop() + pointer.getPercentPoint().y * getImageHeight();
            fillPaint.setColor(pointer.getColor() | 0xFF000000);
            canvas.drawCircle(cx, cy, dotRadius, fillPaint);
            canvas.drawCircle(cx, cy, dotRadius, linePaint);
            canvas.drawCircle(cx, cy, polyWidth / 2f, outerPaint);
        }
    }
}
