// Stand-in for Play services' ImageManager (the library is not served): loads an image from a
// content, file or resource Uri on a worker thread and hands it to the listener on the main thread;
// when it cannot, the listener gets the placeholder, as the real one does.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri, int defaultResId) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Drawable drawable = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                drawable = Drawable.createFromStream(in, uri.toString());
            } catch (Exception ignored) {
            }
            Drawable loaded = drawable;
            main.post(() -> {
                if (loaded != null) {
                    listener.onImageLoaded(uri, loaded, true);
                } else {
                    listener.onImageLoaded(uri, defaultResId == 0 ? null : context.getDrawable(defaultResId), false);
                }
            });
        }, "ImageManager").start();
    }
}
