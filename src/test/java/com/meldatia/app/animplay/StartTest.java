/*
 * Runs against the activity that AppTest starts. It checks that the banner is shown, that a single
 * start stores a play count of 1, that the screen is kept on, and that a still sample loaded into
 * slot 2 is turned away by Reverse Animation.
 */
package com.meldatia.app.animplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsMainScreenWithBannerAndKeepsScreenOn() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("PLAYED_COUNT", 0));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void sampleLoadsIntoChosenSlot() {
        loadSample(2, R.id.imgSampleBoy);
        assertTrue(slot(2).isLoaded());
        activity.btnMoreClicked(activity.findViewById(R.id.btnMore));
        clickPopupItem("Reverse Animation");
        // The sample is a still image, so reversing is refused with this snackbar.
        assertEquals("Not an Animated image!", snackbarText());
    }
}
