// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): runs work on the main thread.
package com.braneria.sdk.core;

import android.os.Handler;
import android.os.Looper;

public final class UiThreadHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
