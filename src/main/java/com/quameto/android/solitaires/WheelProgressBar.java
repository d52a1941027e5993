/*
 * Draws the count-down for its base class, which supplies the seconds and the fraction of time
 * left to drawTimer. The view asks for a square 40 dp side, and the ring stroke and the digits
 * scale with that side.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The count-down as a wheel: a ring whose arc shrinks with the time left, and the seconds left in
 * its middle.
 */
public abstract class WheelProgressBar extends CountDownTimer {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int size;

    public WheelProgressBar(Context context) {
        super(context);
        // For example, at density 2 the side is 80 px, the ring stroke 8 px and the text 26.7 px.
        size = Utils.dpToPx(context, 40);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(size / 10f);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(size / 3f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 40 dp side unless the parent demands an exact size or allows less.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void drawTimer(Canvas canvas, long secondsLeft, float fractionLeft) {
        // Insetting by half the stroke keeps the whole ring inside the view.
        float inset = ring.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        ring.setColor(Color.DKGRAY);
        canvas.drawOval(bounds, ring);
        // The arc turns red once a quarter or less of the time is left.
        ring.setColor(fractionLeft > 0.25f ? Color.GREEN : Color.RED);
        // The arc starts at the top (-90°) and sweeps clockwise, so a fraction of 0.5 draws a 180°
        // half ring.
        canvas.drawArc(bounds, -90, 360 * fractionLeft, false, ring);
        // The ascent is negative, so this baseline centres the digits vertically.
        canvas.drawText(String.valueOf(secondsLeft), getWidth() / 2f, (getHeight() - text.ascent() - text.descent()) / 2, text);
    }
}
