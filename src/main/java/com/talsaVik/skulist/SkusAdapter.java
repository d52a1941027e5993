/*
 * Feeds a RecyclerView the shop's rows: it holds a list of SkuRowData and hands view creation and
 * binding to a UiManager, which setUiManager must supply before the list is shown. updateData
 * swaps in a whole new list and redraws every row. Each row's view type is its row type, so the
 * UiManager picks the layout for headers and products.
 */
package com.talsaVik.skulist;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsaVik.skulist.row.RowDataProvider;
import com.talsaVik.skulist.row.RowViewHolder;
import com.talsaVik.skulist.row.SkuRowData;
import com.talsaVik.skulist.row.UiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the shop list: headers and products, made and bound by the UiManager.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> implements RowDataProvider {
    /**
     * Every create and bind call goes through this, so it must be set before the RecyclerView asks
     * for views.
     */
    private UiManager uiManager;
    /**
     * Starts empty so getItemCount is 0 before the first updateData.
     */
    private List<SkuRowData> listData = new ArrayList<>();

    void setUiManager(UiManager uiManager) {
        this.uiManager = uiManager;
    }

    /**
     * The given list is held as it is and every row is rebound, since no diff of old and new rows
     * is made.
     */
    void updateData(List<SkuRowData> data) {
        listData = data;
        notifyDataSetChanged();
    }

    /** The row at the position, or null outside the list. */
    @Override
    public SkuRowData getData(int position) {
        // With three rows, -1 and 3 both give null.
        return position >= 0 && position < listData.size() ? listData.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return listData.get(position).getRowType();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return uiManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        uiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }
}
