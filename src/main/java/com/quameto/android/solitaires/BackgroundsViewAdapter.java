/*
 * Binds the rows of a background picker, one per background option, and marks which one is in use.
 * Rows 0 to 3 show local previews, either a stored image or a generated solid-color swatch, while
 * later rows fetch a preview through Picasso, resize and center-crop it, and round its corners
 * with RoundedCornersTransform. After the image is set, each bind compares the row's shown name
 * with the selected and requested names from BackgroundsProvider to pick one of three visual
 * states.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import com.quameto.android.solitaire.klondike.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

class BackgroundsViewAdapter extends RecyclerViewAdapter {
    /**
     * Card colors are resolved once here and reused on every bind.
     */
    final int backColorDeselected;
    final int backColorSelected;

    BackgroundsViewAdapter(List<RecyclerItemObject> listItems, OnItemSelected callback) {
        super(listItems, callback);
        backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
        backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as view type gives each row its own type, so RecyclerView only reuses
        // a holder for the same position.
        return position;
    }


    @Override
    public void onBindViewHolder(final RecyclerViewHolders holder, final int position) {

        String prefsBackgroundName = BackgroundsProvider.getSelectedName();
        String requestedBackgroundName = BackgroundsProvider.getRequestedName();

        holder.image.setAdjustViewBounds(true);
        Bitmap image = itemList.get(position).getImage();

        if (position == 0 || position == 2 || position == 3) { /*custom or built-in pattern background*/
            holder.image.setImageBitmap(image);
            displayName(holder, itemList.get(position).getName(), "", "");
        } else if (position == 1) { /*solid color background*/
            holder.image.setImageBitmap(RoundedBitmap.roundedBitmap.cutCornersBitmap(
                    BackgroundsProvider.createSolidPreview(), BackgroundsProvider.cornersRadius));
            displayName(holder, itemList.get(position).getName(), "", "");
        } else {
            // The spinner stays up until Picasso reports success or error; on error the name and
            // credits are left as they were.
            holder.processingProgress.setVisibility(View.VISIBLE);
            // backgroundsSet is read by adapter position, so its order must match itemList.
            final BackgroundsProvider.BackgroundEntry entry = BackgroundsProvider.backgroundsSet.get
                    (position);
            Picasso.get().
                    load(entry.rootUrl + entry.preview).
                    error(drawErrorDrawable(BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight)).
                    resize(BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight).
                    centerCrop().
                    transform(new RoundedCornersTransform()).
                    into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            displayName(holder, entry.title, entry.credits, entry.creditsLink);
                            holder.processingProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.processingProgress.setVisibility(View.GONE);
                        }
                    });
        }
        // For remote rows the name is set by the load callback, so this check sees whatever text
        // the holder already shows. A non-empty requested name that differs from the saved one
        // means a switch is pending: spinner on, no check mark.
        if (listFull && holder.name.getText().equals(requestedBackgroundName) &&
                !prefsBackgroundName.equals(requestedBackgroundName) && !requestedBackgroundName.isEmpty()) {
            holder.processingProgress.setVisibility(View.VISIBLE);
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        } else if (listFull && holder.name.getText().equals(prefsBackgroundName)) {
            holder.processingProgress.setVisibility(View.GONE);
            holder.markImage.setVisibility(View.VISIBLE);
            Drawable drawable = holder.markImage.getDrawable();
            if (drawable instanceof Animatable)
                ((Animatable) drawable).start();
            holder.containerView.setCardBackgroundColor(backColorSelected);
        } else {
            holder.processingProgress.setVisibility(View.GONE);
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        }
    }


    private void displayName(RecyclerViewHolders holder, String title, String credits, String creditsLink) {
        // An empty title leaves the previous name and its visibility as they were.
        if (!title.isEmpty()) {
            holder.name.setText(title);
            holder.name.setVisibility(View.VISIBLE);
        }
        if (credits != null && !credits.isEmpty()) {
            holder.credits.setText(credits);
            // The underline is only ever added here, and only when a credits link exists.
            if (creditsLink != null && !creditsLink.isEmpty())
                holder.credits.setPaintFlags(holder.credits.getPaintFlags() |
                        Paint.UNDERLINE_TEXT_FLAG);
            holder.creditsLayout.setVisibility(View.VISIBLE);
        }
    }

    public class RoundedCornersTransform implements Transformation {

        @NonNull
        @Override
        public Bitmap transform(@NonNull Bitmap source) {
            Bitmap bitmap = RoundedBitmap.roundedBitmap.cutCornersBitmap(
                    source, BackgroundsProvider.cornersRadius);
            // The source is recycled once the rounded copy is made, so it must not be used
            // afterwards.
            source.recycle();
            return bitmap;
        }

        @NonNull
        @Override
        public String key() {
            // Picasso uses this key to tell cached results apart, so with a fixed key a different
            // corner radius would not get its own cache entry.
            return "rounded_corners";
        }
    }

}
