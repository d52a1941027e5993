/*
 * Plays the new-game dialog that NewGameView shows over the Klondike table. It touches the dialog
 * through the window's decor view, so hit testing, long presses and outside taps behave as they do
 * for a finger. For each test, a CardGamesServer runs on a free local port; its address is passed
 * through a system property, and it records the review answers the game sends. Tests check seeds
 * and the table string across deals and replays, the Vegas bank and replay rule, preset modes and
 * their range, the rating warning, and the review panel.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adwhirl.util.DeviceInfoUtils;
import com.example.cardgames.CardGamesServer;
import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The new-game dialog over the Klondike table, tapped through the window as a finger taps it.
 * Native graphics: the legacy shapes take minutes over the outlines of its material buttons.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameViewTest extends TableTestSupport {

	private CardGamesServer server;

	@Before
	public void serverOnThisMachine() throws Exception {
		// Port 0 lets the system pick a free port; url() gives the address to publish.
		server = new CardGamesServer(0);
		System.setProperty("cardgames.server", server.url());
	}

	@After
	public void stopServer() {
		// Cleared so that later tests do not aim at the stopped server.
		System.clearProperty("cardgames.server");
		server.stop();
	}

	private View view(int id) {
		return game.rootLayout.findViewById(id);
	}

	private String table() {
		return Arrays.toString(game._allDecks);
	}

	private boolean dialogActive() {
		return NewGameView.newGameView.isActive();
	}

	/**
	 * Builds a one-shot event at the view's centre in window coordinates and sends it to the decor
	 * view, so the window decides which view is hit: the dialog or the table.
	 */
	private void touchWindow(int action, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
		game.getWindow().getDecorView().dispatchTouchEvent(event);
		// recycle returns the event to MotionEvent's pool once it has been dispatched.
		event.recycle();
	}

	/** Presses the middle of the view for the given time, then lets the animations end. */
	private void hold(View view, long millis) {
		touchWindow(MotionEvent.ACTION_DOWN, view);
		// Idling while the view is held lets long-press and auto-repeat handlers run before the
		// release.
		if (millis > 0) idle(millis);
		touchWindow(MotionEvent.ACTION_UP, view);
		idle(500);
	}

	private void tapOn(int id) {
		hold(view(id), 0);
	}

	/** Types over the whole field, as the keyboard writes into it. */
	private static void type(EditText field, String text) {
		// Replacing through the field's Editable runs its input filters, as typed text would.
		field.getText().replace(0, field.length(), text);
	}

	/** Waits until the dialog stands over the table, its options inflated. */
	private void dialogShown() throws InterruptedException {
		// The dialog can be active before its options are inflated, so the wait checks both.
		waitFor(() -> dialogActive() && view(R.id.radioCard1) != null);
		idle(500);
		assertTrue(dialogActive());
	}

	private void newGameFromMenu() throws InterruptedException {
		menu(game.getString(R.string.new_g));
		dialogShown();
	}

	@Test
	public void dealReplayAndOptions() throws Exception {
		startFirstTime(KlondikeActivity.class);
		dialogShown();
		// On a first start there is no game to replay, so Replay is hidden.
		assertEquals(View.GONE, view(R.id.buttonReplay).getVisibility());
		// Options folds the options away and unfolds them again.
		tapOn(R.id.buttonGameOptions);
		assertFalse(view(R.id.scrollable).isShown());
		tapOn(R.id.buttonGameOptions);
		assertTrue(view(R.id.radioCard3).isShown());
		// Unfolded, the scroll area is at least as tall as one option.
		assertTrue(view(R.id.scrollable).getHeight() >= view(R.id.radioCard3).getHeight());

		long first = game._seed;
		// Deal closes the dialog with a fresh seed.
		tapOn(R.id.buttonGameDeal);
		assertFalse(dialogActive());
		assertNotEquals(first, game._seed);
		String dealt = table();

		// Replay deals the game in progress again.
		tap(game.baseDeck.getTopCard());
		newGameFromMenu();
		// After a move, Replay deals the same seed again, so the table matches the one recorded
		// before the move.
		tapOn(R.id.buttonReplay);
		assertFalse(dialogActive());
		assertEquals(dealt, table());
	}

	@Test
	public void replayIsRefusedInVegasOnceTheScoreIsAboveZero() throws Exception {
		prefs().edit().putBoolean("klondikescoringVegas", true).putLong("klondikeseed", 4711).commit();
		start(KlondikeActivity.class);
		tap(game.baseDeck.getTopCard());
		// The score is set directly above zero to reach the Vegas refusal.
		GameStates._score = 5;
		newGameFromMenu();
		tapOn(R.id.buttonReplay);
		assertEquals(game.getString(R.string.disabledForVegas), ShadowToast.getTextOfLatestToast());
		assertTrue(dialogActive());
		// The refused replay leaves the dialog open and the one turned card on the waste.
		assertEquals(1, game.openedBaseDeck._cards.size());

		GameStates._score = 0;
		tapOn(R.id.buttonReplay);
		assertFalse(dialogActive());
		assertTrue(game.openedBaseDeck._cards.isEmpty());
		// At 0, the replay goes through: the waste empties and seed 4711 is kept.
		assertEquals(4711, game._seed);
	}

	@Test
	public void dealByThreeAndVegasScoringCarryingTheBank() throws Exception {
		startFirstTime(KlondikeActivity.class);
		dialogShown();
		tapOn(R.id.radioCard3);
		tapOn(R.id.radioVegas);
		tapOn(R.id.buttonGameDeal);
		// Starting from an empty bank, each Vegas deal bets 52: -52, then -52 - 52 = -104.
		assertTrue(game.statusLine.getText().toString().startsWith("Bank: $-52 "));
		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		assertTrue(game.statusLine.getText().toString().startsWith("Bank: $-104 "));
		tap(game.baseDeck.getTopCard());
		// The deal-by choice persists: one tap turns three cards.
		assertEquals(3, game.openedBaseDeck._cards.size());
	}

	@Test
	public void theChosenPresetIsTheSeedOfTheNextDeal() throws Exception {
		startFirstTime(KlondikeActivity.class);
		dialogShown();
		tapOn(R.id.radioRandomPreset);
		tapOn(R.id.buttonGameDeal);
		long random = game._seed;
		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		// In random-preset mode, each deal draws a new seed.
		assertNotEquals(random, game._seed);

		newGameFromMenu();
		tapOn(R.id.radioPresetByNumber);
		EditText number = (EditText) view(R.id.editPreset);
		type(number, "4711");
		tapOn(R.id.buttonGameDeal);
		// By number, the typed preset becomes the seed.
		assertEquals(4711, game._seed);
		String dealt = table();
		newGameFromMenu();
		// Held down, the up button counts on by itself.
		hold(view(R.id.presetUp), 1000);
		long held = Long.parseLong(number.getText().toString());
		// One second held steps more than twice past 4711, so auto-repeat is at work.
		assertTrue(held > 4713);
		tapOn(R.id.presetDown);
		// A single tap down steps back by exactly one.
		assertEquals(String.valueOf(held - 1), number.getText().toString());
		type(number, "4711");
		tapOn(R.id.buttonGameDeal);
		// Typed again, 4711 deals the same table as before.
		assertEquals(dealt, table());

		newGameFromMenu();
		tapOn(R.id.radioIncremental);
		tapOn(R.id.buttonGameDeal);
		// Incremental mode counts on from the last seed: 4711 + 1 = 4712, then 4713.
		assertEquals(4712, game._seed);
		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		assertEquals(4713, game._seed);
	}

	@Test
	public void thePresetFieldRefusesWhatIsOutOfRange() throws Exception {
		prefs().edit().putString("presetMode", "CUSTOM").putLong("klondikeseed", 4711).commit();
		startFirstTime(KlondikeActivity.class);
		dialogShown();
		EditText number = (EditText) view(R.id.editPreset);
		// In CUSTOM mode, the field shows the stored seed.
		assertEquals("4711", number.getText().toString());
		number.getText().append("a");
		// The field refuses a letter.
		assertEquals("4711", number.getText().toString());
		type(number, "1");
		tapOn(R.id.presetDown);
		// The range wraps: down from 1 gives 200000, and up from 200000 gives 1.
		assertEquals("200000", number.getText().toString());
		tapOn(R.id.presetUp);
		assertEquals("1", number.getText().toString());
		// Past the range the number stands in the error colour, and the deal keeps the stored one.
		type(number, "200001");
		assertEquals(ActivityX.getColorCompat(R.color.colorAccentPink), number.getCurrentTextColor());
		tapOn(R.id.buttonGameDeal);
		// The out-of-range number is not dealt; both the seed and the field return to 4711.
		assertEquals(4711, game._seed);
		assertEquals("4711", number.getText().toString());
	}

	@Test
	public void aNewDealWarnsOfTheRatingTheGameInProgressWouldLose() throws Exception {
		start(KlondikeActivity.class);
		long seed = game._seed;
		tap(game.baseDeck.getTopCard());
		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		// With a game in progress, Deal replaces the deal buttons with a warning.
		assertTrue(view(R.id.warningGroup).isShown());
		assertFalse(view(R.id.dealGroup).isShown());
		// The warning names the rating change that getDeltaIfLost reports, formatted here to one
		// decimal.
		String delta = String.format("%.1f", CardGameApplication.getSolitaireStat().getDeltaIfLost());
		assertTrue(((TextView) view(R.id.warningText)).getText().toString().contains(delta));
		tapOn(R.id.cancelDeal);
		assertFalse(dialogActive());
		// Cancel closes the dialog without a new deal.
		assertEquals(seed, game._seed);

		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		// Ticking the box before confirming stops later warnings, as the last deal below shows.
		tapOn(R.id.checkDisableWarning);
		tapOn(R.id.confirmDeal);
		assertFalse(dialogActive());
		assertNotEquals(seed, game._seed);
		// Not warned again.
		tap(game.baseDeck.getTopCard());
		newGameFromMenu();
		tapOn(R.id.buttonGameDeal);
		// With warnings off, Deal goes through at once, even though a game is in progress.
		assertFalse(dialogActive());
	}

	/**
	 * Waits until the server holds a review answer for this device, then removes it, so the next
	 * call waits for a new one.
	 */
	private Integer reviewAnswer() throws InterruptedException {
		String device = DeviceInfoUtils.getDeviceId(RuntimeEnvironment.getApplication());
		waitFor(() -> server.reviewStatuses.containsKey(device));
		return server.reviewStatuses.remove(device);
	}

	@Test
	public void theReviewPanelAsksForARatingWhenTheServerRequestsOne() throws Exception {
		JSONObject request = new JSONObject("{\"askForReview\":true}");
		// The request is processed before the table starts, so the dialog opens with the review
		// panel.
		DrivenReviewsModel.drivenReviewsModel.processReviewRequest(request);
		start(KlondikeActivity.class);
		newGameFromMenu();
		assertTrue(view(R.id.reviewGroup).isShown());
		tapOn(R.id.button_review_close);
		assertFalse(view(R.id.reviewGroup).isShown());
		// Closing the panel sends the answer 2; the store action below sends 1.
		assertEquals(2, (int) reviewAnswer());

		DrivenReviewsModel.drivenReviewsModel.processReviewRequest(request);
		// Dealing closes the dialog, so it can be reopened with the second request pending.
		tapOn(R.id.buttonGameDeal);
		newGameFromMenu();
		tapOn(R.id.button_review_action);
		// The action opens the app's store page.
		assertEquals("market://details?id=com.quameto.android.solitaire.klondike", shadowOf(game).getNextStartedActivity().getDataString());
		assertEquals(1, (int) reviewAnswer());
	}

	@Test
	public void reviewRequestsTurnedOffInTheSettingsAreAnsweredWithoutAsking() throws Exception {
		prefs().edit().putBoolean("klondikereviewRequestEnable", false).commit();
		DrivenReviewsModel.drivenReviewsModel.processReviewRequest(new JSONObject("{\"askForReview\":true}"));
		// The start screen's new_game link opens the table with the dialog.
		prefs().edit().putString("GameState_0", "").commit();
		startFirstTime(KlondikeActivity.class, new Intent().putExtra("NewGameDialogRequest", true));
		dialogShown();
		assertFalse(view(R.id.reviewGroup).isShown());
		// With requests turned off, the panel stays hidden and the answer 3 reaches the server
		// without asking.
		assertEquals(3, (int) reviewAnswer());
	}

	@Test
	public void anOutsideTapClosesTheDialogOnlyWhileAGameIsInProgress() throws Exception {
		startFirstTime(KlondikeActivity.class);
		dialogShown();
		View stock = game.baseDeck.getTopCard()._imageView;
		hold(stock, 0);
		// On a first start, an outside tap neither closes the dialog nor reaches the stock.
		assertTrue(dialogActive());
		assertTrue(game.openedBaseDeck._cards.isEmpty());

		tapOn(R.id.buttonGameDeal);
		tap(game.baseDeck.getTopCard());
		newGameFromMenu();
		hold(stock, 0);
		// With a game in progress, the outside tap closes the dialog but does not reach the stock:
		// the waste still holds only the card turned before.
		assertFalse(dialogActive());
		assertEquals(1, game.openedBaseDeck._cards.size());
	}
}
