/*
 * Holds the views of one list row and turns button clicks into adapter positions for the listener
 * given at construction. The listener is left to map that position back to row data; the delegates
 * then set text and enabled state on these fields.
 */
package com.lanlaRa.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.base.R;

/**
 * Class representing a view holder with the different elements of a row.
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    /**
     * Public so delegates can change its text and enabled state while binding.
     */
    public final Button button;
    final TextView title;
    final TextView description;
    final ImageView skuIcon;

    RowViewHolder(final View itemView, final OnButtonClickListener onButtonClickListener) {
        super(itemView);

        // The title is looked up with a different R class than the other three views.
        title = (TextView) itemView.findViewById(R.id.title);
        description = (TextView) itemView.findViewById(com.quameto.android.solitaire.klondike.R.id.description);
        skuIcon = (ImageView) itemView.findViewById(com.quameto.android.solitaire.klondike.R.id.sku_icon);
        button = (Button) itemView.findViewById(com.quameto.android.solitaire.klondike.R.id.state_button);
        // A row layout without this button gets no click handling.
        if (button != null) {
            button.setOnClickListener(v -> {
                // The position is read at click time, not bind time, so it follows items that have
                // moved. RecyclerView gives NO_POSITION (-1) for a row that is being removed.
                final int adapterPosition = getAdapterPosition();
                onButtonClickListener.onButtonClicked(adapterPosition);
            });
        }
    }

    /**
     * Interface to describe the actions triggered by clicking an item
     */
    public interface OnButtonClickListener {
        void onButtonClicked(int adapterPosition);
    }
}
