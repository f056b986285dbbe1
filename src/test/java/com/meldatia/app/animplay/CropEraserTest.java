/*
 * Drives the crop dialog and the Color Eraser of the running activity through their buttons and
 * touch events, then checks the slot's drawn pixels and the saved crop state. Each test writes its
 * own image, either a PNG from writeImage or a GIF built with AnimatedGifEncoder, and hands it to
 * the activity with open. It then opens a tool with openCrop or openEraser. touch, drag and
 * tapImage turn fractions of a view into pixel coordinates and dispatch a down, move, up sequence.
 * waitForPreview and runUntil block until background work shows up. The activity, controller and
 * slot helpers come from AppTest.
 */
package com.meldatia.app.animplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.madgag.gif.fmsware.AnimatedGifEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Crop dialog and Color Eraser, from their buttons. */
public class CropEraserTest extends AppTest {

    /**
     * All three are opaque. NEAR_RED is close enough to RED to be erased with it under the default
     * tolerance but not under Zero Tolerance, as toleranceDecidesWhichShadesMatch checks.
     */
    static final int RED = 0xFFFF0000, NEAR_RED = 0xFFF01010, BLUE = 0xFF0000FF;

    /** Red, near red, then blue from the middle; the top-left "seed" colour tells images apart. */
    File writeImage(String name, int seed, int width, int height) throws Exception {
        // Columns are split by integer quarters. For width 40, x 0 to 9 are RED, x 10 to 19 are
        // NEAR_RED and x 20 to 39 are BLUE, so a tap at 0.02 hits RED, one at 0.4 hits NEAR_RED
        // and one at 0.98 hits BLUE.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, x < width / 4 ? RED : x < width / 2 ? NEAR_RED : BLUE);
        }
        // Overwriting one corner pixel makes files with the same layout differ in content, which
        // the round-trip test relies on to tell first.png from second.png.
        bitmap.setPixel(0, 0, seed);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so RED and NEAR_RED reach the eraser unchanged; the quality
            // argument has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the file as a viewed image and puts it in slot 0. */
    void open(File file, String type) {
        // The intent goes to the already running activity, which shows a dialog; clicking its btn1
        // places the image into slot 0.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
        settle(2);
        latestDialog().findViewById(R.id.btn1).performClick();
        // The URI is checked as well as the drawable because slot 0 may still show an earlier
        // file. This happens when first.png is reopened after second.png.
        waitFor("slot 0 to show " + file.getName(), () -> slot(0).getDrawable() != null
                && Uri.fromFile(file).equals(slot(0).imageUri));
    }

    /**
     * Down, move and up all carry the same timestamp; when the target equals the start point, the
     * sequence acts as a tap.
     */
    void touch(View view, float x, float y, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, toY, 0));
        settle(2);
    }

    /** Drags the polygon's handle by (dx, dy) pixels. */
    void drag(PolygonView polygon, int index, float dx, float dy) {
        int handle = activity.getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        PointF point = polygon.getPercentPoints().get(index);
        // Percent points map onto the view inset by half a handle on each side. For a view 120 px
        // wide with a 20 px handle, x = 0.5 gives 0.5 * 100 + 10 = 60.
        float x = point.x * (polygon.getWidth() - handle) + handle / 2f;
        float y = point.y * (polygon.getHeight() - handle) + handle / 2f;
        touch(polygon, x, y, x + dx, y + dy);
    }

    PolygonView openCrop() {
        activity.btnCropClicked(activity.findViewById(R.id.btnCrop));
        settle();
        return activity.findViewById(R.id.polygonView);
    }

    void assertPoints(List<PointF> expected, List<PointF> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).x, actual.get(i).x, 0.005);
            assertEquals(expected.get(i).y, actual.get(i).y, 0.005);
        }
    }

    @Test
    public void cropBoxDragApplyReopenResetAndBack() throws Exception {
        open(writeImage("a.png", RED, 40, 20), "image/png");
        PolygonView polygon = openCrop();
        // A freshly opened crop starts with twelve points; switching to Box Crop changes this to
        // eight.
        assertEquals(12, polygon.getNumPoints());
        // Turning smooth off is also written to the default shared preferences under IS_SMOOTH, so
        // the dialog reopened later still reports isSmooth false.
        activity.findViewById(R.id.btnToggleSmooth).performClick();
        assertFalse(polygon.isSmooth());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("IS_SMOOTH", true));

        activity.findViewById(R.id.btnCropType).performClick();
        clickPopupItem("Box Crop");
        assertEquals(8, polygon.getNumPoints());
        // Handle 4 starts at x = 1, as the reset check further down shows. Pulling it half the
        // width left and a third of the height up lands its x near 0.5.
        drag(polygon, 4, -polygon.getWidth() / 2f, -polygon.getHeight() / 3f);
        List<PointF> box = polygon.getPercentPoints();
        // the corners beside the dragged one follow it, so the box keeps square edges
        assertEquals(box.get(4).x, box.get(2).x, 0);
        assertEquals(box.get(4).y, box.get(6).y, 0);
        assertEquals(0.5, box.get(4).x, 0.05);

        activity.findViewById(R.id.btnApplyCrop).performClick();
        settle();
        assertNull(activity.findViewById(R.id.layoutCrop));
        assertTrue(slot(0).isBoxCrop());
        // Applying a box crop stores its points in cropdata_box.txt in the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "cropdata_box.txt").exists());
        Bitmap drawn = Bitmap.createBitmap(slot(0).getWidth(), slot(0).getHeight(), Bitmap.Config.ARGB_8888);
        slot(0).draw(new Canvas(drawn));
        // The box now covers roughly the left half and the top two thirds. The pixel at 1/8 width
        // and 1/3 height lies inside it and shows RED; the one at 3/4, 3/4 lies outside and reads
        // 0, fully transparent.
        assertEquals(RED, drawn.getPixel(drawn.getWidth() / 8, drawn.getHeight() / 3));
        assertEquals(0, drawn.getPixel(drawn.getWidth() * 3 / 4, drawn.getHeight() * 3 / 4));

        polygon = openCrop();
        assertFalse(polygon.isSmooth());
        // Reopening restores the applied points rather than a default shape.
        assertPoints(box, polygon.getPercentPoints());
        ImageView closedPreview = activity.findViewById(R.id.imgBase);
        // The old dialog's preview view is kept in closedPreview so it can be checked once reset
        // has replaced the dialog.
        activity.findViewById(R.id.btnResetCrop).performClick();
        settle();
        // the preview of the dialog that reset closed is no longer refreshed
        closedPreview.setImageDrawable(null);
        settle();
        assertNull(closedPreview.getDrawable());
        // Looked up again because reset brings up new crop views, in which box handle 4 sits back
        // at x = 1.
        polygon = activity.findViewById(R.id.polygonView);
        assertTrue(polygon.isBoxCrop);
        assertEquals(1, polygon.getPercentPoints().get(4).x, 0.01);
        // Back closes the crop layout without applying anything.
        activity.onBackPressed();
        settle(2);
        assertNull(activity.findViewById(R.id.layoutCrop));
    }

    @Test
    public void maskAndPolygonFollowShapesSetAfterTheyWereDrawn() {
        // Eight points run clockwise from the top-left corner, with a midpoint between each pair
        // of corners, so the mask covers the whole view.
        List<PointF> box = Arrays.asList(new PointF(0, 0), new PointF(.5f, 0), new PointF(1, 0), new PointF(1, .5f),
                new PointF(1, 1), new PointF(.5f, 1), new PointF(0, 1), new PointF(0, .5f));
        MaskedImageView masked = new MaskedImageView(activity);
        masked.setImageDrawable(new ColorDrawable(BLUE));
        masked.layout(0, 0, 100, 100);
        masked.setPercentPoints(box);
        masked.setSmooth(false);
        // With a full box mask, pixel (2, 2) near the corner keeps the drawable's BLUE. After
        // setOvalCrop it reads 0, so the mask follows a shape change made after the points were
        // set.
        assertEquals(BLUE, drawnPixel(masked, 2, 2));
        masked.setOvalCrop(true);
        assertEquals(0, drawnPixel(masked, 2, 2));

        // eight points onto the default sixteen pointers, then a box built on them
        PolygonView polygon = new PolygonView(activity);
        polygon.layout(0, 0, 120, 120);
        polygon.setPercentPoints(box);
        // makeBoxCropped keeps the eight given points exactly rather than rebuilding a box from
        // the sixteen default pointers.
        polygon.makeBoxCropped();
        assertEquals(8, polygon.getNumPoints());
        assertPoints(box, polygon.getPercentPoints());
    }

    /**
     * Renders the view into a new ARGB bitmap of its own size; pixels the view never paints read
     * as 0.
     */
    static int drawnPixel(View view, int x, int y) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(x, y);
    }

    @Test
    public void cropFileRoundTripIsPerImageSignature() throws Exception {
        // Both images are 20 by 60 with the same column pattern and differ only in the seed pixel.
        File first = writeImage("first.png", RED, 20, 60), second = writeImage("second.png", BLUE, 20, 60);
        open(first, "image/png");
        PolygonView polygon = openCrop();
        // the polygon's outermost points lie on the image's edges
        View image = activity.findViewById(R.id.imgBase);
        int handle = activity.getResources().getDimensionPixelSize(R.dimen.polygonViewCircleWidth);
        // The polygon is one handle width wider than the image, half on each side, so percent x 0
        // and 1 fall on the image's left and right edges, within 1 px.
        assertEquals(image.getLeft(), polygon.getLeft() + handle / 2, 1);
        assertEquals(image.getRight(), polygon.getRight() - handle / 2, 1);
        drag(polygon, 0, 60, 40);
        List<PointF> cropped = polygon.getPercentPoints();
        activity.findViewById(R.id.btnApplyCrop).performClick();
        settle();

        open(second, "image/png");
        // The second image opens with a default first point at x = 0, so the crop applied to the
        // first image was not carried over to it.
        assertEquals(0, openCrop().getPercentPoints().get(0).x, 0);
        activity.onBackPressed();
        settle(2);

        open(first, "image/png");
        // The reopened first file shows in the slot without percent points, yet its crop dialog
        // reloads the points saved for that image.
        assertNull(slot(0).getPercentPoints());
        assertPoints(cropped, openCrop().getPercentPoints());
    }

    ColorSelectorView openEraser() {
        activity.btnEraserClicked(activity.findViewById(R.id.btnEraser));
        settle();
        return activity.findViewById(R.id.colorSelectorView);
    }

    /** Taps the eraser's image at these fractions of its size, then waits for the preview. */
    void tapImage(float fx, float fy) {
        View selector = activity.findViewById(R.id.colorSelectorView), image = activity.findViewById(R.id.imgBase);
        // Converts fractions of imgBase into the selector's local coordinates. For example, image
        // left 30, selector left 10, image width 200 and fx 0.5 give 30 - 10 + 100 = 120.
        float x = image.getLeft() - selector.getLeft() + fx * image.getWidth();
        float y = image.getTop() - selector.getTop() + fy * image.getHeight();
        touch(selector, x, y, x, y);
        waitForPreview();
    }

    void waitForPreview() {
        settle(5);
        // The first settle gives the preview work a chance to start. The check then waits until
        // the progress layout is hidden, so the preview bitmap can be read.
        waitFor("the preview", () -> activity.findViewById(R.id.layoutProgress).getVisibility() != View.VISIBLE);
        settle(2);
    }

    int previewPixel(float fx) {
        // Reads the middle row at a fraction of the bitmap's width. The cast requires imgBase to
        // hold a BitmapDrawable once the preview is ready.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgBase)).getDrawable()).getBitmap();
        return bitmap.getPixel((int) (fx * bitmap.getWidth()), bitmap.getHeight() / 2);
    }

    int slotPixel(float fx) {
        Bitmap bitmap = ((BitmapDrawable) slot(0).getDrawable()).getBitmap();
        return bitmap.getPixel((int) (fx * bitmap.getWidth()), bitmap.getHeight() / 2);
    }

    @Test
    public void eraserMarksPreviewsUnmarksResetsHelpsAndApplies() throws Exception {
        open(writeImage("a.png", RED, 40, 20), "image/png");
        ColorSelectorView selector = openEraser();
        tapImage(0.98f, 0.5f);
        // The tap at 0.98 lands in the BLUE columns. Blue becomes the first marked colour, the
        // preview clears x = 0.9 to 0, and RED at 0.1 is kept.
        assertEquals(BLUE, selector.getSelectedColors().get(0).getColor());
        assertEquals(0, previewPixel(0.9f));
        assertEquals(RED, previewPixel(0.1f));
        // Tapping an already marked colour unmarks it, and blue returns in the preview.
        tapImage(0.98f, 0.5f);
        assertTrue(selector.getSelectedColors().isEmpty());
        assertEquals(BLUE, previewPixel(0.9f));

        tapImage(0.02f, 0.5f);
        // Reset clears the RED mark made just before and restores the preview.
        activity.findViewById(R.id.btnResetCrop).performClick();
        waitForPreview();
        assertTrue(selector.getSelectedColors().isEmpty());
        assertEquals(RED, previewPixel(0.1f));

        activity.findViewById(R.id.btnEraseHelp).performClick();
        settle(2);
        assertEquals("Color Eraser", dialogTitle());
        latestDialog().dismiss();

        tapImage(0.02f, 0.5f);
        // Applying closes layoutRemoveColor and writes the erased result into slot 0, with red
        // gone and blue kept.
        activity.findViewById(R.id.btnApplyCrop).performClick();
        waitForPreview();
        assertNull(activity.findViewById(R.id.layoutRemoveColor));
        assertEquals(0, slotPixel(0.1f));
        assertEquals(BLUE, slotPixel(0.9f));
    }

    @Test
    public void toleranceDecidesWhichShadesMatch() throws Exception {
        // These bounds on ColorDifference.Calculate explain the preview results below: 0 for equal
        // colours, at most 12 for RED against NEAR_RED, and more than 30 for RED against BLUE.
        assertEquals(0, ColorDifference.Calculate(RED, RED), 0);
        assertTrue(ColorDifference.Calculate(RED, NEAR_RED) <= 12);
        assertTrue(ColorDifference.Calculate(RED, BLUE) > 30);

        open(writeImage("a.png", RED, 40, 20), "image/png");
        openEraser();
        tapImage(0.02f, 0.5f);
        // Under the default tolerance, tapping RED also clears NEAR_RED at 0.4 but leaves BLUE.
        assertEquals(0, previewPixel(0.1f));
        assertEquals(0, previewPixel(0.4f));
        assertEquals(BLUE, previewPixel(0.9f));

        activity.findViewById(R.id.btnResetCrop).performClick();
        waitForPreview();
        activity.findViewById(R.id.btnTolerance).performClick();
        clickPopupItem("Zero Tolerance");
        // Zero Tolerance sets the static gTolerance to 0, so after this only exact RED is cleared
        // and NEAR_RED survives.
        assertEquals(0, ColorSelectorView.gTolerance);
        tapImage(0.02f, 0.5f);
        assertEquals(0, previewPixel(0.1f));
        assertEquals(NEAR_RED, previewPixel(0.4f));
        assertEquals(BLUE, previewPixel(0.9f));
    }

    @Test
    public void invertKeepsOnlyMarkedColours() throws Exception {
        open(writeImage("a.png", RED, 40, 20), "image/png");
        openEraser();
        tapImage(0.98f, 0.5f);
        // Invert keeps only the marked BLUE and clears everything else, RED included; applying
        // carries that result into the slot.
        activity.findViewById(R.id.btnInvertSelection).performClick();
        waitForPreview();
        assertEquals(BLUE, previewPixel(0.9f));
        assertEquals(0, previewPixel(0.1f));
        activity.findViewById(R.id.btnApplyCrop).performClick();
        waitForPreview();
        assertEquals(BLUE, slotPixel(0.9f));
        assertEquals(0, slotPixel(0.1f));
    }

    /** Runs the main looper one task at a time (letting background work arrive) until it holds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Steps the main looper one task at a time and sleeps 2 ms when it is idle, so background
        // threads can post their results. After 20000 iterations the final assert fails; if the
        // looper stays idle, that is at least 40 s of sleeping.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20000 && !condition.getAsBoolean(); i++) {
            if (looper.isIdle()) Thread.sleep(2);
            else looper.runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eraserOnAnimationMakesNewGifAndBackInterruptsIt() throws Exception {
        File gif = new File(activity.getCacheDir(), "anim.gif");
        // Builds four 20 by 10 frames with a RED left half and a BLUE right half, 100 ms each,
        // looping forever (repeat 0).
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(gif.getAbsolutePath());
        encoder.setRepeat(0);
        for (int frame = 0; frame < 4; frame++) {
            BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
            for (int x = 0; x < 20; x++) {
                for (int y = 0; y < 10; y++) image.setRGB(x, y, x < 10 ? RED : BLUE);
            }
            encoder.setDelay(100);
            encoder.addFrame(image);
        }
        encoder.finish();
        open(gif, "image/gif");
        File videos = new File(activity.getFilesDir(), "videos");
        View progress = activity.findViewById(R.id.layoutProgress);

        openEraser();
        tapImage(0.02f, 0.5f);
        activity.findViewById(R.id.btnApplyCrop).performClick();
        // Waits only until the first output file appears under files/videos, so encoding is still
        // running when Back arrives.
        runUntil(() -> videos.list() != null && videos.list().length == 1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Back interrupts the job: the progress layout goes away and the slot keeps the original
        // GIF URI.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(Uri.fromFile(gif), slot(0).imageUri);

        openEraser();
        tapImage(0.02f, 0.5f);
        activity.findViewById(R.id.btnApplyCrop).performClick();
        // A second apply, left to finish, points the slot at a new file under videos.
        waitFor("the new GIF", () -> slot(0).imageUri != null && slot(0).imageUri.getPath().startsWith(videos.getPath())
                && slot(0).getDrawable() != null);
        assertNotEquals(View.VISIBLE, progress.getVisibility());
        GifDrawable result = (GifDrawable) slot(0).getDrawable();
        // The new GIF keeps all four frames. In the first frame the left tenth has alpha 0 and the
        // right tenth alpha 0xFF, read through >>> 24.
        assertEquals(4, result.getFrameCount());
        Bitmap first = result.getFirstFrame();
        assertEquals(0, first.getPixel(first.getWidth() / 10, first.getHeight() / 2) >>> 24);
        assertEquals(0xFF, first.getPixel(first.getWidth() * 9 / 10, first.getHeight() / 2) >>> 24);
    }
}
