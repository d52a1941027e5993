package com.lanlaRa.skulist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlaRa.skulist.row.RowDataProvider;

/**
 * Adds custom margin between items displayed by this recycler view - <p>
 * - headers get a top margin <br>
 * - last element gets the header gap as its bottom margin
 * <p>
 */
class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final int mHeaderGap;
    private final int mRowGap;
    private final RowDataProvider mRowDataProvider;

    /**
     * @param rowDataProvider The provider of the rows
     * @param headerGap       Margin between an element and a header
     * @param rowGap          Margin between elements
     */
    public CardsWithHeadersDecoration(RowDataProvider rowDataProvider, int headerGap, int rowGap) {
        mRowDataProvider = rowDataProvider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    /**
     * A header adds headerGap above itself. Every row adds rowGap below, except the last, which
     * gets headerGap. For example, header, item, item with gaps 24 and 8 give tops 24, 0, 0 and
     * bottoms 8, 8, 24.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // row type 0: header
        if (mRowDataProvider.getData(position).getRowType() == 0) {
            outRect.top = mHeaderGap;
        }

        if (position == parent.getAdapter().getItemCount() - 1) {
            // last view gets the header gap as bottom margin.
            outRect.bottom = mHeaderGap;
        } else {
            // other views have default bottom margin (gap between items).
            outRect.bottom = mRowGap;
        }
    }
}
