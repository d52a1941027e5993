/*
 * Runs against the CardGameApplication that Robolectric creates from the manifest, idling the main
 * looper first so queued start-up work has run. The tests cover the bundled ad config, a config
 * section that fails to parse, purchase state with billing unavailable and with a purchase that
 * does not verify, and the OnlineWorker's tasks that wait for a connection.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adwhirl.AdPlacementInfo;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quameto.android.solitaire.klondike.R;
import com.talsaVik.BillingManager;
import com.talsaVik.BillingStateController;
import com.talsaVik.UserPurchasesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application object as the host creates it from the manifest, and what its onCreate builds.
 */
@RunWith(RobolectricTestRunner.class)
public class CardGameApplicationTest {

	@Test
	public void startLoadsTheBundledAdConfig() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CardGameApplication);
		assertTrue(D.GOOGLE_GMS && D.GOOGLE_IAP);
		// Runs what start-up queued on the main looper before the config is read.
		ShadowLooper.idleMainLooper();

		AdPlacementInfo interstitial = CardGameApplication.getAdWhirlManager().adPlacementInfo("Interstitial");
		List<Ration> rations = interstitial.getRationsList();
		// The interstitial placement has two rations: type 1 then type 22, each keyed by its
		// string resource.
		assertEquals(2, rations.size());
		assertEquals(1, rations.get(0).type);
		assertEquals(app.getString(R.string.NID_ADMOB_IAD), rations.get(0).key);
		assertEquals(22, rations.get(1).type);
		assertEquals(app.getString(R.string.NID_FB), rations.get(1).key);
		assertEquals(3, CardGameApplication.getAppConfig().getInterstitialAdsConfig().onNewGamePeriod);
		assertFalse(CardGameApplication.getAppConfig().getMultiplayConfig().enabled);

		// The test fails if the app throws on a full trim of memory.
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
	}

	@Test
	public void aConfigSectionThatDoesNotParseIsReportedAndKeepsTheDefaults() {
		ShadowLooper.idleMainLooper();
		// Counting first lets the new report be told apart from earlier ones.
		int reports = NonFatalError.getReports().size();
		// on_new_game holds a string where a period number belongs.
		AdWhirlManager.getPrefsEditor().putString("config",
				"{\"application\":{\"interstitial_ads\":{\"on_win_game\":7,\"on_new_game\":\"often\"}}}").commit();
		// Restarting reloads the config from the prefs just written.
		CardGameApplication.getAdWhirlManager().start();
		ShadowLooper.idleMainLooper();

		List<String> collected = NonFatalError.getReports();
		// (Receivers of the earlier tests' applications report too: the broadcast manager is one per JVM.)
		assertTrue(collected.size() > reports);
		// The newest report is the config load failure.
		assertTrue(collected.get(collected.size() - 1).startsWith("loadConfigValues in troubles"));
		assertEquals(3, CardGameApplication.getAppConfig().getInterstitialAdsConfig().onNewGamePeriod);
		// Even the valid on_win_game 7 is not applied: the section keeps its defaults, 3 and 1.
		assertEquals(1, CardGameApplication.getAppConfig().getInterstitialAdsConfig().onWinGamePeriod);
		// The config has no placements now.
		assertNull(CardGameApplication.getAdWhirlManager().adPlacementInfo("Interstitial"));
	}

	@Test
	public void purchasesStateIsNotPurchased() {
		// The real billing client answers BILLING_UNAVAILABLE on this host.
		ShadowLooper.idleMainLooper();
		// 3 is the state this test names not purchased.
		assertEquals(3, UserPurchasesState.getInstance().getPurchasesState());
	}

	@Test
	public void aPurchaseWhoseSignatureDoesNotVerifyIsNotCounted() throws Exception {
		ShadowLooper.idleMainLooper();
		// A purchased forever item whose signature does not verify.
		Purchase forever = new Purchase("{\"productId\":\"remove.ads.forever\",\"purchaseState\":0,"
				+ "\"purchaseToken\":\"token\",\"purchaseTime\":1,\"acknowledged\":true}", "c2lnbmF0dXJl");
		assertEquals(Purchase.PurchaseState.PURCHASED, forever.getPurchaseState());
		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// Fed to the listener as if the billing client had reported it with OK.
		BillingManager.getInstance().onPurchasesUpdated(ok, Collections.singletonList(forever));
		ShadowLooper.idleMainLooper();

		assertFalse(BillingStateController.getInstance().isForeverPurchased());
		assertEquals(3, UserPurchasesState.getInstance().getPurchasesState());
	}

	@Test
	public void aTaskPostponedWhileOfflineRunsOnceOnline() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		setConnected(cm, false);
		// Counts down once when the postponed task runs.
		CountDownLatch ran = new CountDownLatch(1);
		CardGameApplication.OnlineWorker.onlineWorker.postponeTask(ran::countDown);
		// Threads alive now, so the worker started next can be found.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CardGameApplication.OnlineWorker.onlineWorker.executePostponedTasksAsync();
		// The worker registers for connectivity changes, puts the task back and ends.
		for (Thread worker : Thread.getAllStackTraces().keySet()) {
			// Unnamed Java threads are named "Thread-N"; joining them, up to 10 s each, means the
			// worker is done before the check.
			if (!before.contains(worker) && worker.getName().startsWith("Thread-")) worker.join(10000);
		}
		// Still 1: offline, the task did not run.
		assertEquals(1, ran.getCount());

		setConnected(cm, true);
		// The connectivity broadcast reaches the worker's receiver once the looper idles; the task
		// may run on another thread, so the latch is awaited up to 5 s.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Wi-Fi is connected or absent, mobile is always absent, and the active network follows Wi-Fi,
	 * so null means offline.
	 */
	private static void setConnected(ConnectivityManager cm, boolean connected) {
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(info);
	}
}
