/*
 * Drives the appearance page through the SettingsTestSupport helpers and checks what each entry
 * starts or stores. This covers the background and card set pickers, the three card-back choices
 * including the photo pick and the hand-off to the crop, the colour dialog's brightness and
 * default buttons, and the interstitial request after the second of two changes. Assertions read
 * the next started intent from the activity's shadow, the app preferences or the modified-state
 * flags.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.adwhirl.InterstitialAdManager;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.crop.CropImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Options > Appearance: the pickers it opens, the card back's three ways and a colour. */
public class SettingsAppearanceTest extends SettingsTestSupport {

	/**
	 * Takes the next started intent from the shadow's queue and returns its target class, so each
	 * call uses up one start; if nothing was started, the null intent makes the call throw.
	 */
	private static String opened(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theEntriesOpenThePickersAndTheCardBackComesThreeWays() {
		SettingsActivityV2 appearance = openPage(R.string.pref_header_appearance);
		tap(appearance, "backgrSel");
		assertEquals(RecyclerBackgroundsGrid.class.getName(), opened(appearance));
		tap(appearance, "cardset");
		assertEquals(RecyclerCardsetGrid.class.getName(), opened(appearance));

		// In the card-back list, position 0 opens the back grid, 1 stores a random back and 2
		// starts a gallery pick.
		choose(appearance, "cardsBack", 0);
		assertEquals(RecyclerCardBacks.class.getName(), opened(appearance));
		choose(appearance, "cardsBack", 1);
		assertTrue(CardGameApplication.getAppPrefs().getBoolean("rndCardBack", false));
		// The change is expected to have raised the flag that consumeModifiedState(16) reports.
		assertTrue(CardGameApplication.consumeModifiedState(16));

		choose(appearance, "cardsBack", 2);
		Intent pick = shadowOf(appearance).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The read default of true means false can only come from a stored value, so picking an
		// own photo must have turned random backs off explicitly.
		assertEquals(false, CardGameApplication.getAppPrefs().getBoolean("rndCardBack", true));
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Feeds the gallery's answer to the page on request code 2, and the page replies by
		// starting the crop activity.
		page(appearance).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo));
		Intent crop = shadowOf(appearance).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo, crop.getParcelableExtra("imageUri"));
		// The crop is told to write to the file name the card parameters use for a custom back,
		// which is the file the table test later finds on disk.
		assertEquals(CardsParameters.cardsParameters.customCardsBackFileName, crop.getStringExtra("output"));
		// Request code 4 carries the crop's result; an empty intent is enough, and the modified
		// flag is raised again.
		page(appearance).onActivityResult(4, Activity.RESULT_OK, new Intent());
		assertTrue(CardGameApplication.consumeModifiedState(16));
	}

	@Test
	public void aColourIsPickedOnTheRingAndItsBrightness() {
		SettingsActivityV2 appearance = openPage(R.string.pref_header_appearance);
		tap(appearance, "klondikestatusLineColor");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seek)).setProgress(128);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xFF808080, CardGameApplication.getAppPrefs().getInt("klondikestatusLineColor", 0));

		tap(appearance, "klondikestatusLineColor");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xFFFFFFFF, CardGameApplication.getAppPrefs().getInt("klondikestatusLineColor", 0));
		// the border's default is the one the table uses without a stored colour
		tap(appearance, "klondikeborderColor");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-6234101, CardGameApplication.getAppPrefs().getInt("klondikeborderColor", 0));
	}

	@Test
	public void everySecondAppearanceChangeAsksForAnInterstitialOnTheSettings() {
		// Clears the static receiver instance so state left by earlier tests in the same process
		// cannot shift which tap triggers the request.
		ReflectionHelpers.setStaticField(AdEventReceiver.class, "instance", null);
		SettingsActivityV2 appearance = openPage(R.string.pref_header_appearance);
		InterstitialAdManager ads = CardGameApplication.getInterstitialAdManager();
		tap(appearance, "backgrSel");
		// After one change the ad manager is not yet bound to this settings activity; after the
		// second it is, and that binding is how the interstitial request shows.
		assertNotSame(appearance, ads.getActivity());
		tap(appearance, "cardset");
		assertSame(appearance, ads.getActivity());
	}
}
