/*
 * Sets up process-wide state when the app starts and shares it through static fields: onCreate
 * detects Play services, builds the preferences wrapper with one shared editor, the local
 * broadcast manager, the ad manager and its config, statistics and a paused interstitial manager.
 * The static getters therefore return null until onCreate has run. Analytics collection is
 * switched off at start and turned on lazily by getFireBaseAnalytics when the flags allow.
 * OnlineWorker queues tasks that need the network and replays them once connectivity returns. A
 * locked bit mask records kinds of changed state until a consumer clears them.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayDeque;
import java.util.Map;

public class CardGameApplication extends Application {

	/**
	 * Preferences for the application. To write to preferences, use this
	 * structure:<br><br>
	 * 
	 * <code>CardGameApplication.getAppPrefsEditor().putString(key, value).apply();</code>
	 */
	private static SolitairePreferences appPrefs;
	/**
	 * Obtained once in onCreate and shared by every writer; because it is one Editor, puts that
	 * one caller leaves unapplied are committed by the next caller's apply().
	 */
	private static SharedPreferences.Editor appPrefsEditor;
	/**
	 * Holds the application context, which lives as long as the process, so the static reference
	 * keeps no screen alive.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context context;
	private static LocalBroadcastManager lbm;
	private static AdWhirlManager adWhirlManager;
	private static CardAppConfig appConfig;
	public static InterstitialAdManager interstitialAdManager;
	public static boolean isSignedIn;

	/**
	 * Mutable holder so that one final object serves both as the bit set and as the lock that
	 * guards it.
	 */
	static final class StateMask {
		public int value = 0;
	}

	private static final StateMask modifiedStateMask = new StateMask();

	public static Context getAppContext() {
		return context;
	}
	
	public static SolitairePreferences getAppPrefs() {
		return appPrefs;
	}

	public static SharedPreferences.Editor getAppPrefsEditor() {
		return appPrefsEditor;
	}

	public static LocalBroadcastManager getLbm() {
		return lbm;
	}
	
	public static AdWhirlManager getAdWhirlManager() {
		return adWhirlManager;
	}
    public static CardAppConfig getAppConfig() {
        return appConfig;
    }
	public static SolitaireStat getSolitaireStat() {
		return solitaireStat;
	}
	public static InterstitialAdManager getInterstitialAdManager() {
		return interstitialAdManager;
	}
	/** Before a screen is built: the card metrics for its display, which turns with the device. */
	static void ensureGlobalsInitialized(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The screen size must be stored first, because updateCardsMetrics derives the card size
		// index from it.
		CardsParameters.cardsParameters.updateScreenMetrics(metrics.widthPixels, metrics.heightPixels);
		CardsParameters.cardsParameters.updateCardsMetrics();
	}
	/** Stores the answer to the privacy consent request: 2 granted, 3 refused. */
	public static void setPrivacyConsentStatus(int status) {
		appPrefsEditor.putInt(ConsentRequestActivity.PREF_CONSENT_STATUS, status).apply();
	}
	public static void updatePrivacyConsentFlags() {
		ConsentRequestActivity.updatePrivacyConsentFlags();
	}
	/** Crash reports are collected unless the privacy consent was refused. */
	public static void enableCrashlytics() {
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!D.GDPR_FIREBASE_RESTRICTION);
	}
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates the instance on the first call made while the restriction flag is off and Play
     * services were found; until then it returns null and each call tries again. Synchronized so
     * that racing first calls create and configure it only once.
     */
    public synchronized FirebaseAnalytics getFireBaseAnalytics() {
        if (mFirebaseAnalytics == null && !D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
            setUserProperties();
        }
        return mFirebaseAnalytics;
    }

    static SolitaireStat solitaireStat;
    private void setUserProperties() {
        // Reports -1 when the demo progress was never saved.
        int tourProgress = CardGameApplication.getAppPrefs().getInt("demo_progress", -1);
        mFirebaseAnalytics.setUserProperty("tour_completed", String.valueOf(tourProgress));
    }

	public static boolean isDemoAvailable(){
		return true;
	}
	/**
	 * A single queue of network-bound tasks, drained on a background thread; when a task finds the
	 * device offline the drain stops and a connectivity receiver is registered to restart it.
	 */
	public enum OnlineWorker {
		onlineWorker;

		private boolean listenerRegistered;
		private final ArrayDeque<Runnable> postponedTasks = new ArrayDeque<>();

		private void registerOnlineListener() {
			// The receiver doubles as the lock, so the flag and the register or unregister call
			// change together, and repeated calls do nothing.
			synchronized(networkChangeReceiver){
				if (listenerRegistered) return;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				getAppContext().registerReceiver(networkChangeReceiver, intentFilter);
				listenerRegistered = true;
			}
		}

		private void unregisterOnlineListener() {
			synchronized(networkChangeReceiver){
				if (!listenerRegistered) return;
				getAppContext().unregisterReceiver(networkChangeReceiver);
				listenerRegistered = false;
			}
		}

		private boolean executeIfOnline(Runnable runnable) {
			if (DeviceInfoUtils.isOnline()) {
				runnable.run();
				return true;
			} else {
				registerOnlineListener();
				return false;
			}
		}

		public void postponeTask(Runnable runnable) {
			postponeTask(runnable, false);
		}

		public void postponeTask(Runnable runnable, boolean putToHead) {
			synchronized(postponedTasks) {
				// Duplicates are found with equals, so queuing the same Runnable again while it
				// waits has no effect; putToHead lets a task that just failed keep its place ahead
				// of the others.
				if (!postponedTasks.contains(runnable))
					if (putToHead)
						postponedTasks.addFirst(runnable);
					else postponedTasks.add(runnable);
			}
		}

		@SuppressWarnings("WeakerAccess")
		public void executePostponedTasksAsync() {
			new Thread(()->{
			    do {
                    Runnable runnable;
                    synchronized(postponedTasks){
                        // The lock covers only the poll, so a running task never blocks
                        // postponeTask callers.
                        runnable = postponedTasks.poll();
                    }
                    if (runnable == null) break;
                    if (!executeIfOnline(runnable)) {
                        // The task goes back at the head and the drain stops; the remaining tasks
                        // wait for the receiver's next drain.
                        postponeTask(runnable, true);
                        break;
                    }
                } while (true);
			}).start();
		}

		private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// CONNECTIVITY_ACTION also fires when the connection drops, so the state is
				// checked again; the receiver runs on the main thread and hands the work to a new
				// thread.
				if (DeviceInfoUtils.isOnline()) {
					unregisterOnlineListener();
					executePostponedTasksAsync();
				}
			}
		};

	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate() {
	    super.onCreate();

        // Runs first: when getResources returns null, the process ends before any static field is
        // set.
        checkAppReplacingState();
        // Forces AsyncTask's class to initialize on the main thread; any failure is ignored.
        try { Class.forName("android.os.AsyncTask"); } catch (Throwable ignore) {}

        context = getApplicationContext();
		// One availability check sets both flags, so purchases count as available exactly when
		// Play services report SUCCESS.
		D.GOOGLE_IAP = D.GOOGLE_GMS = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.setAnalyticsCollectionEnabled(false);
		appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(context));
		// Must be set before CardsParameters is first used, since its static initializer reads
		// preferences through getAppPrefs and resources through getAppContext.
		appPrefsEditor = appPrefs.getRawPrefs().edit();
		lbm = LocalBroadcastManager.getInstance(context);
		String adwhirlApplicationId = getString(R.string.adwhirlApplicationId);
		adWhirlManager = new AdWhirlManager(context, adwhirlApplicationId);
		appConfig = new CardAppConfig();
		appConfig.loadDefaultValues();
		adWhirlManager.start();
        ConsentRequestActivity.updatePrivacyConsentFlags();
		turnOffExtraLogging();
		solitaireStat = new SolitaireStat(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		if(D.GOOGLE_IAP || D.GOOGLE_GMS)
			UserPurchasesState.getInstance(); // create the purchases state singleton early
		interstitialAdManager = InterstitialAdManager.getInstance( getAdWhirlManager(), "Interstitial", context);
		interstitialAdManager.pause();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		try {
			// Levels are checked from the highest down: COMPLETE (80) destroys with true, MODERATE
			// (60) up to it destroys with false, and lower levels such as BACKGROUND (40) keep the
			// ads. Any error is reported as non-fatal instead of crashing.
			if (level >= TRIM_MEMORY_COMPLETE)
				interstitialAdManager.destroy(true);
			else if (level >= TRIM_MEMORY_MODERATE)
				interstitialAdManager.destroy(false);
		} catch (Throwable t) { AdWhirlUtil.NonFatalError.collectReport(t); }
	}

	private void turnOffExtraLogging() {}

	private void checkAppReplacingState() {
		if (getResources() == null) {
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * Bits only accumulate here; consumeModifiedState is what clears them.
	 */
	static void setModifiedState(int modifiedState) {
		synchronized (modifiedStateMask){
			modifiedStateMask.value |= modifiedState;
		}
	}
	/**
	 * Reads without clearing, so the bits stay set for the next consumer.
	 */
	static int getModifiedState(int mask) {
		return modifiedStateMask.value & mask;
	}
	/**
	 * Tests and clears in one locked step, so of two callers with the same mask only one sees
	 * true. Example: value 0b0110 with mask 0b0010 returns true and leaves 0b0100.
	 */
	static boolean consumeModifiedState(int mask) {
		boolean result;
		synchronized (modifiedStateMask){
			result = (modifiedStateMask.value & mask) != 0;
			modifiedStateMask.value &= ~mask;
		}
		return result;
	}

	/**
	 * Read-only view over the default preferences; writes go through the shared editor from
	 * getAppPrefsEditor.
	 */
	public static class SolitairePreferences {
		final SharedPreferences prefs;
		SolitairePreferences(SharedPreferences sharedPreferences) {
			prefs = sharedPreferences;
		}
		public String getString(String key, String defValue) {
			String str = prefs.getString(key, defValue);
			// Guarantees a non-null result whenever defValue is non-null.
			if (str == null) str = defValue;
			return str;
		}
		public int getInt(String key, int defValue) {
			return prefs.getInt(key, defValue);
		}
		public long getLong(String key, long defValue) {
			return prefs.getLong(key, defValue);
		}
		public boolean getBoolean(String key, boolean defValue) {
			return prefs.getBoolean(key, defValue);
		}
		public Map<String, ?> getAll() {
			return prefs.getAll();
		}
		public boolean contains(String key) {
			return prefs.contains(key);
		}
		public SharedPreferences getRawPrefs() {
			return prefs;
		}
	}

}
