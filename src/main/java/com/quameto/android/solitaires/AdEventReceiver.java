package com.quameto.android.solitaires;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.talsaVik.UserPurchasesState;

import java.lang.ref.WeakReference;

/**
 * Turns the app's events into interstitial ads, by the periods of CardAppConfig's interstitial ads
 * section: every onChangeAppearancePeriod-th appearance change asks the app's InterstitialAdManager
 * for an ad on the current screen, unless interstitials are off, the mute period since the last ad
 * runs, or the ads were bought away.
 */
class AdEventReceiver {
    private static AdEventReceiver instance;

    private WeakReference<Activity> activity;
    private int changedAppearanceCount;

    static AdEventReceiver getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdEventReceiver();
        }
        instance.activity = new WeakReference<>(activity);
        return instance;
    }

    void onChangedAppearance() {
        CardAppConfig.InterstitialAdsConfig config = CardGameApplication.getAppConfig().getInterstitialAdsConfig();
        if (config.onChangeAppearancePeriod <= 0 || ++changedAppearanceCount < config.onChangeAppearancePeriod) {
            return;
        }
        changedAppearanceCount = 0;
        showInterstitialAd(config);
    }

    private void showInterstitialAd(CardAppConfig.InterstitialAdsConfig config) {
        InterstitialAdManager manager = CardGameApplication.getInterstitialAdManager();
        Activity current = activity.get();
        // purchases state 0: ads removed
        if (!config.interstitialAdsEnabled || manager == null || current == null
                || UserPurchasesState.getInstance().getPurchasesState() == 0) {
            return;
        }
        manager.mutePeriod = config.mutePeriodTime;
        if (System.currentTimeMillis() < manager.getMuteEndsTime()) {
            return;
        }
        manager.setActivity(current);
        if (manager.showInterstitialAd()) {
            manager.renewMutePeriod();
        }
    }
}
