/*
 * Creates and binds row holders for the store list and handles their button clicks. Row type 0
 * inflates the header layout and any other type the item layout. Binding sets the title on every
 * row and hands item rows to the UiDelegatesFactory, which also receives clicks with the
 * SkuDetails looked up from the RowDataProvider by position.
 */
package com.talsaVik.skulist.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.klondike.R;

public class UiManager implements RowViewHolder.OnButtonClickListener {
    private final RowDataProvider mRowDataProvider;
    private final UiDelegatesFactory mDelegatesFactory;

    public UiManager(RowDataProvider provider, BillingProvider billingProvider) {
        mRowDataProvider = provider;
        // The factory built here is the one AcquireFragment reads its SKU lists from.
        mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return mDelegatesFactory;
    }

    public final RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowType) {
        RowViewHolder viewHolder = null;
        // row type 0 is a header
        if (rowType == 0) {
            View subsHeader =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sku_details_row_header,
                            viewGroup, false);
            viewHolder = new RowViewHolder(subsHeader, this);
        }
        else {
            View sku =
                    LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sku_details_row,
                            viewGroup, false);
            viewHolder = new RowViewHolder(sku, this);
        }

        return viewHolder;
    }

    public void onBindViewHolder(SkuRowData skuRowData, RowViewHolder rowViewHolder) {
        // A null row leaves the holder unchanged.
        if (skuRowData != null) {
            rowViewHolder.title.setText(skuRowData.getTitle());

            if (skuRowData.getRowType() != 0) {
                mDelegatesFactory.onBindViewHolder(skuRowData, rowViewHolder);
            }
        }
    }

    @Override
    public void onButtonClicked(int position) {
        SkuRowData data = mRowDataProvider.getData(position);
        SkuDetails details = data.getSkuDetails();
        // Clicks on rows whose data has no SkuDetails are ignored.
        if (details != null) {
            mDelegatesFactory.onButtonClicked(details);
        }
    }
}
