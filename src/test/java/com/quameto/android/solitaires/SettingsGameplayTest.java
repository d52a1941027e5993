/*
 * Opens the gameplay page and checks how it is built and how it reacts. It covers preferences
 * absent from this build, the time limit's dependency, the moving mode that disables smart tap, a
 * keyboard flag, and the scoring switch, which stays off and shows the cantApply toast.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Options > Game: what the build turns off stays hidden; scoring waits for a new game. */
public class SettingsGameplayTest extends SettingsTestSupport {

	@Test
	public void theGamePageHidesWhatTheBuildTurnsOffAndSaysWhatWaitsForANewGame() {
		SettingsActivityV2 game = openPage(R.string.pref_header_gameplay);
		SettingsFragment page = page(game);
		for (String hidden : new String[] { "squeezing", "grayOutPiles", "twoRowsLayout", "fineDealDisabled" }) {
			// findPreference gives null for keys that are not on the page, and the key is the
			// assertion message so a failure names the entry.
			assertNull(hidden, page.findPreference(hidden));
		}
		assertEquals("klondiketimedGame", page.findPreference("klondikemaxTime").getDependency());

		// Mode position 0 is expected to disable the smart-tap option.
		choose(game, "cardsMovingMode", 0);
		assertFalse(page.findPreference("klondikesmartTapMode").isEnabled());
		tap(game, "keybMode");
		assertTrue(CardGameApplication.consumeModifiedState(128));

		// the toast that test runs hold back, shown as a user sees it
		ReflectionHelpers.setStaticField(AdWhirlUtil.class, "runningTest", false);
		// The finally block restores the flag even if the tap throws, so later tests still run
		// with it set.
		try {
			tap(game, "klondikescoringOn");
			ShadowLooper.idleMainLooper();
		} finally {
			ReflectionHelpers.setStaticField(AdWhirlUtil.class, "runningTest", true);
		}
		assertEquals(game.getString(R.string.cantApply), ShadowToast.getTextOfLatestToast());
		// The read default is true, so false must have been stored, which means the switch did not
		// stay on.
		assertFalse(CardGameApplication.getAppPrefs().getBoolean("klondikescoringOn", true));
	}
}
