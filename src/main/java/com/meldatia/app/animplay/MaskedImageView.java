/*
 * Image view that can clip its drawing to a polygon or an oval whose points are stored as
 * fractions of the view's width and height. On draw, the points are scaled to the current size and
 * turned into a path. That path is rendered into an alpha mask bitmap. The image is then drawn
 * into an offscreen layer, and the mask erases everything outside the shape. Changing the points,
 * the smoothing or the oval mode drops the path, so the next draw rebuilds both path and mask.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class MaskedImageView extends AppCompatImageView {

    public long duration;
    public Uri imageUri;
    public int maxDelay;
    public String extension;

    // mask stuff
    private List<PointF> percentPoints;
    private Path path = null; // this is generated from the above points and the current screen dimensions, when a screen is drawn
    /**
     * Corner radius in pixels for smoothed polygon corners, read from a dimension resource.
     */
    private int polyWidth;
    private boolean smooth = true;
    private Paint maskPaint;
    private Paint clearPaint;
    private Bitmap mask;
    private boolean isBoxCrop;
    private boolean isOvalCrop;

    Context context;




    public MaskedImageView(Context context) {
        super(context);
        init(context);
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Makes sure onDraw, where the mask is applied, gets called.
        this.setWillNotDraw(false);

        polyWidth = context.getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);

        initPaint();

    }

    /**
     * DST_OUT removes the layer wherever the mask is opaque, which is outside the shape. Corner
     * rounding is skipped in oval mode, and both paints are rebuilt whenever smoothing or oval
     * mode changes.
     */
    public void initPaint() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_OUT ) );

        // to clear the mask, we will need this mask paint
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );

        if (smooth && !isOvalCrop) {
            maskPaint.setPathEffect(new CornerPathEffect(polyWidth ));
            clearPaint.setPathEffect(new CornerPathEffect(polyWidth ));
        }
    }

    public int getIndex() {
        // The tag may hold any object, but its string form must parse as an int, otherwise
        // NumberFormatException is thrown.
        return Integer.parseInt(this.getTag(R.id.TAG_INDEX).toString());
    }

    public Bitmap getThumb() {
        return (Bitmap) this.getTag(R.id.TAG_THUMB);
    }

    public int getBkgColor() {
        // The cast unboxes, so the tag must hold an Integer.
        return (int) this.getTag(R.id.TAG_BKGCOLOR);
    }

    public boolean isBoxCrop() {
        return isBoxCrop;
    }

    public void setBoxCrop(boolean boxCrop) {
        this.isBoxCrop = boxCrop;
    }

    public boolean isOvalCrop() {
        return isOvalCrop;
    }

    public void setOvalCrop(boolean ovalCrop) {
        this.isOvalCrop = ovalCrop;
        // reset the path
        path = null;
        initPaint();
        invalidate();
    }

    public boolean isLoaded() {
        return this.getDrawable() != null;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
        // reset the path
        path = null;
        initPaint();
        invalidate();
    }

    public void setPercentPoints(List<PointF> percentPoints) {
        if (percentPoints == null) {
            clearPoints();
            return;
        }

        // The list is copied, so later changes to the caller's list are not seen, though the
        // PointF objects themselves are shared.
        this.percentPoints = new ArrayList<>();
        this.percentPoints.addAll(percentPoints);

        // reset the path
        path = null;
        invalidate();
    }

    public List<PointF> getPercentPoints() {
        return this.percentPoints;
    }

    private void updatePath() {
        // initialize the path
        path = null;
        int w = this.getWidth();
        int h = this.getHeight();
        // With no size yet or no points, the path stays null and no mask is built.
        if (w == 0 || h == 0 || percentPoints == null) {
            return;
        }

        List<PointF> points = new ArrayList<>();
        for (PointF p: this.percentPoints) {
            points.add(new PointF(p.x * w, p.y * h));
        }


        path = new Path();

        if (isOvalCrop) {
            // Oval mode reads points 0 and 4 as opposite corners of the bounding box, so at least
            // five points are needed. For example, (0.1, 0.2) and (0.9, 0.8) on a 200×100 view
            // give the box 20,20 to 180,80.
            RectF box = new RectF(points.get(0).x, points.get(0).y, points.get(4).x, points.get(4).y);
            path.addOval(box, Path.Direction.CW);
        } else {
            PointF p = points.get(0);
            path.moveTo(p.x, p.y);
            for (int i = 1; i < points.size(); i++) {
                p = points.get(i);
                path.lineTo(p.x, p.y);
            }
            path.close();
        }

        // The mask starts opaque white, and clearing the path leaves it transparent inside the
        // shape. extractAlpha then keeps only the alpha: opaque outside, transparent inside.
        mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.WHITE);

        // draw the path screen shape. clearPaint will make the regions transparent
        canvas.drawPath(path, clearPaint);

        // extract the alpha
        mask = mask.extractAlpha();
    }


    /**
     * Copies the rendered view and reports true only where the alpha is exactly 0; a missing cache
     * or a point outside the bitmap gives false. The shift keeps the alpha byte, which comes out
     * negative for high alpha but is 0 only when the alpha is 0.
     */
    public boolean isTransparentPixel(int x, int y){
        setDrawingCacheEnabled(true);

        // The cache is null when the view is too big for it.
        Bitmap drawingCache = getDrawingCache();
        if (drawingCache != null) drawingCache = Bitmap.createBitmap(drawingCache);
        setDrawingCacheEnabled(false);

        if(drawingCache == null) return false;

        int width = drawingCache.getWidth();
        int height = drawingCache.getHeight();

        if((x < 0) || (y < 0) || (x >= width) || (y >= height))
            return false;

        int pixel = drawingCache.getPixel(x, y);
        if((pixel>>24) == 0x00){
            return true;
        } else {
            return false;
        }
    }

    public void clearPoints() {
        // Unlike resetMask, this keeps the old mask bitmap and does not request a redraw.
        percentPoints = null;
        path = null;
    }

    public void resetMask()
    {
        clearPoints();
        mask = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is built lazily on the first draw after a reset, once the view size is known.
        if (path == null) {
            if (percentPoints == null) {
                // no points, so draw without a mask
                super.onDraw(canvas);
                return;
            }

            updatePath();
        }


        // The offscreen layer limits the DST_OUT erase to this view's own pixels, so whatever is
        // behind the view shows through outside the shape.
        int count = canvas.saveLayer(0, 0, canvas.getWidth()-1, canvas.getHeight()-1 , null, Canvas.ALL_SAVE_FLAG);
        //Draw image on the bitmap
        super.onDraw(canvas);
        //final paint to mask out based on our shape. by default
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(count);
    }



}
