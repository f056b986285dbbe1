/*
 * Drives the export menu of the main activity under Robolectric and checks what each export
 * produces: a cropped PNG photo, a recorded GIF, or a byte copy of the loaded media, each handed
 * out as a content URI of the app's FileProvider. Each test loads a sample or a generated file,
 * picks a menu item through export, and then either answers the result dialog or waits for the
 * chooser. startedUri takes the chooser the activity started and checks its inner intent. read
 * then maps the URI back to a file under files/, so decodePng or decodeGif can inspect the pixels
 * and frames.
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
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.madgag.gif.fmsware.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** btnExport: photos, recorded GIFs and the original media, shared or opened through the FileProvider. */
public class ExportTest extends AppTest {

    @Test
    public void photoIsCroppedToContentSharedAndOpened() throws IOException {
        loadSample(0, R.id.imgSampleMonkey);
        export("Take Scene Photo");
        assertEquals("Share Photo", dialogTitle());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The share button sends the photo with ACTION_SEND, so its URI travels in EXTRA_STREAM;
        // the neutral button below views it with ACTION_VIEW, which carries it as data.
        assertCroppedBall(decodePng(startedUri(Intent.ACTION_SEND)));

        export("Active Image Photo");
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertCroppedBall(decodePng(startedUri(Intent.ACTION_VIEW)));

        // with nothing that can take the share, no chooser is started
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MainActivity.class));
        export("Take Scene Photo");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No app to share media!", snackbarText());
        // The chooser from the previous export was already taken by startedUri, so null here means
        // the failed share started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void photoOfAFullyTransparentImageIsOfferedWhole() throws IOException {
        File clear = new File(activity.getCacheDir(), "clear.png");
        try (OutputStream out = new FileOutputStream(clear)) {
            // A new ARGB_8888 bitmap has every pixel at zero, so the whole image is transparent
            // and there is no content to crop to.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        loadFile(clear, 0);
        export("Active Image Photo");
        // The photo dialog still opens for an image with no opaque pixel.
        assertEquals("Share Photo", dialogTitle());
    }

    @Test
    public void activeImageGifRunsTheAnimationsDurationWithWatermark() throws IOException {
        loadSample(0, R.id.imgSampleMonkey);
        export("Active Image GIF");
        waitForGifDialog();
        // 8 frames of 100 ms: the bar last showed 700 of 800 ms
        assertEquals(87, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertFalse(activity.findViewById(R.id.layoutProgress).isShown());
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        GifDecoder gif = decodeGif(startedUri(Intent.ACTION_VIEW));
        assertEquals(8, gif.getFrameCount());
        // Index 7 is the last of the 8 frames, numbered 0 to 7.
        assertEquals(100, gif.getDelay(7));
        assertTrue(hasWatermark(gif));
    }

    @Test
    public void sceneGifFallsBackToPhotoForStillsAndStopsEarly() throws Exception {
        // as Pro: no watermark and no "Made with" text
        addProPurchase();
        // The activity is torn down and launched again after the purchase is added, so the new
        // instance starts as Pro.
        controller.pause().stop().destroy();
        launch(launcherIntent());
        loadSample(0, R.id.imgSampleSmiley);
        export("Record Scene GIF");
        // A still sample records no GIF, and the photo dialog is shown in its place.
        assertEquals("Share Photo", dialogTitle());
        latestDialog().dismiss();

        // Three frames of one second each, so stopping once the first frame is recorded leaves
        // fewer than three.
        loadFile(writeGif("slow.gif", Color.RED, Color.GREEN, Color.BLUE), 0);
        export("Record Scene GIF");
        waitForFirstFrame();
        activity.findViewById(R.id.btnStopConverting).performClick();
        waitForGifDialog();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // peek leaves the chooser in place for startedUri below, which then takes it; the inner
        // share intent must carry no EXTRA_TEXT.
        Intent share = shadowOf(activity).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(share.hasExtra(Intent.EXTRA_TEXT));
        GifDecoder gif = decodeGif(startedUri(Intent.ACTION_SEND));
        assertTrue(gif.getFrameCount() < 3);
        // 1000 ms is the per-frame delay writeGif gave the source, kept in the recording.
        assertEquals(1000, gif.getDelay(0));
        assertFalse(hasWatermark(gif));

        export("Record Scene GIF");
        waitForFirstFrame();
        // Back during recording ends it and still leads to the result dialog, as the stop button
        // does.
        activity.onBackPressed();
        waitForGifDialog();
    }

    @Test
    public void originalMediaIsCopiedAndShared() throws IOException {
        loadSample(0, R.id.imgSampleMonkey);
        export("Extract Original Media");
        // The copy is not done when the menu click returns, so the test polls until a chooser has
        // been started.
        waitFor("the share", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri uri = startedUri(Intent.ACTION_SEND);
        assertTrue(uri.getPath().endsWith(".gif"));
        try (InputStream asset = activity.getAssets().open("monkey.gif")) {
            // The shared file must match the monkey.gif asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), read(uri));
        }

        File gone = writeGif("gone.gif", Color.RED, Color.BLUE);
        loadFile(gone, 1);
        // The file is deleted after loading, so the original is missing when the export tries to
        // copy it.
        gone.delete();
        export("Extract Original Media");
        waitFor("the failure", () -> "Unable to export media".equals(snackbarText()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void export(String item) {
        // Calls the click handler directly with the button view, then picks the named item from
        // the popup it opens.
        activity.btnExportClicked(activity.findViewById(R.id.btnExport));
        clickPopupItem(item);
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        settle();
    }

    private void waitForFirstFrame() {
        // Progress above zero means at least one frame has been recorded.
        waitFor("a frame", () -> ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);
    }

    /** The result dialog shows the recorded GIF, playing when it has more than one frame. */
    private void waitForGifDialog() {
        waitFor("the GIF dialog", () -> latestDialog().isShowing() && "Save/Share Photo".equals(dialogTitle()));
        assertTrue(playingGif(latestDialog().getWindow().getDecorView()));
    }

    private static boolean playingGif(View view) {
        // Depth-first search of the view tree: an image view holding a GifDrawable passes when it
        // is running or has just one frame, which has nothing to animate; one passing view
        // anywhere makes the result true.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof GifDrawable) {
            GifDrawable gif = (GifDrawable) ((ImageView) view).getDrawable();
            return gif.isRunning() || gif.getFrameCount() == 1;
        }
        // The loop condition also guards the cast, so a view that is not a ViewGroup falls through
        // to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (playingGif(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** The content URI of the chooser started last, of this app's FileProvider under files/share. */
    private Uri startedUri(String action) {
        // getNextStartedActivity removes the intent it returns, so each call must match exactly
        // one started chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = Intent.ACTION_SEND.equals(action) ? inner.getParcelableExtra(Intent.EXTRA_STREAM) : inner.getData();
        assertEquals("com.meldatia.app.animplay.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().startsWith("/share/"));
        return uri;
    }

    /** The provider knows the URI; its file lies under files/ (closing the provider's stream fails on this JVM). */
    private byte[] read(Uri uri) throws IOException {
        assertNotNull(activity.getContentResolver().getType(uri));
        // The URI path maps straight onto filesDir, so /share/x.png is read from
        // files/share/x.png.
        return Files.readAllBytes(new File(activity.getFilesDir(), uri.getPath()).toPath());
    }

    private Bitmap decodePng(Uri uri) throws IOException {
        assertTrue(uri.getPath().endsWith(".png"));
        return BitmapFactory.decodeStream(new ByteArrayInputStream(read(uri)));
    }

    private GifDecoder decodeGif(Uri uri) throws IOException {
        assertTrue(uri.getPath().endsWith(".gif"));
        GifDecoder gif = new GifDecoder();
        // read returns STATUS_OK only when the bytes parse as a GIF.
        assertEquals(GifDecoder.STATUS_OK, gif.read(new ByteArrayInputStream(read(uri))));
        return gif;
    }

    /** The round image in the middle, with a transparent margin, smaller than the scene. */
    private void assertCroppedBall(Bitmap photo) {
        // Being narrower than the images layout shows the space around the content was cut away.
        assertTrue(photo.getWidth() < activity.findViewById(R.id.layoutImages).getWidth());
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
        // An opaque centre and a transparent top-left corner show the ball kept its transparent
        // margin.
        assertEquals(0, Color.alpha(photo.getPixel(0, 0)));
    }

    /** Light (watermark) pixels in the bottom right tenth of a frame. */
    private static boolean hasWatermark(GifDecoder gif) {
        for (int i = 0; i < gif.getFrameCount(); i++) {
            java.awt.image.BufferedImage frame = gif.getFrame(i);
            // Example: a 200x100 frame gives size 10, so the scan covers x 160 to 199 and y 90 to
            // 99. A frame under 10 pixels on its short side gives size 0 and is not scanned at
            // all.
            int size = Math.min(frame.getWidth(), frame.getHeight()) / 10;
            for (int y = frame.getHeight() - size; y < frame.getHeight(); y++) {
                for (int x = frame.getWidth() - 4 * size; x < frame.getWidth(); x++) {
                    int pixel = frame.getRGB(x, y);
                    // A pixel counts as light when it is not transparent and even its darkest
                    // channel is above 150; one such pixel in any frame is enough.
                    int darkest = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
                    if (Color.alpha(pixel) != 0 && darkest > 150) return true;
                }
            }
        }
        return false;
    }

    /** A 16x16 GIF with one frame of each colour, one second apiece. */
    private File writeGif(String name, int... colors) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        GifEncoder encoder = new GifEncoder();
        encoder.init(16, 16, file.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_NORMAL_LOW_MEMORY);
        Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int color : colors) {
            frame.eraseColor(color);
            // Each colour fills the whole frame and is encoded with a delay of 1000 ms, so the GIF
            // lasts one second per colour.
            encoder.encodeFrame(frame, 1000);
        }
        // The file is returned only after close has completed it.
        encoder.close();
        return file;
    }

    /** Opens the file with the app (VIEW), as another app would, into the slot at this position. */
    private void loadFile(File file, int slotPosition) {
        // The file URI reaches the running activity as a new intent, which answers with the slot
        // picker dialog.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/gif"));
        settle(2);
        // slotPosition indexes the four picker buttons, so it must be 0 to 3.
        latestDialog().findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}[slotPosition]).performClick();
        waitForLoaded(slotPosition);
    }
}
