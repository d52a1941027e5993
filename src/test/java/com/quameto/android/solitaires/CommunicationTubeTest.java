/*
 * Runs the app's remote-message fetch and its status posting against a CardGamesServer on this
 * machine, whose url reaches the code under test through the "cardgames.server" system property.
 * Each test starts background work, either by building StartupV2, by calling fetch() or by calling
 * sendPendingStatus. It then polls with waitFor, which also drains the main looper so results
 * posted back to the main thread get delivered. The assertions check both sides: the preferences
 * and DrivenReviewsModel state in the app, and the per-device visits and reviewStatuses maps that
 * the server keeps.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adwhirl.util.DeviceInfoUtils;
import com.example.cardgames.CardGamesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Remote messages fetched at each start, and the review answer posted back, with the server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTubeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CardGamesServer server;

	@Before
	public void serverOnThisMachine() throws Exception {
		server = new CardGamesServer(0);
		System.setProperty("cardgames.server", server.url());
	}

	@After
	public void stopServer() {
		// System properties are shared by the whole JVM. Clearing the property before stopping the
		// server keeps any later test from being sent to a server that is already down.
		System.clearProperty("cardgames.server");
		server.stop();
	}

	/**
	 * Checks the condition up to 200 times, sleeping 50 ms between checks, so it waits about 10
	 * seconds in all. After each sleep it idles the main looper, so callbacks posted from worker
	 * threads run. A condition that is already true returns at once with no sleep, and one that
	 * never holds fails the final assert.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * True when no live thread has exactly this name. Tests wait on this so that a named worker
	 * has finished all its work before its final state is checked.
	 */
	private static boolean noThread(String name) {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name));
	}

	/**
	 * Calls restoreState first and then invokes the fetch runnable's run method directly, so a
	 * fetch happens outside the startup path.
	 */
	private static void fetch() {
		CommunicationTube.communicationTube.restoreState();
		CommunicationTube.communicationTube.getRemoteMessagesAsync.run();
	}

	@Test
	public void startShowsTheNewsTheServerSends() throws Exception {
		server.publishNews("New card backs are in the shop.", "Close", "action::Close");
		server.publishAction("actions://activity/NewsScreen");
		Robolectric.buildActivity(StartupV2.class).setup();
		// Building StartupV2 triggers the first fetch. The first message the server publishes is
		// expected to be stored under id 1, and its id is also recorded as the last message id.
		waitFor(() -> CardGameApplication.getAppPrefs().contains("news_in_prefs1"));
		assertEquals("1", CardGameApplication.getAppPrefs().getString("klondikeLastMessageId", ""));

		// The action reaches the main thread a little after the news is stored.
		Intent[] started = new Intent[1];
		// Each poll takes the next started intent and keeps it only if it targets NewsScreen, so
		// other activities started on the way are skipped.
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && NewsScreen.class.getName().equals(next.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		Intent newsIntent = started[0];
		// The intent is read from the application's shadow, and the platform requires
		// FLAG_ACTIVITY_NEW_TASK for an activity started from a non-activity context.
		assertTrue((newsIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Robolectric.buildActivity(NewsScreen.class, newsIntent).setup();
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New card backs are in the shop.", ((TextView) news.findViewById(android.R.id.message)).getText().toString());
		news.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Running the looper lets the button's click handling finish, so the stored news key is
		// gone by the time of the next assert.
		ShadowLooper.idleMainLooper();
		assertFalse(CardGameApplication.getAppPrefs().contains("news_in_prefs1"));

		// the next fetch sends only newer news
		fetch();
		// A visit count of 2 means the server saw this device's second fetch. Waiting for the
		// "Solitaire.Messages" thread to end makes sure the reply has been fully handled before
		// checking that no news came back.
		waitFor(() -> server.visits.get(DeviceInfoUtils.getDeviceId(app)) == 2);
		waitFor(() -> noThread("Solitaire.Messages"));
		assertFalse(CardGameApplication.getAppPrefs().contains("news_in_prefs1"));
	}

	@Test
	public void reviewIsAskedUntilTheUserAnswers() throws Exception {
		String device = DeviceInfoUtils.getDeviceId(app);
		for (int visit = 1; visit <= 3; visit++) {
			fetch();
			// The copy gives the lambda an effectively final value. Waiting for each count in turn
			// makes the server see visits 1, 2 and 3 in order before the pending-request flag is
			// checked.
			int v = visit;
			waitFor(() -> server.visits.getOrDefault(device, 0) == v);
		}
		waitFor(() -> CardGameApplication.getAppPrefs().getBoolean("reviewRequestPending", false));
		assertTrue(DrivenReviewsModel.drivenReviewsModel.isReviewRequestPending());
		DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(true);

		DrivenReviewsModel.drivenReviewsModel.reportUserAction(app, 1);
		// Reporting action 1 should post status 1 for this device. Once it is sent, the pending
		// status is cleared to null.
		waitFor(() -> Integer.valueOf(1).equals(server.reviewStatuses.get(device)));
		waitFor(() -> DrivenReviewsModel.drivenReviewsModel.getPendingStatus() == null);

		// answered: the server withdraws the request
		DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(true);
		// Visibility is forced back on before this fetch, so its turning false can only come from
		// the fetch's reply.
		fetch();
		waitFor(() -> !DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility());
	}

	@Test
	public void aStatusTheServerRefusesStaysPending() throws Exception {
		String refused = "{\"status\":1}"; // no device id
		// The server records nothing for a status without a device id. The status must still be
		// pending after the "Solitaire.Reviews" worker has ended.
		DrivenReviewsModel.drivenReviewsModel.setPendingStatus(refused);
		DrivenReviewsModel.drivenReviewsModel.sendPendingStatus();
		waitFor(() -> noThread("Solitaire.Reviews"));
		assertEquals(refused, DrivenReviewsModel.drivenReviewsModel.getPendingStatus());
		assertTrue(server.reviewStatuses.isEmpty());
	}

	@Test
	public void anOlderStatusSentLeavesTheNewerOnePending() throws Exception {
		String device = DeviceInfoUtils.getDeviceId(app);
		String older = "{\"device_id\":\"" + device + "\",\"status\":1}";
		String newer = "{\"device_id\":\"" + device + "\",\"status\":2}";
		DrivenReviewsModel.drivenReviewsModel.setPendingStatus(newer);
		// The older status is sent explicitly while the newer one is pending. The server records
		// 1, and the pending value stays the newer one, so sending one status does not clear a
		// different pending status.
		DrivenReviewsModel.drivenReviewsModel.sendPendingStatus(older);
		waitFor(() -> Integer.valueOf(1).equals(server.reviewStatuses.get(device)));
		waitFor(() -> noThread("Solitaire.Reviews"));
		assertEquals(newer, DrivenReviewsModel.drivenReviewsModel.getPendingStatus());
	}
}
