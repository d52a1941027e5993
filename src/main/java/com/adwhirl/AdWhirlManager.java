package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the ad configuration of the app. It lives in the preferences file named by the AdWhirl
 * key, under "config": {"placements": {name: {"rations": [...], "extra": {...}}}, "application":
 * {...}}. start() parses it and announces it with the "com.quameto.adwhirl.config.changed" local
 * broadcast.
 */
public class AdWhirlManager {
    public static final String ACTION_CONFIG_CHANGED = "com.quameto.adwhirl.config.changed";
    private static final String TAG = "Ads::AdWhirlManager";

    /** Set from the privacy consent (InterstitialAdManager.setRestrictions). */
    public static boolean GDPR_FIREBASE_RESTRICTION;

    private static Context appContext;
    private static String adWhirlKey;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static LocalBroadcastManager lbm;
    private static int savedMusicVolume = -1;

    private final Map<String, AdPlacementInfo> placements = new HashMap<>();
    private String applicationConfigJSON;

    public AdWhirlManager(Context context, String key) {
        appContext = context.getApplicationContext();
        adWhirlKey = key;
        prefs = appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        lbm = LocalBroadcastManager.getInstance(appContext);
        // The per-install part of the device id (DeviceInfoUtils.getDeviceId).
        if (!prefs.contains("DeviceID")) {
            prefsEditor.putString("DeviceID", UUID.randomUUID().toString()).apply();
        }
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static SharedPreferences.Editor getPrefsEditor() {
        return prefsEditor;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static LocalBroadcastManager getLbm() {
        return lbm;
    }

    public static String getAdWhirlKey() {
        return adWhirlKey;
    }

    /**
     * Parses the stored config and announces it. A config that does not parse is reported and
     * leaves no placements.
     */
    public void start() {
        synchronized (placements) {
            placements.clear();
            applicationConfigJSON = null;
            try {
                JSONObject config = new JSONObject(prefs.getString("config", "{}"));
                JSONObject application = config.optJSONObject("application");
                if (application != null) applicationConfigJSON = application.toString();
                JSONObject all = config.optJSONObject("placements");
                if (all != null) {
                    for (Iterator<String> names = all.keys(); names.hasNext(); ) {
                        String name = names.next();
                        placements.put(name, AdPlacementInfo.fromJSON(all.getJSONObject(name)));
                    }
                }
            } catch (Throwable t) {
                placements.clear();
                AdWhirlUtil.NonFatalError.collectReport("AdWhirl config is not valid", t);
            }
        }
        AdapterLog.d(TAG, "config parsed: " + placements.keySet());
        lbm.sendBroadcast(new Intent(ACTION_CONFIG_CHANGED));
    }

    /**
     * The placement's rations, or null when the config has no such placement or it has none.
     */
    public AdPlacementInfo adPlacementInfo(String name) {
        synchronized (placements) {
            AdPlacementInfo info = placements.get(name);
            return info == null || info.getRationsList().isEmpty() ? null : info;
        }
    }

    public String getApplicationConfigJSON() {
        return applicationConfigJSON;
    }

    /**
     * Turns the music stream down while an ad shows, when "volDown4AD" is on (the default).
     */
    public static void setSoundVolumeForAds(WeakReference<Activity> activity) {
        if (!prefs.getBoolean("volDown4AD", true)) return;
        AudioManager am = (AudioManager) context(activity).getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (savedMusicVolume < 0) savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    public static void restoreSoundVolume(WeakReference<Activity> activity) {
        if (savedMusicVolume < 0) return;
        AudioManager am = (AudioManager) context(activity).getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
        savedMusicVolume = -1;
    }

    private static Context context(WeakReference<Activity> activity) {
        Activity a = activity == null ? null : activity.get();
        return a != null ? a : appContext;
    }
}
