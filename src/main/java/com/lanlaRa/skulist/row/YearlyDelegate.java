/*
 * Binds the yearly subscription row. The button is disabled while either ownership applies. When
 * subscribed, the button shows an owned label and the description gets a renewal line dated 365
 * days after the stored subscription time. A click starts the purchase flow only when details are
 * present.
 */
package com.lanlaRa.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.lanlaRa.BillingProvider;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * {@link UiManagingDelegate} for identifying yearly subscriptions
 */
public class YearlyDelegate extends UiManagingDelegate {

    public YearlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);

        // Uses the same rule as the forever row, so owning either one disables both offers.
        holder.button.setEnabled(!mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed());
        if (mBillingProvider.isYearlySubscribed()) {
            holder.button.setText(R.string.button_own);
            // Appends to the description the base class has just set, so this must run after
            // super.
            holder.description.setText(
                    String.format("%s\n%s %s",
                            holder.description.getText(),
                            CardGameApplication.getAppContext().getString(R.string.shop_renewal),
                            endSubsDate(mBillingProvider.getSubscriptionTime())));
        }
        holder.skuIcon.setImageResource(R.drawable.ic_shop_subscription);
    }

    /**
     * Treats subscriptionTime as epoch milliseconds and adds 365 calendar days. When that span
     * includes a 29 February, the result falls one day before the anniversary. The date is
     * formatted in MEDIUM style for the default locale.
     */
    private String endSubsDate(long subscriptionTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(subscriptionTime));
        calendar.add(Calendar.DATE, 365);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    @Override
    public void onButtonClicked(SkuDetails details) {
        // Null details do nothing: no purchase flow and no toast.
        if (details == null) {
            // Do nothing
        } else {
            mBillingProvider.getBillingManager().launchBillingFlow(details);
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }
}
