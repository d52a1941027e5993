package com.quameto.android.solitaires;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogBuilderWithCheckboxTest {

	@Test
	public void dontShowAgainIsStoredWhenTicked() {
		Context ctx = RuntimeEnvironment.getApplication();
		AlertDialogBuilderWithCheckbox builder = new AlertDialogBuilderWithCheckbox(ctx, "hintShown");
		builder.setTitle("Hint").setMessage("Tap a card to move it.");
		AlertDialog dialog = builder.show();
		assertTrue(dialog.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("hintShown", false));

		builder.dontShowAgain.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("hintShown", false));
	}
}
