/*
 * Starts the Klondike table through TableTestSupport and pauses it. It then changes settings with
 * the same helpers the settings tests use, resumes the table, idles, and checks that the table
 * shows each change. The pause, change and resume order is the path of a player who leaves for
 * Options and comes back.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.preference.ListPreference;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.crop.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** What a player changes in Options shows on the table when they come back to it. */
public class SettingsTableTest extends TableTestSupport {

	/**
	 * The shared card parameters that the table reads for card size and back.
	 */
	private final CardsParameters cp = CardsParameters.cardsParameters;

	@Test
	public void theTableShowsTheHandTheSizeTheBackAndTheColourChosen() {
		start(KlondikeActivity.class);
		// Stock position and card width are recorded before any change, as the baselines the later
		// assertions compare against.
		int stockX = game.baseDeck._originX, width = game.cardWidth;
		controller.pause();

		// Left-handed play is expected to move the stock to the right, which the x comparison at
		// the end checks.
		SettingsTestSupport.tap(SettingsTestSupport.openPage(R.string.pref_header_gameplay), "klondikeleftHanded");
		SettingsActivityV2 appearance = SettingsTestSupport.openPage(R.string.pref_header_appearance);
		// The size key is taken from the card parameters rather than written as a literal, so the
		// test follows whichever key they report.
		String sizeKey = cp.getCorrectionPrefKey();
		ListPreference size = SettingsTestSupport.page(appearance).findPreference(sizeKey);
		// Picks the entry with value "-1" and falls back to "1" when the list has none, since
		// findIndexOfValue returns -1 for a missing value; either choice makes the width differ
		// from the baseline.
		int smaller = size.findIndexOfValue("-1");
		SettingsTestSupport.choose(appearance, sizeKey, smaller >= 0 ? smaller : size.findIndexOfValue("1"));
		SettingsTestSupport.choose(appearance, "cardsBack", 0);
		// The card-back grid is built from the intent the settings page launched, so it gets the
		// same extras a real start would.
		RecyclerCardBacks backs = Robolectric.buildActivity(RecyclerCardBacks.class,
				shadowOf(appearance).getNextStartedActivity()).setup().get();
		GridView grid = backs.findViewById(R.id.grid);
		// Clicks the back at index 3, the index the later assertion expects to be stored.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
		SettingsTestSupport.tap(appearance, "klondikestatusLineColor");
		AlertDialog colour = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) colour.findViewById(R.id.seek)).setProgress(128);
		colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		controller.resume();
		idle(50);

		assertTrue(game.baseDeck._originX > stockX);
		assertNotEquals(width, game.cardWidth);
		assertEquals(3, cp.getCardBackIndex());
		// assertSame requires the very bitmap object from RoundedBitmap's cache, not an equal
		// copy.
		assertSame(RoundedBitmap.roundedBitmap.getRoundedBack(3), cp.getBackBitmap());
		// Brightness 128 in the colour dialog gives 0xFF808080 for the status line text.
		assertEquals(0xFF808080, game.statusLine.getCurrentTextColor());
	}

	@Test
	public void anOwnPhotoCroppedInOptionsIsTheBack() {
		start(KlondikeActivity.class);
		controller.pause();
		SettingsActivityV2 appearance = SettingsTestSupport.openPage(R.string.pref_header_appearance);
		SettingsTestSupport.choose(appearance, "cardsBack", 2);
		// Removes the gallery pick intent from the queue so the next read returns the crop intent.
		shadowOf(appearance).getNextStartedActivity();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 300 by 400 PNG is what the content resolver serves for the photo URI, giving the
		// cropper an image it can decode.
		Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://media/external/images/media/9");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		SettingsTestSupport.page(appearance).onActivityResult(2, Activity.RESULT_OK, new Intent().setData(photo));
		Intent cropping = shadowOf(appearance).getNextStartedActivity();
		// The crop activity actually runs from the page's intent, and its save button produces the
		// file checked below and sets the activity's result.
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().get();
		crop.findViewById(R.id.save).performClick();
		// The crop's own result code is passed on under request code 4, with no data intent.
		SettingsTestSupport.page(appearance).onActivityResult(4, shadowOf(crop).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		controller.resume();
		idle(50);

		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(cp.customCardsBackFileName).exists());
		// The back is expected to be a different bitmap from the rounded stock back at the current
		// index, so the custom image is in use.
		assertNotSame(RoundedBitmap.roundedBitmap.getRoundedBack(cp.getCardBackIndex()), cp.getBackBitmap());
	}
}
