/*
 * Checks each way the main activity takes in a picture: sample images, the slot picker with drag
 * to swap, gallery and camera results, an image or page URL, web searches, a tap on an image in
 * the web view, and files or URLs shared or viewed from other apps. Test pictures are solid PNGs
 * from png, written to the cache dir by file or served over HTTP by serve, which also records the
 * Referer of each image request. chooseSource, pickSlot and search open the dialogs by position
 * and fill in their fields, and waitForLoaded marks the end of each load. A started server is kept
 * in a field so stopServer can stop it after the test.
 */
package com.meldatia.app.animplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LoadingTest extends AppTest {

    /**
     * Set only by serve; it stays null in tests that serve nothing, which stopServer checks.
     */
    private HttpServer server;
    /**
     * Referer header of the latest image request, written by the server's handler.
     */
    private String referer;

    @After
    public void stopServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** A small solid PNG of the given colour. */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    /** Serves a red PNG at /a.png (noting its Referer) and an HTML page at /page.html on 127.0.0.1. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress for the returned
        // base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .png get the red image, and every other path gets the HTML page.
            boolean image = exchange.getRequestURI().getPath().endsWith(".png");
            if (image) referer = exchange.getRequestHeaders().getFirst("Referer");
            byte[] body = image ? png(Color.RED) : "<html><title>Page</title></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", image ? "image/png" : "text/html");
            // The exact length is sent up front, matching the body written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private int color(View view) {
        // The background must be a plain ColorDrawable, or the cast throws.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private boolean showsDrawable(ImageView view, int drawableId) {
        // Drawables from the same resource share one ConstantState, so comparing the states shows
        // which resource the view holds.
        return view.getDrawable().getConstantState() == activity.getDrawable(drawableId).getConstantState();
    }

    @Test
    public void slotPickerLoadsChosenSlotAndDragSwapsSlots() {
        // Only slot 2 is loaded, so slot 0 stays empty.
        loadSample(2, R.id.imgSampleBoy);
        assertFalse(slot(0).isLoaded());
        assertTrue(showsDrawable(activity.findViewById(R.id.btnSticker), R.drawable.ic_sticker_3));

        activity.btnStickerClicked(activity.findViewById(R.id.btnSticker));
        settle(2);
        Dialog picker = latestDialog();
        ImageView first = picker.findViewById(R.id.btn1);
        // A long click on the first picker button starts the drag.
        assertTrue(first.performLongClick());
        // The drop carries the position "0" as plain text, as a drag started on the first slot
        // would.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(ClipData.newPlainText("", "0")).build();
        assertTrue(picker.<View>findViewById(R.id.btn3).dispatchDragEvent(drop));
        // After the drop the first picker button shows slot 2's thumbnail, and slot 2's view sits
        // ahead of slot 0 in layoutImages.
        assertSame(slot(2).getThumb(), ((BitmapDrawable) first.getDrawable()).getBitmap());
        ViewGroup images = activity.findViewById(R.id.layoutImages);
        assertTrue(images.indexOfChild(slot(2)) < images.indexOfChild(slot(0)));
    }

    @Test
    public void sampleImagesLoadAndMonkeyPlaysAsGif() {
        int[] samples = {R.id.imgSampleSmiley, R.id.imgSampleBoy, R.id.imgSampleAlien, R.id.imgSampleMonkey};
        // Sample i goes into slot position i, so the monkey lands in slot 3.
        for (int i = 0; i < samples.length; i++) loadSample(i, samples[i]);
        assertTrue(slot(3).getDrawable() instanceof GifDrawable);
        assertTrue(((GifDrawable) slot(3).getDrawable()).isRunning());
    }

    @Test
    public void galleryResultLoads() throws IOException {
        chooseSource(1, 1);
        // The recorded request keeps the intent that receiveResult needs to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(file("picked.png", png(Color.BLUE))));
        waitForLoaded(1);
        // The frame background is expected to take the picture's solid blue.
        assertEquals(Color.BLUE, color(activity.findViewById(R.id.bkgFrame)));
    }

    @Test
    public void cameraPhotoResultLoads() throws IOException {
        chooseSource(0, 2);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera is asked to write into the URI given as EXTRA_OUTPUT.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the photo into the file behind the app's FileProvider uri
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getPath()))) {
            out.write(png(Color.GREEN));
        }
        // A camera result carries no data intent, so the app must read the photo from the output
        // file it chose itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitForLoaded(0);

        // the activity is re-created (say, turned) while the camera app is open
        chooseSource(1, 2);
        request = shadowOf(activity).getNextStartedActivityForResult();
        output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getPath()))) {
            out.write(png(Color.GREEN));
        }
        // recreate replaces the activity instance, so the field is refreshed before the result is
        // dispatched.
        controller.recreate();
        activity = controller.get();
        // The result goes through the new instance's registry with the old request code, so the
        // new instance must still find the output file.
        activity.getActivityResultRegistry().dispatchResult(request.requestCode, Activity.RESULT_OK, null);
        waitForLoaded(0);
    }

    @Test
    public void cameraVideoWithoutProOffersPro() {
        chooseSource(0, 3);
        assertEquals("Capture Video (Pro only)", dialogTitle());
    }

    @Test
    public void imageLinkLoadsImageOrOpensSite() throws IOException {
        String base = serve();
        chooseSource(1, 4);
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
        // Confirming with an empty field sets this error on the field.
        assertEquals("Enter a site/image url!", String.valueOf(dialog.<EditText>findViewById(R.id.etUrl).getError()));

        chooseSource(1, 4);
        dialog = (AlertDialog) latestDialog();
        dialog.<EditText>findViewById(R.id.etUrl).setText(base + "/a.png");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLoaded(1);
        // The image request carried the host as its Referer.
        assertEquals("127.0.0.1", referer);

        chooseSource(2, 4);
        dialog = (AlertDialog) latestDialog();
        dialog.<EditText>findViewById(R.id.etUrl).setText(base + "/page.html");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(base + "/page.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(base.substring(7) + "/page.html", activity.<TextView>findViewById(R.id.txtWebViewTitle).getText().toString());
        assertTrue(activity.findViewById(R.id.layoutWebView).isShown());
    }

    /**
     * A negative option skips choosing one and keeps whichever option is already checked.
     */
    private Dialog search(int slotPosition, int source, int option, String query) {
        chooseSource(slotPosition, source);
        Dialog dialog = latestDialog();
        if (option >= 0) dialog.findViewById(option).performClick();
        dialog.<EditText>findViewById(R.id.etSearch).setText(query);
        dialog.findViewById(R.id.btnSearch).performClick();
        settle(2);
        return dialog;
    }

    @Test
    public void webSearchesOpenProviderAndRememberItPerMode() {
        // A lone space counts as no search term.
        Dialog dialog = search(0, 5, -1, " ");
        assertEquals("Enter a search term!", String.valueOf(dialog.<EditText>findViewById(R.id.etSearch).getError()));
        dialog.dismiss();

        search(0, 5, R.id.txtOpt1, "red cat");
        WebView webView = activity.findViewById(R.id.webView);
        // The space in the query becomes + in the search URL.
        assertEquals("https://www.google.com/search?tbm=isch&q=red+cat", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Google Photo Search", activity.<TextView>findViewById(R.id.txtWebViewTitle).getText().toString());

        search(0, 6, R.id.txtOpt3, "red cat");
        // For the GIF search with the third option, the query becomes red-cat followed by -gifs in
        // the URL path.
        assertEquals("https://tenor.com/search/red-cat-gifs", shadowOf(webView).getLastLoadedUrl());
        // the same photo search again shows it again, not the GIF search
        search(0, 5, -1, "red cat");
        assertEquals("https://www.google.com/search?tbm=isch&q=red+cat", shadowOf(webView).getLastLoadedUrl());

        chooseSource(0, 5);
        // The checked option is kept per search source: option 1 for the photo search, option 3
        // for the GIF search.
        assertEquals("CHECKED", latestDialog().findViewById(R.id.txtOpt1).getTag());
        chooseSource(0, 6);
        assertEquals("CHECKED", latestDialog().findViewById(R.id.txtOpt3).getTag());
    }

    @Test
    public void tappingImageInWebViewLoadsIt() throws IOException {
        String base = serve();
        search(2, 5, -1, "cat");
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow web view reports the touched spot as an image at the served URL.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/a.png"));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        waitForLoaded(2);
        // Loading the tapped image also closes the web view.
        assertFalse(activity.findViewById(R.id.layoutWebView).isShown());
    }

    /** Picks the slot at this position in the slot picker the share or view opened. */
    private void pickSlot(int slotPosition) {
        // Settling first lets the dialog opened by the intent show before its button is clicked.
        settle(2);
        latestDialog().findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}[slotPosition]).performClick();
        settle(2);
    }

    @Test
    public void sharedOrViewedFileOrUrlLoadsIntoChosenSlot() throws IOException {
        String base = serve();
        Uri picture = file("shared.png", png(Color.YELLOW));
        // The first intent launches the activity; later ones reach the running instance through
        // newIntent.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        pickSlot(1);
        waitForLoaded(1);

        // A text share whose text is a URL is loaded like an image link.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, base + "/a.png"));
        pickSlot(2);
        waitForLoaded(2);

        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(picture, "image/png"));
        pickSlot(3);
        waitForLoaded(3);
    }

    @Test
    public void videoFileWithoutProOffersProAndKeepsSlot() throws IOException {
        loadSample(0, R.id.imgSampleSmiley);
        Object before = slot(0).getDrawable();
        // The four bytes are only file content; the shadow retriever reports video from the
        // metadata registered below.
        Uri video = file("clip.mp4", new byte[]{0, 0, 0, 24});
        // Metadata is keyed by data source, so it is built from the same context and URI the app
        // will read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, video),
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4"));
        pickSlot(0);
        assertEquals("Video File Detected!", dialogTitle());
        // The same drawable instance is still there, so the slot was left as it was.
        assertSame(before, slot(0).getDrawable());
    }
}
