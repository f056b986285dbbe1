package com.meldatia.app.animplay;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that keeps the screen on through the window's FLAG_KEEP_SCREEN_ON. The default
 * behaviour is switched on by initKeepScreenOn(); setForceScreenOn(true) holds the screen on while
 * long work runs, and setForceScreenOn(false) returns to the default.
 */
public class ScreenOnActivity extends AppCompatActivity {

    private boolean isKeepScreenOn = false;

    public void initKeepScreenOn() {
        isKeepScreenOn = true;
        updateKeepScreenOn(false);
    }

    public void setForceScreenOn(boolean isForced) {
        updateKeepScreenOn(isForced);
    }

    private void updateKeepScreenOn(boolean isForced) {
        if (isKeepScreenOn || isForced) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
