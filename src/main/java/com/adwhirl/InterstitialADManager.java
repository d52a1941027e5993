package com.adwhirl;

import com.adwhirl.util.DeviceInfoUtils;

/**
 * The manager as the AppLovin interstitial adapter knows it: it hands its events on to the
 * InterstitialAdManager of the placement.
 */
public class InterstitialADManager {
    private static final int NEXT_PRELOAD_DELAY = 5000;
    private final InterstitialAdManager manager;

    public InterstitialADManager(InterstitialAdManager manager) {
        this.manager = manager;
    }

    /** Moves on to the next ration 5 s later. */
    public void preloadNextAD() {
        DeviceInfoUtils.getMainThreadHandler().postDelayed(() -> manager.preloadAdWithNextAdapter(true), NEXT_PRELOAD_DELAY);
    }

    public void reportSuccess() {
        manager.reportSuccess();
    }
}
