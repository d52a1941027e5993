/*
 * Tests the card set picker: tile 0 generates a set on the device, while other tiles start
 * DownloadFile for a result. The choice lands in the shared CardsParameters singleton and in
 * CardsetProvider's requested index, which reads -1 once nothing is pending. Each test checks the
 * outcome by pixel colour, either of a face drawn on the table through faceColor or of a loaded
 * sheet. Served sheets are named after the current card size, so they must be written after the
 * card metrics are set.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings > Appearance > Card set: a set generated on the device or downloaded draws the cards. */
public class RecyclerCardsetGridTest extends PickerTestSupport {

	/**
	 * A shared singleton, so metrics changed on it carry into later tests unless restored, as the
	 * zip test does in finally.
	 */
	private final CardsParameters cp = CardsParameters.cardsParameters;

	private RecyclerCardsetGrid openPicker() throws InterruptedException {
		RecyclerCardsetGrid picker = Robolectric.buildActivity(RecyclerCardsetGrid.class).setup().visible().get();
		// listFull marks the previews as loaded; tapping earlier would meet a grid that is still
		// rebinding.
		waitUntil("the previews", () -> ((RecyclerViewAdapter) ((androidx.recyclerview.widget.RecyclerView)
				picker.findViewById(R.id.recycler_view)).getAdapter()).listFull);
		return picker;
	}

	/** Taps the tile of a downloaded set and runs the download screen it starts, to its end. */
	private Activity download(RecyclerCardsetGrid picker, int tile) throws InterruptedException {
		tapTile(picker, tile);
		Intent downloading = shadowOf(picker).getNextStartedActivityForResult().intent;
		Activity download = Robolectric.buildActivity(DownloadFile.class, downloading).setup().get();
		// ProgressDialog is itself an AlertDialog, so it is excluded to make only the error
		// dialog, or the screen finishing, end the wait.
		waitUntil("the download", () -> download.isFinishing() || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return download;
	}

	private boolean saved(String name) {
		File file = RuntimeEnvironment.getApplication().getFileStreamPath(name);
		try {
			// A file counts as saved only if it decodes as a bitmap; a missing or unreadable file
			// gives false.
			byte[] png = Files.readAllBytes(file.toPath());
			return BitmapFactory.decodeByteArray(png, 0, png.length) != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void aSetGeneratedOnTheDeviceDrawsTheCards() throws Exception {
		start(KlondikeActivity.class);
		// Before any pick, faces are not the light blue of the generated set.
		assertFalse(near(0xffb3e5fc, faceColor()));
		closeTable();

		RecyclerCardsetGrid picker = openPicker();
		tapTile(picker, 0);
		// Selected index 0 with requested index -1 means generation has finished and nothing is
		// pending.
		waitUntil("the set generated", () -> cp.getSelectedCardset() == 0 && CardsetProvider.getRequestedCardsetIndex() == -1);
		// The sheet's file name depends on the set index and the card size.
		waitUntil("the set saved", () -> saved(CardsParameters.getSavedSheetFileName(0, cp.getCardWidth(), cp.getCardHeight())));

		start(KlondikeActivity.class);
		waitUntil("the generated faces", () -> near(0xffb3e5fc, faceColor()));
	}

	@Test
	public void aDownloadedSetDrawsTheCards() throws Exception {
		startServer();
		int w = cp.getCardWidth(), h = cp.getCardHeight();
		// One sheet 8 cards wide and 7 high at the current card size, all one purple, so any face
		// pixel matches.
		serve("large/cards" + w + "x" + h + "n.png", 8 * w, 7 * h, 0xff6a1b9a, Bitmap.CompressFormat.PNG);
		RecyclerCardsetGrid picker = openPicker();
		Activity download = download(picker, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		// The picker only selects set 2 once it gets RESULT_OK for the download it started.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(2, cp.getSelectedCardset());
		assertEquals(-1, CardsetProvider.getRequestedCardsetIndex());

		start(KlondikeActivity.class);
		waitUntil("the downloaded faces", () -> near(0xff6a1b9a, faceColor()));
	}

	@Test
	public void largeCardsComeAsAZipOfFourSheets() throws Exception {
		startServer();
		// The zip's name and entries below use 250×375 cards, the card size this test expects a
		// 2600×1600 screen to give.
		cp.updateScreenMetrics(2600, 1600);
		cp.updateCardsMetrics();
		try {
			File zip = new File(served, "modern/cards250x375n.zip");
			zip.getParentFile().mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (int i = 0; i < 4; i++) {
					out.putNextEntry(new ZipEntry(CardsParameters.getSavedSheetFileName(i, 250, 375)));
					// Each entry is a 4×4 sheet of 250×375 cards, 1000×1500 px.
					solid(4 * 250, 4 * 375, 0xff00838f).compress(Bitmap.CompressFormat.PNG, 100, out);
					out.closeEntry();
				}
			}
			Activity download = download(openPicker(), 3);
			assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
			assertEquals(3, cp.getSelectedCardset());
			assertNotNull(cp.getSheetByIndex(3));
			// Pixel (100, 100) lies inside the first card of loaded sheet 3.
			assertTrue(near(0xff00838f, cp.getSheetByIndex(3).getPixel(100, 100)));
		} finally {
			Context app = RuntimeEnvironment.getApplication();
			// Restores metrics from the real display so later tests size cards as usual.
			cp.updateScreenMetrics(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
			cp.updateCardsMetrics();
		}
	}

	/** A set missing on the server, then one whose sheet is no picture. */
	@Test
	public void aFailedDownloadShowsTheErrorAndKeepsTheSet() throws Exception {
		startServer();
		// HTML stands where tile 1's sheet should be, while tile 4's set has no file on the server
		// at all.
		File notAPicture = new File(served, "classic/cards" + cp.getCardWidth() + "x" + cp.getCardHeight() + "n.png");
		notAPicture.getParentFile().mkdirs();
		Files.write(notAPicture.toPath(), "<html>moved</html>".getBytes());
		int selected = cp.getSelectedCardset();
		RecyclerCardsetGrid picker = openPicker();
		for (int tile : new int[] {4, 1}) {
			Activity download = download(picker, tile);
			android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(download.getString(R.string.downCardsetError), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
			// The neutral button closes the error and finishes the download screen.
			alert.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
			idle(20);
			assertTrue(download.isFinishing());
			assertEquals(-1, CardsetProvider.getRequestedCardsetIndex());
			// Neither failure leaves a request pending or moves the selection away from the set
			// chosen before.
			assertEquals(selected, cp.getSelectedCardset());
		}
	}
}
