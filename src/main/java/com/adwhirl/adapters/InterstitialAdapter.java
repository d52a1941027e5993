package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Base interstitial ads provider class.
 */
public abstract class InterstitialAdapter {

    /** Log tag */
    public static final String TAG = "Ads::FakeAdapter";

    /** Ad provider type. */
    protected int _type;

    public InterstitialAdapter(final Activity activity, final Ration ration, final InterstitialAdManager caller) {
        AdapterLog.e(TAG, "Attempting to init fake adapter");
    }

    public InterstitialAdapter() {
        // Subclasses call this implicitly; -1 stays until they assign ration.type.
        this._type = -1;
    }

    public void initAd(Activity activity, String key) {
        AdapterLog.e(TAG, "Calling initAD() of fake adapter");
    }

    private static Set<String> getPendingInitializationsList() {
        Set<String> defaultSet = new HashSet<>();

        Set<String> pendingInits = AdWhirlManager.getPrefs().getStringSet("adAdaptersInitInProgress", defaultSet);

        // The set returned by getStringSet must not be modified, so its contents are copied into a
        // new set. When the key is absent the default is returned and nothing is copied.
        if (pendingInits != defaultSet) {
            defaultSet.addAll(pendingInits);
        }

        return defaultSet;
    }

    /**
     * Records adapter types, as strings, whose SDK initialization has started but not reported
     * back. The set survives restarts in preferences.
     */
    protected void setInitializationInProgress(boolean inProgress) {
        Set<String> pendingInitializationsList = getPendingInitializationsList();

        String adapterId = String.valueOf(getType());

        if (inProgress) {
            pendingInitializationsList.add(adapterId);
        } else {
            pendingInitializationsList.remove(adapterId);
        }

        AdWhirlManager.getPrefsEditor().putStringSet("adAdaptersInitInProgress", pendingInitializationsList).apply();

        // clear the in-progress mark after a timeout in case the adapter never reports back
        if (inProgress) {
            // Every start schedules a removal after 10 s. An adapter that never calls back is
            // therefore only listed if the app stops within that time.
            DeviceInfoUtils.getMainThreadHandler().postDelayed(() -> setInitializationInProgress(false), 10000);
        }
    }

    /**
     * Reads and clears the persisted set, so each leftover entry is reported once. Returns null
     * when empty, otherwise for example "(3, 7)" in set order.
     */
    public static String getFailedAdaptersVerboseList() {
        Set<String> pendingInitializationsList = getPendingInitializationsList();

        AdWhirlManager.getPrefsEditor().remove("adAdaptersInitInProgress").apply();

        return pendingInitializationsList.isEmpty() ? null : "(" + String.join(", ", pendingInitializationsList) + ")";
    }

    /**
     * Actually show the ad (call after successfull preload).
     * @return true if successful
     */
    public boolean show() {
        AdapterLog.e(TAG, "Calling show() of fake adapter");
        return false;
    }

    /**
     * Check if preloaded interstitial ad loaded and ready for showing.
     *
     * @return true if ad is preloaded and ready.
     */
    public boolean isAdLoaded() {
        AdapterLog.e(TAG, "Calling isAdLoaded() of fake adapter");
        return false;
    }

    /**
     * Preload interstitial ad from ration.
     *
     * @return true if successful (the callbacks will check the ad state later).
     */
    public boolean preload() {
        AdapterLog.e(TAG, "Calling preload() of fake adapter");
        return false;
    }

    public void onScreenDimensionsChanged(Intent launchIntent) {

    }

    /**
     * Get provider type.
     *
     * @return Provider type.
     */
    public int getType() {
        return _type;
    }

    /**
     * Finds a suitable key for current device config from a collection of keys
     * @param ration Current ad provider configuration. Contains a list of keys
     * @return An appropriate key from a collection of keys mapped to device configurations
     */
    public String getSuitableKey(final Activity displayActivity, final Ration ration) {

        DisplayMetrics dm = new DisplayMetrics();

        Display display = displayActivity.getWindowManager().getDefaultDisplay();

        display.getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        // A square screen counts as landscape.
        boolean isPortrait = screenHeight > screenWidth;

        if ((ration.alternatives != null) && (ration.alternatives.length() != 0)) {
            String bestMatch = null;
            int biggestFoundWidth = 0;
            int biggestFoundHeight = 0;

            try {
                for (int i = 0; i < ration.alternatives.length(); i++) {
                    JSONObject curAlternative = ration.alternatives.getJSONObject(i);

                    int curWidth = curAlternative.getInt("width");
                    int curHeight = curAlternative.getInt("height");

                    // An alternative matches if its orientation agrees, it fits the screen, and it
                    // is no smaller in either dimension than the previous match. Equal sizes let
                    // the later one win. Example: on 1080x1920, the choices 320x480, 768x1024 and
                    // 1200x1920 give 768x1024.
                    if (isPortrait == (curHeight > curWidth) && biggestFoundWidth <= curWidth && curWidth <= screenWidth
                                    && biggestFoundHeight <= curHeight && curHeight <= screenHeight) {

                        biggestFoundWidth = curWidth;
                        biggestFoundHeight = curHeight;

                        bestMatch = curAlternative.getString("key");

                        Log.d(TAG, String.format(
                            "Calculating suitable key: ScreenWidth=%d, ScreenHeight=%d, alternativesWidth=%d, alternativesHeight=%d," +
                                " curWidth=%d, curHeight=%d, key=%s", screenHeight, screenWidth, curWidth, curHeight, curWidth, curHeight,
                            bestMatch));
                    }
                }
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("Failed to parse JSON", t);
            }

            // Null when nothing fits. A JSON error returns the best match found before it.
            return bestMatch;
        }

        return null;
    }

    /**
     * Both outcomes move the manager on to the next adapter.
     */
    void reportError(InterstitialAdManager manager, int type) {
        manager.reportFail(type);
        manager.preloadAdWithNextAdapter(true);
    }

    void reportSuccess(InterstitialAdManager manager) {
        manager.reportSuccess();
        manager.preloadAdWithNextAdapter(true);
    }

    public void destroy() {
        // empty by default
    }
}
