// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): its log.
package com.braneria.sdk.core;

public final class Log {
    private static final String TAG = "Braneria";

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static boolean isLoggable(int level) {
        return android.util.Log.isLoggable(TAG, level);
    }
}
