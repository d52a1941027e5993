/*
 * Lets the user pick a colour from a touch ring plus a brightness seek bar and saves it to the
 * preference key passed as "prefId". Static fields carry the hue (curColor), brightness (seek) and
 * resulting colour (brColor) between the activity and its nested ColorPickerView. Touching the
 * ring interpolates a hue from the same colour list the ring's gradient is drawn with, and
 * brightSet scales it by the seek value. The OK button, the back and centre keys, and a tap
 * released inside the centre circle all save brColor and finish; reset saves without finishing.
 */
package com.quameto.android.solitaire.klondike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ColorPickerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private ColorPickerView colPick;
	private SeekBar mSeekBar;
	/**
	 * Statics are shared by the view and the activity; mCenterPaint is created in the view
	 * constructor and then recoloured by the activity and seek bar.
	 */
	private static Paint mCenterPaint;
	private static int[] mColors;
	private static int brColor;
	private static int curColor;
	private static int seek;
	/**
	 * Scale from a 320-pixel-high layout; must be set before ColorPickerView is first loaded
	 * because its static sizes read it.
	 */
	private static float kY;
	private int mInitialColor;
	public OnColorChangedListener mListener;
	String prefId;

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

    /**
     * Linear blend; for example s=0, d=255, p=0.5 gives 0 + round(127.5) = 128.
     */
    private static int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * Maps 0..1 onto the colour list; with 10 colours, unit 0.5 gives p=4.5, so entries 4 and 5
     * are blended half and half, channel by channel including alpha.
     */
    private static int interpColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }
    
    /**
     * Scales R, G and B by sec/255 and keeps alpha; for example 0xFFFF8000 with sec 128 gives red
     * 128, green 16384/255 = 64, blue 0.
     */
    private static int brightSet(int clr, int sec) {
        int a = (clr >> 24) & 0xFF;
        int r = (((clr >> 16) & 0xFF)*sec)/0xFF;
        int g = (((clr >> 8) & 0xFF)*sec)/0xFF;
        int b = (((clr) & 0xFF)*sec)/0xFF;
        return Color.argb(a, r, g, b);
    }
    
    private static class ColorPickerView extends View {
        private Paint mPaint;
        private OnColorChangedListener mListener;
        private static final float PI = 3.1415925f;
    	/**
    	 * Static finals are computed once when the class initialises, from kY at that time; with
    	 * kY = 2.0 the centre is at 200 and the view is 400x400.
    	 */
    	private static final int CENTER_X = (int) (100*kY);
    	private static final int CENTER_Y = (int) (100*kY);
    	private static final int CENTER_RADIUS = (int) (32*kY);
    	private boolean mTrackingCenter;
    	private boolean mHighlightCenter;
        
        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            mListener = l;

            // The last entry repeats the first so the sweep closes without a seam at the start
            // angle.
            mColors = new int[] {
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF,	0xFFFFFF00,
                0xFFFF0000
            };
            SweepGradient s = new SweepGradient(0, 0, mColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(32*kY);

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Radius is pulled in by half the stroke so the ring's outer edge touches the view
            // bounds.
            float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;

            // Drawing and touch maths both use the ring centre as origin.
            canvas.translate(CENTER_X, CENTER_X);

            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

            // While a press that began in the centre is held, a halo is drawn around it, fully
            // opaque if the finger is still inside and half transparent otherwise.
            if (mTrackingCenter) {
                int c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);
                
                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0,
                                  CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
                                  mCenterPaint);
                
                // setAlpha altered the paint colour, so style and the saved colour are restored
                // for the next fill.
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(c);
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
        	// Distance from the centre decides whether the touch counts as a centre press.
        	boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
            
            switch (event.getAction()) {
                // A press outside the centre falls through into the move case, so touching the
                // ring picks a hue at once.
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                	if (mTrackingCenter) {
                		if (mHighlightCenter != inCenter) {
                			mHighlightCenter = inCenter;
                			invalidate();
                		}
                	} else {
                        float angle = (float)Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        curColor = interpColor(mColors, unit);
                        // The new hue is darkened by the current seek value before showing in the
                        // centre.
                        brColor = brightSet(curColor, seek);
                        mCenterPaint.setColor(brColor);
                        invalidate();
                	}
                	break;
                case MotionEvent.ACTION_UP:
                    // Releasing inside the centre after a centre press reports the colour;
                    // releasing outside just drops the halo.
                    if (mTrackingCenter) {
                        if (inCenter) {
                        	mListener.colorChanged(mCenterPaint.getColor());
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used when a centre tap is released: saves and closes the activity.
        OnColorChangedListener mListener = new OnColorChangedListener() {
			public void colorChanged(int color) {
				saveColor();
				finish();
			}
        };
        
		setContentView(R.layout.color);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example a 640-pixel-high screen gives kY = 2.0.
		kY = (float) (metrics.heightPixels / 320.0);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.ring);
		
		setTitle(R.string.piccol);
		setProgressBarIndeterminateVisibility(false);
        mSeekBar = (SeekBar)findViewById(R.id.seek);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        // The colour passed here is replaced below once the stored colour has been read.
        colPick = new ColorPickerView(getBaseContext(), mListener, mInitialColor);
        layout.addView(colPick);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Intent intent = this.getIntent();
		prefId = intent.getStringExtra("prefId");
		// Falls back to 0xFF007F00 when the caller passes no default.
		final int defColor = intent.getIntExtra("defColor", 0xFF007F00);
		mInitialColor = prefs.getInt(prefId, defColor);
		// Splits the stored colour into a full-brightness hue and a seek-bar position before
		// brColor is rebuilt from them.
		resolveColor();
		seek = mSeekBar.getProgress();
		brColor = brightSet(curColor, seek);
		mCenterPaint.setColor(brColor);
		
        ImageView brticon = (ImageView)findViewById(R.id.brticon);
        brticon.setImageResource(R.drawable.bright);
        
        Button okButton = (Button)findViewById(R.id.ok);
        Button resetButton = (Button)findViewById(R.id.reset);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View view) {
        		saveColor();
                finish();
        	}
        });
        
        resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View view) {
                // Reset recomputes from the caller's default and saves immediately, but keeps the
                // picker open.
                mInitialColor = defColor;
                resolveColor();
                brColor = brightSet(curColor, seek);
        		mCenterPaint.setColor(brColor);
        		colPick.invalidate();
        		saveColor();
        	}
        });
    }
    
    /**
     * Divides out brightness: the largest channel becomes the seek value and the hue is scaled so
     * that channel is 255. For example 0xFF007F00 gives sec 127, green 127*255/127 = 255, so
     * curColor is 0xFF00FF00 and brightSet then returns 0xFF007F00. For black sec is 0, the float
     * scale is infinite, 0 times infinity is NaN and (int)NaN is 0, so curColor stays black.
     */
    private void resolveColor() {
        int a = (mInitialColor >> 24) & 0xFF;
        int r = (mInitialColor >> 16) & 0xFF;
        int g = (mInitialColor >> 8) & 0xFF;
        int b = (mInitialColor) & 0xFF;
        int sec = r;

        if (sec < g) {
        	sec = g;
        }

        if (sec < b) {
        	sec = b;
        }

        float scale = (float) (0xFF)/sec;
        curColor = Color.argb(a, (int)(r*scale), (int)(g*scale), (int)(b*scale));
        mSeekBar.setProgress(sec);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Centre and back keys both save and close; any other key returns false without calling
       // super.
       boolean handled = false;
       if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
    	   saveColor();
           finish();
           handled = true;
       } else if (keyCode == KeyEvent.KEYCODE_BACK) {
           saveColor();
           finish();
           handled = true;
       }

       return handled;
    }
    
	/**
	 * Writes brColor, the brightness-adjusted colour, and for keys ending in "borderColor" also
	 * raises the "borderColorChanged" flag.
	 */
	public void saveColor() {
		SharedPreferences.Editor ed = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit();
		ed.putInt(prefId, brColor);
		if (prefId.endsWith("borderColor")) {
			ed.putBoolean("borderColorChanged", true);
		}
		ed.commit();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		seek = progress;
		brColor = brightSet(curColor, seek);
		mCenterPaint.setColor(brColor);
		colPick.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
