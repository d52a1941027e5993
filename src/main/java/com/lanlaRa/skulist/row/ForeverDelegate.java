/*
 * Binds the row for the one-time "forever" purchase. The base class sets the price text; this
 * class changes it to an owned label after purchase, disables the button when either ownership
 * applies, and shows a toast on click instead of starting a purchase when already owned.
 */
package com.lanlaRa.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.lanlaRa.BillingConstants;
import com.lanlaRa.BillingProvider;
import com.quameto.android.solitaire.klondike.R;

/**
 * {@link UiManagingDelegate} for the one-time "forever" purchase. The button is disabled after
 * the purchase or while a yearly subscription is active.
 */
public class ForeverDelegate extends UiManagingDelegate {

    /**
     * The SKU id that this delegate's row stands for.
     */
    public static final String SKU_ID = BillingConstants.SKU_FOREVER;

    public ForeverDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        if (mBillingProvider.isForeverPurchased()) {
            holder.button.setText(R.string.button_own);
        }
        // When a yearly subscription is active but no forever purchase exists, the button keeps
        // its price text but is disabled.
        holder.button.setEnabled(!mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed());
        holder.skuIcon.setImageResource(R.drawable.ic_shop_premuim);
    }

    @Override
    public void onButtonClicked(SkuDetails details) {
        // Null details skip the toast and go to the base launch.
        if (details != null && mBillingProvider.isForeverPurchased()) {
            showAlreadyPurchasedToast();
        } else {
            super.onButtonClicked(details);
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
