package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.klondike.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    public static void jsonErrorToast() {
        AdWhirlUtil.NonFatalError.showLongUIToast("JSON in clipboard not found or not valid");
    }

    /**
     * Inflates the whole payload into memory. The input length is also used as the stream's buffer
     * size, so an empty array gives a size of zero, which the GZIPInputStream constructor rejects
     * with IllegalArgumentException.
     */
    private static byte[] ungzipBytes(final byte[] value) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(value);
             GZIPInputStream gis = new GZIPInputStream(bis, value.length)) {
            return AdWhirlUtil.streamToByteArray(gis);
        }
    }

    private static byte[] gzipBytes(final byte[] value) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(value);
            // finish() writes the remaining deflated data and the GZIP trailer before the bytes
            // are read; the streams are closed only after the return value is taken, so without it
            // the result would be truncated.
            gos.finish();
            return bos.toByteArray();
        }
    }

    static String gzipThenEncodeBase64(byte[] value) throws IOException {
        // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks, so
        // the result fits in one line of a URL or the clipboard. decodeBase64ThenUngzip reverses
        // both steps.
        return Base64.encodeToString(Utils.gzipBytes(value), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static byte[] decodeBase64ThenUngzip(String str) throws IOException {
        return Utils.ungzipBytes(Base64.decode(str, Base64.URL_SAFE));
    }

    /**
     * Builds a form-encoded body in which only values are URL-encoded and keys are appended as
     * given. Pairs with a null key or value are skipped; after the body is built, the whole list
     * is reported once. Example: [("a","x y"), ("b",null), ("c","1")] gives "a=x+y&c=1".
     */
    static String pairsToString(List<Pair<String, String>> postData) throws UnsupportedEncodingException {
        boolean first = true;
        boolean invalidPostData = false;
        StringBuilder sb = new StringBuilder();

        for (Pair<String, String> pair : postData) {
            if (pair.second == null || pair.first == null) {
                invalidPostData = true;
                continue;
            }
            // first is cleared only when a pair is actually written, so skipped leading pairs
            // never produce a leading '&'.
            if (first) first = false;
            else sb.append("&");
            sb.append(pair.first);
            sb.append("=");
            sb.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        if (invalidPostData) {
            StringBuilder msg = new StringBuilder(128);
            for (Pair<String, String> pair : postData) {
                msg.append(pair.first == null ? "NULL" : pair.first);
                msg.append("=");
                msg.append(pair.second == null ? "NULL" : pair.second);
                msg.append("; ");
            }
            AdWhirlUtil.NonFatalError.collectReport("pairsToString failed", new IllegalArgumentException("List of pairs: " + msg));
        }
        return sb.toString();
    }

    public static void deleteExistentFileSilently(File f) {
        try {
            // The boolean result is ignored, and any throwable thrown by the delete, such as a
            // SecurityException, is swallowed.
            f.delete();
        } catch (Throwable ignored) {
        }
    }

    public static void deleteSilently(final String... args) {
        for (String f : args) {
            // Each name is resolved inside the app's private files directory; getFileStreamPath
            // throws IllegalArgumentException for a name that contains a path separator.
            deleteSilently(CardGameApplication.getAppContext().getFileStreamPath(f));
        }
    }

    public static void deleteSilently(final File... args) {
        // The null check matters because deleteFilesByMatch passes the result of listFiles
        // straight in, and listFiles returns null when the directory cannot be listed.
        if (args == null || args.length == 0) return;
        for (File f : args) {
            if (f.exists()) {
                deleteExistentFileSilently(f);
            }
        }
    }

    public static void deleteFilesByMatch(String pattern) {
        // matches() requires the pattern to cover the whole file name: "game_.*\\.sav" deletes
        // "game_1.sav" but not "old_game_1.sav". Only the top level of the files directory is
        // scanned.
        final Pattern p = Pattern.compile(pattern);
        FilenameFilter filter = (dir, name) -> p.matcher(name).matches();
        deleteSilently(CardGameApplication.getAppContext().getFilesDir().listFiles(filter));
    }

    /**
     * Extract all files from stream in ZIP archive to the filesDir
     * (file names starting with "__" are skipped)
     * @param is ZIP stream
     * @throws IOException
     */
    public static void saveUnzippedFilesFromStream(InputStream is) throws IOException {
        // Every entry is written as a flat file in the files directory under its entry name.
        // Closing the ZipInputStream also closes the caller's stream. Names containing '/' make
        // getFileStreamPath throw, which ends the extraction.
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String filename = entry.getName();
                // Skipped entries are not closed here; the next getNextEntry call closes the
                // current entry before it advances.
                if (filename.startsWith("__")) continue; // skipped entry
                AdWhirlUtil.streamToFile(zis, CardGameApplication.getAppContext().getFileStreamPath(filename));
                zis.closeEntry();
            }
        }
    }

    /**
     * To detect if device support touch screen interface.
     * Note: this function is **for interface adjustment ONLY**!
     * (in case if device has touchscreen, we need to enable all the controls)
     *
     * Don't use this function for security purposes.
     */
    private static Boolean isDeviceHasTouch = null;

    static boolean isDeviceHasTouch() {
        if (isDeviceHasTouch == null) {
            // Computed once and cached for the life of the process, so later configuration changes
            // are not reflected.
            isDeviceHasTouch = CardGameApplication.getAppContext().getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
        }
        return isDeviceHasTouch;
    }

    static boolean isDeviceHasTouch(Context context) {
        // The passed context is not consulted; the answer comes from the cached check on the
        // application context.
        return isDeviceHasTouch();
    }

    /**
     * Logs and reports an error the caller recovers from; the throwable may be null.
     */
    static void handleError(Activity activity, Throwable throwable, String tag, String message) {
        Log.e(tag, message, throwable);
        // The report message joins the tag and message as "tag: message"; the activity argument is
        // not used.
        AdWhirlUtil.NonFatalError.collectReport(tag + ": " + message, throwable);
    }

    static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap without copying it, so callers must not recycle or
        // change it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes of -1, as on drawables without a natural size, are raised to 1, giving a
        // 1x1 bitmap instead of a createBitmap failure. setBounds below changes the drawable's own
        // bounds.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtmlCompat(final String txt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY reproduces the one-argument parsing used before API 24, so
            // text looks the same on every version.
            return Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(txt);
        }
    }

    public static void openMarketWithAlternativeUrl(final Activity act, String market_url, String alternative_url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
        // NO_HISTORY keeps the store screen out of the back stack; NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            act.startActivity(intent);
        } catch (Throwable th) {
            // Any failure, typically when no app handles the market URL, falls back to the
            // alternative URL in silent mode, so a second failure only shows the no-application
            // toast.
            startExternalIntentByUrl(act, alternative_url, true);
        }
    }
    public static void startExternalIntentByUrl(final Activity act, final String url, final boolean silentFail) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            // With silentFail false the original throwable is rethrown to the caller.
            if (silentFail) AdWhirlUtil.NonFatalError.showLongUIToast(R.string.noApplication);
            else throw t;
        }
    }

    /**
     * Runs a block that starts an activity; a missing handler shows a toast, and any other
     * throwable is reported, so nothing reaches the caller.
     */
    public static void safeStartActivityWrapper(final Runnable runnable) {
        try {
            runnable.run();
        } catch (android.content.ActivityNotFoundException e) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.noApplication);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport(throwable);
        }
    }

    public static String getStoreName() {
        Context appContext = CardGameApplication.getAppContext();
        final PackageManager pm = appContext.getPackageManager();
        // Maps the recorded installer package to a short suffix beginning with a dot. A null
        // installer, as for apps installed by other means, or an unknown one gives "". One vendor
        // is matched by package prefix, the others by exact name.
        final String installer = pm.getInstallerPackageName(appContext.getPackageName());

        if (installer == null) {
            return "";
        } else if ("com.android.vending".equals(installer)) {
            return ".gplay";
        } else if (installer.startsWith("com.amazon")) {
            return ".amzn";
        } else if ("com.huawei.appmarket".equals(installer)) {
            return ".huaw";
        } else if ("com.sec.android.app.samsungapps".equals(installer)) {
            return ".smng";
        }

        return "";
    }

    /**
     * Debug logging only: compares the caller's window size with the resources' display metrics
     * and the default display's metrics.
     */
    public static void dumpWindowMetrics(Context context, int window_width, int window_height, String message)
    {
        DisplayMetrics contextDM = new DisplayMetrics();
        DisplayMetrics resourceDM = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(contextDM);
        Log.d("::DEBUG-METRICS::", message + ": got ["+window_width+"x"+window_height+"], Context: ("+resourceDM.widthPixels+"x"+resourceDM.heightPixels+", scale "+resourceDM.density+"), Display: ("+contextDM.widthPixels+"x"+contextDM.heightPixels+", scale "+contextDM.density+")");
}

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the int cast rounds non-negative results to nearest: 3dp at density
        // 1.5 is 4.5, plus 0.5 gives 5. Negative results truncate toward zero, so -3dp gives -4.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static void setClipboard(final String text) {
        ClipboardManager clipboard = (ClipboardManager) CardGameApplication.getAppContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        // When the clipboard service is unavailable the text is silently not copied.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
    public static boolean isPrelaunchTest() {
        // True only when the system setting holds exactly "true"; a missing setting gives false.
        return "true".equals(Settings.System.getString(CardGameApplication.getAppContext().getContentResolver(), "firebase.test.lab"));
    }

    static void logAppEvent(final String event) {
        // Sends the event with no parameters; the empty bundle becomes null in
        // sendAnalyticsBundle.
        logAppEvent(event, null, null);
    }

    static void logAppEvent(final String content_type, final String content_id) {
        logAppEvent(FirebaseAnalytics.Event.SELECT_CONTENT, content_type, content_id);
    }

    static void logAppEvent(final String event, final String content_type, final String content_id) {
        Bundle bundle = new Bundle();
        // Null arguments are left out, so a call with neither value logs the event with no
        // parameters.
        if (content_type != null) bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        if (content_id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, content_id);
        sendAnalyticsBundle(event, bundle);
    }
    static void logAppItemSelected(final String content_id, final String list_id) {
        logAppItemSelected(FirebaseAnalytics.Event.SELECT_ITEM, content_id, list_id);
    }

    static void logAppItemSelected(final String event, final String content_id, final String list_id) {
        Bundle bundle = new Bundle();
        // Each value is stored only when it is not null.
        if (content_id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_ID, content_id);
        if (list_id != null) bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, list_id);
        sendAnalyticsBundle(event, bundle);
    }
    static void logAppGameWin(final String character_id, long level, long score) {
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.SCORE, score);
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level);
        // Unlike the other loggers, the character is stored even when null.
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, character_id);
        sendAnalyticsBundle(FirebaseAnalytics.Event.POST_SCORE, bundle);
    }

    static void sendAnalyticsBundle(final String event, final Bundle bundle) {
        // Each call re-enables crash reporting and analytics collection before logging. An empty
        // bundle is sent as null.
        CardGameApplication.enableCrashlytics();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(CardGameApplication.getAppContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.logEvent(event, bundle.isEmpty() ? null: bundle);
    }

    public static void urlActionExecute(final Context ctx, final String url) {
        Intent intent = null;
        String uri = url.replaceFirst("^actions://", "");
        Utils.logAppEvent("Action", uri);
        try {
            if (uri.startsWith("activity")) {
                uri = uri.replaceFirst("^activity/", "");
                if (uri.isEmpty()) return;
                if (uri.contains("/")) {
                    // The class name is the text before the first '/', looked up in the
                    // com.quameto.android.solitaires package; query parameters are read from the
                    // rest. Example: "activity/Foo/x?a=true&b=5&c=hi" starts Foo with extras
                    // a=true, b=5 and c="hi".
                    intent = new Intent(ctx, Class.forName("com.quameto.android.solitaires."+uri.substring(0, uri.indexOf("/"))));
                    Map<String, List<String>> params = getQueryParams(uri);
                    for (String key : params.keySet()) {
                        // Only the first value of a repeated key is used.
                        String val = params.get(key).get(0);
                        // Values become booleans when they equal "true" or "false" ignoring case,
                        // otherwise ints when parseable, otherwise strings: "TRUE" becomes true,
                        // "5" becomes 5, "5.0" stays "5.0".
                        if (val.toLowerCase(Locale.ROOT).equals("true") || val.toLowerCase(Locale.ROOT).equals("false")) {
                            intent.putExtra(key, Boolean.valueOf(val));
                        } else {
                            try {
                                intent.putExtra(key, Integer.parseInt(val));
                            } catch (NumberFormatException e) {
                                intent.putExtra(key, val); // not a number, pass as String
                            }
                        }
                    }
                } else {
                    intent = new Intent(ctx, Class.forName("com.quameto.android.solitaires."+uri));
                }
            } else if (uri.startsWith("preferences")) {
                uri = uri.replaceFirst("^preferences/", "");
                if (uri.isEmpty()) return;
                // Example: "preferences/display/cardSize" opens the settings screen with header
                // "display" and scrollTo "cardSize".
                String[] uriparts = uri.split("/");
                intent = new Intent(ctx, SettingsActivityV2.class);
                intent.putExtra("header", uriparts[0]);
                if (uriparts.length>1)
                    intent.putExtra("scrollTo",uriparts[1]);
            }
            if (intent != null) {
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    /**
     * Only the text between the first and second '?' is read; "x?" or a URL without '?' gives an
     * empty map. Keys and values are URL-decoded; "a=b=c" gives a the value "b", and "a" alone
     * gives "". Repeated keys collect their values in order.
     */
    public static Map<String, List<String>> getQueryParams(String url) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new HashMap<>();
        String[] urlParts = url.split("\\?");
        if (urlParts.length < 2) {
            return params;
        }
        String query = urlParts[1];
        for (String param : query.split("&")) {
            String[] pair = param.split("=");
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = "";
            if (pair.length > 1) {
                value = URLDecoder.decode(pair[1], "UTF-8");
            }

            List<String> values = params.get(key);
            // A segment with an empty name and no '=', such as the gap in "a=1&&b=2", is dropped;
            // "=x" is still kept under the key "".
            if ("".equals(key) && pair.length == 1) continue;

            if (values == null) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }

        return params;
    }

    public static void applyNewColorTheme() {
        final CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        boolean isDarkMode = prefs.getBoolean("powSave", false);
        // Dark mode turns background mode off. Background mode, on by default, takes its color
        // from RuntimeColoring; otherwise the stored color is used, defaulting to 0xFF007000, or
        // black in dark mode.
        boolean isBackgroundMode = !isDarkMode && prefs.getBoolean("backgroundOn", true);
        if (isBackgroundMode) {
            RuntimeColoring.runtimeColoring.applyDominantColor();
        } else {
            int colorToApply = isDarkMode ? Color.BLACK : prefs.getInt("klondikebackGroundColor", 0xFF007000);
            RuntimeColoring.runtimeColoring.setAndApplyDominantColor(colorToApply);
        }
    }

    public static class SolitaireNonFatalError {
        /**
         * Builds a toast that starts with the localized error text, adding txt with the
         * throwable's message in parentheses, e.g. "<error> Saving (disk full)". The throwable
         * must not be null; a null message is appended as "null".
         */
        static void toastThrowable(final Throwable throwable, final String txt) {
            Context appContext = CardGameApplication.getAppContext();
            StringBuilder message = new StringBuilder(64).append(appContext.getText(R.string.error));
            if (txt == null || txt.isEmpty()) {
                message.append(" ").append(throwable.getLocalizedMessage());
            } else {
                message.append(" ").append(txt).append(" (").append(throwable.getLocalizedMessage()).append(")");
            }
            AdWhirlUtil.NonFatalError.showLongUIToast(message.toString());
        }
        public static void toastThrowable(final Throwable throwable) {
            toastThrowable(throwable, null);
        }
    }
}
