/*
 * Draws card images with rounded corners and a border, and caches the results per index. Each
 * RoundedIndexedBitmap decodes a resource scaled to the current card size, passes it through
 * getRoundBorderedBitmap and keeps the result. It throws its cache away whenever the card size or
 * the border colour in CardsParameters changes. drawRoundBorderedBitmap does the actual drawing,
 * and it is also used directly to cut cells from a sheet. It works with a Paint and rectangles
 * that are shared fields, reset on each call.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.quameto.android.solitaire.klondike.R;

enum RoundedBitmap {
    roundedBitmap;
    private final int[] backs = new int[] {
            R.drawable.back0,  R.drawable.back1,  R.drawable.back2,  R.drawable.back3,
            R.drawable.back4,  R.drawable.back5,  R.drawable.back6,  R.drawable.back7,
            R.drawable.back8,  R.drawable.back9,  R.drawable.back10
    };
    
    /**
     * Entry 0 and entry 1 both hold symbol1, so index n from 1 to 17 maps to symboln.
     */
    private final int[] symbols = {
            R.drawable.symbol1,
            R.drawable.symbol1,
            R.drawable.symbol2,
            R.drawable.symbol3,
            R.drawable.symbol4,
            R.drawable.symbol5,
            R.drawable.symbol6,
            R.drawable.symbol7,
            R.drawable.symbol8,
            R.drawable.symbol9,
            R.drawable.symbol10,
            R.drawable.symbol11,
            R.drawable.symbol12,
            R.drawable.symbol13,
            R.drawable.symbol14,
            R.drawable.symbol15,
            R.drawable.symbol16,
            R.drawable.symbol17,
    };

    /**
     * Caches one rounded bitmap per index for a single resource array. The cached size and colour
     * record what the cache was built for.
     */
    private class RoundedIndexedBitmap {
        private int cachedCard_w = 0;
        private int cachedCard_h = 0;
        private int cachedBorderColor = 0;
        final boolean tinted;
        final private SparseArray<Bitmap> cachedBitmaps = new SparseArray<>();

        private final int[] resourceArray;

        RoundedIndexedBitmap (int[] resourceArray, boolean tinted) {
            this.resourceArray = resourceArray;
            this.tinted = tinted;
        }
        private void clearCache() {
            cachedBitmaps.clear();
        }

        Bitmap getRoundBorderedBitmapFromSheetByIndex(final int index) {
            final int currentBorderColor = CardsParameters.cardsParameters.getBorderColor();
            final int currentCardWidth = CardsParameters.cardsParameters.getCardWidth();
            final int currentCardHeight = CardsParameters.cardsParameters.getCardHeight();
            // A size change also records the new colour, so it needs no separate colour check;
            // either change empties the whole cache before the bitmap is decoded again.
            if ((cachedCard_h != currentCardHeight) || (cachedCard_w != currentCardWidth)) {
                cachedCard_h = currentCardHeight;
                cachedCard_w = currentCardWidth;
                cachedBorderColor = currentBorderColor;
                clearCache();
                Log.v("::RoundIndexedBitmap::", "Cache cleared since size/color changed");
            }   else if (currentBorderColor != cachedBorderColor){
                cachedBorderColor = currentBorderColor;
                Log.v("::RoundIndexedBitmap::", "Cache cleared since color changed");
                clearCache();
            } else  {
                // Only when size and colour are unchanged can a cached bitmap be returned.
                Bitmap cachedResult = cachedBitmaps.get(index);
                if (cachedResult != null)
                    return cachedResult;
            }

            Log.v("::RoundIndexedBitmap::", "Symbols collection cache miss, decoding #" + index);
            // Decoded straight at card size, so each resource is a single full cell.
            Bitmap target = MyBitmap.decodeScaledResource(resourceArray[index],currentCardWidth, currentCardHeight);
            if (target == null)
                return null;
            // Tinted symbols get height / 80 + 1 pixels of border, for example 150 / 80 + 1 = 2;
            // untinted images use getBorderWidth, which gives 1 for the same height.
            Bitmap result = getRoundBorderedBitmap(target, tinted?(currentCardHeight / 80) + 1 : getBorderWidth(currentCardHeight), currentBorderColor, tinted);
            // Null results are not cached, so the next call for that index tries to decode again.
            if (result != null)
                cachedBitmaps.put(index, result);
            return result;
        }
    }

    public Bitmap getRoundBorderedCustomBack(Bitmap bitmap) {
        return getRoundBorderedBitmap(bitmap, getBorderWidth(bitmap.getHeight()), CardsParameters.cardsParameters.getBorderColor(), false);
    }

    int getBacksCount() {
        return backs.length;
    }

    Bitmap getRoundedBack(int i) {
        return roundedBacks.getRoundBorderedBitmapFromSheetByIndex(i);
    }

    Bitmap getRoundedGBBitmap(int i) {
        return roundedDecks.getRoundBorderedBitmapFromSheetByIndex(i);
    }

    private final RoundedIndexedBitmap roundedDecks = new RoundedIndexedBitmap(symbols, true);
    /**
     * Null in builds without card backs; getRoundedBack relies on it, so it may only be called
     * when IsCardBackPresent is true.
     */
    private final RoundedIndexedBitmap roundedBacks = BuildConfig.IsCardBackPresent ? new RoundedIndexedBitmap(backs, false) : null;

    private Bitmap getRoundBorderedBitmap(Bitmap source, int borderWidth, int borderColor, boolean tinted) {
        int width =  CardsParameters.cardsParameters.getCardWidth();
        int height = CardsParameters.cardsParameters.getCardHeight();
        Bitmap bm = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // Uses the shared dstRect field, not the parameter of the same name in
        // drawRoundBorderedBitmap.
        dstRect.set(0, 0, width, height);
        drawRoundBorderedBitmap(c, dstRect, source, 1, 1, 0, 0, borderWidth, CardsParameters.cardsParameters.getRoundingRadius(), borderColor, tinted);
        return bm;
    }

    /**
     * Reused by every draw call instead of being allocated each time; each call resets the paint
     * settings it relies on.
     */
    private final RectF roundRect = new RectF();
    private final Paint roundPaint = new Paint(); // paint that round corners
    private final PorterDuffXfermode roundXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN); // rounding mask
    private final Rect sheetRect = new Rect();
    private final Rect dstRect = new Rect();

    public void drawRoundBorderedBitmap(Canvas c, Rect dstRect, Bitmap source, int columns, int rows, int column, int row, int borderWidth, float roundingRadius, int borderColor, boolean tinted) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // Picks one cell from a columns-by-rows sheet. For a 400x1950 sheet with 4 columns and 13
        // rows, column 1 and row 9 give the rectangle 100,1350 to 200,1500.
        sheetRect.set(column*sourceWidth/columns, row*sourceHeight/rows, (column+1)*sourceWidth/columns, (row+1)*sourceHeight/rows);

        // round to white background
        roundPaint.setFilterBitmap(true);
        // Reset on every call because the thick border pass at the end leaves anti-aliasing on.
        roundPaint.setAntiAlias(false);

        roundPaint.setColor(0xffffffff);
        roundPaint.setStyle(Paint.Style.FILL);
        roundRect.set(dstRect);
        // The white rounded shape acts as a mask: SRC_IN then keeps source pixels only where it is
        // opaque, so the corners stay transparent.
        roundRect.inset(0.75f, 0.75f);
        c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);

        // round the bitmap
        roundPaint.setXfermode(roundXfermode);
        if (tinted)
            roundPaint.setColorFilter(CardsParameters.cardsParameters.getDeckBorderColorFilter());
        c.drawBitmap(source, sheetRect, dstRect, roundPaint);
        // Xfermode and colour filter are cleared before the border, so the border is drawn
        // normally and is never tinted.
        roundPaint.setXfermode(null);

        if (tinted)
            roundPaint.setColorFilter(null);
        // draw border
        roundPaint.setColor(borderColor);
        roundPaint.setStyle(Paint.Style.STROKE);

        if (borderWidth > 0) {
            // Moves the rectangle back out to 0.5 pixels inside dstRect for a hairline stroke; a
            // border width of 1 stops here.
            roundRect.inset(-0.25f, -0.25f);
            roundPaint.setStrokeWidth(0.95f);
            c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
        }
        if (borderWidth > 1) {
            // The next three strokes shift the hairline by one pixel horizontally, then
            // vertically, then return to the first position, which thickens the edge without
            // anti-aliasing.
            roundRect.inset(1, 0);
            c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundRect.inset(-1, 1);
            c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundRect.inset(0, -1);
            c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
            roundPaint.setAntiAlias(true);
            roundPaint.setStrokeWidth(borderWidth);
            // Moves the stroke so that its outer edge meets dstRect: for width 3, the inset is 1.0
            // on top of 0.5, so the stroke is centred 1.5 in and covers 0 to 3.
            float strokeInset = -0.5f + borderWidth/2.f;
            roundRect.inset(strokeInset, strokeInset);
            c.drawRoundRect(roundRect, roundingRadius, roundingRadius, roundPaint);
        }
    }

    /** A new bitmap of the source with its corners cut round at the radius (transparent). */
    public Bitmap cutCornersBitmap(Bitmap source, int radius) {
        Bitmap bm = MyBitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With the default opaque paint this draws a solid rounded mask over the whole bitmap,
        // which SRC_IN then fills with the source.
        c.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(source, 0, 0, paint);
        return bm;
    }

    public int getBorderWidth(int height) {
        // The border width steps with the card height: 450 and above gives 3, 270 to 449 gives 2,
        // and anything lower, such as 150, gives 1.
        if (height >= 450)
            return 3;
        else
        if (height >= 270)
            return 2;
        else
            return 1;
    }

}
