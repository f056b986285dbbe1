package com.meldatia.app.animplay;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.PopupMenu;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends InAppAdActivity {
    Context context = this;
    Context popupContext = new ContextThemeWrapper(context, R.style.PopupMenuTheme);

    private RelativeLayout layoutMain;

    private boolean isCropDialogOn;

    private SharedPreferences sharedPreferences;
    private Bitmap cropBitmap;
    final String[] crop_titles;
    final int[] crop_icons;

    // Identifies a bitmap by its size and a handful of sampled pixels
    private String getBitmapSignature(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int w2 = w / 2;
        int h2 = h / 2;
        int w4 = w / 4;
        int h4 = h / 4;
        // Fifteen hex fields: width, height, the four corners, the centre, the four edge midpoints
        // and the four quarter points. A 400x300 bitmap starts "190 12c". Needs a width and height
        // of at least 1.
        String signature = String.format("%x %x %x %x %x %x %x %x %x %x %x %x %x %x %x",
                w,
                h,

                bitmap.getPixel(0, 0),
                bitmap.getPixel(w - 1, 0),
                bitmap.getPixel(0, h - 1),
                bitmap.getPixel(w - 1, h - 1),

                bitmap.getPixel(w2, h2),
                bitmap.getPixel(w2, 0),
                bitmap.getPixel(0, h2),
                bitmap.getPixel(w2, h - 1),
                bitmap.getPixel(w - 1, h2),

                bitmap.getPixel(w4, h4),
                bitmap.getPixel(w4 * 3, h4),
                bitmap.getPixel(w4 * 3, h4 * 3),
                bitmap.getPixel(w4, h4 * 3)
                );
        return signature;
    }



    private String pointsToString(List<PointF> points) {
        ArrayList<String> pts = new ArrayList<String>();
        // Produces space-separated "x,y" pairs, e.g. "0.5,0.25 1.0,0.0".
        for (PointF pointF : points) pts.add(pointF.x + "," + pointF.y);
        return TextUtils.join(" ", pts);
    }

    private List<PointF> stringToPoints(String str) {
        // Expects the pointsToString format. A token without a comma, or with a non-numeric part,
        // throws.
        String[] pts = str.split(" ");
        List<PointF> points = new ArrayList<PointF>();
        for (String pt :pts) {
            String[] coords = pt.split(",");
            points.add(new PointF(Float.parseFloat(coords[0]),Float.parseFloat(coords[1])));
        }
        return points;
    }

    // Writes the new entry first, followed by up to 299 older entries for other bitmaps
    private void saveCrop(Bitmap bitmap, List<PointF> points, boolean isBox, boolean isOval, boolean isSticker) {
        String sig = getBitmapSignature(bitmap);
        // One file per crop type; oval is checked before box. A free polygon with 12 points uses
        // cropdata_12.txt.
        String path = (isOval ? "cropdata_round" : isBox ? "cropdata_box" : isSticker ? "cropdata_color" : "cropdata_"+points.size()) + ".txt";
        File pointsFile = new File(getFilesDir(), path);
        try {
            ArrayList<String> lines = new ArrayList<String>();
            if (pointsFile.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(pointsFile));
                String l;
                int i = 0;
                while ((l = in.readLine()) != null) {
                    // Older entries for the same bitmap are dropped so that each signature appears
                    // only once, and they do not count toward the cap.
                    if (l.startsWith(sig)) continue;
                    if (++i >= 300) break;
                    lines.add(l);
                }
                in.close();
            } else {
                pointsFile.createNewFile();
            }

            // Opening the stream truncates the file, so the old lines must be read into memory
            // first.
            FileOutputStream fos = new FileOutputStream(pointsFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            // Each line is "signature:points". The newest entry goes on top, so loadCrop's first
            // match is the most recent crop.
            writer.append(sig + ":" + pointsToString(points)+"\n");

            for (String l : lines) {
                writer.append(l+"\n");
            }

            writer.close();
            fos.close();

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns default_points when the file is missing, holds no entry for this bitmap, or cannot
     * be read.
     */
    private List<PointF> loadCrop(Bitmap bitmap, List<PointF> default_points, int numPoints, boolean isBox, boolean isOval, boolean isSticker) {
        String sig = getBitmapSignature(bitmap);
        String path = (isOval ? "cropdata_round" : isBox ? "cropdata_box" : isSticker ? "cropdata_color" : "cropdata_"+numPoints) + ".txt";
        File pointsFile = new File(getFilesDir(), path);
        if (!pointsFile.exists()) {
            return default_points;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(pointsFile));
            String l;
            while((l = in.readLine()) != null) {
                if (l.startsWith(sig)) {
                    // The signature is hex digits and spaces, so the text after the first ':' is
                    // the point list.
                    return stringToPoints(l.split(":")[1]);
                }
            }
            in.close();
        } catch (IOException ex) {
            return default_points;
        }

        return default_points;
    }

    private String IS_SMOOTH_KEY = "IS_SMOOTH";
    private String NUM_CROP_POINTS_KEY = "NUM_CROP_POINTS";

    /**
     * When is_reset is true, the saved points for this bitmap are not restored.
     */
    private void showCropDialog(final boolean is_reset, final boolean isBox, final boolean isOval) {
        final MaskedImageView iv = getActiveView();
        if (!iv.isLoaded()) {
            showLoadImageMessage();
            return;
        }

        cropBitmap = iv.getThumb();

        final LinearLayout cropDialogView = (LinearLayout) View.inflate(context, R.layout.crop_dialog, null);

        final ImageView imgBase = cropDialogView.findViewById(R.id.imgBase);
        final PolygonView polygonView = cropDialogView.findViewById(R.id.polygonView);
        final ImageView btnToggleSmooth = cropDialogView.findViewById(R.id.btnToggleSmooth);
        final ImageView btnCropType = cropDialogView.findViewById(R.id.btnCropType);
        final RelativeLayout layoutCropContent = cropDialogView.findViewById(R.id.layoutCropContent);

        imgBase.setImageBitmap(cropBitmap);

        boolean isSmooth = sharedPreferences.getBoolean(IS_SMOOTH_KEY, true);
        // A value stored on the view overrides the shared preference.
        if (iv.getTag(R.id.TAG_SMOOTH) != null)
            isSmooth = (boolean) iv.getTag(R.id.TAG_SMOOTH);

        polygonView.setSmooth(isSmooth);
        btnToggleSmooth.setImageResource(isSmooth ? R.drawable.ic_curved_line : R.drawable.ic_straight_line);

        // The tag indexes crop_icons: 0 for box, 1 for oval, otherwise the points per side.
        int tag;
        if (isOval) {
            polygonView.makeOvalCropped();
            tag = 1;
        } else if (isBox) {
            polygonView.makeBoxCropped();
            tag = 0;
        } else {
            int num_crop_points = sharedPreferences.getInt(NUM_CROP_POINTS_KEY, 12);
            if (iv.getTag(R.id.TAG_NUM_CROP_POINTS) != null)
                num_crop_points = (int)(iv.getTag(R.id.TAG_NUM_CROP_POINTS));
            polygonView.setNumPoints(num_crop_points);
            tag = polygonView.getNumPointsPerSide();
        }
        btnCropType.setTag(R.id.TAG_INDEX, tag);
        btnCropType.setImageResource(crop_icons[tag]);

        Point screen = getScreenSize();
        int vpad = getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        // Fits into the screen width and 80% of its height, each less vpad. On a 1080x1920 screen
        // with vpad 40, an 800x600 thumb gets 1040x780.
        Point imgSize = getBestFit(cropBitmap, screen.x-vpad, screen.y*8/10-vpad);
        int imgWidth = imgSize.x;
        // The height is derived from the width to keep the fitted aspect ratio.
        int imgHeight = imgWidth*imgSize.y/imgSize.x;
        resizeView(imgBase,imgWidth,imgHeight);
        // The polygon view is larger than the image by one vpad on each side horizontally and one
        // vpad vertically.
        resizeView(polygonView,imgWidth+2*vpad,imgHeight+vpad);
        // Posted so the reset runs after the new sizes are applied.
        imgBase.post(new Runnable() {
            @Override
            public void run() {
                polygonView.reset();
            }
        });

        cropDialogView.findViewById(R.id.btnApplyCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iv.setOvalCrop(polygonView.isOvalCrop);
                iv.setBoxCrop(polygonView.isBoxCrop);
                boolean bsmooth = polygonView.isSmooth();
                iv.setSmooth(bsmooth);
                List<PointF> percentPoints = polygonView.getPercentPoints();
                iv.setPercentPoints(percentPoints);

                iv.setTag(R.id.TAG_SMOOTH, bsmooth);

                int numCropPoints = polygonView.getNumPoints();
                iv.setTag(R.id.TAG_NUM_CROP_POINTS, numCropPoints);
                sharedPreferences.edit().putInt(NUM_CROP_POINTS_KEY, numCropPoints).apply();

                iv.setSmooth(bsmooth);
                iv.invalidate();

                hideCropDialog();

                saveCrop(cropBitmap, percentPoints, isBox, isOval, false);

            }
        });

        // Reopening with is_reset true shows the default shape instead of the saved one.
        cropDialogView.findViewById(R.id.btnResetCrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCropDialog();
                showCropDialog(true, isBox, isOval);
            }
        });

        btnToggleSmooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean b = !polygonView.isSmooth();
                sharedPreferences.edit().putBoolean(IS_SMOOTH_KEY, b).apply();
                polygonView.setSmooth(b);
                btnToggleSmooth.setImageResource(b ? R.drawable.ic_curved_line : R.drawable.ic_straight_line);
                polygonView.invalidate();
            }
        });

        btnCropType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCropTypePopup(view, btnCropType, iv, polygonView);
            }
        });

        polygonView.invalidate();

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Without PRO the dialog sits below the ad area.
        if (!isPRO)
            clp.addRule(RelativeLayout.BELOW, R.id.adViewLayout);
        layoutMain.addView(cropDialogView, clp);

        if (!is_reset) {
            polygonView.post(new Runnable() {
                @Override
                public void run() {
                    List<PointF> points = iv.getPercentPoints();
                    // The file is chosen by point count, so the view's own count is used when it
                    // has no points yet.
                    int numCropPoints = points == null ? polygonView.getNumPoints() : points.size();
                    List<PointF> loadedPoints = loadCrop(iv.getThumb(), iv.getPercentPoints(), numCropPoints, isBox, isOval, false);
                    polygonView.setPercentPoints(loadedPoints);
                    polygonView.invalidate();
                }
            });
        }

        MultiTouchListener multiTouchListener = new MultiTouchListener(context, null, new MultiTouchListener.OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                layoutCropContent.setTranslationX(0);
                layoutCropContent.setTranslationY(0);
                layoutCropContent.setRotation(0);
                layoutCropContent.setScaleX(1);
                layoutCropContent.setScaleY(1);
            }
        });

        multiTouchListener.isTransparentAreaTouchEnabled = false;
        multiTouchListener.isTranslateOnZoomEnabled = true;
        layoutCropContent.setOnTouchListener(multiTouchListener);

        // Mirrors the crop content to match a flipped image.
        layoutCropContent.setRotationY(getActiveSettings().isFlipped? -180:0);

        cropDialogView.bringToFront();

        // Must be set before syncBitmap, which stops as soon as this flag is false.
        isCropDialogOn = true;
        syncBitmap(new Handler(), iv, imgBase);
    }

    // Keeps the crop preview in sync with the (possibly animated) image while the dialog is shown
    private void syncBitmap(final Handler handler, final MaskedImageView into, final ImageView imgBase) {
        if (!isCropDialogOn) return;

        handler.post(new Runnable() {
            public void run() {
                Bitmap alphaBitmap = drawableToBitmap(into.getDrawable());
                if (alphaBitmap != null)
                    imgBase.setImageBitmap(alphaBitmap);
                // Re-posts itself with no delay, so the preview refreshes on every pass of the
                // looper until hideCropDialog clears the flag.
                syncBitmap(handler, into, imgBase);
            }
        });
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Anything else is drawn into a new ARGB_8888
     * bitmap of its intrinsic size, or 1x1 when it has none.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {

        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        // The bounds must be set to the canvas size to draw. The old bounds are restored
        // afterwards because the drawable still belongs to its view.
        Rect bounds = drawable.copyBounds();

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        drawable.setBounds(bounds);

        return bitmap;
    }


    private void hideCropDialog() {
        isCropDialogOn = false;

        View cropDialogView = findViewById(R.id.layoutCrop);

        if (cropDialogView != null)
            layoutMain.removeView(cropDialogView);
    }

    private void showCropTypePopup(View v, final ImageView btnCropType, final MaskedImageView iv, final PolygonView polygonView) {
        PopupMenu popup = new PopupMenu(popupContext, v);
        Menu menu = popup.getMenu();

        int isChecked = (int) btnCropType.getTag(R.id.TAG_INDEX);
        for (int i=0; i<crop_titles.length; i++) {
            populateMenu(menu, i, crop_titles[i], crop_icons[i], isChecked);
        }

        MaskedImageView activeView = getActiveView();

        if (activeView == null) return;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                int id = item.getItemId();
                // Item ids 0 and 1 are box and oval. Higher ids are the number of points per side.
                if (id < 2) id = 3;
                boolean isBox = (item.getItemId() < 2);
                boolean isOval = (item.getItemId() == 1);
                // Picking the type already in use changes nothing.
                if (id == polygonView.getNumPointsPerSide() && isBox == polygonView.isBoxCrop && isOval == polygonView.isOvalCrop) return true;
                if (isOval) {
                    polygonView.makeOvalCropped();
                    id = 1;
                } else if (isBox) {
                    polygonView.clearOvalCropped();
                    polygonView.makeBoxCropped();
                    id = 0;
                } else {
                    polygonView.clearOvalCropped();
                    polygonView.setNumPointsPerSide(id);
                }
                btnCropType.setTag(R.id.TAG_INDEX, id);
                btnCropType.setImageResource(crop_icons[id]);

                // A null default means the polygon gets null when no crop was saved for this type.
                List<PointF> points = loadCrop(iv.getThumb(), null, polygonView.getNumPoints(), isBox, isOval, false);
                polygonView.setPercentPoints(points);
                polygonView.invalidate();
                return true;
            }
        });
        popup.setForceShowIcon(true);
        popup.show();
    }



    /**
     * The target is turned to the source's orientation. A source that already fits is returned
     * unscaled: 300x200 within 1080x1920 becomes 300x200.
     */
    private Point getBestFitWithin(int w1, int h1, int w2, int h2) {
        if ((w1>h1 && w2<h2) || (w1<h1 && w2>h2)) {
            int z = h2; h2=w2; w2=z;
        }

        if (w1<=w2 && h1<=h2)
            return new Point(w1,h1);

        return getBestFit(w1,h1,w2,h2);
    }

    /**
     * Scales w1 x h1 to fit inside w2 x h2 keeping the ratio, truncating by integer division. w1
     * and h1 must be non-zero.
     */
    private Point getBestFit(int w1, int h1, int w2, int h2) {
        if ((float)w1/(float)h1>(float)w2/(float)h2) {
            h2 = h1*w2/w1;
        }
        else {
            w2 = w1*h2/h1;
        }
        return new Point(w2,h2);
    }

    private Point getBestFit(Bitmap bitmap, int w2, int h2) {
        return getBestFit(bitmap.getWidth(), bitmap.getHeight(), w2, h2);
    }

    private MaskedImageView[] stickers;

    private ArrayList<Integer> sticker_order = new ArrayList<Integer>();
    private void resetImages() {
        sticker_order.clear();
        // The order list holds sticker indices 0 to 3, back to front.
        sticker_order.addAll(Arrays.asList(0,1,2,3));
        for (ImageView imageView : stickers) {
            imageView.setTag(R.id.TAG_BKGCOLOR, Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        for (ImageView imageView : stickers) {
            clearImage((MaskedImageView)imageView);
        }

        super.onDestroy();
    }

    private void bringToFront(MaskedImageView iv) {
        Integer index = iv.getIndex();
        iv.bringToFront();
        // Boxed Integer so remove(Object) drops that sticker index by value, not the entry at that
        // position; removing and re-appending moves it to the end of the back-to-front order.
        sticker_order.remove(index);
        sticker_order.add(index);
        updateBackground();
    }

    private void sendToBack(MaskedImageView iv) {
        // Every other sticker is raised above this one, which leaves it at the bottom.
        for (ImageView imageView : stickers) if (imageView!=iv) imageView.bringToFront();
        Integer index = iv.getIndex();
        sticker_order.remove(index);
        sticker_order.add(0,index);
        updateBackground();
    }

    // Stores the first frame as thumb and its top-left pixel as background color (white if transparent)
    private void updateBaseBackground(ImageView iv, Drawable drawable) {
        Bitmap bitmap = null;
        int bkgColor = Color.WHITE;
        try {
            if (drawable instanceof GifDrawable) {
                GifDrawable gif = (GifDrawable) drawable;
                bitmap = Bitmap.createBitmap(gif.getFirstFrame());
            } else if (drawable instanceof WebpDrawable) {
                WebpDrawable wep = (WebpDrawable) drawable;
                bitmap = Bitmap.createBitmap(wep.getFirstFrame());
            } else if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            if (bitmap != null ) {
                int bkgColorTmp = bitmap.getPixel(0, 0);
                // Keeps the pixel only when its alpha byte is non-zero. For 0x80FF0000 the shift
                // gives a negative value, which is still non-zero, so it is kept; a fully
                // transparent pixel leaves white.
                if (((~0xFFFFFF) & bkgColorTmp) >> 24 != 0)
                    bkgColor = bkgColorTmp;
            }
        } catch (Exception e) {}

        iv.setTag(R.id.TAG_THUMB, bitmap);
        iv.setTag(R.id.TAG_BKGCOLOR, bkgColor);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processPhotoIntent(intent);
    }
}
