/*
 * Binds the one-time forever purchase row: the button shows the owned label once bought, and is
 * disabled when the forever item, a yearly or a monthly subscription is already owned. A click on
 * an owned item only shows a toast; otherwise the base class starts the billing flow. getType
 * marks it as an in-app product.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingConstants;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.klondike.R;

public class ForeverDelegate extends UiManagingDelegate {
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
        // Replaces the base class's unconditional enable.
        holder.button.setEnabled(
                !mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed() &&
                        !mBillingProvider.isMonthlySubscribed()
        );
        holder.skuIcon.setImageResource(R.drawable.ic_shop_premuim);
    }

    @Override
    public void onButtonClicked(SkuDetails skuDetails) {
        if (skuDetails != null && mBillingProvider.isForeverPurchased()) {
            showAlreadyPurchasedToast();
        } else {
            super.onButtonClicked(skuDetails);
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
