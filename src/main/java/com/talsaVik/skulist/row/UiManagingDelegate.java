/*
 * Base for product-row delegates, holding the billing provider they share. onBindViewHolder sets
 * the description and price label and enables the button; subclasses call it first and then
 * override the label and enabled state. The default click launches the billing flow with whatever
 * details it receives.
 */
package com.talsaVik.skulist.row;

import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;

abstract class UiManagingDelegate {
    final BillingProvider mBillingProvider;

     UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.description.setText(data.getDescription());
        holder.button.setText(data.getPrice());
        holder.button.setEnabled(true);

    }

    public abstract String getType();

    public void onButtonClicked(SkuDetails skuDetails) {
        mBillingProvider.getBillingManager().launchBillingFlow(skuDetails);
    }

    void showAlreadyPurchasedToast() {
        // Uses the application context, so the toast needs no activity.
        Toast.makeText(CardGameApplication.getAppContext(), R.string.alert_already_purchased,
                Toast.LENGTH_SHORT).show();
    }
}
