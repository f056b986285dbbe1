/*
 * Dims its child views with translucent black and cuts a polygon, or a rectangle with an inscribed
 * oval, out of the dimming, with round handles drawn at each vertex that the user can drag. Handle
 * positions live in Pointer objects in pixels, relative to an origin inset by half of polyWidth:
 * getPoints shifts them back for drawing, and getPercentPoints and setPercentPoints convert them
 * to and from fractions of the usable area. init builds the pointers, and reset, called from
 * onSizeChanged, lays them evenly around the border. In box mode, four Line objects tie eight
 * pointers together so that dragging keeps the shape rectangular. onTouchEvent picks the nearest
 * handle on down, moves it on move, and redraws.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PolygonView extends FrameLayout {
    /**
     * When true and the crop is not oval, the outline and mask corners are rounded with a
     * CornerPathEffect of radius polyWidth.
     */
    private boolean smooth = true;
    /**
     * Counts the corners at both ends of a side, so the pointer total is (n - 1) * 4: 5 gives 16
     * and 3 gives 8.
     */
    private int numPointsPerSide = 5;
    public boolean isBoxCrop = false;
    public boolean isOvalCrop = false;
    /**
     * Filled only by makeBoxCropped, so in every other mode dragging moves a single pointer
     * freely.
     */
    private ArrayList<Line> mLines = new ArrayList<>();
    private Paint paint, linePaint, maskPaint;
    /**
     * Pixel positions built by the last setPercentPoints call; a null argument sets this back to
     * null.
     */
    private List<PointF> pixelPoints;
    /**
     * polyWidth is the handle width: pointer coordinates are offset by half of it, and the usable
     * area is the view size minus all of it.
     */
    private int polyWidth, polyColor, dotRadius, polyLineWidth, polyLineColor;
    private ArrayList<Pointer> pointers;
    protected Context context;
    private PolygonView polygonView;
    PointF DownPT = new PointF(); // Touch position of the last handled event
    PointF StartPT = new PointF(); // Position of the dragged pointer
    /**
     * Index of the pointer being dragged, or -1 when no drag is in progress.
     */
    private int dragIndex = -1;

    public PolygonView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PolygonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Re-run from setNumPointsPerSide, so it replaces every Pointer with a fresh one at (0, 0) and
     * rebuilds the paints.
     */
    private void init() {
        polygonView = this;
        polyWidth = context.getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        dotRadius = context.getResources().getDimensionPixelSize(R.dimen.polygonViewDotRadius);
        polyLineWidth = context.getResources().getDimensionPixelSize(R.dimen.polygonViewLineWidth);
        polyColor = ContextCompat.getColor(context, R.color.polygonViewColor);
        polyLineColor = ContextCompat.getColor(context, R.color.polygonViewLineColor);
        initPaint();
        pointers = new ArrayList<>();
        // Each side contributes its corners except the closing one, which the next side starts
        // with, giving (numPointsPerSide - 1) * 4 pointers.
        for (int i = 0; i < (numPointsPerSide - 1) * 4; i++) {
            pointers.add(new Pointer());
        }
    }

    /**
     * An unchanged count returns early, so pointers and their positions survive repeated calls
     * with the same value.
     */
    public void setNumPointsPerSide(int numPointsPerSide) {
        if (numPointsPerSide == this.numPointsPerSide) {
            return;
        }
        this.numPointsPerSide = numPointsPerSide;
        init();
        reset();
    }

    /**
     * Three per side gives eight pointers: corners sit at the even indices 0, 2, 4 and 6 and
     * midpoints at the odd ones, so the lines are top 0-1-2, right 2-3-4, bottom 4-5-6 and left
     * 6-7-0.
     */
    public void makeBoxCropped() {
        setNumPointsPerSide(3);
        isBoxCrop = true;
        mLines.clear();
        mLines.add(new Line(pointers.get(0), pointers.get(1), pointers.get(2), true));
        mLines.add(new Line(pointers.get(2), pointers.get(3), pointers.get(4), false));
        mLines.add(new Line(pointers.get(4), pointers.get(5), pointers.get(6), true));
        mLines.add(new Line(pointers.get(6), pointers.get(7), pointers.get(0), false));
        // The paints are rebuilt so that their path effects match the current flags.
        initPaint();
        polygonView.invalidate();
    }

    /**
     * Reuses the eight box pointers; isOvalCrop is set before initPaint so that the oval gets no
     * corner rounding.
     */
    public void makeOvalCropped() {
        makeBoxCropped();
        isOvalCrop = true;
        initPaint();
        polygonView.invalidate();
    }

    /**
     * Keeps the eight pointers and leaves isOvalCrop as it was; only the line links and the box
     * flag are dropped.
     */
    public void clearBoxCropped() {
        isBoxCrop = false;
        mLines.clear();
        initPaint();
        polygonView.invalidate();
    }

    public void clearOvalCropped() {
        isBoxCrop = false;
        isOvalCrop = false;
        mLines.clear();
        initPaint();
        polygonView.invalidate();
    }

    /**
     * Inverts (n - 1) * 4 with integer division: 16 gives 5 per side and 8 gives 3, while 10 also
     * gives 3, that is, eight pointers.
     */
    public void setNumPoints(int numPoints) {
        setNumPointsPerSide(numPoints / 4 + 1);
    }

    public int getNumPointsPerSide() {
        return numPointsPerSide;
    }

    public int getNumPoints() {
        return pointers.size();
    }

    /**
     * Holds line properties
     */
    class Line {
        public Pointer start, mid, end;
        public boolean horizontal;

        public Line(Pointer start, Pointer mid, Pointer end, boolean horizontal) {
            this.start = start;
            this.mid = mid;
            this.end = end;
            this.horizontal = horizontal;
        }

        /**
         * Compares by identity, so only the very Pointer objects the line was built from match.
         */
        public boolean contains(Pointer p) {
            return (p == start || p == mid || p == end);
        }

        /**
         * For a horizontal line, all three points take p's y and the midpoint's x is re-centred;
         * for example, with start (0, 0) and end (100, 0), dragging start to y = 20 gives end
         * (100, 20) and mid (50, 20).
         */
        public void alignWith(Pointer p) {
            if (!contains(p)) {
                return;
            }
            if (horizontal) {
                start.setY(p.y);
                mid.setXY((start.x + end.x) / 2, p.y);
                end.setY(p.y);
            } else {
                start.setX(p.x);
                mid.setXY(p.x, (start.y + end.y) / 2);
                end.setX(p.x);
            }
        }

        public void adjustMid() {
            mid.setXY((start.x + end.x) / 2, (start.y + end.y) / 2);
        }
    }

    /**
     * Draggable point of the polygon
     */
    class Pointer {
        int index;
        float x;
        float y;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        public void setXY(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
        initPaint();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped, because the default layout divides the width and height among
        // the sides.
        if (w > 0 && h > 0) {
            reset();
        }
    }

    public void reset() {
        if (getWidth() > 0 && getHeight() > 0) {
            setPoints(getDefaultPoints());
            polygonView.invalidate();
        }
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(polyColor);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(polyLineWidth);
        linePaint.setColor(polyLineColor);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (smooth && !isOvalCrop) {
            linePaint.setPathEffect(new CornerPathEffect(polyWidth));
            maskPaint.setPathEffect(new CornerPathEffect(polyWidth));
        }
    }

    /**
     * With a width of 620, a height of 420, polyWidth 20 and 5 per side, the usable area is 600 by
     * 400 and the steps are 150 and 100: the top is (0,0) to (450,0), the right is (600,0) to
     * (600,300), the bottom runs back from (600,400), and the left climbs from (0,400) to (0,100).
     */
    public List<PointF> getDefaultPoints() {
        int halfPolyWidth = polyWidth / 2;
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        int usableWidth = totalWidth - 2 * halfPolyWidth;
        int usableHeight = totalHeight - 2 * halfPolyWidth;
        // numPointsPerSide must be at least 2, since a step count of zero would make the divisions
        // below fail.
        int stepsPerSide = numPointsPerSide - 1;
        // Integer division can leave the last column short of the right edge by the remainder.
        int distanceWidth = (usableWidth / stepsPerSide);
        int distanceHeight = (usableHeight / stepsPerSide);

        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < stepsPerSide; i++) {
            points.add(new PointF(distanceWidth * i, 0));
        }
        for (int i = 0; i < stepsPerSide; i++) {
            points.add(new PointF(distanceWidth * stepsPerSide, distanceHeight * i));
        }
        for (int i = stepsPerSide; i > 0; i--) {
            points.add(new PointF(distanceWidth * i, distanceHeight * stepsPerSide));
        }
        for (int i = stepsPerSide; i > 0; i--) {
            points.add(new PointF(0, distanceHeight * i));
        }
        return points;
    }

    /**
     * Adds half the handle width back, so that the points are the handle centres in view
     * coordinates.
     */
    private List<PointF> getPoints() {
        List<PointF> points = new ArrayList<>();
        int halfPolyWidth = polyWidth / 2;
        for (Pointer pointer : pointers) {
            points.add(new PointF(pointer.getX() + halfPolyWidth, pointer.getY() + halfPolyWidth));
        }
        return points;
    }

    /**
     * Reads one entry per pointer, so a list shorter than the pointer list throws; a longer one
     * has its extra entries ignored.
     */
    private void setPoints(List<PointF> points) {
        for (int i = 0; i < pointers.size(); i++) {
            pointers.get(i).setXY(points.get(i).x, points.get(i).y);
        }
    }

    /**
     * Get crop points
     */
    public List<PointF> getPercentPoints() {
        List<PointF> points = new ArrayList<>();
        float wid = getWidth() - polyWidth;
        float hei = getHeight() - polyWidth;
        for (int i = 0; i < pointers.size(); i++) {
            points.add(new PointF(pointers.get(i).getX() / wid, pointers.get(i).getY() / hei));
        }
        return points;
    }

    /**
     * Find crop rectangle
     */
    public RectF getCropPercentRect() {
        // Outside box mode, the crop is the whole area.
        if (!isBoxCrop) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        List<PointF> pts = getPercentPoints();
        // In the eight-point layout, index 0 is the top-left corner and index 4 is the
        // bottom-right one.
        PointF ptA = pts.get(0);
        PointF ptB = pts.get(4);
        return new RectF(ptA.x, ptA.y, ptB.x, ptB.y);
    }

    /**
     * Set crop rectangle
     */
    public void setCropPercentRect(RectF cropRect) {
        if (!isBoxCrop) {
            return;
        }
        ArrayList<PointF> pts = new ArrayList<>();
        float midX = (cropRect.left + cropRect.right) / 2f;
        float midY = (cropRect.bottom + cropRect.top) / 2f;
        pts.add(new PointF(cropRect.left, cropRect.top));
        pts.add(new PointF(midX, cropRect.top));
        pts.add(new PointF(cropRect.right, cropRect.top));
        pts.add(new PointF(cropRect.right, midY));
        pts.add(new PointF(cropRect.right, cropRect.bottom));
        pts.add(new PointF(midX, cropRect.bottom));
        pts.add(new PointF(cropRect.left, cropRect.bottom));
        pts.add(new PointF(cropRect.left, midY));
        setPercentPoints(pts);
    }

    /**
     * Set points
     */
    public void setPercentPoints(List<PointF> points) {
        // A null argument leaves the pointers where they are.
        if (points == null) {
            pixelPoints = null;
            return;
        }
        // A different count rebuilds the pointer list to match.
        setNumPoints(points.size());

        // Multiplying by the usable extent reverses getPercentPoints, so 0.5 across a usable width
        // of 600 becomes 300.
        float wid = getWidth() - polyWidth;
        float hei = getHeight() - polyWidth;

        this.pixelPoints = new ArrayList<>();
        for (PointF point : points) {
            this.pixelPoints.add(new PointF(point.x * wid, point.y * hei));
        }
        // If applying the points fails, the border layout from getDefaultPoints is used instead.
        try {
            setPoints(this.pixelPoints);
        } catch (Exception ex) {
            setPoints(getDefaultPoints());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The dim colour and the mask go into a separate layer, so that DST_OUT clears only this
        // layer's pixels inside the path, including any children drawn there, and leaves what lies
        // beneath transparent.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(0x99000000);
        super.dispatchDraw(canvas);
        List<PointF> points = getPoints();
        Path path = new Path();
        if (isOvalCrop) {
            // The rectangle from corners 0 and 4 is stroked as a frame, and the oval inside it
            // becomes the cut-out path.
            RectF rectF = new RectF(points.get(0).x, points.get(0).y, points.get(4).x, points.get(4).y);
            canvas.drawRect(rectF, linePaint);
            path.addOval(rectF, Path.Direction.CW);
        } else {
            PointF start = points.get(0);
            path.moveTo(start.x, start.y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            path.close();
        }
        canvas.drawPath(path, maskPaint);
        // The outline is stroked after the mask, so it is not erased.
        canvas.drawPath(path, linePaint);
        canvas.restoreToCount(sc);
        // The handles are drawn after the layer is restored, so the mask never cuts them.
        int halfPolyWidth = polyWidth / 2;
        for (Pointer pointer : pointers) {
            canvas.drawCircle(pointer.getX() + halfPolyWidth, pointer.getY() + halfPolyWidth, dotRadius, paint);
        }
    }

    /**
     * Find near pointer
     */
    private int getNearestPointerIndex(float x, float y) {
        int curIndex = -1;
        // Touch radius is half the width per point: width 600 with 5 per side gives 60 px.
        int dragRadius = (getWidth() / numPointsPerSide) / 2;
        int halfPolyWidth = polyWidth / 2;

        double minDist = 1E7;
        // Shifts the touch into pointer coordinates, which are inset by half the handle width.
        x -= halfPolyWidth;
        y -= halfPolyWidth;
        int i = 0;
        for (Pointer pointer : pointers) {
            double dist = Math.hypot(x - pointer.getX(), y - pointer.getY());
            if (dist < minDist) {
                minDist = dist;
                curIndex = i;
            }
            i++;
        }
        // A touch farther than the drag radius from every handle returns -1, so it starts no drag.
        if (minDist > dragRadius) {
            return -1;
        }
        return curIndex;
    }


    /**
     * Calculate touch pointer
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Pointer pointer;
        int i = -1;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                i = dragIndex = getNearestPointerIndex(event.getX(), event.getY());
                // Returning false on a miss means the view receives no later events of that
                // gesture.
                if (i == -1) return false;
                pointer = pointers.get(i);
                DownPT = new PointF(event.getX(), event.getY());
                StartPT = new PointF(pointer.getX(), pointer.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex == -1) return false;
                pointer = pointers.get(dragIndex);
                // Movement is taken relative to the previous event and added to the pointer's last
                // accepted position.
                PointF mv = new PointF(event.getX() - DownPT.x, event.getY() - DownPT.y);
                float x = StartPT.x + mv.x;
                float y = StartPT.y + mv.y;

                // Keeps the handle inside the view: each coordinate must be at least 0 and below
                // the size minus polyWidth.
                if (x >= 0 && x < polygonView.getWidth() - polyWidth &&
                        y >= 0 && y < polygonView.getHeight() - polyWidth) {
                    pointer.setXY(x, y);
                    StartPT = new PointF(pointer.getX(), pointer.getY());

                    // The loop aligns the dragged pointer's lines; for example, dragging corner 0
                    // moves the y of pointers 1 and 2 and the x of 6 and 7.
                    if (isBoxCrop) {
                        // Every line re-centres its midpoint once all lines are aligned, so mids
                        // follow corners moved on neighbouring lines.
                        for (Line line : mLines) {
                            line.alignWith(pointer);
                        }
                        for (Line line : mLines) {
                            line.adjustMid();
                        }
                    }
                }
                // This runs even when a move is rejected, so finger motion outside the bounds is
                // dropped rather than applied later.
                DownPT = new PointF(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Ends the drag; the method returns before the redraw at the end.
                dragIndex = -1;
                return false;
        }
        polygonView.invalidate();
        return true;
    }
}
