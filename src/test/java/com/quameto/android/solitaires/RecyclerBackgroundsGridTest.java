/*
 * Drives the background picker through each kind of tile, then starts the game and reads the
 * table's colour with tableColor from PickerTestSupport. Tiles are addressed by adapter position:
 * 0 picks a photo, 1 opens the colour ring, 3 is a pattern, 4 is the downloadable Meadow, and 6 is
 * a download whose file the test never serves. The picker's saved prefs are the only link to the
 * table, so tests wait until they show the choice applied before starting the game. Downloads go
 * to the HTTPS server from startServer.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.crop.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Settings > Appearance > Background: each kind of pick changes what the table draws. */
public class RecyclerBackgroundsGridTest extends PickerTestSupport {

	private RecyclerBackgroundsGrid openPicker() {
		// visible() lays the grid out so tiles get view holders; idling lets the adapter bind
		// them.
		RecyclerBackgroundsGrid picker = Robolectric.buildActivity(RecyclerBackgroundsGrid.class).setup().visible().get();
		idle(50);
		return picker;
	}

	private boolean applied() {
		// The requested name is cleared once a pick is applied, so an empty value means nothing is
		// pending.
		return prefs().getString("backgroundRequestedName", "").isEmpty();
	}

	@Test
	public void aPatternShowsOnTheTable() throws Exception {
		start(KlondikeActivity.class);
		// The table starts on the solid colour 0xff007000 before any pick.
		assertEquals(0xff007000, tableColor());
		// The table is closed before the picker runs and started again after it, so the second
		// start reads what the picker saved.
		closeTable();

		tapTile(openPicker(), 3);
		waitUntil("the pattern saved", () -> prefs().getBoolean("backgroundCustom", false) && applied());

		start(KlondikeActivity.class);
		// The pattern is compared by its centre pixel within 12 per channel, not exactly.
		assertTrue(near(0xff1a237e, tableColor()));
	}

	@Test
	public void aColourFromTheRingShowsOnTheTable() throws Exception {
		tapTile(openPicker(), 1);
		AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
		// The touchable ring is the first child of the R.id.ring container.
		View ring = ((ViewGroup) dialog.findViewById(R.id.ring)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// a quarter turn down the ring: between red and magenta
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ring.getWidth() / 2f, ring.getHeight() * 0.95f, 0);
		ring.dispatchTouchEvent(down);
		dialog.findViewById(R.id.ok).performClick();
		idle(50);

		start(KlondikeActivity.class);
		int color = tableColor();
		// The table shows exactly the colour the dialog saved; red above green places it on the
		// red side.
		assertEquals(prefs().getInt("klondikebackGroundColor", 0), color);
		assertTrue(Color.red(color) > Color.green(color));
	}

	@Test
	public void aPhotoCroppedShowsOnTheTable() throws Exception {
		RecyclerBackgroundsGrid picker = openPicker();
		tapTile(picker, 0);
		// Tile 0 starts an ACTION_PICK for a result, which the test answers as a gallery would.
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		solid(300, 500, 0xffc62828).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Each open of this URI yields a fresh stream of a 300×500 solid red PNG.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		// Once a photo is picked, the picker starts the cropper; the test runs it, presses save
		// and passes its result code back.
		Intent cropping = shadowOf(picker).getNextStartedActivityForResult().intent;
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropping).setup().visible().get();
		idle(50);
		crop.findViewById(R.id.save).performClick();
		shadowOf(picker).receiveResult(cropping, shadowOf(crop).getResultCode(), null);
		idle(50);

		start(KlondikeActivity.class);
		assertTrue(near(0xffc62828, tableColor()));
	}

	@Test
	public void aDownloadedBackgroundShowsOnTheTable() throws Exception {
		startServer();
		serve("backgrounds/meadow.jpg", 400, 700, 0xff2e7d32, Bitmap.CompressFormat.JPEG);
		// The preview file is served alongside the full picture because the tile loads it too.
		serve("backgrounds/meadow_preview.jpg", 40, 70, 0xff2e7d32, Bitmap.CompressFormat.JPEG);
		RecyclerBackgroundsGrid picker = openPicker();
		tapTile(picker, 4);
		waitUntil("the download applied", () -> prefs().getBoolean("backgroundCustom", false) && applied());
		// A downloaded background is recorded by name under backgroundNamePortrait.
		assertEquals("Meadow", prefs().getString("backgroundNamePortrait", ""));

		start(KlondikeActivity.class);
		assertTrue(near(0xff2e7d32, tableColor()));
	}

	@Test
	public void aFailedDownloadShowsTheErrorAndKeepsTheTable() throws Exception {
		startServer();
		RecyclerBackgroundsGrid picker = openPicker();
		tapTile(picker, 6);
		// The download runs off the main thread, so the error dialog is polled for.
		waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(picker.getString(R.string.downBackgroundError), message.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		idle(50);
		// Nothing is left pending and the selection did not move to Slate, so the table keeps its
		// default colour.
		assertTrue(applied());
		assertNotEquals("Slate", BackgroundsProvider.getSelectedName());

		start(KlondikeActivity.class);
		assertEquals(0xff007000, tableColor());
	}

	@Test
	public void theCreditsUnderADownloadablePreviewOpenTheirLink() throws Exception {
		startServer();
		serve("backgrounds/meadow_preview.jpg", 40, 70, 0xff2e7d32, Bitmap.CompressFormat.JPEG);
		RecyclerBackgroundsGrid picker = openPicker();
		RecyclerView grid = picker.findViewById(R.id.recycler_view);
		grid.scrollToPosition(4);
		// The credits show only once the preview loads, and a rebind replaces the holder, so the
		// holder is fetched afresh on each poll and again after.
		waitUntil("the preview", () -> {
			RecyclerViewHolders tile = (RecyclerViewHolders) grid.findViewHolderForAdapterPosition(4);
			return tile != null && tile.creditsLayout.getVisibility() == View.VISIBLE;
		});
		RecyclerViewHolders tile = (RecyclerViewHolders) grid.findViewHolderForAdapterPosition(4);
		assertEquals("Meadow", tile.name.getText().toString());
		tile.creditsLayout.performClick();
		Intent browser = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link opens the credits page at the background's own anchor.
		assertEquals("https://cardsets.example/backgrounds/credits.html#meadow", browser.getDataString());
	}

	@Test
	public void aColourAsBrightAsTheBarsStartIsKeptByOk() throws Exception {
		// the brightness bar starts at 128, the brightest channel of this colour
		prefs().edit().putInt("klondikebackGroundColor", 0xff800000).commit();
		tapTile(openPicker(), 1);
		AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		idle(50);

		start(KlondikeActivity.class);
		assertEquals(0xff800000, tableColor());
	}

	@Test
	public void aCancelledPhotoPickKeepsTheSolidColour() throws Exception {
		// The solid colour is in use with pictures off; cancelling the photo pick must not turn a
		// picture background on.
		prefs().edit().putBoolean("backgroundOn", false).putInt("klondikebackGroundColor", 0xff800000).commit();
		RecyclerBackgroundsGrid picker = openPicker();
		tapTile(picker, 0);
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
		idle(50);

		// The default of true makes a missing key fail here.
		assertFalse(prefs().getBoolean("backgroundOn", true));
		start(KlondikeActivity.class);
		assertEquals(0xff800000, tableColor());
	}
}
