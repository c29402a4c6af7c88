package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence server client, which cannot be had here: every check is refused.
 */
public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
