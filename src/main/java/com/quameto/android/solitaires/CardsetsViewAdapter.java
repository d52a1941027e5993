/*
 * Binds each row of the cardset list. It shows the row's preview image: the item's own bitmap for
 * positions 0 and 5, and for every other position a size-specific preview downloaded with Picasso,
 * with a spinner shown while it loads. It then marks the row as selected, pending or plain, using
 * the shared state in CardsParameters and CardsetProvider.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quameto.android.solitaire.klondike.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Adapter showing the cardset previews and marking the selected or requested cardset.
 */
class CardsetsViewAdapter extends RecyclerViewAdapter {
    /**
     * Both colors are resolved once, when the adapter is constructed.
     */
    final int backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
    final int backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);

    CardsetsViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected onItemSelectedListener) {
        super(itemList, onItemSelectedListener);
    }

    /**
     * Ids and view types both equal the position, so each row has its own view type and
     * RecyclerView only reuses a holder for the same position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolders holder, final int position) {
        final CardsParameters cp = CardsParameters.cardsParameters;
        final int selectedCardset = cp.getSelectedCardset();
        final int requestedIndex = CardsetProvider.getRequestedCardsetIndex();
        holder.image.setAdjustViewBounds(true);
        Bitmap image = itemList.get(position).getImage();
        // Positions 0 and 5 show the bitmap stored in the item instead of downloading a preview.
        if (position == 0 || position == 5) {
            holder.image.setImageBitmap(image);
        } else {
            holder.processingProgress.setVisibility(View.VISIBLE);
            // The URL is the cardset's base URL plus "preview" and the card size. For a 60x90 card
            // it ends in "preview60x90.png" and is resized to 180x90, three card widths by one
            // card height. The error drawable uses the same size.
            Picasso.get()
                    .load(D.cardsetURLForType[position]
                            + "preview" + cp.getCardWidth() + "x" + cp.getCardHeight() + ".png")
                    .error(drawErrorDrawable(cp.getCardWidth() * 3, cp.getCardHeight()))
                    .resize(cp.getCardWidth() * 3, cp.getCardHeight())
                    .into(holder.image, new Callback() {
                        // The spinner is hidden on both success and failure, so it never stays
                        // visible after a load attempt.
                        @Override
                        public void onSuccess() {
                            holder.processingProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.processingProgress.setVisibility(View.GONE);
                        }
                    });
        }
        holder.name.setText(itemList.get(position).getName());

        // Selection marks are drawn only when listFull is set. Otherwise every row looks
        // deselected.
        if (listFull) {
            // A requested cardset that is not yet the selected one shows a spinner instead of the
            // check mark. A requestedIndex of -1 means there is no pending request.
            if (position == requestedIndex && selectedCardset != requestedIndex && requestedIndex > -1) {
                holder.processingProgress.setVisibility(View.VISIBLE);
                holder.markImage.setVisibility(View.GONE);
                holder.containerView.setCardBackgroundColor(backColorDeselected);
            } else if (position == selectedCardset && requestedIndex == -1) {
                holder.processingProgress.setVisibility(View.GONE);
                holder.markImage.setVisibility(View.VISIBLE);
                Drawable markImage = holder.markImage.getDrawable();
                if (markImage instanceof Animatable)
                    ((Animatable) markImage).start();
                holder.containerView.setCardBackgroundColor(backColorSelected);
            } else {
                holder.markImage.setVisibility(View.GONE);
                holder.containerView.setCardBackgroundColor(backColorDeselected);
            }
        } else {
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        }
    }
}
