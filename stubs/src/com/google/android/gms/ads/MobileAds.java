/*
 * Stand-in for Google Mobile Ads, which is not served here. No ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing; Mobile Ads starts its SDK here.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
