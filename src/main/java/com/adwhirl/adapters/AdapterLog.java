/*
 * Thin static wrappers that pass a tag and message to android.util.Log at debug or error level.
 */
package com.adwhirl.adapters;

import android.util.Log;

/**
 * Log of the ad code.
 */
public final class AdapterLog {
    private AdapterLog() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
