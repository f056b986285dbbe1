// Stands in for AdSize of Google Mobile Ads (play-services-ads, not served here). Every banner is
// 50 dp high, the height of the standard 320x50 banner, whatever the width.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private static final int BANNER_HEIGHT_DP = 50;

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }

    public int getHeightInPixels(Context context) {
        return Math.round(BANNER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }
}
