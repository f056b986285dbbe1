/*
 * Exercises the editor's touch handling, setting popups, sliders, reset and delete menus,
 * background theme and ColorFilterGenerator on sample images loaded into slots. touch builds
 * events with one pointer per coordinate pair and sends them straight to views; tap, doubleTap and
 * pinch combine them, with ShadowSystemClock advancing time between taps. choose, slide and reset
 * open a popup from its group button and pick an item by title. The tests then read back the
 * seekbar text, the slot's drawn pixel, its scale and rotation, or the child order of
 * layoutImages. filtered runs ColorFilterGenerator directly through a Paint on a one-pixel bitmap.
 */
package com.meldatia.app.animplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditingTest extends AppTest {

    /**
     * Places pointer index 1 in the action's pointer-index bits, so ACTION_POINTER_DOWN | SECOND
     * means the second finger went down.
     */
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** A touch event with one finger per (x, y) pair, ids 0, 1. */
    private static MotionEvent touch(int action, float... xy) {
        // A trailing odd value is dropped; four values give two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the pointer data come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    private static void doubleTap(View view) {
        tap(view, 200, 200);
        // Advancing 100 ms on the shadow clock keeps the second tap inside the double-tap window.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        tap(view, 200, 200);
    }

    /** Fingers at (100, 200) and (200, 200), the second moved to (100, 400): twice the span, turned 90. */
    private static void pinch(View view) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 100, 200, 200, 200));
        // Only the second finger moves; the first stays at (100, 200) and acts as the pivot.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 100, 400));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND, 100, 200, 100, 400));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int resourceOf(int imageViewId) {
        // Robolectric records the resource a drawable was created from, so icons are compared by
        // resource id.
        return shadowOf(this.<ImageView>view(imageViewId).getDrawable()).getCreatedFromResId();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar() {
        return view(R.id.seekBar);
    }

    private String seekText() {
        return this.<TextView>view(R.id.txtSeek).getText().toString();
    }

    private void choose(int groupButton, String item) {
        activity.showSettingsPopup(view(groupButton));
        clickPopupItem(item);
    }

    private void slide(int groupButton, String item, int progress) {
        choose(groupButton, item);
        seekBar().setProgress(progress);
    }

    private void reset(String item) {
        activity.btnResetClicked(view(R.id.btnReset));
        clickPopupItem(item);
    }

    private List<String> popupTitles(int groupButton) {
        activity.showSettingsPopup(view(groupButton));
        settle(2);
        // The newest root view is taken to be the popup just shown; its ListView items are
        // MenuItems.
        ListView list = find(rootViews().get(rootViews().size() - 1), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private String said() {
        settle(20);
        return snackbarText();
    }

    /** The colour the slot draws inside its opaque area. */
    private int pixel(View view) {
        settle(2);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Sampled at the horizontal middle, three quarters of the way down.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() * 3 / 4);
    }

    private List<Integer> stacking() {
        ViewGroup images = view(R.id.layoutImages);
        List<Integer> slots = new ArrayList<>();
        // Child order in a ViewGroup is drawing order, so the list gives slot indexes from
        // back-most to front-most.
        for (int i = 0; i < images.getChildCount(); i++) slots.add(((MaskedImageView) images.getChildAt(i)).getIndex());
        return slots;
    }

    private static float[] transform(View view) {
        return new float[]{view.getScaleX(), view.getScaleY(), view.getRotation()};
    }

    private int background() {
        return ((ColorDrawable) view(R.id.bkgFrame).getBackground()).getColor();
    }

    @Test
    public void touchSelectsDragsPinchesReordersAndPassesTransparentPixels() {
        loadSample(0, R.id.imgSampleBoy);
        loadSample(1, R.id.imgSampleSmiley);
        loadSample(2, R.id.imgSampleAlien);
        settle(2);

        // the alien's triangle leaves its top corners transparent: the smiley beneath gets the tap
        MaskedImageView alien = slot(2);
        tap(view(R.id.layoutImages), 100, alien.getTranslationY() + 60);
        // Sticker icon 2 marks the smiley in slot 1 as selected. A tap on the alien's opaque
        // middle then switches to icon 3.
        assertEquals(R.drawable.ic_sticker_2, resourceOf(R.id.btnSticker));
        tap(alien, 200, 300);
        assertEquals(R.drawable.ic_sticker_3, resourceOf(R.id.btnSticker));

        // A drag from (200, 300) to (250, 320) must move the translation by exactly (50, 20).
        float[] at = {alien.getTranslationX() + 50, alien.getTranslationY() + 20};
        alien.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        alien.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250, 320));
        alien.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 250, 320));
        assertArrayEquals(at, new float[]{alien.getTranslationX(), alien.getTranslationY()}, 0.01f);
        pinch(alien);
        assertArrayEquals(new float[]{2, 2, 90}, transform(alien), 0.01f);

        doubleTap(slot(0)); // the back-most comes to the front
        assertEquals(Arrays.asList(1, 2, 3, 0), stacking());
        doubleTap(alien); // any other goes to the back, the rest keep their order
        assertEquals(Arrays.asList(2, 1, 3, 0), stacking());

        // a slot too big for the drawing cache takes the touch
        slot(0).layout(0, 0, 5000, 5000);
        tap(slot(0), 10, 10);
        assertEquals(R.drawable.ic_sticker_1, resourceOf(R.id.btnSticker));
    }

    @Test
    public void invertedLayoutDrawsItsChildrenUpsideDown() {
        // A red child 10 by 5 fills the top half. With inversion on, red shows at row 8 and row 1
        // is empty, so the children are drawn flipped vertically.
        InvertRelativeLayout inverted = new InvertRelativeLayout(activity);
        View top = new View(activity);
        top.setBackgroundColor(Color.RED);
        inverted.addView(top, new ViewGroup.LayoutParams(10, 5));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(inverted, new ViewGroup.LayoutParams(10, 10));
        // Measured and laid out by hand because these views are never attached to the activity's
        // window.
        parent.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 10, 10);
        inverted.setInverted(true);
        Bitmap drawn = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(5, 8));
        assertEquals(0, drawn.getPixel(5, 1));
    }

    @Test
    public void zoomModeAndAllowRotateLimitThePinch() {
        loadSample(0, R.id.imgSampleSmiley);
        // Zoom Width limits the pinch to horizontal scale and turning off Allow Rotate blocks the
        // turn, so the same pinch gives scale 2 by 1 with no rotation.
        activity.btnZoomModeClicked(view(R.id.btnShape));
        clickPopupItem("Zoom Width");
        assertEquals("Pinch Zoom Width only", said());
        activity.btnZoomModeClicked(view(R.id.btnShape));
        clickPopupItem("Allow Rotate");
        assertEquals("Rotation disabled", said());
        pinch(slot(0));
        assertArrayEquals(new float[]{2, 1, 0}, transform(slot(0)), 0.01f);
    }

    @Test
    public void popupSlidersChangeUndoAndCloseAndModesToggle() {
        loadSample(0, R.id.imgSampleSmiley);
        // Shows the action bar, so the test can later check that closing the seekbar brings it
        // back.
        activity.btnMenuClicked(null);
        int before = pixel(slot(0));
        choose(R.id.btnLight, "Brightness");
        assertTrue(shown(R.id.layoutSeek));
        assertFalse(shown(R.id.layoutActionBar));
        assertEquals(R.drawable.ic_brightness, resourceOf(R.id.imgSettingIcon));
        assertEquals("0", seekText());

        // Progress 150 reads as 50, so Brightness is shown relative to 100. The sampled pixel's
        // blue channel rises by more than 50.
        seekBar().setProgress(150);
        assertEquals("50", seekText());
        assertTrue(Color.blue(pixel(slot(0))) > Color.blue(before) + 50);

        // Undo returns both the slider text and the drawn pixel to their values before the change.
        activity.btnUndoSettingClicked(null);
        assertEquals("0", seekText());
        assertEquals(before, pixel(slot(0)));

        activity.btnCloseSeekbarClicked(null);
        assertFalse(shown(R.id.layoutSeek));
        assertTrue(shown(R.id.layoutActionBar));

        choose(R.id.btnLight, "Sepia");
        assertEquals(Arrays.asList("Brightness", "Contrast", "Sepia"), popupTitles(R.id.btnLight));
        int sepia = pixel(slot(0));

        choose(R.id.btnColor, "Monochrome");
        // Monochrome warns that it is only for transparent images, yet still applies and draws the
        // sampled pixel black. While it is on, the Light popup is refused.
        assertEquals("Only for Transparent Images", said());
        assertEquals(Color.BLACK, pixel(slot(0)));
        assertEquals(Arrays.asList("Invert Colors", "Monochrome"), popupTitles(R.id.btnColor));
        activity.showSettingsPopup(view(R.id.btnLight));
        assertEquals("Disabled in Monochrome Mode", said());

        // Invert on top of monochrome turns the pixel white. Turning both off again restores the
        // sepia colour, so the modes stack and unwind independently.
        choose(R.id.btnColor, "Invert Colors");
        assertEquals(Color.WHITE, pixel(slot(0)));
        choose(R.id.btnColor, "Monochrome");
        choose(R.id.btnColor, "Invert Colors");
        assertEquals(sepia, pixel(slot(0)));

        choose(R.id.btnShape, "Flip Image");
        // Flip Image turns the slot to -180 around Y, and btnFlipClicked turns it back to 0.
        assertEquals(-180, slot(0).getRotationY(), 0.01);
        activity.btnFlipClicked(null);
        assertEquals(0, slot(0).getRotationY(), 0.01);
    }

    @Test
    public void transparencyAndColourSlidersClampAndShowOffsets() {
        loadSample(0, R.id.imgSampleSmiley);
        activity.btnTransparencyClicked(null);
        assertEquals(R.drawable.ic_transparency, resourceOf(R.id.imgSettingIcon));
        // The text shows the progress, but the image alpha is 255 minus it: 100 gives 155.
        // Progress 999 is clamped to the seekbar's maximum, which reads 255.
        seekBar().setProgress(100);
        assertEquals("100", seekText());
        assertEquals(155, slot(0).getImageAlpha());
        seekBar().setProgress(999);
        assertEquals("255", seekText());

        choose(R.id.btnColor, "Hue");
        assertEquals("0", seekText());
        // Hue shows progress minus 180. Negative progress is clamped to 0, which reads -180.
        seekBar().setProgress(-5);
        assertEquals("-180", seekText());
        slide(R.id.btnColor, "Red", 400); // the colour sliders share one adjustment: Hue goes back
        // Red at 400 is clamped and reads 360; choosing Hue afterwards shows 0 again.
        assertEquals("360", seekText());
        choose(R.id.btnColor, "Hue");
        assertEquals("0", seekText());
    }

    @Test
    public void resetPopupResetsOnlyItsPart() {
        loadSample(0, R.id.imgSampleSmiley);
        MaskedImageView image = slot(0);
        int plain = pixel(image);
        slide(R.id.btnLight, "Brightness", 150);
        // Skew Pitch at 200 becomes a rotationX of 20, which survives Reset Lighting and is
        // cleared only by Reset Shape.
        slide(R.id.btnShape, "Skew Pitch", 200);
        image.setPercentPoints(Arrays.asList(new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1)));
        int bright = pixel(image);

        slide(R.id.btnColor, "Hue", 300);
        reset("Reset Colors");
        // Reset Colors leaves brightness alone, so the pixel is still the bright one; Reset
        // Lighting brings back the plain pixel.
        assertEquals(bright, pixel(image));
        reset("Reset Lighting");
        assertEquals(plain, pixel(image));
        assertEquals(20, image.getRotationX(), 0.01);

        slide(R.id.btnShape, "Skew Width", 150);
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        // Skew Width at 150 puts a positive skew into the image matrix, and Reset Shape returns it
        // to 0.
        assertTrue(matrix[Matrix.MSKEW_X] > 0);
        reset("Reset Shape");
        assertEquals(0, image.getRotationX(), 0.01);
        image.getImageMatrix().getValues(matrix);
        assertEquals(0, matrix[Matrix.MSKEW_X], 0.001);
        assertEquals(plain, pixel(image));
        assertNotNull(image.getPercentPoints());
        reset("Reset Crop");
        // Only Reset Crop clears the percent points that the shape and lighting resets left in
        // place.
        assertNull(image.getPercentPoints());

        slide(R.id.btnLight, "Brightness", 150);
        choose(R.id.btnShape, "Flip Image");
        // Reset All undoes both the brightness change and the flip in one step.
        reset("Reset All");
        assertEquals(plain, pixel(image));
        assertEquals(0, image.getRotationY(), 0.01);
    }

    @Test
    public void deleteActiveAsksWithPreviewAndDeleteAllRestarts() {
        loadSample(0, R.id.imgSampleSmiley);
        loadSample(1, R.id.imgSampleMonkey);
        activity.btnDeleteClicked(view(R.id.btnDelete));
        clickPopupItem("Delete Active");
        // Deleting the active slot, slot 1, first asks in a Confirm Delete dialog whose imgPreview
        // shows the image.
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("Confirm Delete", dialogTitle());
        assertNotNull(((ImageView) dialog.findViewById(R.id.imgPreview)).getDrawable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
        assertFalse(slot(1).isLoaded());
        // a deleted animation no longer counts for Record Scene GIF
        assertEquals(0, slot(1).duration + slot(1).maxDelay);
        // With slot 1 gone, the selection falls back to slot 0 and its sticker icon 1.
        assertEquals(R.drawable.ic_sticker_1, resourceOf(R.id.btnSticker));

        activity.btnDeleteClicked(view(R.id.btnDelete));
        clickPopupItem("Delete All");
        // Delete All recreates the activity, so the field is refreshed from the controller before
        // slots are read. With nothing loaded, the sticker button shows the gallery icon.
        activity = controller.get();
        assertFalse(slot(0).isLoaded());
        assertEquals(R.drawable.ic_gallery, resourceOf(R.id.btnSticker));
    }

    @Test
    public void backgroundThemeFromMoreAndItsButtonIsRemembered() {
        activity.btnMoreClicked(view(R.id.btnMore));
        clickPopupItem("Color Theme");
        clickPopupItem("Dark Background");
        assertEquals("Dark Background set", said());
        assertEquals(Color.BLACK, background());

        launch();
        // The chosen background survives a relaunch, and the theme button offers the same items as
        // the More menu.
        assertEquals(Color.BLACK, background());
        activity.btnColorThemeClicked(view(R.id.btnMenu));
        clickPopupItem("White Background");
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void menuTogglesActionBarAndTitleBarAndAsksForAnImageFirst() {
        String ask = "Please load an image first.";
        // Each of these six actions shows the same prompt when no image is loaded. Advancing the
        // clock and settling clear the previous snackbar first, so the null check proves each
        // action posts its own.
        for (Runnable button : new Runnable[]{() -> activity.btnMenuClicked(null),
                () -> activity.showSettingsPopup(view(R.id.btnLight)),
                () -> activity.btnTransparencyClicked(null), () -> activity.btnFlipClicked(null),
                () -> activity.btnCropClicked(null), () -> activity.btnEraserClicked(null)}) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the one before goes
            settle(20);
            assertNull(snackbarText());
            button.run();
            assertEquals(ask, said());
        }

        loadSample(0, R.id.imgSampleSmiley);
        activity.btnMenuClicked(null);
        assertTrue(shown(R.id.layoutActionBar));
        activity.btnMenuClicked(null);
        assertFalse(shown(R.id.layoutActionBar));

        // A long click on the menu button hides the title bar and shows btnShowTitle, which brings
        // the title bar back.
        view(R.id.btnMenu).performLongClick();
        assertFalse(shown(R.id.layoutTitle));
        assertTrue(shown(R.id.btnShowTitle));
        activity.btnShowTitleClicked(null);
        assertTrue(shown(R.id.layoutTitle));
        assertFalse(shown(R.id.btnShowTitle));
    }

    /** c through the filter with one of brightness, contrast, saturation, hue, red, warmth changed or one mode on. */
    private static int filtered(int c, int setting, int value, int mode) {
        // Neutral values in order: brightness, contrast and saturation 100, hue 180, red 0, warmth
        // 100. setting picks the one to replace, with -1 for none.
        int[] v = {100, 100, 100, 180, 0, 100};
        if (setting >= 0) v[setting] = value;
        Paint paint = new Paint();
        paint.setColor(c);
        // Mode 0 to 3 turns on exactly one of the four flags, and -1 leaves all of them off.
        paint.setColorFilter(ColorFilterGenerator.adjustColor(v[0], v[1], v[2], v[3], v[4], 0, 0, v[5],
                mode == 0, mode == 1, mode == 2, mode == 3));
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // drawPaint fills the 1 by 1 bitmap through the filter, so the single pixel is c after
        // filtering.
        new Canvas(bitmap).drawPaint(paint);
        return bitmap.getPixel(0, 0);
    }

    private static void assertRgb(int r, int g, int b, int actual) {
        // Only RGB is compared, each channel within 2, to absorb rounding in the colour matrix.
        assertArrayEquals(new float[]{r, g, b}, new float[]{Color.red(actual), Color.green(actual), Color.blue(actual)}, 2);
    }

    @Test
    public void colorFilterGeneratorLeavesDefaultsAloneAndAppliesEachSetting() {
        // The luma weights give 0.299 * 128 + 0.587 * 64 + 0.114 * 32 = 38.27 + 37.57 + 3.65 =
        // 79.49, which rounds to 79.
        int c = Color.rgb(128, 64, 32), luma = Math.round(0.299f * 128 + 0.587f * 64 + 0.114f * 32);
        assertRgb(128, 64, 32, filtered(c, -1, 0, -1));
        // Brightness 150 adds 64 to each channel: 128 becomes 192, 64 becomes 128 and 32 becomes
        // 96. Contrast 200 keeps 128 and pushes 64 and 32 down to 0.
        assertRgb(192, 128, 96, filtered(c, 0, 150, -1));
        assertRgb(128, 0, 0, filtered(c, 1, 200, -1));
        assertRgb(luma, luma, luma, filtered(c, 2, 0, -1));
        // Hue 300 turns pure red into pure green, and red 360 lifts only the red channel, to 255.
        // Warmth 200 raises red to 166 and lowers blue to 22.
        assertRgb(0, 255, 0, filtered(Color.RED, 3, 300, -1));
        assertRgb(255, 64, 32, filtered(c, 4, 360, -1));
        assertRgb(166, 64, 22, filtered(c, 5, 200, -1));
        assertRgb(luma, luma, luma, filtered(c, -1, 0, 0));
        assertRgb(106, 94, 73, filtered(c, -1, 0, 1));
        // Mode 2 gives 255 minus each channel: 127, 191 and 223. Mode 3 keeps the 0x80 alpha and
        // sets red, green and blue to 0.
        assertRgb(127, 191, 223, filtered(c, -1, 0, 2));
        assertEquals(Color.argb(0x80, 0, 0, 0), filtered(Color.argb(0x80, 200, 100, 50), -1, 0, 3));
    }
}
