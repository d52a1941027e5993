/*
 * Builds or loads the bitmap sheets that hold every card face at the current card size, and hands
 * them to CardsParameters. updateCurrentCardset picks a cardset index, taking a pending requested
 * index before the selected one. Indexes 0 and 5 are drawn locally by CardsetGenerator: a worker
 * thread draws each card with a rounded border from a bundled source sheet. The result goes to the
 * main loop, which applies the sheets or a built-in fallback and writes them to private PNG files
 * on another thread. CardsetLoader later reads those files back for a given size, and
 * FlutterCardsetGenerator gives Dart the metrics and file prefix to produce the same files. Result
 * codes throughout are -1 for success and 0 for failure.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.klondike.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CardsetProvider {

	/**
	 * A value of -1 means no request is pending, so updateCurrentCardset falls back to the
	 * selected cardset.
	 */
	private static int requestedCardsetIndex = -1;

	static int getRequestedCardsetIndex() {
		return requestedCardsetIndex;
	}

	static void setRequestedCardsetIndex(int requestedCardsetIndex) {
		CardsetProvider.requestedCardsetIndex = requestedCardsetIndex;
	}

	// Cardset generation complete listener
	interface OnCompleteListener {
		/** @param result Indication of success result: -1 - success, 0 - fail */
		void onComplete(int result);
	}

	interface OnCardsReadyListener {
		/** @return false to have the loaded sheets recycled. */
		boolean onCardsReady(int cardW, int cardH, Bitmap[] sheets);
	}

	public static void updateCurrentCardset(Activity activity, OnCompleteListener onCompleteListener) {
		CardGameApplication.setModifiedState(2);
		int index = getRequestedCardsetIndex();
		if (index < 0) index = CardsParameters.cardsParameters.getSelectedCardset();
		// Built-in cardsets 0 and 5 are generated locally, the others are downloaded
		if (index == 0 || index == 5)
			new CardsetGenerator(activity, index, onCompleteListener);
		else
			DownloadFile.startForResult(activity, index);
	}

	static final class CardsetGenerator {

		/**
		 * Static, so it is shared by all generators. It is set in the constructor and cleared in
		 * onPostExecute on the main loop. A second generator built while it is set reports a
		 * non-fatal error and returns without starting work, so its listener is never called.
		 */
		private static boolean generateInProgress;

		private final OnCompleteListener onCompleteListener;

		final int cardW;
		final int cardH;

		final float roundingRadius;

		/**
		 * type holds the cardset index. suit and rank are the cursor of the next card to draw,
		 * which doCardRoundingIteration advances suit first.
		 */
		private int type = 0,
		            rank = 0,
		            suit = 0;

		private Bitmap[] sheets;
		private Pair<Bitmap, Integer> builtIn;
		private Bitmap srcSheet;
		private Bitmap destSheetBitmap;
		private int borderWidth;
		private Rect destSheetRect;
		private Canvas destSheetCanvas;

		/**
		 * The card size is captured here, and onPostExecute compares it with the current size to
		 * detect a size change during generation.
		 */
		CardsetGenerator(Activity activity, int type, OnCompleteListener onCompleteListener) {
			this.onCompleteListener = onCompleteListener;
			cardW = CardsParameters.cardsParameters.getCardWidth();
			cardH = CardsParameters.cardsParameters.getCardHeight();
			roundingRadius = CardsParameters.cardsParameters.getRoundingRadius();
			this.type = type;

			AdWhirlUtil.NonFatalError.checkAndReportIf(generateInProgress);
			if (generateInProgress) return;
			generateInProgress = true;

			new Thread(() -> {
				int srcSheetRes = type == 5 ? R.drawable.largecardset300x450 :
				R.drawable.sourcecardset300x450;

				// The source is scaled to a grid of 4 suits by 13 ranks of cards, the same 4 x 13
				// grid passed to drawRoundBorderedBitmap.
				srcSheet = MyBitmap.decodeScaledResource(srcSheetRes, 4*cardW, 13*cardH);
				destSheetRect = new Rect();
				sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(cardW)];
				int result = doGeneration(srcSheetRes);

				if (srcSheet != null) srcSheet.recycle();
				// The fallback is decoded on the worker thread, so the main loop only has to apply
				// it.
				if (result != -1) builtIn = CardsParameters.loadBuiltInCardset(cardW);
				DeviceInfoUtils.executeOnMainLoop(() -> CardsetGenerator.this.onPostExecute(result));
			}).start();
		}

		/**
		 * Fills sheets in rank order, one row of four suits per rank, and returns -1 when every
		 * sheet was drawn or 0 on the first failure.
		 */
		private int doGeneration(int srcSheetRes) {
			if (srcSheet == null) {
				AdWhirlUtil.NonFatalError.collectReport("failed to decode built-in cardset resource: " + srcSheetRes);
				return 0;
			}
			int cardsInSheets[];
			borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(cardH);
			// Entries count ranks, meaning rows of four suits. A single sheet holds all 13 ranks;
			// otherwise the ranks are split 4 + 3 + 4 + 2 = 13 across the sheets.
			if (sheets.length == 1) cardsInSheets = new int[]{13};
			else cardsInSheets = new int[]{ 4, 3, 4, 2 };
			int sheetColumnsCount = CardsParameters.getSheetColumnsCountForWidth(cardW);
			int sheetW = sheetColumnsCount * 4 * cardW;
			int sheetH;

			// Generating and saving each new sheet
			suit = 0;
			rank = 0;
			for (int si = 0; si < cardsInSheets.length; si++) {
				// This is a ceiling division of ranks by columns. With 2 columns and 13 ranks, the
				// sheet gets (13+1)/2 = 7 rows of cards and is 8 cards wide.
				sheetH = cardH * ((cardsInSheets[si] + sheetColumnsCount - 1) / sheetColumnsCount);
				if (!createSheetAndCanvas(sheetW, sheetH)) return 0;
				// The counter only moves when a whole rank row is finished, so each pass of this
				// loop draws four cards.
				for (int ci = 0; ci < cardsInSheets[si]; ) {
					int move = doCardRoundingIteration();
					if (move < 0) return 0;
					ci += move;
				}
				// The slot is filled only after its last rank is drawn, so a failure leaves the
				// earlier sheets filled and the rest null. onPostExecute recycles them.
				sheets[si] = destSheetBitmap;
			}

			return -1;
		}

		private void onPostExecute(int result) {
			if (result != -1 /*failure*/) CardsParameters.recycleSheets(sheets);
				// This is computed whether or not generation succeeded. It checks that the card
				// size is still the one read in the constructor.
				boolean sameSize = CardsParameters.cardsParameters.getCardWidth() == cardW &&
					CardsParameters.cardsParameters.getCardHeight() == cardH;
			if (result == -1 /*success*/) {
				// Saving all files of new scaled sheets
				new Thread(() -> {
					for (int si = 0; si < sheets.length; si++)
						if (!saveCurrentSheet(si)) break;
					if (!sameSize) CardsParameters.recycleSheets(sheets);
				}).start();
			}
			// Applying current cards design
			if (sameSize) {
				// If the size changed, nothing is applied here, but the listener still gets the
				// result. A failure at the same size falls back to the built-in cardset, which
				// turns the result into -1 when its bitmap exists.
				if (result == -1) CardsParameters.cardsParameters.setCardsDesign(cardW, cardH, sheets);
				else {
					AdWhirlUtil.NonFatalError.checkAndReportIfNot(builtIn != null);
					if (builtIn != null) result = useBuiltInCardset(builtIn);
				}
			}
			// The flag is cleared before the listener runs, so the listener may start a new
			// generation.
			generateInProgress = false;
			if (onCompleteListener != null) onCompleteListener.onComplete(result);
		}

		private boolean createSheetAndCanvas(int w, int h) {
			// Creating new scaled card sheet
			destSheetBitmap = MyBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Failure is signalled by the shared emptyBitmap instance, so it is compared by
			// identity.
			if (destSheetBitmap == MyBitmap.emptyBitmap) {
				AdWhirlUtil.NonFatalError.collectReport("failed to create generated card sheet: "+w+'x'+h);
				return false;
			}
			destSheetCanvas = new Canvas(destSheetBitmap);
			return true;
		}

		// Draws round-bordered bitmap, Returns 1 if process left complete new row of cards
		int doCardRoundingIteration() {
			CardsParameters.getSheetIndexAndRect(destSheetRect, suit, rank, cardW, cardH);

			RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(destSheetCanvas, destSheetRect, srcSheet, 4, 13, suit, rank, borderWidth, roundingRadius, 0xffc8c8c8, false);

			// Advancing to the next card; a full row of suits moves on to the next rank
			if (++suit == 4) {
				rank++;
				suit = 0;
				return 1;
			}
			return 0;
		}

		/**
		 * The file name depends on the sheet index and card size, so CardsetLoader and the Flutter
		 * path at the same size find the same files. Any Throwable, out-of-memory included, is
		 * reported and ends the saving with false.
		 */
		private boolean saveCurrentSheet(int i) {
			String fn = CardsParameters.getSavedSheetFileName(i, cardW, cardH);
			try (FileOutputStream fos = CardGameApplication.getAppContext().openFileOutput(fn, Context.MODE_PRIVATE)) {
				if (sheets[i] == null) return false;
				sheets[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (Throwable t) {
				AdWhirlUtil.NonFatalError.collectReport("failed to save generated cardset, index "+i, t);
				return false;
			}
			return true;
		}

		/**
		 * Returns -1 when the built-in bitmap was applied and 0 when it is missing.
		 */
		private int useBuiltInCardset(Pair<Bitmap, Integer> builtIn) {
			if (builtIn.first != null) {
				CardsParameters.cardsParameters.applyBuiltInCardset(builtIn.first, builtIn.second);
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Reads the saved sheets for one card size on a background thread and delivers them on the
	 * main loop.
	 */
	static final class CardsetLoader {

		final int cardW;
		final int cardH;

		Bitmap[] sheets;

		CardsetLoader(int cardW, int cardH, OnCardsReadyListener onCardsListener,
				Runnable onLoadFailed)
		{
			this.cardW = cardW;
			this.cardH = cardH;

			new Thread(() -> {
				boolean loadComplete;
				sheets = new Bitmap[CardsParameters.getSheetsCountForWidth(cardW)];
				if (sheets.length == 1) loadComplete = loadSingleSheet(0);
				else loadComplete = loadMultipleSheets();

				DeviceInfoUtils.executeOnMainLoop(() -> {
					// The sheets are recycled if loading failed or if the listener rejects them;
					// onLoadFailed runs only for a load failure. With no listener and a successful
					// load, the sheets stay in the field.
					if (!loadComplete || (onCardsListener != null && !onCardsListener.onCardsReady(
						cardW, cardH, sheets)))
					{
						CardsParameters.recycleSheets(sheets);
						if (!loadComplete && onLoadFailed != null) onLoadFailed.run();
					}
				});
			}).start();
		}

		/**
		 * With two columns, a region decoder reads only the top 14*cardH/2 = 7 card rows, which is
		 * enough for 13 ranks. If that fails, the whole file is decoded instead. A missing file
		 * gives false.
		 */
		private boolean loadSingleSheet(int sheet) {
			Context context = CardGameApplication.getAppContext();
			String fn = CardsParameters.getSavedSheetFileName(sheet, cardW, cardH);
			if (context.getFileStreamPath(fn).exists()) {
				if (CardsParameters.getSheetColumnsCountForWidth(cardW) == 2) {
					try (FileInputStream fis = context.openFileInput(fn)) {
						BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(
							fis, false);
						sheets[sheet] = regionDecoder.decodeRegion(new Rect(0, 0,
							regionDecoder.getWidth(), 14*cardH/2), null);
						regionDecoder.recycle();
					} catch (Throwable t) { AdWhirlUtil.NonFatalError.collectReport("regionDecoder failed", t); }
					if (sheets[sheet] != null) return true;
				}
				// Decoding the whole saved sheet file
				sheets[sheet] = MyBitmap.decodeFile(context, fn);
			}
			return sheets[sheet] != null;
		}

		/**
		 * One thread per sheet, and each writes only its own slot. An interrupted join is ignored,
		 * and the null scan below decides the outcome.
		 */
		private boolean loadMultipleSheets() {
			Thread[] threads = new Thread[sheets.length];
			for (int si = 0; si < sheets.length; si++) {
				final int sheet = si;
				threads[si] = new Thread(() -> loadSingleSheet(sheet));
				threads[si].start();
			}
			for (int si = 0; si < sheets.length; si++)
				try { threads[si].join(); } catch (InterruptedException e) {}
			for (Bitmap bm : sheets) if (bm == null) return false;
			return true;
		}
	}

	/**
	 * The card-set generation of the Flutter card-sets page: Dart draws the cards of the current
	 * size by these metrics and writes their sheets, named as the saved sheets are here, under the
	 * path prefix; once it has finished, they become the cards of the game.
	 */
	enum FlutterCardsetGenerator implements CardsetsChannel.CardsetGeneratorApi {
		flutterCardsetGenerator;

		@Override
		public CardsetsChannel.CardsMetrics requestCardsMetrics() {
			int cardW = CardsParameters.cardsParameters.getCardWidth();
			int cardH = CardsParameters.cardsParameters.getCardHeight();
			CardsetsChannel.CardsMetrics metrics = new CardsetsChannel.CardsMetrics();
			metrics.setCardWidth((long) cardW);
			metrics.setBorderWidth((long) RoundedBitmap.roundedBitmap.getBorderWidth(cardH));
			metrics.setRoundingRadius((double) CardsParameters.cardsParameters.getRoundingRadius());
			// The first sheet's path without its sheet part ("-0.png", or ".png" for a single
			// sheet), which Dart appends for each sheet.
			String first = CardGameApplication.getAppContext().getFileStreamPath(
					CardsParameters.getSavedSheetFileName(0, cardW, cardH)).getPath();
			// With several sheets, the first file's "-0.png" suffix is cut off; with one sheet,
			// ".png" is cut off.
			metrics.setPathPrefix(first.substring(0, first.lastIndexOf(CardsParameters.getSheetsCountForWidth(cardW) > 1 ? "-0.png" : ".png")));
			return metrics;
		}

		/** The table takes up the sheets Dart saved at this size when it comes back to the front. */
		@Override
		public void notifyGenerationFinished(CardsetsChannel.CardsetResult result) {
			CardGameApplication.setModifiedState(2);
		}
	}
}
