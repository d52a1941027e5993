/*
 * Computes and holds the card geometry for the current screen: the screen size picks a size index
 * into parallel width, height and rounding tables, and a per-orientation shift from preferences
 * moves that index before the on-screen card size is read out. It also holds the designed cell
 * size and the sheet bitmaps of the loaded cardset, and maps a card's cell and rank to a sheet and
 * source rectangle, with a layout chosen by card width. Other methods build cardset file names and
 * read or write the cardset, back and border preferences. The single instance fills itself from
 * the application context and preferences when the class loads, so CardGameApplication.onCreate
 * must already have run; ensureGlobalsInitialized refreshes it through updateScreenMetrics and
 * then updateCardsMetrics.
 */
package com.quameto.android.solitaires;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

public enum CardsParameters {
    cardsParameters;

    /**
     * Parallel tables indexed by size index 0 to 17; from index 4 on, entries repeat in pairs, so
     * one shift step of two indices moves to the next size. Example: index 6 gives 120x180 with
     * radius 9.72.
     */
    private static final int[] cardWidthForResolution   = {37, 40, 56, 60, 90, 90, 120, 120, 150, 150, 180, 180, 195, 195, 250, 250, 300, 300};
    private static final int[] cardHeightForResolution  = {57, 60, 86, 90, 135, 135, 180, 180, 225, 225, 270, 270, 292, 292, 375, 375, 450, 450};
    private static final float[] roundingForResolution  = {3.08f, 3.08f, 4.8f, 4.8f, 6.79f, 6.79f, 9.72f, 9.72f, 13.155f, 13.155f, 15.f, 15.f, 16.51f, 16.51f, 18.55f, 18.55f, 25.125f, 25.125f};

    /**
     * Layout for widths over 195: four sheets, with ranks 0-3 on sheet 0, 4-6 on sheet 1, 7-10 on
     * sheet 2 and 11-12 on sheet 3, and each rank's row given by the first table.
     */
    private static final int[] rankToYCellIndexed = { 0, 1, 2, 3, 0, 1, 2, 0, 1, 2, 3, 0, 1 };
    private static final int[] rankToSheetIndexed = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3 };
    /**
     * Layout for widths 91 to 195: ranks 0-6 fill rows 0-6 of the first block, and ranks 7-12 fill
     * rows 0-5 of a block four cells to the right.
     */
    private static final int[] rankToYCell2Column = { 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5 };
    private static final int[] rankToXCell2Column = { 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4 };

    /**
     * Built-in sheets, indexed like the size tables, so entry i is drawn at
     * cardWidthForResolution[i]: from index 0 at 37 wide up to index 5 at 90.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private static final int[] cardResIdForResolution = {
        R.drawable.cards5,
        R.drawable.cards4,
        R.drawable.cards3,
        R.drawable.cards2,
        R.drawable.cards0,
        R.drawable.cards0
    };

    private int screenWidth;
    private int screenHeight;
    private int decksAreaScreenWidth;
    /**
     * Viewable sizes come from the size tables and are what getCardWidth and getCardHeight report;
     * the designed sizes below are the cell size of the loaded sheets and drive
     * getSheetIndexAndRect, so the two can differ.
     */
    private int viewableCardWidth;
    private int viewableCardHeight;
    private int designedCardWidth;
    private int designedCardHeight;
    private int sizeIndexByResolution;
    private int borderColor;
    private float roundingRadius;
    /**
     * Correction read from preferences; values below 2 step the size index, while 2 and above
     * leave it unshifted and instead make the decks area span the full screen width.
     */
    private int sizeShift;
    private Bitmap backBitmap;
    private PorterDuffColorFilter deckBorderColorFilter;
    private Bitmap[] sheetBitmaps;

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    boolean isPortrait() {
        return screenWidth < screenHeight;
    }

    public int getDecksAreaScreenWidth() {
        return decksAreaScreenWidth;
    }

    public int getCardWidth() {
        return viewableCardWidth;
    }

    public int getCardHeight() {
        return viewableCardHeight;
    }

    public int getSizeIndexByResolution() {
        return sizeIndexByResolution;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getRoundingRadius() {
        return roundingRadius;
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }

    /** The back for a deck drawn at the given scale of the card size. */
    public Bitmap getBackBitmap(float scale) {
        // Any other scale creates a new bitmap on each call; for example, a 90x135 back at 0.5
        // gives 45x67, since the sizes are truncated.
        if (scale == 1f || backBitmap == null) return backBitmap;
        return Bitmap.createScaledBitmap(backBitmap, (int) (backBitmap.getWidth() * scale), (int) (backBitmap.getHeight() * scale), true);
    }

    public void setBackBitmap(Bitmap backBitmap) {
        this.backBitmap = backBitmap;
    }

    public PorterDuffColorFilter getDeckBorderColorFilter() {
        return deckBorderColorFilter;
    }

    public int getCardsetSizes() {
        return cardWidthForResolution.length;
    }

    // runs after the static tables above are initialized
    static {
        cardsParameters.updateAll();
    }
    private void updateAll() {
        Resources resources = CardGameApplication.getAppContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        updateCardsMetrics();
        updateCardsDecorations();
        // The designed size starts as the viewable size with no sheets, so getSheetByIndex returns
        // null until a cardset is applied.
        setCardsDesign(viewableCardWidth, viewableCardHeight, null);
    }

    public void updateScreenMetrics(int screenWidth, int screenHeight) {
        // Zero or negative sizes throw IllegalArgumentException.
        this.screenWidth = checkCorrectDimension(screenWidth);
        this.screenHeight = checkCorrectDimension(screenHeight);
        updateScreenMetrics();
    }

    public boolean isWideScreen() {
        // Example: 2400x1080 gives 2.22, which counts as wide; 1920x1080 is exactly 16:9 and does
        // not.
        return (float) screenWidth / screenHeight > 16f / 9f;
    }

    public void updateScreenMetrics() {
        decksAreaScreenWidth = sizeShift >= 2 || !isWideScreen() // wide screens use a 16:9 area unless the size is shifted
            ? screenWidth
            : (int) (screenHeight * (16f / 9f));
        // Example: 2400x1080 with shift 0 gives an area 1920 wide (1080 × 16/9), which is size
        // index 12.
        sizeIndexByResolution = calculateSizeIndexByResolution(decksAreaScreenWidth, screenHeight);
    }

    public void updateCardsMetrics() {
        // The shift is loaded first because updateScreenMetrics reads it to choose the decks area
        // width.
        sizeShift = loadSizeShiftForOrientation();
        updateScreenMetrics();
        // Example: a 1000x600 area gives index 4; shift 1 makes it 6, so cards are 120x180 with
        // radius 9.72, while a shift of 2 or more counts as 0 here.
        int correctedIndex = getCorrectedIndex( sizeShift < 2 ? sizeShift : 0);
        viewableCardWidth = cardWidthForResolution[correctedIndex];
        viewableCardHeight = cardHeightForResolution[correctedIndex];
        roundingRadius = roundingForResolution[correctedIndex];
    }

    public void updateCardsDecorations() {
        // The default colour applies until one is saved under this key.
        borderColor = CardGameApplication.getAppPrefs().getInt("klondikeborderColor", -6234101);
        deckBorderColorFilter = new PorterDuffColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
    }

    // the decks take the colour of the theme (adaptive colours)
    public void updateCardsDecorations(int representativeColor) {
        // Changes only the in-memory colour and filter; the saved preference is left as it was.
        borderColor = representativeColor;
        deckBorderColorFilter = new PorterDuffColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setCardsDesign(int cardWidth, int cardHeight, Bitmap[] sheets) {
        // Both sizes are checked before the sheets are swapped, and the old array is handed to
        // recycleSheets only after the new one is stored.
        designedCardWidth = checkCorrectDimension(cardWidth);
        designedCardHeight = checkCorrectDimension(cardHeight);
        setSheets(sheets);
    }

    private int checkCorrectDimension(int v) {
        if(v <= 0) throw new IllegalArgumentException("dimension is invalid");
        return v;
    }

    private void setSheets(Bitmap[] sheetBitmaps) {
        Bitmap[] oldSheets = this.sheetBitmaps;
        this.sheetBitmaps = sheetBitmaps;
        recycleSheets(oldSheets);
    }

    public Bitmap getSheetByIndex(int index) {
        Bitmap[] sheets = this.sheetBitmaps;
        // Null before any sheets are set; the index must be below the sheet count, which is 4 for
        // widths over 195 and otherwise 1.
        return sheets == null ? null : sheets[index];
    }

    /**
     * Widths up to 90 use the cell and rank directly as column and row. Example at 120x180 with
     * cell 1 and rank 9: the two-column layout gives column 5 and row 2, so the rect is
     * (600,360)-(720,540) on sheet 0. At 250 wide, rank 5 goes to sheet 1, row 1.
     */
    public static int getSheetIndexAndRect(Rect rect, int cell, int rank, int cardWidth, int cardHeight) {
        int sheetIndex = 0;
        if(cardWidth > 195) {
            sheetIndex = rankToSheetIndexed[rank];
            rank = rankToYCellIndexed[rank];
        } else if(cardWidth > 90) {
            cell = cell + rankToXCell2Column[rank];
            rank = rankToYCell2Column[rank];
        }
        rect.left = cell * cardWidth;
        rect.top = rank * cardHeight;
        rect.right = rect.left + cardWidth;
        rect.bottom = rect.top + cardHeight;
        return sheetIndex;
    }

    public int getSheetIndexAndRect(Rect rect, int cell, int rank) {
        return getSheetIndexAndRect(rect, cell, rank, designedCardWidth, designedCardHeight);
    }

    public String getCorrectionPrefKey() {
        return isPortrait() ? "cardsVCorrection" : "cardsCorrection";
    }

    int loadSizeShiftForOrientation() {
        int sizeShift = 0;
        try {
            // Stored as a string; a missing key gives 0, and an unparsable value also falls back
            // to 0.
            sizeShift = Integer.parseInt(CardGameApplication.getAppPrefs().getString(getCorrectionPrefKey(), "0"));
        } catch (Throwable t) {
            // ignore
        }
        return sizeShift;
    }

    /**
     * Returns the cards size index for the given layout width and height.
     */
    private int calculateSizeIndexByResolution(int w, int h) {

        // Width tiers are tested from the largest down, and two of them also need enough height.
        // Example: 1280x720 misses index 8 because its height is below 721, and gets 6. Widths of
        // 305 or less are reported as non-fatal and get 0.
        if(w > 2699) return 16;
        if(w > 2300) return 14;
        if(w > 1559) return 12;

        // From 1440 to 1455 the answer depends on BuildConfig.IsFreecellDeck: 10 when it is false,
        // otherwise the lower checks decide.
        if(w > 1455 || !BuildConfig.IsFreecellDeck && w > 1439) return 10;

        if(w > 1279 && h >= 721) return 8;
        if(w > 1023 && h >= 601) return 6;
        if(w > 730)              return 4;
        if(w > 490)              return 3;
        if(w > 457)              return 2;
        if(w > 330)              return 1;
        if(w > 305)              return 0;
        AdWhirlUtil.NonFatalError.collectReport("Invalid layout size: " + w + 'x' + h);
        return 0;
    }

    public String getCardsetTypePrefKey() {
        return isPortrait() ? "cardset_portrait" : "cardset";
    }

    public int getSelectedCardset() {
        // Portrait and landscape keep separate selections with different defaults.
        return CardGameApplication.getAppPrefs().getInt(cardsParameters.getCardsetTypePrefKey(), isPortrait() ? 5 : 0);
    }

    public void setSelectedCardset(int cardsetType) {
        CardGameApplication.getAppPrefsEditor().putInt(cardsParameters.getCardsetTypePrefKey(), cardsetType).apply();
    }

    /**
     * Example: 120x180 gives 120x180n.png, 250x375 gives 250x375n.zip because it spans four
     * sheets, and 90x135 gives 90x135.png.
     */
    public String getCardsetSuffix(int cardWidth, int cardHeight) {
        StringBuilder sb = new StringBuilder(16);
        sb.append(cardWidth).append('x').append(cardHeight);
        if (cardWidth > 90) sb.append('n');
        sb.append(getSheetsCountForWidth(cardWidth) > 1 ? ".zip" : ".png");
        return sb.toString();
    }

    /**
     * Example: sheet 2 at 250x375 gives cards250x375n-2.png; at 90x135 the index is dropped,
     * giving cardset90x135.png.
     */
    public static String getSavedSheetFileName(int sheetIndex, int cardWidth, int cardHeight) {
        StringBuilder sb = new StringBuilder(24);
        int sheetsCount = getSheetsCountForWidth(cardWidth);
        sb.append(sheetsCount > 1 ? "cards" : "cardset");
        sb.append(cardWidth).append("x").append(cardHeight);
        if (cardWidth > 90) sb.append('n');
        if (sheetsCount > 1) sb.append('-').append(sheetIndex);
        sb.append(".png");
        return sb.toString();
    }

    /**
     * Matches the layouts in getSheetIndexAndRect: one column up to 90 and above 195, and two in
     * between.
     */
    public static int getSheetColumnsCountForWidth(int cardWidth) {
        return cardWidth <= 90 || cardWidth > 195 ? 1 : 2;
    }

    public static int getSheetsCountForWidth(int cardWidth) { return cardWidth > 195 ? 4 : 1; }

    public static void recycleSheets(Bitmap[] bitmaps) {
    }

    //---------------------------------------------------------------
    // Function handles cardsets by WEB
    //---------------------------------------------------------------
    public String getCardsetFileURLPrefix(int cardsetType) {
        // cardsetType must be a valid index into D.cardsetURLForType.
        return D.cardsetURLForType[cardsetType] + "cards";
    }

    public int getCardsWidth(int sizeShift) {
        return cardWidthForResolution[getCorrectedIndex(sizeShift)];
    }
    public int getCardsHeight(int sizeShift) {
        return cardHeightForResolution[getCorrectedIndex(sizeShift)];
    }


    /**
     * Each shift step moves two indices; results below 0 become 0, and results at or past the end
     * become 16, the first of the last pair. With no shift, index 3 and a decks area at least 640
     * wide, two more are added: a 700 wide area gives 3 and then 5, which is 90x135.
     */
    private int getCorrectedIndex(int sizeShift) {
        boolean delimiterSpecialCase = sizeShift == 0 && sizeIndexByResolution == 3
                                    && decksAreaScreenWidth >= 640;
        int newDimensionsIndex = sizeIndexByResolution + sizeShift*2;
        if(newDimensionsIndex < 0)
            newDimensionsIndex = 0;
        else if(newDimensionsIndex >= cardWidthForResolution.length)
            newDimensionsIndex = cardWidthForResolution.length-2;
        if(delimiterSpecialCase) return newDimensionsIndex + 2;
        return newDimensionsIndex;
    }

    public void applyBuiltInCardset(Bitmap bitmap, int builtInIndex) {
        // builtInIndex is the index returned by loadBuiltInCardset, so the designed size is the
        // width and height at that table index.
        Bitmap[] cardsSheet = new Bitmap[1];
        cardsSheet[0] = bitmap;
        setCardsDesign(cardWidthForResolution[builtInIndex], cardHeightForResolution[builtInIndex], cardsSheet);
    }

    public static Pair<Bitmap, Integer> loadBuiltInCardset(int minCardWidth) {
        Bitmap bitmapDefaultCardSheet = null;
        int builtInCardsIndex = 0;
        // Stops at the first built-in sheet at least minCardWidth wide, or at the last one (index
        // 5); for example, 58 gives index 3, which is 60 wide.
        while (cardWidthForResolution[builtInCardsIndex] < minCardWidth && builtInCardsIndex < cardResIdForResolution.length-1) {
            builtInCardsIndex++;
        }
        bitmapDefaultCardSheet = MyBitmap.decodeResource(CardGameApplication.getAppContext().getResources(), cardResIdForResolution[builtInCardsIndex]);
        return new Pair<>(bitmapDefaultCardSheet, builtInCardsIndex);
    }

    //---------------------------------------------------------------
    // Function handles cardset backs
    //---------------------------------------------------------------
    private final CharSequence backsFileSuffix = "customBack.png";
    public final String customCardsBackFileName = "klondike" + backsFileSuffix;

    /**
     * Removes cached backs named like klondike90x135customBack.png; the regex needs the size
     * digits, so the file named by customCardsBackFileName is kept.
     */
    public void groupDeleteCachedBacks() {
        // use regex in documentation of java class Pattern
        Utils.deleteFilesByMatch("^klondike" + "[0-9]+" + "x" + "[0-9]+" + backsFileSuffix + "$");
    }

    public String getCustomBackgroundFileName() {
        StringBuilder sb = new StringBuilder(24);
        // Portrait keeps its own background file, prefixed with V.
        if(isPortrait()) sb.append('V');
        sb.append("customBackground.jpg");
        return sb.toString();
    }

    //---------------------------------------------------------------
    // Function handles cards dimensions in respect to device resolution
    //---------------------------------------------------------------
    public void getMaxCardDimensionForDevice(Point cardSize) {
        // Treats the longer side as the width whatever the orientation, then allows two indices
        // above that tier, capped at 17. Example: 1080x1920 gives 12, then 14, so the size is
        // 250x375.
        DisplayMetrics metrics = CardGameApplication.getAppContext().getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int maxSizeIndexByResolution;
        if ( w > h )
            maxSizeIndexByResolution  = calculateSizeIndexByResolution( w, h );
        else
            maxSizeIndexByResolution  = calculateSizeIndexByResolution( h, w );
        maxSizeIndexByResolution += 2;
        if (maxSizeIndexByResolution >= cardWidthForResolution.length)
            maxSizeIndexByResolution = cardWidthForResolution.length - 1;
        cardSize.x = cardWidthForResolution[maxSizeIndexByResolution];
        cardSize.y =  cardHeightForResolution[maxSizeIndexByResolution];
    }

    //---------------------------------------------------------------
    // Function handles cards back index in deck
    //---------------------------------------------------------------
    public int getCardBackIndex() {
        int backIndex = CardGameApplication.getAppPrefs().getInt("klondikebackIndex", 10 );
        // A stored -1 is read like a missing value, and both give 10.
        if ( backIndex == -1 ) backIndex = 10;
        return backIndex;
    }

    public void setCardBackIndex(int index) {
        CardGameApplication.getAppPrefsEditor().putInt("klondikebackIndex", index).apply();
    }
}
