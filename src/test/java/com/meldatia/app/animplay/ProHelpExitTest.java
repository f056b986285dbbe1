/*
 * Checks the parts of the main activity around the images: banner and Pro labels, purchase and
 * remove-ads without billing, the help dialog, the in-app review schedule, what Back does in each
 * state, the web view's own controls and the keep-screen-on flag. prefs reads the default
 * preferences so the counters the app keeps can be checked and backdated. launchWithPro adds a
 * purchase before a new launch so the new instance starts as Pro. One test points the ads.url
 * system property at a local server; restore stops that server and puts back the value read when
 * the test instance was built.
 */
package com.meldatia.app.animplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Pro and ads, help, in-app review, Back, the web view and the screen kept on. */
public class ProHelpExitTest extends AppTest {

    /**
     * Read when the test instance is built, before any test changes the property.
     */
    private final String adsUrl = System.getProperty("ads.url");
    private HttpServer server;

    @After
    public void restore() {
        if (server != null) server.stop(0);
        // setProperty cannot take null, so a property that was unset is cleared instead.
        if (adsUrl != null) System.setProperty("ads.url", adsUrl); else System.clearProperty("ads.url");
    }

    @Test
    public void bannerAndProLabelWithoutProGoneWithPro() throws Exception {
        assertTrue(shown(R.id.separator));
        // Without Pro the banner layout holds an AdView as its first child.
        assertTrue(((ViewGroup) activity.findViewById(R.id.adViewLayout)).getChildAt(0) instanceof AdView);
        assertEquals("Camera Video (Pro)", videoSourceTitle());

        launchWithPro();
        assertFalse(shown(R.id.adViewLayout));
        assertFalse(shown(R.id.separator));
        assertEquals("Camera Video", videoSourceTitle());
        assertEquals("a start with Pro is not counted", 1, prefs().getInt("PLAYED_COUNT", 0));
    }

    @Test
    public void upgradeAndRemoveAdsAnswerUnpaid() {
        activity.btnMoreClicked(activity.findViewById(R.id.btnMore));
        clickPopupItem("Upgrade Pro");
        assertEquals("Pro Features", dialogTitle());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
        // With no billing connection the purchase cannot start, and a toast says so.
        assertEquals("Unable to initiate purchase.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        titleButton(3).performClick(); // remove ads
        settle(2);
        assertEquals("Unable to initiate purchase.", ShadowToast.getTextOfLatestToast());
        // The failed purchase leaves IS_PRO unset and the banner still shown.
        assertFalse(prefs().getBoolean("IS_PRO", false));
        assertTrue(shown(R.id.adViewLayout));
    }

    @Test
    public void helpFromButtonAndMoreShowsIconsRuleAndVersion() {
        titleButton(2).performClick();
        settle(2);
        assertHelp();
        latestDialog().dismiss();
        activity.btnMoreClicked(activity.findViewById(R.id.btnMore));
        clickPopupItem("How to Use");
        assertHelp();
    }

    @Test
    public void reviewIsAskedOnceOverThreeOpenDays() {
        launch(launcherIntent()); // the same day again: not counted
        assertEquals(1, prefs().getInt("IARR_OPEN_DAYS_COUNT", 0));
        for (int day = 2; day <= 3; day++) {
            // Backdating the last open date makes the next launch count as a new open day.
            prefs().edit().putString("IARR_LAST_OPEN_DATE", "2000-01-01").commit();
            ShadowLog.clear();
            launch(launcherIntent());
            // The request is logged under PlayCore only on the third open day: none on day 2, one
            // on day 3.
            assertEquals("open day " + day, day == 3 ? 1 : 0, reviewRequests());
        }
        // without the store the flow fails quietly and no request is counted
        assertEquals(0, prefs().getInt("IARR_NUM_REQUESTS", 0));
    }

    @Test
    public void reviewRepeatsAfterThirtyMoreDaysUpToTheMaximum() {
        InAppReviewRequester requester = new InAppReviewRequester(activity);
        // Starts as if the only request so far came at open day 3, with 32 open days counted.
        prefs().edit().putInt("IARR_OPEN_DAYS_COUNT", 32).putInt("IARR_LAST_REQUESTED_AT_COUNT", 3)
                .putInt("IARR_NUM_REQUESTS", 1).commit();
        // Day 33 is 30 days after day 3, not yet enough; day 34 is 31 days after and gets a
        // request.
        assertEquals("day 33", 0, openNewDay(requester));
        assertEquals("day 34", 1, openNewDay(requester));
        // With 3 requests already made, no further one comes even 32 days after the last.
        prefs().edit().putInt("IARR_NUM_REQUESTS", 3).putInt("IARR_LAST_REQUESTED_AT_COUNT", 3).commit();
        assertEquals("at the maximum", 0, openNewDay(requester));
        // The count still reached 35 although the last day sent no request, so every new day
        // counts.
        assertEquals(35, prefs().getInt("IARR_OPEN_DAYS_COUNT", 0));
    }

    @Test
    public void backStopsConversionThenClosesCropAndEraserScreenKeptOn() {
        loadSample(0, R.id.imgSampleMonkey);
        Drawable gif = slot(0).getDrawable();
        activity.btnMoreClicked(activity.findViewById(R.id.btnMore));
        settle(2);
        ListView menu = null;
        // The shown root view holding a ListView is the More popup, and that list is its menu.
        for (View root : rootViews()) if (root.isShown() && find(root, ListView.class) != null) menu = find(root, ListView.class);
        menu.performItemClick(null, 1, 1); // Reverse Animation, stopped in its forward pass below
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 2000 steps, each running one pending main-looper task or, when none is queued,
        // sleeping 5 ms so background work can post more, until the first frame raises the
        // progress.
        for (int i = 0; i < 2000 && progress.getProgress() == 0; i++) {
            if (looper.isIdle()) SystemClock.sleep(5); else looper.runOneTask();
        }
        assertTrue(shown(R.id.layoutProgress));
        assertTrue(screenKeptOn());
        activity.onBackPressed();
        settle();
        assertFalse(shown(R.id.layoutProgress));
        // The slot keeps the same drawable instance, so stopping the conversion left it untouched.
        assertSame(gif, slot(0).getDrawable());
        assertTrue(screenKeptOn());

        activity.btnCropClicked(null);
        settle(2);
        activity.onBackPressed();
        // Back removes the crop screen's layout from the view tree.
        assertNull(activity.findViewById(R.id.layoutCrop));
        activity.btnEraserClicked(null);
        settle(2);
        assertNotNull(activity.findViewById(R.id.layoutRemoveColor));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.layoutRemoveColor));
    }

    @Test
    public void webViewButtonsPullToRefreshAndBackThroughHistory() throws Exception {
        // Loopback port 1; the shadow web view only records the URL it was given.
        openSite("http://127.0.0.1:1/a");
        WebView web = activity.findViewById(R.id.webView);
        pull(activity.findViewById(R.id.refreshLayout));
        // The pull gives one reload and the refresh button a second.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.imgRefresh).performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());

        // Three history entries leave two steps back.
        for (String page : new String[]{"a", "b", "c"}) shadowOf(web).pushEntryToHistory("http://127.0.0.1:1/" + page);
        activity.findViewById(R.id.imgBack).performClick();
        activity.onBackPressed();
        // The back button and Back each step back in history while there is some.
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertTrue(shown(R.id.layoutWebView));
        activity.onBackPressed(); // no history left
        assertFalse(shown(R.id.layoutWebView));

        openSite("http://127.0.0.1:1/d");
        activity.findViewById(R.id.imgClose).performClick();
        assertFalse(shown(R.id.layoutWebView));
    }

    @Test
    public void backOpensExitDialogWithFallbackAd() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> { // no list here
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The ad list is fetched from ads.url, and every request gets a 404.
        System.setProperty("ads.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ads.txt");
        launch(launcherIntent());
        // This second launch without Pro counts as the second play.
        assertEquals(2, prefs().getInt("PLAYED_COUNT", 0));
        // The test waits until two requests have reached the server.
        waitFor("both ad list addresses", () -> asked.get() == 2);

        activity.onBackPressed();
        Dialog dialog = latestDialog();
        ImageView logo = dialog.findViewById(R.id.imgExitLogo);
        // With no ad list the exit dialog shows the built-in fallback logo.
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(activity.getResources(), R.drawable.exit_meldatia)));
        dialog.findViewById(R.id.imgExitCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog; the activity keeps running.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        latestDialog().findViewById(R.id.imgExitLogo).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // A tap on the logo opens the fallback app's page in the platform's store app and finishes
        // the activity.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(new AdAppInfoWeb().getUrl(), store.getDataString());
        assertTrue(activity.isFinishing());

        launch(launcherIntent());
        activity.onBackPressed();
        // The exit button finishes the activity without opening anything.
        latestDialog().findViewById(R.id.imgExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithProAsksToPressAgainThenExits() throws Exception {
        launchWithPro();
        activity.onBackPressed();
        settle(2);
        assertEquals("Press again to exit", snackbarText());
        // 2100 ms pass, more than the time in which a second press exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed(); // too late: asks again
        assertFalse(activity.isFinishing());

        System.setSecurityManager(new SecurityManager() { // stops System.exit here
            // Every other permission is allowed, so setting the manager back to null in finally is
            // not refused.
            @Override public void checkPermission(Permission permission) { }
            // System.exit becomes an exception carrying its status, so the JVM keeps running and
            // the status can be checked.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.onBackPressed();
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is already finishing, so finish ran before System.exit threw.
        assertTrue(activity.isFinishing());
    }

    private void launchWithPro() throws Exception {
        addProPurchase();
        launch(launcherIntent());
    }

    private boolean shown(int id) {
        // Checks only the view's own visibility, not whether its parents are shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The id-less buttons of the title bar: 2 help, 3 remove ads. */
    private View titleButton(int index) {
        // The buttons have no ids, so they are found by child index; a change in the title
        // layout's order moves them.
        return ((ViewGroup) activity.findViewById(R.id.layoutTitle)).getChildAt(index);
    }

    private String videoSourceTitle() {
        activity.btnStickerClicked(activity.findViewById(R.id.btnSticker));
        settle(2);
        latestDialog().findViewById(R.id.btn1).performClick();
        settle(2);
        // Opens the source list for the first slot and reads the text of item 3, the camera video
        // source.
        return ((MainActivity.Item) ((AlertDialog) latestDialog()).getListView().getAdapter().getItem(3)).text;
    }

    private void assertHelp() {
        assertEquals("HOW TO USE", dialogTitle());
        Spanned text = (Spanned) ((TextView) latestDialog().findViewById(android.R.id.message)).getText();
        ImageSpan[] icons = text.getSpans(0, text.length(), ImageSpan.class);
        // Eleven icons, each with bounds of non-zero width, so each takes up room in the text.
        assertEquals(11, icons.length);
        for (ImageSpan icon : icons) assertTrue(icon.getDrawable().getBounds().width() > 0);
        assertEquals(1, text.getSpans(0, text.length(), HrSpan.class).length);
        assertTrue(text.toString().contains("AnimPlay v4.7 by "));
    }

    private int reviewRequests() {
        int count = 0;
        // Counts log lines under PlayCore that mention requestInAppReview, so ShadowLog must be
        // cleared before each counted step.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) if (item.msg.contains("requestInAppReview")) count++;
        return count;
    }

    private int openNewDay(InAppReviewRequester requester) {
        // Backdates the last open date so requestReview sees a new day.
        prefs().edit().putString("IARR_LAST_OPEN_DATE", "2000-01-01").commit();
        ShadowLog.clear();
        requester.requestReview();
        return reviewRequests();
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Image Link/Site with a page address: the web view opens on it. */
    private void openSite(String url) {
        chooseSource(0, 4);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.etUrl)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
        assertTrue(shown(R.id.layoutWebView));
    }

    /** A finger drags down from the top of the view and lets go. */
    private void pull(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // 20 moves of 60 px take the finger from y 60 to y 1200 over 1200 ms, before it lifts at
        // 1300 ms.
        for (int y = 60; y <= 1200; y += 60) view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // Robolectric draws no frames, and the spinner's animation ends only in a drawn frame
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        // View.getDrawingTime reads mDrawingTime from the attach info, so setting it to the
        // current uptime gives each manual draw a fresh frame time.
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Twenty draws, each followed by settle(1), give the refresh spinner's animation frames in
        // which to end.
        for (int frame = 0; frame < 20; frame++) {
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            view.draw(canvas);
            settle(1);
        }
    }
}
