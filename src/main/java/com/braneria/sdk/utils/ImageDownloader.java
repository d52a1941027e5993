/*
 * Downloads an image from a URL on a new background thread, copies it into a staging file in the
 * app's private files directory, inserts it into the MediaStore image gallery, then deletes the
 * staging file. Listeners added with addDownloadListener hear about each download through
 * onSuccess with the file name or onFailure with the exception. These callbacks run on the worker
 * thread, not the UI thread. The worker iterates the same listener list that addDownloadListener
 * appends to.
 */
package com.braneria.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ImageDownloader {

    public static interface ImageDownloadListener {

        public void onSuccess(String imageId);

        public void onFailure(Exception e);
    }

    private static final int BUFFER_SIZE = 512;
	/**
	 * Used when the URL has no text after its last slash.
	 */
	private static final String DEFAULT_FILE_NAME = "gsImage.bin";

    private Context appContext;
	private List<ImageDownloadListener> listeners;

	public ImageDownloader(Context context) {
	    // Keeping the application context means a running download does not hold on to the
	    // component that was passed in.
	    this.appContext = context.getApplicationContext();
	    listeners = new ArrayList<ImageDownloadListener>();
    }

	public void addDownloadListener(ImageDownloadListener l) {
	    listeners.add(l);
	}

	/**
	 * Each call starts its own thread, so several downloads can run at once, and each one notifies
	 * every registered listener.
	 */
	public final void execute(String networkUri) {
	    Task task = new Task(networkUri);
	    Thread t = new Thread(task);
	    // start() executes the task on a new thread, so callers may be on the UI thread.
	    t.start();
	}

	/**
	 * Copies until read returns a negative count. It closes neither stream; writeToFile does that.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int numRead = is.read(buffer, 0, buffer.length);
            if (numRead < 0) {
                break;
            }
            os.write(buffer, 0, numRead);
        }
    }

    /**
     * Listeners are called in the order they were added, on whichever thread reports the failure.
     */
    private void fireFailure(Exception e) {
        for (ImageDownloadListener listener : listeners) {
            listener.onFailure(e);
        }
    }

    private void fireSuccess(String imageId) {
        for (ImageDownloadListener listener : listeners) {
            listener.onSuccess(imageId);
        }
    }

    /**
     * Uses everything after the last slash, including any query string; a URL ending in "/" falls
     * back to the default name.
     */
    private String getFileName(URL url, String defaultName) {
        String urlString = url.toString();
        int lastSlash = urlString.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < urlString.length() - 1) {
            return urlString.substring(lastSlash + 1);
        }
        return defaultName;
    }

    /**
     * Used only by the assert in Task.run, which is checked only when assertions are enabled.
     */
    private boolean isRunningOnUiThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * insertImage copies the file into the MediaStore with imageName as its title and an empty
     * description. It returns null when the insert fails, and then no scan broadcast is sent.
     */
    private void saveImageToGallery(String imageName, String absolutePath) throws FileNotFoundException {
        String url = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), absolutePath, imageName, "");
        if (null != url) {
            // Notify gallery
            appContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(url)));
        }
    }

    /**
     * The image is staged in app-private storage, copied into the MediaStore, then deleted; both
     * streams are closed even if the copy fails.
     */
    private void writeToFile(String fileName, InputStream is) throws Exception {
        // The name taken from the URL is used as-is as a file inside the app's files directory.
        File file = new File(appContext.getFilesDir(), fileName);

        InputStream bis = new BufferedInputStream(is);
        try {
            OutputStream bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
            try {
                copyStream(bis, bos);
            } finally {
                bos.close();
            }
        } finally {
            bis.close();
        }

        saveImageToGallery(fileName, file.getPath());
        // The staging copy can be removed because the MediaStore already holds its own copy of the
        // image.
        file.delete();
	}

    /**
     * An inner class, so the worker can reach the outer downloader's listeners and helper methods.
     */
    class Task implements Runnable {

        String networkUri;

        public Task(String uri) {
            this.networkUri = uri;
        }

        public void run() {
            assert !isRunningOnUiThread();
            try {
                URL url = new URL(networkUri);
                URLConnection connection = url.openConnection();
                // Turns off caches so each call fetches the image from the network.
                connection.setUseCaches(false);

                connection.getContentLength();
                String fileName = getFileName(url, DEFAULT_FILE_NAME);

                writeToFile(fileName, connection.getInputStream());
                // Listeners receive the file name taken from the URL, not the gallery URL.
                fireSuccess(fileName);
            } catch (Exception e) {
                // Malformed URLs, I/O errors and gallery failures all end here and are reported
                // through onFailure, and nothing is thrown out of run. An exception thrown by a
                // listener's onSuccess is also caught here and turned into onFailure calls.
                fireFailure(e);
            }
        }
    }
}
