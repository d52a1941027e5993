package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A view that counts down to the finish time its owner gives (MultiplayBar: a player's time for the
 * move). The finish time is read again at each draw, so a reset in the model shows at once; it is
 * in the model's clock, whole seconds since the epoch (MultiplayData.getSystemTime). The time left
 * when a new finish time is first seen is the full span of the count.
 */
public abstract class CountDownTimer extends View {

    private long lastFinishTime = -1;
    private long totalSeconds = 1;

    public CountDownTimer(Context context) {
        super(context);
    }

    /** The finish time to count down to, in epoch seconds. */
    public abstract long setTimerFinishTimeMs();

    /** Draws the count: seconds left and the part of the full span they are (0..1). */
    protected abstract void drawTimer(Canvas canvas, long secondsLeft, float fractionLeft);

    @Override
    protected void onDraw(Canvas canvas) {
        long finish = setTimerFinishTimeMs();
        long left = Math.max(0, finish - System.currentTimeMillis() / 1000);
        if (finish != lastFinishTime) {
            lastFinishTime = finish;
            totalSeconds = Math.max(1, left);
        }
        drawTimer(canvas, left, Math.min(1f, (float) left / totalSeconds));
        postInvalidateDelayed(1000);
    }
}
