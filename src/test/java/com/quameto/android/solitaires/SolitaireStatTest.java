package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rating warning of the new-game dialog: what giving up the game in progress costs.
 */
@RunWith(RobolectricTestRunner.class)
public class SolitaireStatTest {

	@Test
	public void givingUpCostsTheWarnedDeltaAndRestoredPreferencesAreReread() {
		SolitaireStat stat = CardGameApplication.solitaireStat;
		assertFalse(stat.isGameInProgress());
		assertEquals(0f, stat.getDeltaIfLost(), 0f);

		stat.onGameStarted();
		float warned = stat.getDeltaIfLost();
		assertTrue(warned < 0);
		stat.onGameFinished(false);
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		assertEquals(Math.round(warned), prefs.getInt("ratingDelta", 0));
		assertEquals(1500 + Math.round(warned), prefs.getInt("rating", 0));
		// A second finish of the same game changes nothing.
		stat.onGameFinished(true);
		assertEquals(1500 + Math.round(warned), prefs.getInt("rating", 0));

		// Settings restored from a backup with a game in progress: read again once told.
		CardGameApplication.getAppPrefsEditor().putBoolean("statGameInProgress", true).commit();
		assertFalse(stat.isGameInProgress());
		stat.setStateNotInitialized();
		assertTrue(stat.isGameInProgress());
	}
}
