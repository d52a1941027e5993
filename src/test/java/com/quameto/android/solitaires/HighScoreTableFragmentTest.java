/*
 * Opens the scores page of SettingsActivityV2 through SettingsTestSupport and finds what it shows
 * by exact text, searching the views under R.id.tableContent. Preferences written before opening
 * decide what is listed. The reset answers two confirmation dialogs, the second about the Vegas
 * bank. Tests that need a signed-in player fake a Play services sign-in with the games scope, and
 * each one signs out again in a finally block so no later test inherits the account. Further tests
 * cover the SaveGame snapshot sync of best scores and the played count after a first start of the
 * table.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The high scores page: best scores per mode, played and won, and their reset. */
public class HighScoreTableFragmentTest extends SettingsTestSupport {

	/**
	 * Walks the tree depth first, adding a view before its children, so texts come out in layout
	 * order.
	 */
	private static void collect(View view, List<TextView> texts) {
		if (view instanceof TextView) texts.add((TextView) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/**
	 * Returns the first TextView whose whole text equals the given string, or null if there is
	 * none. Tests use the null result to assert that a value is gone; chained calls such as
	 * isEnabled throw if the text is missing.
	 */
	private static TextView shown(SettingsActivityV2 activity, String text) {
		List<TextView> texts = new ArrayList<>();
		collect(activity.findViewById(R.id.tableContent), texts);
		for (TextView view : texts) if (view.getText().toString().equals(text)) return view;
		return null;
	}

	/**
	 * Clicks the positive button of the most recent dialog, then runs the main looper so its work
	 * is done before the next check.
	 */
	private static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theBestScoresShowAndTheResetAsksForTheVegasBank() {
		CardGameApplication.getAppPrefsEditor().putInt("klondikeHiScoreStandardBy1", 640)
				.putInt("klondikeHiScoreVegasBy3Timed", 52).putInt("klondikePlayed", 11).putInt("klondikeWon", 4)
				.putBoolean("klondikescoringVegas", true).apply();
		SettingsActivityV2 scores = openPage(R.string.pref_header_scores);

		assertTrue(shown(scores, "640") != null && shown(scores, "Deal by 1") != null);
		assertTrue(shown(scores, "$52") != null && shown(scores, "Vegas Deal by 3(timed)") != null);
		// The 4 games won out of the 10 shown as played give 40%.
		assertTrue(shown(scores, "Klondike Solitaire") != null && shown(scores, "Played: 10, won: 4 (40%)") != null);
		// No Play Games account is signed in on this device.
		assertFalse(shown(scores, scores.getString(R.string.globalScores)).isEnabled());

		shown(scores, scores.getString(R.string.pref_ResetSt)).performClick();
		answerYes();
		// The first answer clears the standard score, while the $52 Vegas score stays until the
		// bank dialog is answered.
		assertEquals(null, shown(scores, "640"));
		assertTrue(shown(scores, "$52") != null);
		assertEquals(scores.getString(R.string.clearBank), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		answerYes();

		assertEquals(null, shown(scores, "$52"));
		// No bank was stored before, so the default 0 less the cleared 52 matches the -52 found
		// here. Once nothing is left, the page shows a no-records toast.
		assertEquals(-52, CardGameApplication.getAppPrefs().getInt("GameState_bank", 0));
		assertEquals(scores.getString(R.string.norecords), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void globalScoresOpenPlayGamesLeaderboardsForASignedInPlayer() {
		// signed in on the start screen: Play services answered with an account and the games scope
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("accountId", "player-1")
				.putExtra("scopes", new String[] {Games.SCOPE_GAMES_LITE.getScopeUri()}));
		// The flag is set directly, next to the faked account, and is reset in finally.
		CardGameApplication.isSignedIn = true;
		CardGameApplication.getAppPrefsEditor().putInt("klondikeHiScoreStandardBy1", 640).apply();
		try {
			SettingsActivityV2 scores = openPage(R.string.pref_header_scores);
			shown(scores, scores.getString(R.string.globalScores)).performClick();
			ShadowLooper.idleMainLooper();
			// The click starts an activity for a result with the Play Games leaderboards action.
			ShadowActivity.IntentForResult board = shadowOf(scores).getNextStartedActivityForResult();
			assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", board.intent.getAction());
		} finally {
			GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
			CardGameApplication.isSignedIn = false;
		}
	}

	@Test
	public void theBankDialogRestoredAfterARotationResetsTheBankForASignedInPlayer() {
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("accountId", "player-1")
				.putExtra("scopes", new String[] {Games.SCOPE_GAMES_LITE.getScopeUri()}));
		CardGameApplication.isSignedIn = true;
		CardGameApplication.getAppPrefsEditor().putInt("klondikeHiScoreVegasBy3Timed", 52)
				.putBoolean("klondikescoringVegas", true).apply();
		try {
			ActivityController<SettingsActivityV2> options = openPageController(R.string.pref_header_scores);
			shown(options.get(), options.get().getString(R.string.pref_ResetSt)).performClick();
			answerYes(); // the bank dialog shows, then the device turns
			// The activity is recreated while the bank dialog is showing. The restored dialog must
			// still carry the bank message and still reset the bank when answered.
			options.recreate();
			ShadowLooper.idleMainLooper();
			assertEquals(options.get().getString(R.string.clearBank), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
			answerYes();
			assertEquals(-52, CardGameApplication.getAppPrefs().getInt("GameState_bank", 0));
		} finally {
			GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
			CardGameApplication.isSignedIn = false;
		}
	}

	@Test
	public void aBetterLocalScoreIsWrittenToTheCloudAfterTheSync() {
		GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("accountId", "player-1")
				.putExtra("scopes", new String[] {Games.SCOPE_GAMES_LITE.getScopeUri()}));
		SaveGame saveGame = SaveGame.getInstance();
		try {
			// the cloud holds 500, this device has since made 640
			CardGameApplication.getAppPrefsEditor().putInt("klondikeHiScoreStandardBy1", 500).apply();
			saveGame.init();
			// Writes 500 to the snapshot first and idles so the write completes. The 640 made
			// later must then replace it through the load, sync and write chain below.
			saveGame.writeSnapshot(true);
			ShadowLooper.idleMainLooper();
			CardGameApplication.getAppPrefsEditor().putInt("klondikeHiScoreStandardBy1", 640).apply();
			saveGame.init();
			saveGame.loadFromSnapshotAsyncThen(() -> { saveGame.syncHiScores(); saveGame.writeSnapshot(); });
			ShadowLooper.idleMainLooper();

			// a device without scores gets the 640 from the cloud
			CardGameApplication.getAppPrefsEditor().remove("klondikeHiScoreStandardBy1").apply();
			saveGame.init();
			saveGame.loadFromSnapshotAsyncThen(saveGame::syncHiScores);
			ShadowLooper.idleMainLooper();
			assertEquals(640, CardGameApplication.getAppPrefs().getInt("klondikeHiScoreStandardBy1", 0));
		} finally {
			GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		}
	}

	@Test
	@Config(qualifiers = "w411dp-h731dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFirstStartCountsOnlyTheDealThatIsPlayed() throws Exception {
		// the table deals behind the new-game dialog on a first start, and the dialog's Deal deals again
		CardGameApplication.getAppPrefsEditor().putString("newAnimationPref", "0").commit();
		// visible() gives the views a layout, so the stock card's position below can be used as a
		// touch point.
		ActivityController<KlondikeActivity> table = Robolectric.buildActivity(KlondikeActivity.class).setup().visible();
		KlondikeActivity game = table.get();
		// Waits for the new-game dialog and its radio button view, then idles so the deal behind
		// it has settled before Deal is clicked.
		TableTestSupport.waitFor(() -> NewGameView.newGameView.isActive() && game.rootLayout.findViewById(R.id.radioCard1) != null);
		TableTestSupport.idle(500);
		game.rootLayout.findViewById(R.id.buttonGameDeal).performClick();
		TableTestSupport.idle(500);
		for (int i = 0; i < 3; i++) { // a few moves: taps on the stock
			View stock = game.baseDeck.getTopCard()._imageView;
			// The point is the card's horizontal centre, a quarter of its height from its top
			// edge.
			float x = stock.getLeft() + stock.getWidth() / 2f, y = stock.getTop() + stock.getHeight() / 4f;
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				// A down and an up event at the same point make one tap. Each event is recycled
				// after dispatch.
				MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
				game.mainLayout.dispatchTouchEvent(touch);
				touch.recycle();
			}
			TableTestSupport.idle(20);
		}
		assertTrue(game.gameStates.getMovesCount() > 0);
		// The table is destroyed before the scores page opens, so whatever it records on leaving
		// is already stored.
		table.pause().stop().destroy();

		SettingsActivityV2 scores = openPage(R.string.pref_header_scores);
		// The table dealt twice, once behind the dialog and once on Deal, yet only one game may
		// count as played.
		assertTrue(shown(scores, "Played: 1, won: 0 (0%)") != null);
	}
}
