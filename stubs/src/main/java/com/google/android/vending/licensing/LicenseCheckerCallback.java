package com.google.android.vending.licensing;

/**
 * Stand-in for the licence server client's callback: told whether the install is licensed.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);
}
