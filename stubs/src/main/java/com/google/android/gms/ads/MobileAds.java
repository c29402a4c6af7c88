package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads service, which is not served here: initializing does nothing
 * and no ad is ever shown.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
