/*
 * Binds the monthly subscription row, disabling its button whenever any premium option is owned.
 * While the monthly plan is active the button shows the owned label and a renewal date, one
 * calendar month after the stored subscription time, is appended to the description. Clicks with
 * null details are ignored; otherwise the billing flow starts.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MonthlyDelegate extends UiManagingDelegate {

    public MonthlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);

        holder.button.setEnabled(
                !mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed() &&
                        !mBillingProvider.isMonthlySubscribed()
        );

        // super has already set the description, so this appends a renewal line to the product
        // text rather than replacing it.
        if (mBillingProvider.isMonthlySubscribed()) {
            holder.button.setText(R.string.button_own);
            holder.description.setText(String.format("%s\n%s %s",
                    holder.description.getText(),
                    CardGameApplication.getAppContext().getString(R.string.shop_renewal),
                    endSubsDate(mBillingProvider.getSubscriptionTime())
            ));
        }
        holder.skuIcon.setImageResource(R.drawable.ic_shop_subscription);
    }

    private String endSubsDate(long time) {
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // Calendar clamps to the end of the month: a subscription time on 31 January yields 28 or
        // 29 February.
        c.add(Calendar.MONTH, 1);
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(c.getTime());
    }

    @Override
    public void onButtonClicked(SkuDetails skuDetails) {
        if (skuDetails != null)
            mBillingProvider.getBillingManager().launchBillingFlow(skuDetails);
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }
}
