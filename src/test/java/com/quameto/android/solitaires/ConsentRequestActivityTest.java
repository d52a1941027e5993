/*
 * Checks ConsentRequestActivity.validateConsentStatus. It must start the consent activity for the
 * Germany locale but not for the US one. Accepting must store status 2 and leave both D
 * restriction flags off, and a stored answer must stop any further request. The default locale is
 * shared by the whole process, so it is saved when the test object is built and restored after the
 * test.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequestActivityTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void consentIsAskedInTheEeaOnlyAndTheAnswerKept() {
		Activity start = Robolectric.buildActivity(Activity.class).setup().get();
		// The locale changes only after the host activity is built, so only validateConsentStatus
		// sees the new default.
		Locale.setDefault(Locale.US);
		ConsentRequestActivity.validateConsentStatus(start);
		assertNull(shadowOf(start).getNextStartedActivity());

		Locale.setDefault(Locale.GERMANY);
		ConsentRequestActivity.validateConsentStatus(start);
		Intent request = shadowOf(start).getNextStartedActivity();
		assertEquals(ConsentRequestActivity.class.getName(), request.getComponent().getClassName());

		ConsentRequestActivity activity = Robolectric.buildActivity(ConsentRequestActivity.class, request).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's handling finish before the preference and the flags are read.
		ShadowLooper.idleMainLooper();
		assertEquals(2, CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0));
		assertFalse(D.GDPR_FIREBASE_RESTRICTION || D.GDPR_GPS_RESTRICTION);
		assertTrue(activity.isFinishing());

		// Answered once, it is not asked again.
		ConsentRequestActivity.validateConsentStatus(start);
		// The same German locale is still set, so the missing intent comes from the stored answer
		// and not from the locale.
		assertNull(shadowOf(start).getNextStartedActivity());
	}
}
