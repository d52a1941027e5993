package com.adwhirl.adapters;

import android.util.Log;

/**
 * Log of the ad code: errors always, debug lines only while {@link #enabled} is set.
 */
public final class AdapterLog {
    public static volatile boolean enabled = false;

    private AdapterLog() {}

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
