package com.adwhirl.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Main-thread scheduler that can be paused: a task that comes due while paused is kept and runs
 * on resume(), in the order the tasks came due.
 */
public class MyHandler {
    public volatile boolean isPaused;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> deferred = new ArrayList<>();

    public void postDelayed(Runnable r, long delayMs) {
        // r is the token, so removeCallbacks finds the wrapper by it.
        handler.postAtTime(() -> {
            synchronized (deferred) {
                if (isPaused) {
                    deferred.add(r);
                    return;
                }
            }
            r.run();
        }, r, SystemClock.uptimeMillis() + delayMs);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacksAndMessages(r);
        synchronized (deferred) {
            while (deferred.remove(r)) ;
        }
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        ArrayList<Runnable> due;
        synchronized (deferred) {
            isPaused = false;
            due = new ArrayList<>(deferred);
            deferred.clear();
        }
        for (Runnable r : due) postDelayed(r, 0);
    }
}
