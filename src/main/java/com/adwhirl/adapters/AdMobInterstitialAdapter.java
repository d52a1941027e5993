/*
 * Wraps AdMob interstitials behind the shared InterstitialAdapter contract and keeps one ad object
 * per screen size, so an ad loaded for one orientation or window size is reused when that size
 * returns. The constructor starts SDK initialization; its completion callback sets isInitialized
 * and picks or creates the ad for the current screen, which triggers the first preload. The nested
 * InterstitialAd wrapper holds the loaded Google ad, and its callbacks feed the adapter's
 * listener, which reports opens, clicks, failures and closes to the caller. A close or failure
 * hands control back to the manager, which preloads with the next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * AdMob interstitial adapter.
 */
public final class AdMobInterstitialAdapter extends InterstitialAdapter {

    /** Log tag */
    public static final String TAG = "Ads::Admob";

    /** InterstitialAd instance. */
    private InterstitialAd activeInterstitial;
    /** InterstitialAdManager instance. */
    private final InterstitialAdManager _caller;
    /** Is showing flag. */
    private boolean isShowing;
    /** Ad provider key. */
    private final String key;

    /**
     * Set only by the SDK initialization callback; until then preload() refuses to request ads.
     */
    private boolean isInitialized = false;
    /** Set once destroy() has run. */
    private boolean destroyed;

    /**
     * Last intent from onScreenDimensionsChanged; its "width" and "height" extras take priority
     * over system display metrics when choosing the screen id.
     */
    Intent lastScreenIntent;

    /**
     * Ad wrappers keyed by the packed screen id from setInterstitialForCurrentScreen, so each
     * screen size keeps its own load state.
     */
    final Map<Integer, InterstitialAd> loadedInterstitials = new HashMap<>();

    /**
     * Initialize AdMob interstitial adapter.
     *
     * @param activity Activity instance.
     * @param ration The AdWhirl ration.
     * @param caller The InterstitialAdManager instance.
     */
    public AdMobInterstitialAdapter(final Activity activity, final Ration ration, final InterstitialAdManager caller) {
        // The fields must be assigned before initAd, because its completion callback builds ads
        // that use _caller, _type and key.
        _type = ration.type;
        _caller = caller;
        key = ration.key;

        initAd(activity, key);
    }

    /**
     * Search for previously created interstitial instance in a hash map which key is current screen dimensions.
     * Assigns existing one or creates a new instance based on that.
     * The found or newly created object is passed to be managed by this adapter
     */
    public void setInterstitialForCurrentScreen() {
        int newWidth = 0;
        int newHeight = 0;

        if (lastScreenIntent != null) {
            newWidth = lastScreenIntent.getIntExtra("width", 0);
            newHeight = lastScreenIntent.getIntExtra("height", 0);
        }

        // A missing intent or a zero in either extra falls back to the whole-system display
        // metrics; if that throws, the zeros stay and give screen id 0.
        if (newWidth == 0 || newHeight == 0) {
            try {
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                newWidth = dm.widthPixels;
                newHeight = dm.heightPixels;
            } catch (Throwable ignored) {}
        }

        // Height goes in the upper 16 bits and width in the lower, e.g. width 1080 and height 1920
        // give 1920 * 65536 + 1080 = 125830200; sizes stay distinct while width is below 65536.
        int screenId = (newHeight << 16) + newWidth;

        InterstitialAd iad = loadedInterstitials.get(screenId);

        if (iad == null) {
            iad = createNewInterstitial();

            AdapterLog.d(TAG, "creating new iad for screen id: " + screenId);

            loadedInterstitials.put(screenId, iad);
        } else {
            AdapterLog.d(TAG, "reusing iad for screen id: " + screenId);
        }

        setActiveInterstitial(iad);
    }

    /**
     * Creates new admob interstitial ad and sets its callbacks
     *
     * @return The newly created interstitial ad
     */
    private InterstitialAd createNewInterstitial() {
        // Every callback except onAdLoaded resets isShowing, so preload() is blocked only between
        // show() and the SDK's open, click, close or failure event.
        InterstitialAd iad = new InterstitialAd(_caller, new InterstitialAd.AdListener() {
            /**
             * Callback of Watches for clicks on the ad.
             */
            @Override
            public void onAdPerformed() {
                isShowing = false;
                _caller.reportClick(_type);
                AdapterLog.d(TAG, "IAD clicked");
            }
            /**
             * Callback of Watches for termination (dismiss & execute final action).
             */
            @Override
            public void onAdClosed() {
                AdapterLog.d(TAG, "IAD closed");
                isShowing = false;
                // Reporting success also makes the manager preload with the next adapter.
                reportSuccess(_caller);
            }
            /**
             * Callback of Watches for failure to receive ad.
             */
            @Override
            public void onAdFailed(AdError errorCode) {
                isShowing = false;
                AdapterLog.e(TAG, "Admob AdError: " + errorCode.toString());
                // This runs for both load failures and show failures, since the wrapper routes
                // both here.
                reportError(_caller, _type);
            }

            @Override
            public void onAdLoaded() {
                // Builds a log line of every cached screen id and its current response id, and
                // stores it as a Crashlytics custom key so crash reports show which ads were held.
                StringBuilder ids = new StringBuilder();

                for (Map.Entry<Integer, InterstitialAd> entry : loadedInterstitials.entrySet()) {
                    String screenId = String.valueOf(entry.getKey());
                    InterstitialAd iad = entry.getValue();
                    // The wrapper clears its ad once it is shown or dismissed, so consumed or
                    // never-loaded entries appear as expired.
                    String responseId = iad.isLoaded() ? iad.getResponseInfo().getResponseId() : "- EXPIRED -";
                    ids.append("screenId: ").append(screenId).append(", ID: ").append(responseId).append(" ");
                }

                String idsStr = ids.toString();

                AdapterLog.d(TAG, "IAD loaded. Map content: " + idsStr);
                FirebaseCrashlytics.getInstance().setCustomKey("loaded_interstitial_ad_ids", idsStr);
            }

            @Override
            public void onAdOpened() {
                _caller.reportShow(_type);
                AdapterLog.d(TAG, "IAD opened");
                isShowing = false;
            }
        });
        iad.setAdUnitId(key);

        return iad;
    }

    private void setActiveInterstitial(InterstitialAd newInterstitial) {
        activeInterstitial = newInterstitial;

        // A reused wrapper that is already loading or holds an ad keeps it; only an empty idle one
        // gets a new request.
        if (!activeInterstitial.isLoading() && !activeInterstitial.isLoaded()) {
            preload();
        } else {
            AdapterLog.d(TAG, "setActiveInterstitial. Skipping preload because: isLoading = " + activeInterstitial.isLoading() +
                            ", isLoaded = " + activeInterstitial.isLoaded());
        }
    }

    @Override
    public void initAd(Activity activity, String key) {
        setInitializationInProgress(true);

        AdapterLog.d(TAG, "initIAD. key =" + key);

        // Applied before initialize so that the test device setting covers every later request.
        MobileAds.setRequestConfiguration(
                new RequestConfiguration.Builder().setTestDeviceIds(Collections.singletonList("TEST_DEVICE_ID_PLACEHOLDER")).build());

        MobileAds.initialize(activity, initStatus -> {
            // The in-progress mark is cleared before the destroyed check, so a destroyed adapter
            // never stays listed as pending.
            setInitializationInProgress(false);
            if (destroyed) {
                return;
            }
            Map<String, AdapterStatus> statusMap = initStatus.getAdapterStatusMap();
            for (String adapterClass: statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status == null) {
                    continue;
                }
                AdapterLog.d(TAG, "initAd complete: " + adapterClass + " (" + status.getDescription() + ")" +
                        ", state: " + status.getInitializationState() + ", latency: " + status.getLatency());
            }
            isInitialized = true;
            // Screen dimension changes that arrived before this point built wrappers but could not
            // preload; this call reuses them and starts the load.
            setInterstitialForCurrentScreen();
        });
    }

    @Override
    public boolean show() {
        if (activeInterstitial == null) {
            AdapterLog.e(TAG, "AdmobIAD is null at show()");
            return false;
        }

        // When nothing is loaded this returns false without reporting an error, leaving the caller
        // to preload again.
        if (activeInterstitial.isLoaded()) {
            isShowing = true;

            try {
                activeInterstitial.show();
            } catch (Throwable t) {
                // The flag is reset here because a failed show gets no SDK callback to clear it.
                isShowing = false;
                AdWhirlUtil.NonFatalError.collectReport("Admob Ad show() failed", t);
                reportError(_caller, _type);
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean isAdLoaded() {
        if (activeInterstitial == null) {
            AdapterLog.e(TAG, "AdmobIAD is null at isAdLoaded()");
            return false;
        }

        return activeInterstitial.isLoaded();
    }

    @Override
    public boolean preload() {
        AdapterLog.d(TAG, "preloadIAD");

        if (!isInitialized) {
            AdapterLog.e(TAG, "Admob initialization is not finished yet");
            return false;
        }

        if (activeInterstitial == null) {
            AdapterLog.e(TAG, "AdmobIAD is null at preload()");
            return false;
        }

        // Skips a request while an ad is on screen, already in flight or already held, so repeated
        // calls never start duplicate loads.
        if (!isShowing && !activeInterstitial.isLoading() && !activeInterstitial.isLoaded()) {
            final Bundle extras = new Bundle();

            _caller.getAdWhirlManager();
            AdapterLog.d(TAG, "AdmobIAD building New Request");
            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            try {
                activeInterstitial.loadAd(request);
            } catch (NoClassDefFoundError e) {
                AdWhirlUtil.NonFatalError.collectReport("Critical error on Admob Interstitial AD load", e);
                AdWhirlUtil.showCriticalAlert(_caller.getActivity(), e);
                return false;
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("AdmobIAD internal error", t);
                reportError(_caller, _type);
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onScreenDimensionsChanged(Intent launchIntent) {
        super.onScreenDimensionsChanged(launchIntent);

        lastScreenIntent = launchIntent;

        AdapterLog.d(TAG, "Screen dimensions change detected");

        setInterstitialForCurrentScreen();
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    /**
     * Adapts the callback-based Google interstitial API to a poll-style object with isLoaded and
     * isLoading, holding at most one loaded ad at a time.
     */
    public static class InterstitialAd {
        private String key;

        /**
         * Must be called before loadAd, since the load uses this key as the ad unit id.
         */
        void setAdUnitId(String adUnitId) {
            key = adUnitId;
        }

        private final InterstitialAdManager adManager;
        private com.google.android.gms.ads.interstitial.InterstitialAd ad = null;
        private final AdListener listener;
        /**
         * True from the start of a load until it succeeds, fails or the ad produces a full-screen
         * event.
         */
        private boolean isLoading = false;

        abstract static class AdListener {
            public abstract void onAdClosed();

            public abstract void onAdFailed(AdError errorCode);

            public abstract void onAdLoaded();

            public abstract void onAdOpened();

            public abstract void onAdPerformed();
        }

        InterstitialAd(InterstitialAdManager adManager, AdListener listener) {
            this.adManager = adManager;
            this.listener = listener;
        }

        boolean isLoaded() {
            if (ad == null) {
                return false;
            }

            return true;
        }

        boolean isLoading() {
            return isLoading;
        }

        /**
         * Callers must check isLoaded first; with no ad held this dereferences null.
         */
        void show() {
            ad.show(adManager.getActivity());
        }

        ResponseInfo getResponseInfo() {
            return ad.getResponseInfo();
        }

        void loadAd(AdRequest request) {
            Activity activity = adManager.getActivity();

            // Without an activity no request is made and isLoading stays false, so a later preload
            // can try again.
            if (activity == null) {
                return;
            }

            isLoading = true;

            com.google.android.gms.ads.interstitial.InterstitialAd.load(adManager.getActivity(),
                    key, request,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd loadedAd) {
                            ad = loadedAd;
                            // Each full-screen event clears the held ad, so once it has been shown
                            // isLoaded turns false and the next preload fetches a fresh one.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    ad = null;
                                    isLoading = false;
                                    listener.onAdClosed();
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError e) {
                                    ad = null;
                                    isLoading = false;
                                    listener.onAdFailed(e);
                                }

                                @Override
                                public void onAdImpression() {
                                    ad = null;
                                    isLoading = false;
                                }

                                @Override
                                public void onAdClicked() {
                                    ad = null;
                                    isLoading = false;
                                    listener.onAdPerformed();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    ad = null;
                                    isLoading = false;
                                    listener.onAdOpened();
                                }
                            });
                            // The full-screen callback is attached before the listener hears of
                            // the load, so a show started from that notification still reports its
                            // events.
                            isLoading = false;
                            listener.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed load leaves no ad and clears isLoading, which lets
                            // preload() issue a new request.
                            ad = null;
                            isLoading = false;
                            listener.onAdFailed(loadAdError);
                        }
                    });
        }
    }
}
