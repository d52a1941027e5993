// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): the device facts ads ask for.
package com.braneria.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceInfo {
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getDeviceInfoController(Context context) {
        if (instance == null) instance = new DeviceInfo(context);
        return instance;
    }

    public int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean portrait = activity.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (portrait) return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private boolean resolves(Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public boolean hasSmsSupport() {
        return resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
    }

    public boolean hasTelSupport() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean hasCalendarSupport() {
        return resolves(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"));
    }

    /** Video plays in the app's own player (VideoView), which every device has. */
    public boolean hasHtml5VideoSupport() {
        return true;
    }

    public boolean hasStorePictureSupport() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public DisplayMetrics getUpdatedDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public int getWidthPixels() {
        return getUpdatedDisplayMetrics().widthPixels;
    }

    public int getHeightPixels() {
        return getUpdatedDisplayMetrics().heightPixels;
    }

    public float getDensity() {
        return getUpdatedDisplayMetrics().density;
    }

    public boolean isCurrentlyFullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public int getTitleAndStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int contentTop = activity.getWindow().findViewById(android.R.id.content).getTop();
        return frame.top + contentTop;
    }
}
