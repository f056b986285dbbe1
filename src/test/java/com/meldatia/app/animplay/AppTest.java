package com.meldatia.app.animplay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity the way the launcher does and drives it as a user would: dialogs, popup
 * menus, snackbars. Glide decodes on its own threads, so waits let real time pass too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void launch() {
        launch(launcherIntent());
    }

    /**
     * FileProvider keeps the roots it read first in a static cache, while every test has files/ of
     * its own: drop them after each test.
     */
    @After
    public void clearFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Pro, as only test code can set it: a purchase the billing stand-in then reports. */
    protected void addProPurchase() throws JSONException {
        BillingClient.ownedPurchases.add(new Purchase("{\"productId\":\"premium_upgrade\",\"purchaseState\":0,"
                + "\"acknowledged\":true,\"purchaseToken\":\"t\"}", ""));
    }

    @After
    public void clearPurchases() {
        BillingClient.ownedPurchases.clear();
    }

    protected Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    /** Runs what is due on the main looper for a few rounds, letting the clock and real time move. */
    protected void settle() {
        settle(10);
    }

    protected void settle(int rounds) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < rounds; round++) {
            // bounded, since a view may re-post itself for every frame
            for (int n = 0; n < 300 && !looper.isIdle(); n++) looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Settles until the condition holds, failing after about 20 seconds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) settle(2);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected MaskedImageView slot(int index) {
        return activity.findViewById(new int[]{R.id.imgSticker0, R.id.imgSticker1,
                R.id.imgSticker2, R.id.imgSticker3}[index]);
    }

    protected Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    protected String dialogTitle() {
        return String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle());
    }

    /** btnSticker, then the slot, then the image source at the given position of the list. */
    protected void chooseSource(int slotPosition, int source) {
        activity.btnStickerClicked(activity.findViewById(R.id.btnSticker));
        settle(2);
        latestDialog().findViewById(new int[]{R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}[slotPosition])
                .performClick();
        settle(2);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(source);
        settle(2);
    }

    /** Loads one of the Sample Images into the slot at the given position and waits for it. */
    protected void loadSample(int slotPosition, int sampleId) {
        chooseSource(slotPosition, 0);
        latestDialog().findViewById(sampleId).performClick();
        waitForLoaded(slotPosition);
    }

    protected void waitForLoaded(int index) {
        waitFor("slot " + index + " to load", () -> slot(index).isLoaded()
                && slot(index).getDrawable() != null);
    }

    /** Clicks the item with this title in the popup menu on top. */
    protected void clickPopupItem(String title) {
        settle(2);
        ListView list = null;
        for (View root : rootViews()) {
            ListView found = find(root, ListView.class);
            if (found != null && root.isShown()) list = found;
        }
        assertNotNull("no popup menu", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                list.performItemClick(null, i, i);
                settle(2);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The text of the snackbar shown last (MainActivity.say). */
    protected String snackbarText() {
        TextView text = null;
        for (View root : rootViews()) {
            View view = root.findViewById(com.google.android.material.R.id.snackbar_text);
            if (view != null) text = (TextView) view;
        }
        return text == null ? null : text.getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected static List<View> rootViews() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
