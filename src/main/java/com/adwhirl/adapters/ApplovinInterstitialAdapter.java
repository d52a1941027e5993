/*
 * Wraps an AppLovin interstitial dialog so the interstitial manager can preload, check and show
 * it. The constructor calls initAd, which makes the SDK instance, dialog and load listener once
 * and reattaches the listeners on every call. preload() asks the ad service for the next
 * interstitial and show() displays it once it is ready. When the ad is closed, the sound volume is
 * restored, success is reported and the manager is told to preload with its next adapter, and a
 * failed load also hands over to the next adapter. isShowing, set by the display callbacks, blocks
 * preloading while the dialog is on screen.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import java.lang.ref.WeakReference;

public final class ApplovinInterstitialAdapter extends InterstitialAdapter {
    public static final String TAG = "ApplovinIntersitial";
    private AppLovinSdk sdk = null;
    private AppLovinInterstitialAdDialog mInterstitialAd;
    private AppLovinAdLoadListener loadListener;
    public WeakReference<Activity> _activity;
    private InterstitialAdManager _caller;
    private int _type;
    private boolean isShowing;

    /**
     * initAd runs before _caller is set; the listeners read _caller only inside callbacks, so it
     * must be assigned before any load or close completes.
     */
    public ApplovinInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
        _activity = new WeakReference<Activity>(activity);
        initAd(activity, ration.key);
        _type = ration.type;
        _caller = caller;
    }

    @Override
    public void initAd(Activity activity, String id) {
        AdapterLog.d(TAG, "initIAD");

        // Refreshed on every call, while the SDK objects are built only on the first, so later
        // calls change the activity used to restore volume but keep the dialog made with the first
        // activity.
        _activity = new WeakReference<Activity>(activity);

        if (mInterstitialAd == null) {
            sdk = AppLovinSdk.getInstance(activity);
            AppLovinSdk.initializeSdk(activity);

            mInterstitialAd = AppLovinInterstitialAd.create(sdk, activity);
            loadListener = new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    AdapterLog.d(TAG, "IAD loaded");
                }

                @Override
                public void failedToReceiveAd(int code) {
                    AdapterLog.e(TAG, "IAD filed to load: " + code);

                    // A failed load has the manager move on to its next ration and preload
                    // it.
                    _caller.preloadAdWithNextAdapter(true);
                }
            };
        }

        // Reattached on every call, so it always writes into this adapter's isShowing and _caller.
        mInterstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                AdapterLog.d(TAG, "IAD closed");
                AdWhirlManager.restoreSoundVolume(_activity);
                isShowing = false;
                // Closing counts as a successful impression, and only then does the manager move
                // on to preload the next adapter.
                _caller.reportSuccess();
                _caller.preloadAdWithNextAdapter(true);
            }

            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                isShowing = true;
                AdapterLog.d(TAG, "IAD displayed");
            }
        });

        // The dialog and preload() share this one listener, so a failure from either path goes to
        // the manager.
        mInterstitialAd.setAdLoadListener(loadListener);
    }

    @Override
    public boolean show() {
        // Returns false when the dialog is missing or no ad is ready yet, so the caller learns
        // that nothing was shown.
        boolean ret_val = false;
        if (mInterstitialAd == null) {
            AdapterLog.e(TAG, "ApplovinIAD is null");
        }
        else if (mInterstitialAd.isAdReadyToDisplay()) {
            mInterstitialAd.show();
            ret_val = true;
        }
        return ret_val;
    }

    @Override
    public boolean isAdLoaded() {
        if (mInterstitialAd == null) {
            AdapterLog.e(TAG, "ApplovinIAD is null");
            return false;
        }
        return mInterstitialAd.isAdReadyToDisplay();
    }

    @Override
    public boolean preload() {
        boolean ret_val = false;
        AdapterLog.d(TAG, "preloadIAD");
        // Checks run in order: no dialog or dialog on screen gives false; an ad already ready
        // gives true with no new request.
        if (mInterstitialAd == null) {
            AdapterLog.e(TAG, "ApplovinIAD is null");
        }
        else if (isShowing){
            AdapterLog.e(TAG, "ApplovinIAD isShowing");
        }
        else if (isAdLoaded()) {
            AdapterLog.e(TAG, "ApplovinIAD already loaded");
            ret_val = true;
        }
        else {
            // The load is asynchronous, so true here means only that a request was made; the
            // result arrives in loadListener.
            sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, loadListener);
            ret_val = true;
        }

        return ret_val;
    }

    @Override
    public int getType() {
        // The type comes from the ration given to the constructor.
        return _type;
    }

    @Override
    public void destroy() {
    }
}
