/*
 * Singleton that owns one rewarded-video adapter at a time and relays its reward, load-failure and
 * close events to a single registered listener. setContext builds the adapter with this manager as
 * its callback target, so the adapter's events return through onRewarded, onFailedToLoad and
 * onAdClosed. It also keeps two values in shared preferences: the time a rewarded ad was last
 * shown, from which a one-hour window is derived, and a shown counter. pause, resume and destroy
 * are passed on to the current adapter when one exists.
 */
package com.adwhirl;

import android.content.Context;
import android.content.SharedPreferences;

import com.adwhirl.adapters.AdmobRewardedVideoAdapter;

public class RewardedVideoAdManager {
    private AdmobRewardedVideoAdapter rewardedVideo;

    private onRewardedAdListener rewardedAdListener;

    public void setOnRewardedAdListener(onRewardedAdListener listener) {
        this.rewardedAdListener = listener;
    }

    /**
     * Replaces the adapter on every call, destroying the old one first.
     */
    public void setContext(Context context) {
        if (rewardedVideo != null) {
            rewardedVideo.destroy();
        }

        fetchConfig();
        rewardedVideo = new AdmobRewardedVideoAdapter(context, "", this);
    }

    private void fetchConfig() {

    }

    public static interface onRewardedAdListener {
        public void onRewardedAdSuccess();

        public void onRewardedAdFailed();

        public void onRewardedAdClosed();
    }

    private static RewardedVideoAdManager instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static RewardedVideoAdManager getInstance() {
        if (instance == null) instance = new RewardedVideoAdManager();
        return instance;
    }

    /**
     * Called by the adapter; a listener must be set before any of these three callbacks fires.
     */
    public void onRewarded() {
        rewardedAdListener.onRewardedAdSuccess();
    }

    public void onFailedToLoad() {
        rewardedAdListener.onRewardedAdFailed();
    }

    public void onAdClosed() {
        rewardedAdListener.onRewardedAdClosed();
    }

    public long getMuteAdEndsTime() {
        // Adds one hour (1000*60*60 = 3,600,000 ms) to the stored last-shown time; with nothing
        // stored the result is just 3,600,000.
        return AdWhirlManager.getPrefs().getLong("RewardAdLastShownTime", 0) + 1000 * 60 * 60;
    }

    public int getIADShownCounter() {
        return AdWhirlManager.getPrefs().getInt("IAdShownCounter", 0);
    }

    public void renewRewardedShownTime() {
        SharedPreferences.Editor ed = AdWhirlManager.getPrefsEditor();
        ed.putLong("RewardAdLastShownTime", System.currentTimeMillis()).apply();
    }

    public void setIADShownCounter(int counter) {
        SharedPreferences.Editor ed = AdWhirlManager.getPrefsEditor();
        ed.putInt("IAdShownCounter", counter).apply();
    }

    public void pause() {
        if (rewardedVideo != null) {
            rewardedVideo.pause();
        }
    }

    public void resume() {
        if (rewardedVideo != null) {
            rewardedVideo.resume();
        }
    }

    public void destroy() {
        if (rewardedVideo != null) {
            rewardedVideo.destroy();
        }
    }
}
