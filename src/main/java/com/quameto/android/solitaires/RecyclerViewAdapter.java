/*
 * Binds preview items to card views and shows the selection state of each one. Each bind compares
 * the position with the selected cardset in CardsParameters and the requested index in
 * CardsetProvider, and shows one of three looks: loading spinner, check mark, or plain. Until
 * setListFull(true) is called, every item is drawn plain. Item choices made in the views go
 * through onItemSelected to the listener that was given when the adapter was built.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.klondike.R;

import java.util.List;

class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {
    final List<RecyclerItemObject> itemList;
    private final OnItemSelected listener;
    /**
     * Both colours are resolved once, when the adapter is built.
     */
    final int backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
    final int backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);
    /**
     * While false, placeholders are still being replaced, so no spinner or mark is shown.
     */
    boolean listFull = false;

    RecyclerViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected listener){
        this.itemList = itemList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerViewHolders onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list, null);
        return new RecyclerViewHolders(layoutView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolders holders, int position){
        final int selected = CardsParameters.cardsParameters.getSelectedCardset();
        final int requested = CardsetProvider.getRequestedCardsetIndex();

        final Bitmap bitmap = itemList.get(position).getImage();
        holders.image.setImageBitmap(bitmap);

        holders.name.setText(itemList.get(position).getName());
        // Spinner state: a request is pending for this position and that cardset is not already
        // the selected one. For example, with selected 2 and requested 4, position 4 shows the
        // spinner and position 2 is drawn plain.
        if (listFull && (position == requested) && (selected != requested) && (requested > -1)) {
            holders.processingProgress.setVisibility(View.VISIBLE);
            holders.markImage.setVisibility(View.GONE);
            holders.containerView.setCardBackgroundColor(backColorDeselected);
        }
        else {
            // The mark only shows when no request is pending (requested is -1), so during a load
            // the old selection is not highlighted.
            if (listFull && (position == selected) && (requested == -1)) {
                holders.processingProgress.setVisibility(View.GONE);
                holders.markImage.setVisibility(View.VISIBLE);
                final Drawable markDrawable = holders.markImage.getDrawable();
                // The mark is started on each bind if its drawable is animated; static drawables
                // are shown as they are.
                if (markDrawable instanceof Animatable) {
                    ((Animatable) markDrawable).start();
                }
                holders.containerView.setCardBackgroundColor(backColorSelected);
            } else {
                holders.processingProgress.setVisibility(View.GONE);
                holders.markImage.setVisibility(View.GONE);
                holders.containerView.setCardBackgroundColor(backColorDeselected);
            }
        }
    }

    @Override
    public int getItemCount(){
        return this.itemList.size();
    }

    interface OnItemSelected {
        void onItemSelected(int index);
    }

    /**
     * Called from the view holders, which receive the adapter in onCreateViewHolder; it forwards
     * the position unchanged to the activity's listener.
     */
    void onItemSelected(int position) {
        listener.onItemSelected(position);
    }

    public void setListFull(boolean listFull) {
        this.listFull = listFull;
    }

    /** A w x h tile with the error mark in its centre, shown when a preview cannot be loaded. */
    Drawable drawErrorDrawable(int width, int height) {
        final Context context = CardGameApplication.getAppContext();
        final Bitmap bitmap = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(context, R.drawable.ic_close, bitmap, 0.5f);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
