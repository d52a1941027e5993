package com.talsaVik.skulist;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talsaVik.skulist.row.RowDataProvider;

/**
 * Spaces the list rows. rowDataProvider must map the same adapter positions that the RecyclerView
 * uses.
 */
class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final RowDataProvider mRowDataProvider;
    private final int mHeaderGap;
    private final int mRowGap;

    public CardsWithHeadersDecoration(RowDataProvider rowDataProvider, int headerGap, int rowGap) {
        mRowDataProvider = rowDataProvider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);

        // Add header gap on top of header elements
        if (mRowDataProvider.getData(position).getRowType() == 0) {
            outRect.top = mHeaderGap;
        }

        // Add larger gap at the bottom of the list
        if (position == parent.getAdapter().getItemCount() - 1) {
            // For example, with 5 rows only position 4 gets headerGap below it; positions 0 to 3
            // get rowGap.
            outRect.bottom = mHeaderGap;
        } else {
            // by default add normal inner row margin
            outRect.bottom = mRowGap;
        }
    }
}
