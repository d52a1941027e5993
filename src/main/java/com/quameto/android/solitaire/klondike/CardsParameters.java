/*
 * Maps screen size to a card-size index from 0 to 17, then derives from it the sheet format,
 * bundled drawable, pixel size, file name and download URL. A caller's resolution index is an
 * offset applied in steps of two.
 */
package com.quameto.android.solitaire.klondike;

import java.util.Locale;

public class CardsParameters {

	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private boolean _isFreecellCardset = false;

	public CardsParameters(int screenWidth, int screenHeight) {
		SCREEN_WIDTH = screenWidth;
		SCREEN_HEIGHT = screenHeight;
	}

	public CardsParameters(int screenWidth, int screenHeight, boolean fc) {
		SCREEN_WIDTH = screenWidth;
		SCREEN_HEIGHT = screenHeight;
		_isFreecellCardset = fc;
	}

	public int cardSheetFormat(int resolutionIndex) {
		int result = 0;
		resolutionIndex = getCorrectedIndex(resolutionIndex);
		// Corrected indices 0-5 give format 0, 6-13 give 1, and 14-17 give 2.
		if (resolutionIndex > 13) {
			result = 2;
		} else if (resolutionIndex > 5) {
			result = 1;
		}
		return result;
	}

	public int getCardResource(int resolutionIndex) {
		int[] cardset = new int[] { R.drawable.cards4, R.drawable.cards4,
				R.drawable.cards2, R.drawable.cards2, R.drawable.cards0,
				R.drawable.cards0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		resolutionIndex = getCorrectedIndex(resolutionIndex);
		// Non-FreeCell sets force the odd slot, so 4 reads entry 5; entries from 6 up are 0.
		return cardset[_isFreecellCardset ? resolutionIndex
				: resolutionIndex | 1];
	}

	public int getCardsHeight(int resolutionIndex) {
		resolutionIndex = getCorrectedIndex(resolutionIndex);
		return (int) D.cardHeightForResolution[resolutionIndex];
	}

	public int getCardsWidth(int resolutionIndex) {
		resolutionIndex = getCorrectedIndex(resolutionIndex);
		return (int) D.cardWidthForResolution[resolutionIndex];
	}

	public String getCardsetFileName(int resolutionIndex) {
		resolutionIndex = getCorrectedIndex(resolutionIndex);
		String name = String.format(Locale.US, "cardset%dx%d%s.%s",
				(int) D.cardWidthForResolution[resolutionIndex],
				(int) D.cardHeightForResolution[resolutionIndex],
				resolutionIndex > 5 ? "n" : "",
				resolutionIndex > 13 ? "zip" : "png");
		return name;
	}

	public String getCardsetFileURL(int resolutionIndex, int freeCellFileName) {
		String name = getCardsetFileName(resolutionIndex).replace("cardset",
				"cards");
		String URL = D.cardsetURLForType[freeCellFileName] + name;
		return URL;
	}

	public int getCorrectedIndex(int resolutionIndex) {
		// Example: width 800 gives base 4, and an offset of 1 gives 6, a PNG whose name has the
		// "n" suffix; the result is clamped to 0..17.
		int result = getResolutionIndex() + resolutionIndex * 2;
		if (result < 0) {
			result = 0;
		}
		if (result > 17) {
			result = 17;
		}
		return result;
	}

	public int getResolutionIndex() {
		return getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public int getResolutionIndex(int width, int height) {
		int resolutionIndex = width;
		if (height > resolutionIndex) {
			resolutionIndex = height;
		}
		// Mostly width-based: height matters only for the 8 and 6 tiers and as a fallback.
		// 1280x720 fails the 8 tier because its height is below 721 and gets 6. For width 330 or
		// less, a larger side above 305 gives 0, otherwise -1.
		return width > 2699 ? 16 : width > 2399 ? 14
				: width > 1559 ? 12 : width > 1439 ? 10
						: width > 1279 && height >= 721 ? 8 : width > 1023
								&& height >= 601 ? 6 : width > 730 ? 4
								: width > 490 ? 3
										: width > 457 ? 2
												: width > 330 ? 1
														: resolutionIndex > 305 ? 0
																: -1;
	}

}
