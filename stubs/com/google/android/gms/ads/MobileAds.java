// Stands in for MobileAds of Google Mobile Ads (play-services-ads, not served here). No ad service
// is reached: there is nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context) {
    }
}
