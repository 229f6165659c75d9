/*
 * Stand-in for Google Mobile Ads, which is not served here. No ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Builds an empty request; this Builder takes no keywords or test devices, unlike the
         * Mobile Ads one.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
