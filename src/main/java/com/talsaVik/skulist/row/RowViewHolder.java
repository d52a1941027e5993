/*
 * Holds the views of one store-list row and passes clicks on its button to a listener with the
 * row's adapter position. Header and item rows share this holder, and any view missing from a
 * layout stays null.
 */
package com.talsaVik.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.klondike.R;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }

   public final Button button;
   final ImageView skuIcon;
    final TextView title;
    final TextView description;

    RowViewHolder(View itemView, OnButtonClickListener listener) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        skuIcon = itemView.findViewById(R.id.sku_icon);
        // header rows may have no button
        button = itemView.findViewById(R.id.state_button);
        // Only layouts with a state button get a click handler; the position is read at click
        // time, so it follows rows moved in the adapter.
        if (button != null) {
            button.setOnClickListener(view -> listener.onButtonClicked(getAdapterPosition()));
        }
    }
}
