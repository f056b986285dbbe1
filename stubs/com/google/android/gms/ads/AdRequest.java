// Stands in for AdRequest of Google Mobile Ads (play-services-ads, not served here). It carries
// nothing: no ad is ever requested.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
