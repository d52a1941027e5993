package com.adwhirl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.adwhirl.AdWhirlManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helpers of the ad code that the whole app uses: streams, posting JSON to a server, retries,
 * alerts, and the collection of non-fatal errors.
 */
public class AdWhirlUtil {
    private static final String TAG = "AdWhirlUtil";

    public interface TimeoutAttempt {
        /** One attempt with the given timeout in ms; returns the error, or null when done. */
        Throwable attempt(int timeoutMs);
    }

    private static final int[] ATTEMPT_TIMEOUTS = {10000, 20000, 40000};

    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The version of the stored ad config. */
    public static int getCompat(Context context) {
        return AdWhirlManager.getPrefs().getInt("configversion", 0);
    }

    /** Facebook ads need the Facebook app. */
    public static boolean isFacebookAllowed(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * POSTs a JSON body and returns the reply. A malformed URL or a 4xx answer throws
     * IllegalArgumentException (retrying cannot help); network errors and 5xx throw IOException.
     */
    public static String serverPost(String url, String jsonBody) throws IOException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        try {
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(SSLHelper.getSSLContext().getSocketFactory());
            }
            connection.setConnectTimeout(ATTEMPT_TIMEOUTS[0]);
            connection.setReadTimeout(ATTEMPT_TIMEOUTS[0]);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 400 && code < 500) {
                throw new IllegalArgumentException("HTTP " + code + " from " + url);
            }
            if (code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return streamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Calls attempt with growing timeouts until one returns null; returns the last error, or null.
     * Blocks: call it off the main thread.
     */
    public static Throwable doWithProgressiveTimeoutAttempts(TimeoutAttempt attempt) {
        Throwable error = null;
        for (int timeout : ATTEMPT_TIMEOUTS) {
            error = attempt.attempt(timeout);
            if (error == null) break;
        }
        return error;
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String streamToString(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(streamToByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Reads the stream to its end; the caller closes it. */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toByteArray();
    }

    /** Copies the stream into the file; the stream stays open (it may be a zip entry). */
    public static void streamToFile(InputStream is, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            copy(is, out);
        }
    }

    private static void copy(InputStream is, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static Boolean runningTest;

    /** True under a unit or instrumented test run. */
    public static synchronized boolean isRunningTest() {
        if (runningTest == null) {
            try {
                Class.forName("org.junit.Test");
                runningTest = true;
            } catch (ClassNotFoundException e) {
                runningTest = false;
            }
        }
        return runningTest;
    }

    public static void showCriticalAlert(Activity activity, Throwable t) {
        showCriticalAlert(activity, t, TAG, t == null ? "" : String.valueOf(t.getMessage()));
    }

    /**
     * Logs the error and, if the activity is still there, shows it in an alert with an OK button.
     */
    public static void showCriticalAlert(Activity activity, Throwable t, String tag, String message) {
        Log.e(tag, message, t);
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(tag)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    /**
     * Errors that the app survives: each is logged and kept among the latest reports.
     */
    public static class NonFatalError {
        private static final String TAG = "NonFatalError";
        private static final int KEPT_REPORTS = 32;
        private static final ArrayDeque<String> reports = new ArrayDeque<>();

        /** When an activity last resumed (SystemClock.elapsedRealtime); reports tell the time since. */
        public static volatile long lastResumeTimestamp;

        public static void collectReport(Throwable t) {
            collectReport(null, t);
        }

        public static void collectReport(String message) {
            collectReport(message, null);
        }

        public static void collectReport(String message, Throwable t) {
            String text = (message == null ? "" : message + ": ") + (t == null ? "" : t.toString())
                    + (lastResumeTimestamp == 0 ? "" : " (" + (SystemClock.elapsedRealtime() - lastResumeTimestamp) + " ms after resume)");
            Log.e(TAG, text, t);
            synchronized (reports) {
                if (reports.size() == KEPT_REPORTS) reports.removeFirst();
                reports.addLast(text);
            }
        }

        /** The latest reports, oldest first. */
        public static List<String> getReports() {
            synchronized (reports) {
                return new ArrayList<>(reports);
            }
        }

        /** Reports when the condition holds, and returns it. */
        public static boolean checkAndReportIf(boolean condition) {
            return checkAndReportIf(condition, "check failed");
        }

        public static boolean checkAndReportIf(boolean condition, String message) {
            if (condition) collectReport(message, new IllegalStateException(message));
            return condition;
        }

        /** Reports when the condition does not hold, and returns it. */
        public static boolean checkAndReportIfNot(boolean condition) {
            return !checkAndReportIf(!condition, "check failed");
        }

        public static void showLongUIToast(int resId) {
            Context context = AdWhirlManager.getAppContext();
            showLongUIToast(context.getString(resId));
        }

        /** Shows a long toast from any thread. */
        public static void showLongUIToast(String text) {
            Context context = AdWhirlManager.getAppContext();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }
    }
}
