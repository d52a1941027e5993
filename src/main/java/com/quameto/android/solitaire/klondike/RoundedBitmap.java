/*
 * Cuts one frame out of a horizontal strip, or one card out of a grid sheet, and scales it onto a
 * new ARGB_8888 bitmap of the requested size. It then passes the result through
 * getRoundedCornerBitmap, which clips it to a rounded rectangle and strokes a border around it.
 * The two strip cutters differ only in frame size: 180 x 270 against 120 x 180 source pixels.
 * getRoundedBack and getRoundedBitmap each pair one of them with a border colour read from default
 * shared preferences under the game prefix. On the strip paths a null source, or a null from
 * MyBitmap.createBitmap, is returned as null back up the chain.
 */
package com.quameto.android.solitaire.klondike;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.quameto.android.solitaires.MyBitmap;

public class RoundedBitmap {
	/**
	 * Set to the activity argument by getRoundedBack and getRoundedBitmap.
	 */
	Activity activity;

	/**
	 * Frames sit side by side along the top of the source, each 180 wide and 270 tall. Index 2
	 * selects source pixels x 360..540, y 0..270, which are then stretched to fill width x height.
	 */
	public Bitmap getBackWithIndex(Bitmap sourceBitmap, int index, int width,
			int height) {
		if (sourceBitmap == null) {
			return null;
		}
		int x = 180;
		int y = 270;
		Paint paint = new Paint();
		final Bitmap output = MyBitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		if (output == null) {
			return null;
		}
		final Canvas canvas = new Canvas(output);

		final Rect src = new Rect(index * x, 0, (index + 1) * x, y);
		final Rect dst = new Rect(0, 0, width, height);

		// Clears every pixel to transparent, then turns on antialiasing and bitmap filtering so
		// the scaled frame is smoothed rather than sampled nearest-neighbour.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(sourceBitmap, src, dst, paint);

		return output;
	}

	/**
	 * Works like getBackWithIndex but with 120 x 180 source frames, so index 1 takes x 120..240, y
	 * 0..180.
	 */
	public Bitmap getGBWithIndex(Bitmap sourceBitmap, int index, int width,
			int height) {
		if (sourceBitmap == null) {
			return null;
		}
		int x = 120;
		int y = 180;
		Paint paint = new Paint();
		final Bitmap output = MyBitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		if (output == null) {
			return null;
		}
		final Canvas canvas = new Canvas(output);

		final Rect src = new Rect(index * x, 0, (index + 1) * x, y);
		final Rect dst = new Rect(0, 0, width, height);

		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(sourceBitmap, src, dst, paint);

		return output;
	}

	/**
	 * Reads the border colour from default preferences under prefix + "borderColor", falling back
	 * to opaque 0xFFA0E00B. For example, prefix "pyramid" reads key "pyramidborderColor". The
	 * frame comes from getBackWithIndex and is then rounded.
	 */
	public Bitmap getRoundedBack(Activity activity, Bitmap sourceBitmap,
			int index, String _prefix, int width, int height,
			boolean hardwareAccelerated) {
		if (sourceBitmap == null) {
			return null;
		}
		SharedPreferences mSettings = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int bordercolor = mSettings.getInt(_prefix + "borderColor", 0xFFA0E00B);
		this.activity = activity;
		Bitmap mBitmap;
		mBitmap = getBackWithIndex(sourceBitmap, index, width, height);
		if (mBitmap == null) {
			return null;
		}
		return getRoundedCornerBitmap(mBitmap, bordercolor, width, height,
				hardwareAccelerated);
	}

	/**
	 * Uses the same preference lookup as getRoundedBack, but cuts the smaller 120 x 180 frame
	 * through getGBWithIndex.
	 */
	public Bitmap getRoundedBitmap(Activity activity, Bitmap sourceBitmap,
			int index, String _prefix, int width, int height,
			boolean hardwareAccelerated) {
		if (sourceBitmap == null) {
			return null;
		}
		SharedPreferences mSettings = PreferenceManager
				.getDefaultSharedPreferences(activity);
		int bordercolor = mSettings.getInt(_prefix + "borderColor", 0xFFA0E00B);
		this.activity = activity;
		Bitmap mBitmap;
		mBitmap = getGBWithIndex(sourceBitmap, index, width, height);
		if (mBitmap == null) {
			return null;
		}
		return getRoundedCornerBitmap(mBitmap, bordercolor, width, height,
				hardwareAccelerated);
	}

	/**
	 * The card of the given value (row) and suit (column) cut from a sheet of 4 suits by 13 values,
	 * rounded and bordered at width x height.
	 */
	public Bitmap getRoundedCard(Bitmap sheet, int value, int suit, int width, int height) {
		if (sheet == null) {
			return null;
		}
		// Cell size comes from the sheet itself. A 400 x 1300 sheet gives 100 x 100 cells, so
		// value 2 and suit 3 read x 300..400, y 200..300. Integer division drops any leftover
		// pixels at the right and bottom edges.
		int x = sheet.getWidth() / 4;
		int y = sheet.getHeight() / 13;
		final Bitmap card = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(card);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(sheet, new Rect(suit * x, value * y, (suit + 1) * x, (value + 1) * y),
				new Rect(0, 0, width, height), new Paint());
		// Cards get a fixed light grey border and no multiply tint, whatever the preferences say.
		return getRoundedCornerBitmap(card, 0xFFC8C8C8, width, height, false);
	}

	/**
	 * sourceBitmap should already be srcWidth x srcHeight, because one rectangle serves as both
	 * the source and the destination of the copy.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap sourceBitmap, int bordercolor,
			int srcWidth, int srcHeight, boolean hardwareAccelerated) {

		if (sourceBitmap == null) {
			return null;
		}
		float roundPx;
		int color;
		int boundwidth;
		// The corner radius is one twelfth of the width and the stroke is height/80 + 1. For 120 x
		// 180 that gives a radius of 10 and a stroke of 3 (180/80 = 2, plus 1).
		roundPx = (float) ((double) srcWidth / 12.0);
		boundwidth = srcHeight / 80 + 1;

		final Bitmap output = MyBitmap.createBitmap(srcWidth, srcHeight,
				Bitmap.Config.ARGB_8888);
		if (output == null) {
			return null;
		}

		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Paint borderPaint = new Paint();

		paint.setAntiAlias(true);
		borderPaint.setAntiAlias(true);

		borderPaint.setStrokeWidth(boundwidth);
		// With hardware acceleration the mask paint multiplies by the border colour. The same
		// paint later draws the bitmap, so the image ends up tinted by that colour.
		if (hardwareAccelerated == true) {
			color = bordercolor;
			paint.setColorFilter(new PorterDuffColorFilter(color,
					PorterDuff.Mode.MULTIPLY));
		}
		borderPaint.setColor(bordercolor);
		borderPaint.setStyle(Paint.Style.STROKE);

		// Insets the image area by the stroke width on every side. With stroke 3 on 120 x 180 the
		// image fills (3,3)-(117,177).
		final Rect backgroundRect = new Rect(boundwidth, boundwidth, srcWidth
				- boundwidth, srcHeight - boundwidth);
		final Rect sourceRect = backgroundRect;
		final RectF roundRect = new RectF(backgroundRect);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		// Draws the opaque rounded mask first, with its radius reduced by the inset so its curve
		// follows the border. The SRC_IN mode set next keeps bitmap pixels only where this mask
		// has alpha, which is what rounds the corners. Swapping these two steps would leave the
		// image unclipped.
		canvas.drawRoundRect(roundRect, roundPx - boundwidth, roundPx
				- boundwidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(sourceBitmap, sourceRect, backgroundRect, paint);

		// A stroke is centred on its path, so the path is placed half a stroke in from the edge,
		// rounded to nearest, to keep the whole border inside the bitmap. Stroke 3 gives a margin
		// of 2 (1.5 + 0.5, truncated).
		int topmarginWidth = (int) ((double) boundwidth / 2 + 0.5);
		int leftmarginWidth = (int) ((double) boundwidth / 2 + 0.5);
		int rightmarginWidth = (int) ((double) boundwidth / 2 + 0.5);
		int bottommarginWidth = (int) ((double) boundwidth / 2 + 0.5);

		final Rect strokeRect = new Rect(leftmarginWidth, topmarginWidth,
				srcWidth - rightmarginWidth, srcHeight - bottommarginWidth);
		final RectF strokeRoundRect = new RectF(strokeRect);
		// The border is drawn last with its own paint, which has no transfer mode. It therefore
		// covers the masked image edge at the full radius.
		canvas.drawRoundRect(strokeRoundRect, roundPx, roundPx, borderPaint);
		return output;
	}
}
