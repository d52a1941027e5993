/*
 * Supplies shared UI helpers for the app's activities: a HandlerX that drops any queued copy of a
 * runnable before posting it again, a TransactionHelper whose watchdog reports a non-fatal error
 * when start is not followed by end in time, Suspendable tasks that wait in a queue until onResume
 * while the activity is not resumed, a ViewModelX that pairs a root view with an activity, and a
 * touch listener that keeps clicking a view while it is held down. TransactionHelper schedules and
 * removes its watchdog only through the shared handler, and it reports misuse instead of throwing.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.ArrayDeque;

public class ActivityX extends SolitaireStubActivity {
    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private final HandlerX handler = new HandlerX();

    public HandlerX getHandler() {
        return handler;
    }

    /**
     * Tracks one start/end pair at a time: cause is non-null exactly while a transaction is open,
     * and it records the stack at start so that later misuse and timeout reports carry it as their
     * cause.
     */
    public class TransactionHelper {
        /**
         * Watchdog period in milliseconds; 0 means start and end neither schedule nor remove the
         * watchdog.
         */
        private long timeout = 0;
        private long timeStarted;
        Throwable cause;

        TransactionHelper(long millis) {
            this.timeout = millis;
        }

        /**
         * A second start without end is caught and reported with the first start's stack attached,
         * and the open transaction is left as it was; callers never see the exception.
         */
        void start() {
            try {
                if (inProgress()) {
                    throw new IllegalStateException("Transaction is already started", cause);
                }
                timeStarted = System.currentTimeMillis();
                cause = new Throwable("Transaction initiated here, ms = " + timeStarted);
                // watchdog timer
                if (timeout != 0) handler.postDelayedUnique(watchdogRunnable, timeout);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        }

        void end() {
            try {
                if (!inProgress()) {
                    throw new IllegalStateException("Transaction has not been started");
                }
                if (timeout != 0) handler.removeCallbacks(watchdogRunnable);
                cause = null;
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        }

        boolean inProgress() {
            return cause != null;
        }

        /**
         * Time spent paused is not counted: if the activity resumed after the start, the deadline
         * restarts from lastResumeTime. Example: timeout 5000, start at 1000, resume at 4000,
         * check at 6000 gives timeStarted 4000 and timeLeft 5000 - 2000 = 3000, so it reposts
         * instead of reporting.
         */
        final Runnable watchdogRunnable = () -> {
            try {
                if (!inProgress()) {
                    throw new IllegalStateException("Transaction watchdog false alarm");
                }

                long currentTime = System.currentTimeMillis();

                if (timeStarted < lastResumeTime) {
                    // get a fresh deadline
                    timeStarted = lastResumeTime;
                }

                long timeLeft = timeout - (currentTime - timeStarted);

                // cause is cleared before the throw, so the transaction counts as closed and a
                // later end is reported as not started; the start stack travels as the exception
                // cause.
                if (timeLeft <= 0L) {
                    Throwable tmp = cause;
                    cause = null;
                    throw new Exception("Transaction timeout, see cause for details. ms = " + currentTime, tmp);
                }

                // The next check comes a full timeout later, not after timeLeft.
                handler.postDelayedUnique(this.watchdogRunnable, timeout);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
        };
    }

    /**
     * Both methods remove every queued post of the same Runnable first, so repeated calls leave at
     * most one pending copy and restart its delay.
     */
    public static class HandlerX extends Handler {
        public void postUnique(Runnable runnable) {
            this.removeCallbacks(runnable);
            this.post(runnable);
        }

        public void postDelayedUnique(Runnable r, long delayMillis) {
            this.removeCallbacks(r);
            this.postDelayed(r, delayMillis);
        }
    }

    /**
     * Filled only by willStartLater on the UI thread and emptied in onResume.
     */
    private final ArrayDeque<Suspendable> suspendedRunnables = new ArrayDeque<>();

    /**
     * willStartLater queues this task and returns true when isResumed is false, so the caller
     * should stop; onResume later calls run on it.
     */
    abstract class Suspendable implements Runnable {
        public boolean willStartLater() {
            DeviceInfoUtils.assertUIThread();
            if (!isResumed) {
                suspendedRunnables.add(this);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queued tasks run in the order they were added, and the queue is cleared only after the
        // loop.
        for (Suspendable k : suspendedRunnables) {
            k.run();
        }
        suspendedRunnables.clear();
    }

    public static class ViewModelX<V extends View> implements View.OnClickListener{
        private V rootView;
        private Activity attachedActivity;

        public V getRootView() {
            return rootView;
        }

        public void setRootView(V viewToSet) {
            // Replacing an existing root view with another non-null view is reported as a
            // non-fatal error, but the view is assigned either way; setting the first view or null
            // is accepted.
            AdWhirlUtil.NonFatalError.checkAndReportIfNot(viewToSet == null || rootView == null);
            rootView = viewToSet;
        }

        public void attachActivity(Activity activity) {
            AdWhirlUtil.NonFatalError.checkAndReportIf(activity == null);
            attachedActivity = activity;
        }

        public void detachActivity(Activity activity) {
            // Clears only when the given activity is the attached one, so a late detach from an
            // older activity keeps a newer attachment.
            if (attachedActivity == activity) attachedActivity = null;
        }

        Activity getAttachedActivity() {
            return attachedActivity;
        }

        public void finishActivityWithResult(int resultCode) {
            if (attachedActivity != null) {
                attachedActivity.setResult(resultCode);
                attachedActivity.finish();
            }
        }

        @Override
        public void onClick(View view) {
        }

        /**
         * Finds a child view by id on first use and caches it; get() without a parent returns the
         * cached value, which is null before any lookup.
         */
        public static class ViewById<T extends View> {
            protected T object;
            private final int id;

            public ViewById(int id) {
                this.id = id;
            }

            public T get() {
                return object;
            }

            public T get(View parent) {
                // A failed lookup stays null and is tried again on the next call.
                if (object == null)
                    object = parent.findViewById(id);
                return object;
            }

            public void removeSelf(ViewGroup parent) {
                // Looks the view up again instead of using the cache, so it removes whatever view
                // with that id the parent holds now.
                parent.removeView(parent.findViewById(id));
                object = null;
            }
        }
    }

    public static int getColorCompat(int id) {
        return ResourcesCompat.getColor(CardGameApplication.getAppContext()
                .getResources(), id, null);
    }

    // auto-repeat of click while the view is held down
    public static class AutoRepeatTouchListener implements View.OnTouchListener {
        private View touchedView;

        /**
         * Undoes what ACTION_DOWN changed (pressed state, muted click sound) and drops pending
         * repeats; does nothing when no press is active.
         */
        void cancelAutoRepeat() {
            if (touchedView != null) {
                touchedView.removeCallbacks(autoRepeatRunnable);
                touchedView.setPressed(false);
                touchedView.setSoundEffectsEnabled(true);
                touchedView = null;
            }
        }

        /**
         * Each repeat cuts delay to 90% with integer division: 200, 180, 162, 145 and so on, down
         * to 1 * 9 / 10 = 0, after which doClickAndCycle adds a click per cycle instead.
         */
        private final Runnable autoRepeatRunnable = () -> {
            if (this.accelerated) {
                this.delay = this.delay * 9 / 10;
            }
            doClickAndCycle(this.delay);
        };

        int delay;
        int scale;
        boolean accelerated = true;

        /**
         * Stops and cancels as soon as the view is disabled, so a button that disables itself ends
         * the repeat.
         */
        private void doClickAndCycle(int delay2use) {
            for (int i = 0; i < scale; i++) {
                if (touchedView.isEnabled()) {
                    touchedView.performClick();
                } else {
                    cancelAutoRepeat();
                    return;
                }
            }
            if (delay2use == 0) scale++;
            touchedView.postDelayed(autoRepeatRunnable, delay2use);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The first click is immediate, the first repeat comes 300 ms later and then every 180
            // ms or less; sound is muted only after the first click, so only that one plays.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (v.isEnabled()) {
                        touchedView = v;

                        touchedView.setPressed(true);
                        delay = 200;
                        scale = 1;
                        doClickAndCycle(300);
                        touchedView.setSoundEffectsEnabled(false);
                        return true;
                    }
                    // Returning false for a disabled view means this listener receives no further
                    // events of that gesture.
                    return false;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelAutoRepeat();
                    return true;
            }

            // Other actions such as ACTION_MOVE are not consumed; only UP or CANCEL stop the
            // repeat.
            return false;
        }
    }
}
