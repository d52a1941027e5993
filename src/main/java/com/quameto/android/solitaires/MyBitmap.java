/*
 * Creates, decodes, crops and scales bitmaps with static helpers, each of which runs its platform
 * call in a loop of at most ten attempts that calls System.gc() before every retry. The
 * resizeBitmap methods work out a centred crop and a uniform scale, then pass both to the matrix
 * form of createBitmap. The two alert helpers post an error dialog onto the activity's UI thread.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.content.res.AppCompatResources;

import com.quameto.android.solitaire.klondike.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static bitmap helpers; on OutOfMemoryError they run the garbage collector and retry, up to 10
 * attempts, and return null (an empty bitmap from createBitmap) when all fail.
 */
public class MyBitmap {
	/** Shared stand-in that createBitmap returns when every attempt failed. */
	public static final Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/*Workaround for OutOfMemoryError: each operation is retried up to 10 times*/
	/* create an empty bitmap, RGB_565 when no config is given */
	public static Bitmap createBitmap(int width, int height, Bitmap.Config config){
		Bitmap result = null;
        boolean repeat = true;
		// The first attempt runs without a collection; a NullPointerException is retried just like
		// an out-of-memory error.
		for (int i = 0; i<10 && repeat; i++){
			try {
				if (i>0){
					System.gc();
				}
                // A null config falls back to RGB_565.
                if (config != null) {
                    result = Bitmap.createBitmap(width, height, config);
                } else {
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                }
                repeat = false;
			} catch (OutOfMemoryError e) {
                repeat = true;
				e.printStackTrace();
			}
            catch (NullPointerException e) {
                repeat = true;
            }
		}
		// The result is never null, so callers need no null check here.
		return result != null ? result : emptyBitmap;
	}
    /* create bitmap from a part of an existing bitmap */
	public static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height){
		Bitmap result = null;
        boolean repeat = true;
		for (int i = 0; i<10 && repeat; i++){
			try {
				if (i>0){
					System.gc();
				}
                result = Bitmap.createBitmap(src, x, y, width, height);
                repeat = false;
			} catch (OutOfMemoryError e) {
                repeat = true;
			} catch (Exception e) {
				// retried
			}
		}
		// Returns null when all ten attempts fail with an out-of-memory error.
		return result;
	}
    /* resize bitmap with full transform */
	public static Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height, Matrix transform, boolean scaleDown){
		Bitmap result = null;
        boolean repeat = true;
		for (int i = 0; i<10 && repeat; i++){
			try {
				if (i>0){
					System.gc();
				}
                // The boolean argument is passed on as the platform's filter flag.
                result = Bitmap.createBitmap(bitmap, x, y, width, height, transform, scaleDown);
                repeat = false;
			} catch (OutOfMemoryError e) {
                repeat = true;
				e.printStackTrace();
			}
		}
		return result;
	}
	public static Bitmap decodeFile(Context context, Uri uri, Rect padding, BitmapFactory.Options opts){
        Bitmap result = null;
        boolean repeat = true;
		// The loop also runs on while result is null, so a decode that returns null is retried,
		// with a collection first, up to ten times in all.
		for (int i = 0; i<10 && (repeat || result == null ); i++){
			try {
				if (i>0){
					System.gc();
				}
                // A fresh stream is opened on each attempt and closed in the finally block, even
                // when decoding throws.
                final InputStream inputStream = context.getContentResolver().openInputStream(uri);
                try {
                    result = BitmapFactory.decodeStream(inputStream, padding, opts);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                repeat = false;
			} catch (OutOfMemoryError e) {
                repeat = true;
				e.printStackTrace();
			} catch (FileNotFoundException e){
                // A uri that cannot be opened ends the method at once with null, with no retries.
                return null;
            }
		}
		return result;
	}
	public static Bitmap decodeFile(Context context, String filename){
		// Null options decode with the platform defaults.
		return decodeFile(context, filename, null);
	}
	public static Bitmap decodeFile(Context context, String filename, BitmapFactory.Options opts){
		Bitmap image = null;
        boolean repeat = true;
		for (int i = 0; i<10 && repeat; i++){
			try {
				// The file is read from the app's private file storage, and the stream is opened
				// before the collection on retries.
				final FileInputStream inputStream = context.openFileInput(filename);
                if (i>0){
					System.gc();
				}
                try {
                    image = BitmapFactory.decodeStream(inputStream, null, opts);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                repeat = false;
			} catch (OutOfMemoryError e){
                repeat = true;
				e.printStackTrace();
			} catch (FileNotFoundException e){
                return null;
            }
		}
		return image;
	}

    /** Draws the drawable centred on the bitmap, its size a fraction of the bitmap's smaller side. */
    public static void drawDrawableToBitmapCenter(Context context, int drawableId, Bitmap bitmap, float fraction){
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable == null) return;
        // For a 200x300 bitmap and fraction 0.5, size is 100, left is 50 and top is 100.
        int size = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * fraction);
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        drawable.setBounds(left, top, left + size, top + size);
        // Draws straight into the given bitmap, so that bitmap must be mutable for a Canvas to
        // wrap it.
        drawable.draw(new Canvas(bitmap));
    }

    @SuppressLint("NewApi")
    public static Bitmap decodeResource(Resources res, int drawableId){
        Bitmap image = null;
        final BitmapFactory.Options o = new BitmapFactory.Options();
        int sdk = 0;
        try {
            // If the SDK string cannot be parsed, sdk stays 0 and the density-scaling default is
            // left as it is.
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        boolean repeat = true;
        // Above API 15, inScaled is turned off so the resource decodes at its stored pixel size
        // without density scaling.
        if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            o.inScaled = false;
        }
        for (int i = 0; i<10 && repeat; i++){
            try {
                if (i>0){
                    System.gc();
                }
                image = BitmapFactory.decodeResource(res, drawableId, o);
                repeat = false;
            } catch (OutOfMemoryError e){
                repeat = true;
                e.printStackTrace();
            }
        }
        return image;
    }
    @SuppressLint("NewApi")
    public static Bitmap decodeResource(Resources res, int drawableId, BitmapFactory.Options o){
        Bitmap image = null;
        int sdk = 0;
        boolean repeat = true;
        try {
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            // Changes the caller's options object in place.
            o.inScaled = false;
        }
        for (int i = 0; i<10 && repeat; i++){
            try {
                if (i>0){
                    System.gc();
                }
                image = BitmapFactory.decodeResource(res, drawableId, o);
                repeat = false;
            } catch (OutOfMemoryError e){
                repeat = true;
                e.printStackTrace();
            }
        }
        return image;
    }
    /** Decodes an app resource to exactly width x height, or null. */
    public static Bitmap decodeScaledResource(int resId, int width, int height){
        if (width <= 0 || height <= 0) {
            return null;
        }
        Resources res = CardGameApplication.getAppContext().getResources();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        // Picks the largest power of two that keeps both decoded sides at least the target: for
        // 800x1200 down to 150x200, the sample size goes 1, 2, 4 and stops before 8 because 800/8
        // = 100 < 150.
        while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) {
            o.inSampleSize *= 2;
        }
        Bitmap image = decodeResource(res, resId, o);
        if (image == null) {
            return null;
        }
        // The final scale forces exactly width x height, even if that changes the aspect ratio.
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
    public static Bitmap resizeBitmap(Bitmap bitmap, float cardHeight, float cardWidth){
        boolean repeat = true;
        final float origWidth = bitmap.getWidth();
        final float origHeight = bitmap.getHeight();
        Bitmap result = null;
        for (int i = 0; i<10 && repeat; i++){
            repeat = false;
            // When the target is relatively narrower than the source, the height fits exactly and
            // the width is cropped, and the other way round otherwise. For a 400x400 source and a
            // 60x90 card: scale = 90/400 = 0.225, croppedWidth = 400 - 60/0.225 ≈ 133.3,
            // croppedHeight = 0.
            final double scale = cardWidth / cardHeight  < origWidth / origHeight ? cardHeight / origHeight : cardWidth / origWidth;
            final double croppedWidth = origWidth - cardWidth / scale;
            final double croppedHeight = origHeight - cardHeight / scale;
            try {
                final Matrix m = new Matrix();
                m.preScale((float)scale, (float)scale);
                double croppedFromStartX;
                double croppedFromStartY;
                // Half the excess is trimmed from each side, and a negative excess, where the
                // source is too small, counts as zero; in the example the crop starts at x 66 and
                // is 266x400 before it is scaled to about 60x90.
                croppedFromStartX = (croppedWidth < 0 ? 0 : croppedWidth / 2);
                croppedFromStartY = (croppedHeight < 0 ? 0 : croppedHeight / 2);
                result = MyBitmap.createBitmap(bitmap,
                        (int)(croppedFromStartX > 0 ? croppedFromStartX : 0 ),
                        (int)(croppedFromStartY > 0 ? croppedFromStartY : 0 ),
                        (int)(origWidth-(croppedWidth>0 ? croppedWidth : 0)),
                        (int)(origHeight-(croppedHeight>0 ? croppedHeight : 0)), m, true);
            } catch (OutOfMemoryError e){
                repeat = true;
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Same centred crop, but with the caller's scale, and the loop ends after the first attempt
     * that does not run out of memory.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float cardHeight, float cardWidth, double scale){
        Bitmap result = null;
        for (int i = 0; i<10; i++){
            try {
                final double croppedWidth = bitmap.getWidth() - cardWidth / scale;
                final double croppedHeight = bitmap.getHeight() - cardHeight / scale;
                final Matrix m = new Matrix();
                m.preScale((float)scale, (float)scale);
                double croppedFromStartX;
                double croppedFromStartY;
                croppedFromStartX = (croppedWidth < 0 ? 0 : croppedWidth / 2);
                croppedFromStartY = (croppedHeight < 0 ? 0 : croppedHeight / 2);
                result = MyBitmap.createBitmap(bitmap,
                        (int)(croppedFromStartX > 0 ? croppedFromStartX : 0 ),
                        (int)(croppedFromStartY > 0 ? croppedFromStartY : 0 ),
                        (int)(bitmap.getWidth()-(croppedWidth>0 ? croppedWidth : 0)),
                        (int)(bitmap.getHeight()-(croppedHeight>0 ? croppedHeight : 0)), m, true);
                break;
            } catch (OutOfMemoryError e){

                e.printStackTrace();
            }
        }
        return result;
    }
	public static void showCardsetErrorAlert(final Activity activity) {
		// Posting through runOnUiThread lets these helpers be called from a background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
			    .setIcon(R.drawable.icon)
			    .setTitle(activity.getTitle())
			    .setMessage(activity.getString(R.string.newCardsetError))
			    .setPositiveButton(activity.getString(R.string.okBut), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				})
			     .show();			
			}
		});
		
	}
	public static void showNoMemoryAlert(final Activity activity, final boolean finish) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
				new AlertDialog.Builder(activity)
			    .setIcon(R.drawable.icon)
			    .setTitle(activity.getTitle())
			    .setMessage(activity.getString(R.string.outOfMem))
			    .setPositiveButton(activity.getString(R.string.okBut), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity is finished on OK only when finish is true.
						if (finish){
							activity.finish();
						}					
					}

				})
			     .show();
				} catch (Exception e) {
					// If the dialog cannot be shown, the activity is finished whatever finish
					// says.
					if (activity != null){
						activity.finish();
					}
				}			
			}
		});
		
	}

}
