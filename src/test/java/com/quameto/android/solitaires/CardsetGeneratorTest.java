/*
 * Runs the card-set generator screens with extras and checks the PNG sheets they write to the
 * app's files directory. generate builds CardsetGenerator and waits until it finishes itself; the
 * SVG test feeds SVGDecode a zip of card pictures and plays each page load of its WebView by hand.
 * savedSheet decodes a written sheet and webView finds the WebView in the screen's view tree.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The card-set generator screens: each makes the sheets of the set its extras name. */
public class CardsetGeneratorTest extends PickerTestSupport {

	private final Context app = RuntimeEnvironment.getApplication();

	private Bitmap savedSheet(String name) throws Exception {
		// Files written with the app's file streams live where getFileStreamPath points.
		byte[] png = Files.readAllBytes(app.getFileStreamPath(name).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * Depth-first search of the view tree; the first WebView found, or null if none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private Activity generate(int sizeIndex, int type) throws InterruptedException {
		Intent intent = new Intent(app, CardsetGenerator.class).putExtra("CARDS_SIZE", sizeIndex).putExtra("CARDSET_TYPE", type);
		Activity screen = Robolectric.buildActivity(CardsetGenerator.class, intent).setup().get();
		// Generation ends when the screen finishes itself, so the result code is only read after
		// that.
		waitUntil("the generator's end", screen::isFinishing);
		return screen;
	}

	@Test
	public void theGeneratorMakesTheSheetsOfTheSetAndSize() throws Exception {
		// Size index 4 gives 90x135 cards; set 5 makes one sheet four cards wide and 13 high, 360
		// by 1755.
		Activity small = generate(4, 5);
		assertEquals(Activity.RESULT_OK, shadowOf(small).getResultCode());
		Bitmap sheet = savedSheet("cardset90x135.png");
		assertEquals(4 * 90, sheet.getWidth());
		assertEquals(13 * 135, sheet.getHeight());
		// The middle of the last card, column 3 and row 12: (315, 1687).
		assertTrue(near(0xffffe0b2, sheet.getPixel(3 * 90 + 45, 12 * 135 + 67)));

		// Size index 14 gives 250x375 cards; set 0 is split over four sheets of 4, 3, 4 and 2
		// rows, 13 rows in all.
		Activity large = generate(14, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(large).getResultCode());
		int[] rows = {4, 3, 4, 2};
		for (int i = 0; i < 4; i++) {
			sheet = savedSheet("cards250x375n-" + i + ".png");
			assertEquals(rows[i] * 375, sheet.getHeight());
			// (125, 187) is the middle of each sheet's first card.
			assertTrue(near(0xffb3e5fc, sheet.getPixel(125, 187)));
		}
	}

	@Test
	public void anUnknownSetIsRefused() throws Exception {
		// Set type 2 is refused: the screen cancels and writes no sheet.
		Activity screen = generate(4, 2);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertFalse(app.getFileStreamPath("cardset90x135.png").exists());
	}

	/**
	 * The zip named by CARDSET_NAME holds the cards' SVG pictures; each is shown in turn in the
	 * screen's WebView (its page load played here), captured and put on the sheets.
	 */
	@Test
	public void theSvgScreenPutsEachCardOfItsZipOnTheSheets() throws Exception {
		// 52 empty SVGs named card<suit>_<value>.svg, written to the files directory.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(app.getFileStreamPath("svgset.zip")))) {
			for (int suit = 0; suit < 4; suit++) {
				for (int value = 0; value < 13; value++) {
					zip.putNextEntry(new ZipEntry("card" + suit + "_" + value + ".svg"));
					zip.write("<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes());
					zip.closeEntry();
				}
			}
		}
		Intent intent = new Intent(app, SVGDecode.class).putExtra("CARDSET_NAME", "svgset.zip")
				.putExtra("PREFIX", "klondike").putExtra("CARDS_SIZE", 4);
		// visible() gives the window a decor view to search for the WebView.
		SVGDecode screen = Robolectric.buildActivity(SVGDecode.class, intent).setup().visible().get();
		// Lets queued work run before the first page is read.
		idle(20);
		WebView web = webView(screen.getWindow().getDecorView());
		// 53 turns, 52 cards plus one to see the last capture through; card n is suit n % 4 and
		// value n / 4, so card 5 loads card1_1.svg.
		for (int card = 0; card <= 52; card++) {
			String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
			if (card < 52) assertTrue(page, page.contains("/files/card" + card % 4 + "_" + card / 4 + ".svg"));
			// the page loaded, laid out at the card's size (Robolectric's WebView lays out nothing)
			web.setRight(web.getLayoutParams().width);
			web.setBottom(web.getLayoutParams().height);
			// Progress 100 tells the screen its page has finished loading.
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			final String loaded = page;
			// Done once the next card's page is loaded or the screen has finished.
			waitUntil("the card captured", () -> screen.isFinishing() || !loaded.equals(shadowOf(web).getLastLoadDataWithBaseURL().data));
		}
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Four cards wide, seven rows on sheet 0 and six on sheet 1: 28 + 24 = 52 cards.
		assertEquals(7 * 135, savedSheet("sheet_0.png").getHeight());
		assertEquals(6 * 135, savedSheet("sheet_1.png").getHeight());
		assertEquals(4 * 90, savedSheet("sheet_1.png").getWidth());
	}
}
