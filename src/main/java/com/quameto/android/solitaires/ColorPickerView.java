/*
 * Color picker drawn as a hue ring around a center disc that shows the result. A touch on the ring
 * picks a hue from its angle. The seek bar sets brightness, and brColor is always
 * brightSet(curColor, seek). resolveColor splits a starting color into a normalized hue, where the
 * largest channel is 255, and a brightness equal to the original largest channel, which it pushes
 * into the seek bar.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.quameto.android.solitaire.klondike.R;

public class ColorPickerView extends View implements SeekBar.OnSeekBarChangeListener {
    int mInitialColor;
    int brColor;
    int seek;
    SeekBar mSeekBar;
    /**
     * The stops are spread evenly around the sweep. The first and last entries are equal so the
     * ring joins without a seam at angle 0.
     */
    private final int[] mColors = new int[]{
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFF000000,
            0xFFFFFFFF,
            0xFF00FF00};
    /**
     * Both are set in onMeasure, and stay 0 until the view has been measured.
     */
    int CENTER_RADIUS, CENTER;
    int curColor;
    final Paint mCenterPaint;
    private boolean mTrackingCenter;
    private final Paint mPaint;
    private final RectF _rectF = new RectF();

    ColorPickerView(View root, int initialColor) {
        super(root.getContext());
        mInitialColor = initialColor;
        // The gradient is centered on the origin, which is why onDraw translates the canvas to the
        // view center before drawing.
        Shader s = new SweepGradient(0, 0, mColors, null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);
        mPaint.setStyle(Paint.Style.STROKE);
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(mInitialColor);
        mCenterPaint.setStrokeWidth(5);
        mSeekBar = root.findViewById(R.id.seek);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Example: 0xFF804020 gives max 128 and k 1.9921875, so the hue becomes (255,127,63) and the
     * seek goes to 128. The brightness then yields 0xFF803F1F. For black, max is 0, k is infinite,
     * and 0*k is NaN, which the int cast turns into 0; the result is black with seek 0.
     */
    void resolveColor() {
        int a, r, g, b, max;
        a =  (mInitialColor >> 24) & 0xFF;
        r =  (mInitialColor >> 16) & 0xFF;
        g =  (mInitialColor >> 8) & 0xFF;
        b =  (mInitialColor) & 0xFF;
        max = r;
        if (r < g) max = g;
        if (max < b) max = b;
        float k = 255f / max;
        r*=k; g*=k; b*=k;
        curColor = Color.argb(a, r, g, b);
        // setProgress calls onProgressChanged only when the progress changes, so it is called here
        // as well to recompute brColor from curColor.
        mSeekBar.setProgress(max);
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);
    }

    /**
     * Forces a square. For a size of 500: CENTER is 250, CENTER_RADIUS is 80, the stroke is 144
     * and rad is 178, so the ring spans radius 106 to 250 and leaves a gap around the 80-pixel
     * disc.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        if (viewWidth > 0 && viewHeight > 0) {
            int size = Math.min(viewHeight, viewWidth);
            setMeasuredDimension(size, size);
            CENTER = size/2;
            CENTER_RADIUS = size*4/25;
            float strokeWidth = CENTER_RADIUS * 1.8f;
            float halfStrokeWidth = strokeWidth / 2f;
            float rad = CENTER - halfStrokeWidth;
            mPaint.setStrokeWidth(strokeWidth);
            _rectF.set(-rad, -rad, rad, rad);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(CENTER, CENTER);
        canvas.drawOval(_rectF, mPaint);
        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are made relative to the center, to match the translated canvas.
        float x = event.getX() - CENTER;
        float y = event.getY() - CENTER;
        boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;
        switch (event.getAction()) {
        // A press inside the disc is consumed and later moves are ignored. A press outside it
        // falls through to ACTION_MOVE, so tapping the ring picks a color at once.
        case MotionEvent.ACTION_DOWN:
            mTrackingCenter = inCenter;
            if (inCenter) return true;
        case MotionEvent.ACTION_MOVE:
            if (mTrackingCenter) break;
            // atan2 returns -π..π and is mapped to 0..1. Straight down gives π/2, which maps to
            // 0.25. Any point outside the disc picks by angle alone, whatever its distance.
            float angle = (float) Math.atan2(y, x);
            double unit = angle / (2 * Math.PI);
            if (unit < 0) unit += 1;
            curColor = interpColor(mColors, unit);
            brColor = brightSet(curColor, seek);
            mCenterPaint.setColor(brColor);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            mTrackingCenter = false; break;
        }
        return true;
    }

    /**
     * With 10 colors, p = unit*9. For unit 0.25, p is 2.25, so colors[2] and colors[3] are blended
     * at weight 0.25.
     */
    private int interpColor(int[] colors, double unit) {
        if (unit <= 0) return colors[0];
        if (unit >= 1) return colors[colors.length - 1];
        double p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    private int ave(int s, int d, double p) {
        return s + Math.round((float) p * (d - s));
    }

    /**
     * Each channel is scaled by br/255 with integer division, and alpha is kept. For example, 127
     * at br 128 becomes 63.
     */
    int brightSet(int d, int br) {
        int a = d >> 24 & 0xFF;
        int r = d >> 16 & 0xFF;
        int g = d >> 8 & 0xFF;
        int b = d & 0xFF;
        // grays are treated as white before applying the brightness
        if (r == g && r == b) r = g = b = 255;
        return Color.argb(a, r * br/255, g * br/255, b * br/255);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress is stored so that later ring touches reuse the current brightness.
        seek = progress;
        mCenterPaint.setColor(brColor = brightSet(curColor, progress));
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
