/*
 * Checks the other and advanced pages. Power save, turned on from the appearance page, disables
 * the sound and no-dim entries with an explanatory summary; the remaining entries either write
 * their preference or raise a modified-state flag.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.Preference;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;

/** Options > Other and Advanced: power save's hold on sound and no-dim, the ads' volume, the menu button. */
public class SettingsOtherTest extends SettingsTestSupport {

	@Test
	public void powerSaveTurnsOffSoundAndNoDimAndTheOtherEntriesTakeEffect() {
		// Power save is turned on through the appearance page before the other page opens, so that
		// page is built with it on.
		tap(openPage(R.string.pref_header_appearance), "powSave");
		SettingsActivityV2 other = openPage(R.string.pref_header_other);
		for (String key : new String[] { "soundOn", "noDim" }) {
			Preference held = page(other).findPreference(key);
			assertFalse(key, held.isEnabled());
			assertEquals(other.getString(R.string.pref_disabledByPowerSave), held.getSummary());
		}
		// Turning power save off through the editor is expected to update the summary on the page
		// that is already open, without reopening it.
		CardGameApplication.getAppPrefsEditor().putBoolean("powSave", false).apply();
		assertEquals(other.getString(R.string.pref_SoundSum), page(other).findPreference("soundOn").getSummary());

		tap(other, "volDown4AD");
		// This setting is kept in the ad library's own preferences, not the app's.
		assertFalse(AdWhirlManager.getPrefs().getBoolean("volDown4AD", true));
		tap(other, "klondikereviewRequestEnable");
		assertFalse(CardGameApplication.getAppPrefs().getBoolean("klondikereviewRequestEnable", true));

		SettingsActivityV2 advanced = openPage(R.string.pref_header_advanced);
		tap(advanced, "enlargeMenuButton");
		assertTrue(CardGameApplication.consumeModifiedState(1024));
	}
}
