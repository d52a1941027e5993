/*
 * Feeds CropImage a 200 by 100 picture, red on the left half and blue on the right, and checks
 * that a square frame dragged fully left is saved as a 10 by 10 file showing only red. Native
 * graphics mode makes the drawing, PNG coding and getPixel real. The shadow content resolver
 * serves the picture, the crop options arrive as intent extras as a picker would send them, and
 * touches go straight to the frame view. The save button writes the output file and sets
 * RESULT_OK.
 */
package com.quameto.android.solitaires.crop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

/** Cropping a picked picture as the card-back and background pickers ask for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

	/**
	 * Builds a single-pointer event whose down time equals its event time, and recycles it after
	 * dispatch.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void theFrameDraggedLeftSavesTheLeftPartAtTheOutputSize() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Red covers x 0 to 100 over the full height; blue stays on the right half.
		canvas.drawRect(0, 0, 100, 100, red);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/1");
		// The supplier makes a new stream on each open, so the picture can be read more than once.
		shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
		// Equal aspectX and aspectY ask for a square frame; outputX and outputY set the 10 by 10
		// size of the saved file.
		Intent intent = new Intent(ctx, CropImage.class).putExtra("imageUri", picked)
				.putExtra("aspectX", 30).putExtra("aspectY", 30).putExtra("outputX", 10).putExtra("outputY", 10)
				.putExtra("scale", true).putExtra("scaleUpIfNeeded", true).putExtra("output", "back.png");
		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();

		View frame = ((ViewGroup) crop.findViewById(R.id.cropArea)).getChildAt(0);
		float y = frame.getHeight() / 2f;
		touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f, y);
		// Coordinates are in the frame's own space, so moving from its middle to x 0 drags it left
		// by half its width.
		touch(frame, MotionEvent.ACTION_MOVE, 0, y);
		touch(frame, MotionEvent.ACTION_UP, 0, y);
		crop.findViewById(R.id.save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		byte[] file = Files.readAllBytes(ctx.getFileStreamPath("back.png").toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		assertEquals(10, saved.getWidth());
		assertEquals(10, saved.getHeight());
		// Pixel (9, 5) is the middle of the right edge; red there means even the right side of the
		// crop lay in the red half.
		assertEquals(Color.RED, saved.getPixel(9, 5));
	}
}
