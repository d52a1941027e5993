/*
 * Looks up the views of one picker tile once, so that binding a row only has to fill them. Taps go
 * back by position: on the tile to the adapter, and on the credits to the hosting activity when it
 * is a RecyclerBackgroundsGrid.
 */
package com.quameto.android.solitaires;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quameto.android.solitaire.klondike.R;

/**
 * Holds the views of one picker tile. A tap on the tile selects it; a tap on its credits opens
 * their link (backgrounds only).
 */
class RecyclerViewHolders extends RecyclerView.ViewHolder {
    final CardView containerView;
    final ImageView image;
    final TextView name;
    final View creditsLayout;
    final TextView credits;
    final CircularProgressIndicator processingProgress;
    final ImageView markImage;

    RecyclerViewHolders(View itemView, RecyclerViewAdapter adapter) {
        super(itemView);
        containerView = itemView.findViewById(R.id.containerView);
        image = itemView.findViewById(R.id.image);
        name = itemView.findViewById(R.id.name);
        creditsLayout = itemView.findViewById(R.id.creditsLayout);
        credits = itemView.findViewById(R.id.credits);
        processingProgress = itemView.findViewById(R.id.processingProgress);
        markImage = itemView.findViewById(R.id.markImage);
        // The position is read when the tap happens, not when the holder is created, so a recycled
        // holder reports the row it currently shows.
        itemView.setOnClickListener(v -> adapter.onItemSelected(getAdapterPosition()));
        // Every tile layout must contain creditsLayout, because the listener is set on it without
        // a null check.
        creditsLayout.setOnClickListener(v -> {
            // Under any other host context the credits tap does nothing.
            if (v.getContext() instanceof RecyclerBackgroundsGrid)
                ((RecyclerBackgroundsGrid) v.getContext()).onItemLinkSelected(getAdapterPosition());
        });
    }
}
