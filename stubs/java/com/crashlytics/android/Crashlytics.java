// Stand-in for Crashlytics: the real SDK uploads logs and exceptions to Crashlytics' servers, which
// can't be had here. This writes them to the device log (android.util.Log) instead.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
