/*
 * Adapts Audience Network interstitials to the shared InterstitialAdapter contract. The ad object
 * is created only once the SDK's init listener fires, and each preload() call attaches this class
 * as the listener for that load. Listener callbacks track the loaded and showing state, report
 * show, click and failure events to the caller, and on dismissal destroy the shown ad and build a
 * fresh one for the next preload.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * FB AudienceNetwork interstitial adapter.
 */
public final class FBInterstitialAdapter extends InterstitialAdapter implements InterstitialAdListener {

    /** Log tag */
    public static final String TAG = "Ads::Facebook";
    /**
     * Null until SDK initialization completes and again after destroy(); every public entry point
     * checks for null first.
     */
    private InterstitialAd interstitialAd;
    /** InterstitialAdManager instance. */
    private final InterstitialAdManager _caller;
    /** Is showing flag. */
    private boolean isShowing;
    /**
     * Set only by onAdLoaded and cleared on each show attempt, dismissal or failed readiness
     * check.
     */
    boolean adLoaded;
    /** Set once destroy() has run. */
    private boolean destroyed;
    /** Activity used to create the ad object. */
    private Activity _activity;
    /** Placement key used to create the ad object. */
    private String _key;

    /**
     * Initialize FB interstitial adapter.
     *
     * @param activity Activity instance.
     * @param ration The AdWhirl ration.
     * @param caller The InterstitialAdManager instance.
     */
    public FBInterstitialAdapter(final Activity activity, final Ration ration, final InterstitialAdManager caller) {
        this._type = ration.type;
        this._caller = caller;
        this.adLoaded = false;

        initAd(activity, ration.key);
    }

    // the ad object is created only once the SDK reports its initialization
    @Override
    public void initAd(Activity activity, String key) {
        setInitializationInProgress(true);

        AdapterLog.d(TAG, "Starting initialization");
        _activity = activity;
        _key = key;

        // The listener still creates the ad after destroy() has set the flag only if the flag
        // check is removed, so keep it before the constructor call.
        AudienceNetworkAds.buildInitSettings(activity).withInitListener(result -> {
            setInitializationInProgress(false);
            if (destroyed) {
                return;
            }
            interstitialAd = new InterstitialAd(activity, key);
        }).initialize();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        AdapterLog.d(TAG, "IAD closed");
        isShowing = false;
        adLoaded = false;
        // A shown ad object is destroyed, and a new one is built from the saved activity and key
        // only when it is the current ad, so a stale instance never replaces a newer one.
        ad.destroy();
        if (ad == interstitialAd) {
            interstitialAd = new InterstitialAd(_activity, _key);
        }
        reportSuccess(_caller);
    }

    @Override
    public void onAdClicked(Ad ad) {
        _caller.reportClick(_type);
        AdapterLog.d(TAG, "IAD clicked");
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        isShowing = true;
        _caller.reportShow(_type);
        AdapterLog.d(TAG, "IAD displayed");
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        AdapterLog.e(TAG, String.format("IAD onError: %s", adError.getErrorMessage()));
        reportError(_caller, _type);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adLoaded = true;
        AdapterLog.d(TAG, "IAD loaded");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public boolean show() {
        if (interstitialAd == null) {
            AdapterLog.e(TAG, "FB_IAD is null");
            return false;
        }

        // Either an unloaded or an invalidated ad clears adLoaded so preload() will request a new
        // one.
        if (!interstitialAd.isAdLoaded()) {
            AdapterLog.e(TAG, "FB_IAD not loaded");
            adLoaded = false;
            return false;
        }

        if (interstitialAd.isAdInvalidated()) {
            AdapterLog.e(TAG, "FB_IAD expired or invalidated");
            adLoaded = false;
            return false;
        }

        // Requires both the SDK's loaded state and this adapter's own flag; the flag is cleared
        // after show so a second show() call returns false.
        if (adLoaded) {
            try {
                interstitialAd.show();
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("FB Ad show() failed", t);
                adLoaded = false;
                reportError(_caller, _type);
                return false;
            }

            adLoaded = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean isAdLoaded() {
        if (interstitialAd == null) {
            AdapterLog.e(TAG, "FB_IAD is null");
            return false;
        }

        // Either the SDK flag or the local flag counts as loaded.
        return interstitialAd.isAdLoaded() || adLoaded;
    }

    @Override
    public boolean preload() {
        AdapterLog.d(TAG, "preloadIAD");

        if (interstitialAd == null) {
            AdapterLog.e(TAG, "FB_IAD is null");
            return false;
        }

        if (isShowing) {
            AdapterLog.e(TAG, "FB_IAD is showing");
            return false;
        }

        // Refuses a new request while an unused ad is still held.
        if (adLoaded) {
            AdapterLog.e(TAG, "FB_IAD already loaded");
            return false;
        }

        try {
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(this).build());
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("loadAd() failed", t);
            // A throwing load is reported like a load error, so the manager moves on to the next
            // adapter.
            reportError(_caller, _type);
        }

        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        // The ad is destroyed before the field is cleared so later calls see null and return
        // early.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        interstitialAd = null;
    }
}
