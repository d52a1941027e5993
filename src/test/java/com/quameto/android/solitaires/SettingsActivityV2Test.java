/*
 * Starts the settings activity directly on one fragment through
 * PreferenceActivity.EXTRA_SHOW_FRAGMENT and checks two flows. In the first, the purchase fragment
 * shows the billing-unavailable message. In the second, the privacy consent dialog's negative
 * button stores a consent status, raises restriction flags and launches the purchase fragment.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adwhirl.AdWhirlManager;
import com.quameto.android.solitaire.klondike.R;
import com.talsaVik.skulist.AcquireFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen's privacy page and the shop it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityV2Test {

	/**
	 * Builds the activity with the fragment named in the intent and runs it through its full
	 * start. It then idles the main looper so posted work, such as the consent dialog, has run
	 * before the test looks at it.
	 */
	private static SettingsActivityV2 open(String fragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivityV2.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
		SettingsActivityV2 activity = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void theShopSaysPurchasesAreUnavailable() {
		SettingsActivityV2 activity = open(AcquireFragment.class.getName());
		TextView error = activity.findViewById(R.id.error_textview);
		// The test expects the error text view to show exactly the billing-unavailable string.
		assertEquals(activity.getString(R.string.error_billing_unavailable), error.getText().toString());
	}

	@Test
	public void refusingConsentRestrictsAndOffersTheShop() {
		SettingsActivityV2 activity = open(PrivacyFragment.class.getName());
		// The latest dialog is taken to be the consent prompt opened by the privacy fragment, and
		// the cast to the androidx AlertDialog gives access to getButton.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles so the click's follow-up work, the preference write and the activity start, has
		// run before the assertions.
		ShadowLooper.idleMainLooper();

		// 3 is the status the test expects after a refusal; 0 is only the default returned when
		// nothing is stored.
		assertEquals(3, CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0));
		// A refusal is expected to raise the restriction flags both in D and in AdWhirlManager.
		assertTrue(D.GDPR_FIREBASE_RESTRICTION && D.GDPR_GPS_RESTRICTION && AdWhirlManager.GDPR_FIREBASE_RESTRICTION);
		// The shop opens as a new start of the settings activity on the purchase fragment, which
		// the test reads back from the intent's fragment extra.
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(AcquireFragment.class.getName(), shop.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
	}
}
