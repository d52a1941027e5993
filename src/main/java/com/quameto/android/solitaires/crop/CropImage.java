/*
 * Lets the user pick part of an image and saves it as a file for the caller. onCreate decodes the
 * image at a bounded resolution and hands it to CropView, which keeps the crop frame in image
 * pixels and maps touches into that space. save then takes the frame as a source rectangle and
 * resizes it if asked. The result is compressed to the output file, and only that path ends with
 * RESULT_OK.
 */
package com.quameto.android.solitaires.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.RuntimeColoring;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the extra "imageUri" to the aspect aspectX:aspectY. One finger moves the
 * frame, two scale it. Save writes what is inside the frame to the private file named by "output"
 * (PNG for a .png name, else JPEG of "quality"), scaled to outputX x outputY when "scale" is set
 * (up only with "scaleUpIfNeeded"), and returns RESULT_OK; "extractPalette" also takes the app's
 * colours from the result.
 */
public class CropImage extends Activity {
    private Bitmap source;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The longer decoded side is limited to 2048 px, or to the larger requested output side;
        // outputX 3000 gives 3000.
        int maxSide = Math.max(2048, Math.max(intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0)));
        // Null covers a missing uri, an unreadable stream and a failed decode.
        source = decode(intent.getParcelableExtra("imageUri"), maxSide);
        if (source == null) {
            Toast.makeText(this, R.string.crop_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.crop_image);
        // An aspect of 0 on either axis makes CropView use the image's own proportions.
        cropView = new CropView(this, source, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));
        ((FrameLayout) findViewById(R.id.cropArea)).addView(cropView);
        findViewById(R.id.discard).setOnClickListener(v -> finish());
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    private Bitmap decode(Uri uri, int maxSide) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the dimensions; the stream is then reopened for the real
            // decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For a 5000x3000 image with a limit of 2048, 5000 needs a sample of 2 (2500), still
            // too large, then 4 (1250), so about 1250x750 is decoded.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void save() {
        Intent intent = getIntent();
        // The crop is in pixels of the decoded, possibly subsampled, bitmap.
        Rect crop = cropView.getCropRect();
        int width = crop.width();
        int height = crop.height();
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        // A crop of 800x600 with an output of 1024x768 stays 800x600 unless scaleUpIfNeeded is
        // set. When scaling applies, outputX x outputY is used as given.
        if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0
                && (intent.getBooleanExtra("scaleUpIfNeeded", false) || (outputX <= width && outputY <= height))) {
            width = outputX;
            height = outputY;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bitmap filtering smooths the resampling.
        new Canvas(result).drawBitmap(source, crop, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));

        String output = intent.getStringExtra("output");
        try (OutputStream out = openFileOutput(output, MODE_PRIVATE)) {
            // Quality matters only for JPEG, because PNG output is lossless.
            result.compress(output.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    intent.getIntExtra("quality", 90), out);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.crop_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (intent.getBooleanExtra("extractPalette", false)) {
            RuntimeColoring.runtimeColoring.saveBaseColorFromBitmap(result, true);
        }
        // Discard and the error paths finish without setting a result, so the caller sees
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    /** The image fitted into the view, the part outside the frame shaded. */
    static class CropView extends View {
        private final Bitmap image;
        private final float aspect;
        private final RectF frame = new RectF(); // in image pixels
        private final Matrix toView = new Matrix();
        private final Matrix fromView = new Matrix();
        private final Paint shade = new Paint();
        private final Paint border = new Paint();
        private final ScaleGestureDetector scaler;
        private float lastX, lastY;

        CropView(Context context, Bitmap image, int aspectX, int aspectY) {
            super(context);
            this.image = image;
            aspect = (aspectX > 0 && aspectY > 0) ? (float) aspectX / aspectY : (float) image.getWidth() / image.getHeight();
            // The frame may start taller than the image; resize(1) shrinks it to fit. A 1000x500
            // image with aspect 1 starts at 1000x1000, fit is 0.5, giving 500x500 centred at
            // (500,500), and moveBy shifts it up by 250 to y 0 to 500.
            frame.set(0, 0, image.getWidth(), image.getWidth() / aspect);
            resize(1);
            shade.setColor(0x99000000);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(3);
            scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    resize(detector.getScaleFactor());
                    return true;
                }
            });
        }

        /**
         * Rounding can push an edge one pixel outside the bitmap, and the intersect trims it back.
         */
        Rect getCropRect() {
            Rect rect = new Rect();
            frame.round(rect);
            rect.intersect(0, 0, image.getWidth(), image.getHeight());
            return rect;
        }

        /** Scales the frame about its centre, within the image and no smaller than 16 pixels. */
        private void resize(float factor) {
            // The 16-pixel floor applies to the width; the height follows from the aspect.
            float width = Math.max(16, frame.width() * factor);
            float height = width / aspect;
            // Both sides shrink by the same factor, so the aspect is kept while the frame fits the
            // image.
            float fit = Math.min(1, Math.min(image.getWidth() / width, image.getHeight() / height));
            width *= fit;
            height *= fit;
            float cx = frame.centerX();
            float cy = frame.centerY();
            frame.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
            // After growing about its centre the frame can stick out, and a zero move clamps it
            // back.
            moveBy(0, 0);
        }

        private void moveBy(float dx, float dy) {
            frame.offset(dx, dy);
            // An edge past the image is pushed back; for example, a left edge at -20 shifts the
            // frame right by 20.
            frame.offset(Math.max(0, -frame.left) - Math.max(0, frame.right - image.getWidth()),
                    Math.max(0, -frame.top) - Math.max(0, frame.bottom - image.getHeight()));
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // CENTER fits the whole image into the view with its proportions kept. The inverse
            // maps touch movement back into image pixels.
            toView.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, w, h),
                    Matrix.ScaleToFit.CENTER);
            toView.invert(fromView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(toView);
            canvas.drawBitmap(image, 0, 0, null);
            // The four bands do not overlap: the top and bottom bands span the full width, and the
            // side bands span only the frame's height.
            canvas.drawRect(0, 0, image.getWidth(), frame.top, shade);
            canvas.drawRect(0, frame.bottom, image.getWidth(), image.getHeight(), shade);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
            canvas.drawRect(frame.right, frame.top, image.getWidth(), frame.bottom, shade);
            canvas.restore();
            // The border is drawn in view coordinates after restore, so its 3 px stroke does not
            // scale with the image.
            RectF onView = new RectF();
            toView.mapRect(onView, frame);
            canvas.drawRect(onView, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, and a drag moves the frame only with one finger
            // and no scale in progress.
            scaler.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                    && !scaler.isInProgress()) {
                float[] move = {event.getX() - lastX, event.getY() - lastY};
                // mapVectors ignores translation, so only the view-to-image scale is applied to
                // the drag delta.
                fromView.mapVectors(move);
                moveBy(move[0], move[1]);
            }
            // Recording the position on every event, including the touch-down, makes the first
            // move measure from where the finger landed.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
