// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served).
package com.braneria.sdk.utils;

import android.os.Looper;

public final class ThreadUtil {
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
