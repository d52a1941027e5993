/*
 * Keeps a single manager for interstitial ads that holds one adapter per configured ration and
 * picks which one to preload and show. Setting an activity or receiving a config-changed broadcast
 * rebuilds the adapter list through updateConfiguration. The shared preload runnable then asks the
 * placement info for the next ration, finds the adapter of that type and calls its preload. Shown,
 * clicked and failed events go to the Optimizer, whose hint is parsed into the placement info on
 * the main thread. pause and resume act on the handler, and resume waits until an activity is
 * present.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.MyHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class InterstitialAdManager {
    private final AdWhirlManager adWhirlManager;

    /**
     * Given in minutes. getMuteEndsTime converts it to milliseconds.
     */
    public int mutePeriod;
    private final String name;

    /**
     * A weak reference, so the manager does not keep a finished activity alive. Every reader must
     * handle get() returning null.
     */
    private WeakReference<Activity> _activity;
    private final String TAG = "Ads::AdManager";

    /**
     * The adapter that preload and showInterstitialAd act on. It is cleared when destroyAdapters
     * removes it or when choosing the next ration throws.
     */
    private InterstitialAdapter currentAdapter;
    /**
     * Created on the first getInstance call. Arguments passed to later calls are ignored.
     */
    private static InterstitialAdManager instance;

    private AdPlacementInfo adPlacementInfo;

    public OnAdClosed adClosedListener;
    private OnAdShown onInterstitialAdShownListener;

    private final Optimizer optimizer;

    /**
     * Starts at 0, so until renewMutePeriod runs, getSecFromLastAdShown measures from the epoch.
     */
    private long lastShowTime = 0;

    /**
     * Holds at most one adapter per ration from the current placement info. Rations whose adapter
     * could not be built are left out.
     */
    private final ArrayList<InterstitialAdapter> adaptersList = new ArrayList<>(3);

    private final MyHandler mHandler = new MyHandler();
    /**
     * Forwards screen-size broadcasts only to the current adapter. The other adapters in the list
     * are not told.
     */
    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentAdapter != null) {
                currentAdapter.onScreenDimensionsChanged(intent);
            }
        }
    };

    /**
     * Any config-changed broadcast rebuilds every adapter from the latest placement info.
     */
    private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConfiguration();
        }
    };
    /**
     * If no adapter is chosen, it advances to the next ration, which also reschedules this
     * runnable in 60 s. If the chosen adapter is not loaded, it asks the adapter to preload once.
     * A loaded ad needs nothing more.
     */
    private final Runnable preload = new Runnable() {
        @Override
        public void run() {
            if (currentAdapter == null) {
                AdapterLog.d(TAG, "preload. Current adapter is null");
                preloadAdWithNextAdapter(true);
            } else if (!currentAdapter.isAdLoaded()) {
                currentAdapter.preload();
            } else {
                AdapterLog.d(TAG, "AD is already preloaded");
            }

        }
    };

    /**
     * registerReceivers runs updateConfiguration before an activity can be set, so this first pass
     * stores the placement info and logs that the activity is null, but builds no adapters.
     */
    private InterstitialAdManager(AdWhirlManager awm, String name, Context appContext) {
        adWhirlManager = awm;
        this.name = name;

        registerReceivers();
        optimizer = new Optimizer(appContext);
        // The hint arrives on the optimizer's background thread and is handed to the main thread.
        optimizer.setOnReadyListener(hint -> new Handler(Looper.getMainLooper()).post(() -> {
            if (hint != null && adPlacementInfo != null) {
                adPlacementInfo.parseHint(hint);
            }
        }));

    }
    /**
     * Sets a process-wide static flag on AdWhirlManager, which affects every user of that flag and
     * not only this instance.
     */
    public void setRestrictions(boolean b){
        AdWhirlManager.GDPR_FIREBASE_RESTRICTION = b;
    }
    /**
     * Both receivers are registered with the shared broadcast manager and are never unregistered
     * here.
     */
    private void registerReceivers() {
        AdWhirlManager.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.solitaires.ScreenSize.changed"));
        AdWhirlManager.getLbm().registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.adwhirl.config.changed"));
        updateConfiguration();
    }

    /**
     * Starts a short 10 s preload timer for whatever adapter is current, without advancing to the
     * next ration.
     */
    public void setActivity(Activity activity) {
        _activity = new WeakReference<>(activity);
        preloadAdWithNextAdapter(false);
        if (mHandler.isPaused) { //resume() postponed until activity is set
            AdapterLog.d(TAG, "activity is set, initiating resume()");
            resume();
        }
    }

    /**
     * Removing the pending callback first keeps at most one preload queued, so repeated calls
     * reset the timer instead of stacking runs.
     */
    private void schedulePreload(int delay) {
        removePreloadCallbacks();
        mHandler.postDelayed(preload, delay);
    }

    public void setOnInterstitialAdShownListener(OnAdShown listener) {
        onInterstitialAdShownListener = listener;
    }

    public Activity getActivity() {
        return _activity == null ? null : _activity.get();
    }

    public void setOnADClosedListener(OnAdClosed listener) {
        adClosedListener = listener;
    }

    /**
     * The check and the assignment are not synchronized, so this relies on being called from one
     * thread.
     */
    public static InterstitialAdManager getInstance(AdWhirlManager awm, String name, Context appContext) {
        if (instance == null) {
            instance = new InterstitialAdManager(awm, name, appContext);
        }
        return instance;
    }

    /**
     * With clearAll false, adapters that already hold a loaded ad survive, so a ready ad can still
     * be shown.
     */
    public void destroy(boolean clearAll) {
        AdapterLog.d(TAG, "destroy()");
        destroyAdapters(clearAll);
    }

    /**
     * @param clearAll - false: destroy only not loaded and not showed(and not prepared to show) adapters
     */
    private void destroyAdapters(boolean clearAll) {
        // The preload is cancelled first so a queued run cannot reach an adapter that is being
        // destroyed.
        removePreloadCallbacks();
        // Walking backwards keeps the remaining indices valid while remove(i) shifts later
        // elements down.
        for (int i = adaptersList.size() - 1; i >= 0; --i) {
            InterstitialAdapter adapter = adaptersList.get(i);
            if (clearAll || !adapter.isAdLoaded()) {
                AdapterLog.d(TAG, "Destroying adapter with type " + adapter.getType());
                adapter.destroy();
                adaptersList.remove(i);
                // Drops the dangling reference so that later preload runs choose a fresh adapter.
                if (adapter == currentAdapter) {
                    currentAdapter = null;
                }
            }
        }
    }

    /**
     * Replaces all adapters with new ones built from the current placement info. It does nothing
     * when AdWhirlManager has no info for this name.
     */
    public void updateConfiguration() {
        AdPlacementInfo api = adWhirlManager.adPlacementInfo(name);
        if (null == api) return;

        adPlacementInfo = api;
        // All adapters are destroyed even if no activity is available, which can leave the list
        // empty until setActivity or another broadcast calls this again.
        destroyAdapters(true);
        Activity activity = (_activity != null) ? _activity.get() : null;
        if (null == activity) {
            AdapterLog.e(TAG, "selectAdapterForRation. Activity is null");
        } else {
            for (Ration r : adPlacementInfo.getRationsList()) {
                InterstitialAdapter adapter = getAdapter(activity, r);
                if (null != adapter) {
                    adaptersList.add(adapter);
                }
            }
            AdapterLog.d(TAG, "Configuration Updated");
            // An empty list, for example when every ration has an unknown or disallowed type,
            // schedules nothing.
            if (!adaptersList.isEmpty()) {
                preloadAdWithNextAdapter(true);
            }
        }
    }

    public void reportClick(int providerId) {
        if (null != optimizer) {
            optimizer.send(Optimizer.Event.click, providerId);
        }
    }

    public void reportFail(int providerId) {
        if (null != optimizer) {
            optimizer.send(Optimizer.Event.failed, providerId);
        }
    }

    /**
     * The optimizer event is sent before the shown listener is called. Both are skipped when they
     * are not set.
     */
    public void reportShow(int providerId) {
        if (null != optimizer) {
            optimizer.send(Optimizer.Event.shown, providerId);
        }
        if(null != onInterstitialAdShownListener){
            onInterstitialAdShownListener.onInterstitialAdShown();
        }
    }

    public void reportSuccess() {
        if(null != adClosedListener){
            adClosedListener.reportAdClosed();
        }
    }

    /**
     * Integer division truncates: 90 500 ms since the last show gives 90 seconds.
     */
    public long getSecFromLastAdShown() {
        return (System.currentTimeMillis() - lastShowTime) / 1000;
    }

    /**
     * With mutePeriod = 5 and lastShowTime = T, this returns T + 5*60*1000 = T + 300000 ms. The
     * multiplication is done in int.
     */
    public long getMuteEndsTime() {
        return lastShowTime + mutePeriod *60*1000;
    }

    /**
     * Returns true only when the current adapter reports that it showed an ad. Volume and the fade
     * transition are applied only in that case.
     */
    public boolean showInterstitialAd() {
        if (currentAdapter != null) {
            if (currentAdapter.show()) {
                AdapterLog.d(TAG, "AD is ready");
                AdWhirlManager.setSoundVolumeForAds(_activity);
                Activity activity = _activity.get();
                if(null != activity)
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            }
        }
        AdapterLog.e(TAG, "AD not ready");
        return false;
    }
    private InterstitialAdapter getNetworkAdapter(String className, Activity activity, Ration adsRatio) {
        InterstitialAdapter adapter = null;

        try {
            // Each adapter class must declare a constructor taking (Activity, Ration,
            // InterstitialAdManager). A missing class or constructor ends up in the catch below.
            Constructor<? extends InterstitialAdapter> cc = Class.forName(className).asSubclass(InterstitialAdapter.class).getDeclaredConstructor(Activity.class, Ration.class, InterstitialAdManager.class);
            adapter = cc.newInstance(activity, adsRatio, this);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError
                    .collectReport("Unable to create adapter for " + className ,t);
        }
        return adapter;
    }
    /**
     * Picks the adapter class from the ration type. Type 1 and type 22 have dedicated classes, and
     * any other type falls back to the base InterstitialAdapter class.
     */
    private InterstitialAdapter getAdapter(Activity activity, Ration adsRatio) {
        String className;
        switch (adsRatio.type) {
            case 1: // AdMob
                className = "com.adwhirl.adapters.AdMobInterstitialAdapter";
                break;
            case 22: // Facebook
                // Type 22 yields no adapter at all when the utility check refuses it. The ration
                // is then left out of adaptersList.
                if(AdWhirlUtil.isFacebookAllowed(AdWhirlManager.getAppContext())){
                    className = "com.adwhirl.adapters.FBInterstitialAdapter";
                }else{
                    return null;
                }
                break;
            default:
                AdapterLog.e(TAG, "InterstitialAdapter: Warning! Using default adapter for ration.type = " + adsRatio.type);
                className = "com.adwhirl.adapters.InterstitialAdapter";
                break;
        }
        return getNetworkAdapter(className, activity, adsRatio);
    }

    private void removePreloadCallbacks() {
        mHandler.removeCallbacks(preload);
    }

    /**
     * Advancing the ration schedules the next check after 60000 ms, while only rescheduling waits
     * 10000 ms.
     */
    public void preloadAdWithNextAdapter(boolean getNextRation) {
        if (getNextRation && adPlacementInfo != null) {
            calculateNextAdapter();
        }

        int delay = getNextRation ? 60000 : 10000;
        schedulePreload(delay);
    }

    /**
     * getNextRation receives reportFail as its callback, so it can report provider failures to the
     * optimizer while it picks a ration.
     */
    private void calculateNextAdapter() {
        try {
            // A missing placement info or any exception from ration selection ends in the catch,
            // which leaves no current adapter.
            currentAdapter = selectAdapterForRation(adPlacementInfo.getNextRation(this::reportFail));
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError
                    .collectReport("calculateNextAdapter() failed", t);
            currentAdapter = null;
        }
    }


    /**
     * Returns the first adapter in list order whose type equals the ration type, or null when none
     * matches.
     */
    private InterstitialAdapter selectAdapterForRation(Ration ration) {
        // When the list is empty, it is rebuilt here. A rebuild that produces adapters also calls
        // preloadAdWithNextAdapter(true), which advances the ration once more before this loop
        // runs.
        if (adaptersList.size() == 0) {
            updateConfiguration();
        }

        for (InterstitialAdapter adapter : adaptersList) {
            AdapterLog.d(TAG, "selectAdapterForRation. Found: " + adapter.getType());
            if (adapter.getType() == ration.type)
                return adapter;
        }

        return null;
    }

    /**
     * Records now as the show time, which getSecFromLastAdShown and getMuteEndsTime both measure
     * from.
     */
    public void renewMutePeriod() {
        lastShowTime = System.currentTimeMillis();
    }

    public void pause() {
        mHandler.pause();
        AdapterLog.d(TAG, "pause()");
    }

    /**
     * Returns early without resuming the handler while no live activity exists. setActivity later
     * sees the handler still paused and finishes the resume.
     */
    public void resume() {
        if (_activity == null || _activity.get() == null) {
            AdapterLog.d(TAG, "resume() postponed until activity is set");
            return;
        }
        mHandler.resume();
        AdapterLog.d(TAG, "resume()");
    }

    public interface OnAdShown{
        void onInterstitialAdShown();
    }
    public interface OnAdClosed{
        void reportAdClosed();
    }

    public AdWhirlManager getAdWhirlManager() {
        return adWhirlManager;
    }
}
