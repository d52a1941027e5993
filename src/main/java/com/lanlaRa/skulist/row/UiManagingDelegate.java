/*
 * Holds what all SKU row delegates share. Binding writes the description, puts the price on the
 * button and enables it; a click launches the billing flow through the provider's manager.
 * Subclasses call super first and then override the text or enabled state; they also report their
 * SKU type.
 */
package com.lanlaRa.skulist.row;

import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.lanlaRa.BillingProvider;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;

/**
 * Base class for delegates that bind a SKU row and handle its button clicks
 */
abstract class UiManagingDelegate {

    final BillingProvider mBillingProvider;

    UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.description.setText(data.getDescription());
        holder.button.setText(data.getPrice());
        // Row views are recycled, so the button is enabled again here; otherwise a button disabled
        // for an owned row could stay disabled on another row.
        holder.button.setEnabled(true);
    }

    public void onButtonClicked(SkuDetails details) {
        mBillingProvider.getBillingManager().launchBillingFlow(details);
    }

    public abstract String getType();

    void showAlreadyPurchasedToast() {
        // Uses the application context, so the toast does not depend on an attached activity.
        Context context = CardGameApplication.getAppContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, R.string.alert_already_purchased, duration);
        toast.show();
    }
}
