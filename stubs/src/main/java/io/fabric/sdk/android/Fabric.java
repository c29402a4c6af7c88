package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric crash-reporting host, which is not served here: it starts nothing and
 * logs which kits the app asked for.
 */
public class Fabric {
    public static Fabric with(Context context, Crashlytics... kits) {
        Log.i("pTorrent", "crash reporting kits: " + kits.length);
        return new Fabric();
    }
}
