/*
 * Shows a grid of cardset previews and lets the user pick one. onCreate fills the RecyclerView
 * with six shared placeholder tiles, then fillList replaces each tile on a background thread and
 * refreshes the grid after each one. When all six are done, fillList marks the adapter's list as
 * full so the selection marks can appear. A tap comes back through onItemSelected, which scrolls
 * to the tile, records it as the requested cardset in CardsetProvider and asks CardsetProvider to
 * load it. On every bind the adapter reads that requested index and the selected cardset from
 * CardsParameters. Each refresh goes through postAndNotifyAdapter, so it runs on the UI thread and
 * never during a layout pass.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardsetGrid extends AppCompatActivity implements RecyclerViewAdapter.OnItemSelected {
    // one group of 18 size-indexed entries per cardset position
    private static final int[] previewForResolution = new int[]{
            -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
            R.drawable.previewleg40x60, R.drawable.previewleg40x60, R.drawable.previewleg60x90, R.drawable.previewleg60x90,
            R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
            R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
            R.drawable.previewshp40x60, R.drawable.previewshp40x60, R.drawable.previewshp60x90, R.drawable.previewshp60x90,
            R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
            R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
            R.drawable.previewthn40x60, R.drawable.previewthn40x60, R.drawable.previewthn60x90, R.drawable.previewthn60x90,
            R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
            R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
            -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1
    };

    /**
     * Built in onCreate with a column count derived from the screen width and the tile width.
     */
    GridLayoutManager lLayout;
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 is handled: a non-cancelable, indeterminate dialog with the downloading
        // message; any other id gets null.
        switch(id) {
            case 0: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.downloading));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                return progressDialog;
            }
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_grid);
        Toolbar toolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        //DisplayMetrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each tile is three cards wide. Columns are screen width / 1.1 / tile width, truncated:
        // for a 1080-pixel screen and 100-pixel cards, 1080 / 1.1 ≈ 981.8, and 981.8 / 300 ≈ 3.27,
        // so there are 3 columns.
        int widthOfImage = CardsParameters.cardsParameters.getCardWidth()*3;

        List<RecyclerItemObject> rowListItem = getAllItemList();
        //layout
        lLayout = new GridLayoutManager(RecyclerCardsetGrid.this, (int)((metrics.widthPixels/1.1)/widthOfImage));

        RecyclerView rView = findViewById(R.id.recycler_view);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(lLayout);

        RecyclerViewAdapter rcAdapter = new RecyclerViewAdapter(rowListItem, this);
        rView.setAdapter(rcAdapter);
        // Must come after setAdapter, since the background thread reads the adapter back from the
        // RecyclerView when it finishes.
        fillList(rowListItem);
    }

    @Override
    public void onItemSelected(int index) {
        final RecyclerView rView = findViewById(R.id.recycler_view);
        // Posted so the scroll starts after pending layout; SNAP_TO_START brings the tapped tile
        // to the top edge rather than just into view.
        rView.post(() -> {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(CardGameApplication.getAppContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(index);
            rView.getLayoutManager().startSmoothScroll(smoothScroller);
        });

        // The request is recorded before the first refresh so that the tapped tile shows the
        // progress spinner while the cardset loads.
        CardsetProvider.setRequestedCardsetIndex(index);
        postAndNotifyAdapter(rView);

        // When the callback reports -1, the tapped index is stored as the selected cardset. Either
        // way the request is reset to -1 and the grid is rebound, so the spinner gives way to the
        // mark on whichever cardset is now selected.
        CardsetProvider.updateCurrentCardset(this, loadedIndex -> {
            if (loadedIndex == -1)
                CardsParameters.cardsParameters.setSelectedCardset(index);
            CardsetProvider.setRequestedCardsetIndex(-1);
            postAndNotifyAdapter(rView);
        });
    }

    private List<RecyclerItemObject> getAllItemList() {
        // The placeholder is the same size as a finished preview (card width * 3 by card height),
        // so tiles keep their size when the real bitmaps arrive.
        final Bitmap bm = MyBitmap.createBitmap(CardsParameters.cardsParameters.getCardWidth()*3, CardsParameters.cardsParameters.getCardHeight(), Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(this, R.drawable.ic_progress_wait, bm, 0.5f);
        final List<RecyclerItemObject> allItems = new ArrayList<>(6);
        // All six items share one placeholder bitmap. fillList replaces them by position, so this
        // count must match its loop.
        for (int i=0; i<6; i++)
            allItems.add(new RecyclerItemObject(bm));
        return allItems;
    }

    private void fillList(final List<RecyclerItemObject> rowListItem) {
        // Decoding and drawing run off the UI thread; each finished tile is pushed to the grid at
        // once rather than after all six.
        new Thread() {
            @Override
            public void run() {
                for (int i=0; i<6; i++) {
                    // Positions 1 to 4 come from the preview table; positions 0 and 5 are cut from
                    // full-deck sheets by createPreview.
                    if ((i>0) && (i<5)) {
                        // The table holds one group per position, indexed by the size index within
                        // the group. With the 18-entry groups the table is laid out in, size index
                        // 5 at position 2 reads entry 36 + 5 = 41, which is previewshp195x292. The
                        // first and last groups are never read here.
                        final int previewRes = previewForResolution[CardsParameters.cardsParameters.getSizeIndexByResolution() + CardsParameters.cardsParameters.getCardsetSizes() * i];
                        switch (previewRes) {
                            // A 195x292 preview is a strip of three cards, so it is treated as a
                            // 1-row by 3-column sheet and cells 0, 1 and 2 are redrawn with
                            // rounded borders. Smaller previews are decoded and shown as they are.
                            case R.drawable.previewleg195x292:
                            case R.drawable.previewthn195x292:
                            case R.drawable.previewshp195x292:
                            case R.drawable.previewxxl195x292:
                                rowListItem.set(i, new RecyclerItemObject(createPreviewParametrized(previewRes, new int[] {0, 0, 0}, new int[] {0, 1, 2}, 1, 3)));
                                break;
                            default:
                                rowListItem.set(i, new RecyclerItemObject(MyBitmap.decodeResource(getResources(), previewRes)));
                                break;
                        }
                    }
                    else
                        rowListItem.set(i, new RecyclerItemObject(createPreview(i)));
                    // One refresh per tile lets previews appear one by one.
                    postAndNotifyAdapter(findViewById(R.id.recycler_view));
                }

                final RecyclerView rView = findViewById(R.id.recycler_view);
                final RecyclerViewAdapter rcAdapter = (RecyclerViewAdapter) rView.getAdapter();

                // listFull is set only after every tile is replaced, and it is set inside the post
                // so that it changes on the UI thread together with the refresh.
                rView.post(() -> {
                    rcAdapter.setListFull(true);
                    rcAdapter.notifyDataSetChanged();
                });
            }
        }.start();
    }

    /**
     * Notifying a RecyclerView while it computes a layout throws IllegalStateException. When a
     * layout is in progress, the method re-posts itself and retries on a later pass of the message
     * loop until the notify can run.
     */
    private void postAndNotifyAdapter(RecyclerView rView) {
        rView.post(() -> {
            if (!rView.isComputingLayout()) {
                rView.getAdapter().notifyDataSetChanged();
            }
            else
                postAndNotifyAdapter(rView);
        });
    }

    private Bitmap createPreview(int index) {
        int id = 0;
        // Only positions 0 and 5 have a full-deck sheet; any other index yields null.
        switch (index) {
            case 0: id = R.drawable.sourcecardset300x450; break;
            case 5: id = R.drawable.largecardset300x450; break;
            default: return null;
        }

        // This takes three cards from a 4-column by 13-row full-deck sheet (a suit per column, a
        // rank per row): row 9 column 1, row 11 column 0, and row 12 column 2.
        return createPreviewParametrized(id, new int[]{9, 11, 12}, new int[]{1, 0, 2}, 13, 4);
    }

    /**
     * The sheet has rowCount rows and columnCount columns, so it is scaled to card width *
     * columnCount by card height * rowCount. Cell i is at rows[i], columns[i], and rows.length
     * cells are drawn side by side.
     */
    private Bitmap createPreviewParametrized(int id, int[] rows, int[] columns, int rowCount, int columnCount) {
        int width = CardsParameters.cardsParameters.getCardWidth();
        int height = CardsParameters.cardsParameters.getCardHeight();

        // The whole sheet is scaled so that each cell is exactly one card. For 100x150 cards and a
        // 13-row by 4-column sheet, it is decoded at 400x1950.
        Bitmap source = MyBitmap.decodeScaledResource(id, width*columnCount, height*rowCount);
        // On a decode failure a non-fatal report is sent and the shared empty bitmap is returned,
        // so the tile still gets an image.
        if (source == null) {
            AdWhirlUtil.NonFatalError.collectReport("unable to decode preview for cardset: " + id);
            return MyBitmap.emptyBitmap;
        }
        // The result is always three cards wide, matching the placeholder and the grid's column
        // calculation.
        Bitmap bm = MyBitmap.createBitmap(width*3, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        // The border width follows the card height, for example 1 pixel for 150-pixel-high cards.
        int borderWidth = RoundedBitmap.roundedBitmap.getBorderWidth(height);
        float roundingRadius = CardsParameters.cardsParameters.getRoundingRadius();
        Rect bwRect = new Rect();
        for (int i = 0; i<rows.length; ++i) {
            // Cell i is drawn i card widths from the left, so three cells fill the strip edge to
            // edge.
            bwRect.set(i * width, 0, (i + 1) * width, height);
            // A fixed grey border is used here rather than the user's border colour, and tinting
            // is off, so previews ignore the deck colour filter.
            RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(c, bwRect, source, columnCount, rowCount, columns[i], rows[i], borderWidth, roundingRadius, 0xFFC8C8C8, false);
        }
        return bm;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gives the activity a fade when leaving it.
        overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the download activity refreshes the grid, so cardsets that have just
        // been fetched can show their state.
        if (requestCode == DownloadFile.REQUEST_CODE)
            postAndNotifyAdapter( findViewById(R.id.recycler_view));
    }
}
