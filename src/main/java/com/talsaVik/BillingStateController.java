/*
 * Keeps the app's ad-removal entitlement state in a lazily created singleton and turns billing
 * callbacks into local broadcasts. Its UpdateListener, handed to the billing manager, rebuilds
 * three flags (forever, monthly, yearly) from each reported purchase list, records a
 * subscription's purchase time, then broadcasts that purchases changed. Setup results are
 * rebroadcast with their response code as an extra. The rest of the app reads the flags and time
 * through getters.
 */
package com.talsaVik;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.talsaVik.skulist.row.ForeverDelegate;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.List;

public class BillingStateController {
    private static final String ACTION_BILLING_MANAGER_SETUP_FINISHED = "com.quameto.solitaire.billing.setup.finished";
    private static final String ACTION_BILLING_MANAGER_PURCHASES_UPDATED = "com.quameto.solitaire.billing.purchases.updated";
    private static final String SKU_ID_ADS_FREE_YEAR = "remove.ads.year";
    private static final String SKU_ID_ADS_FREE_MONTH = "remove.ads.month";

    private final UpdateListener mUpdateListener;

    private boolean mForever;
    private boolean mMonthly;
    private boolean mYearly;

    /**
     * Purchase time of the last monthly or yearly purchase in list order; it is not reset when the
     * flags are cleared, so it keeps its earlier value when a list holds no subscription.
     */
    private long purchaseTime;

    private static BillingStateController billingStateController;

    private BillingStateController() {
        mUpdateListener = new UpdateListener();
    }

    /**
     * Built on the first call, and the same instance is returned afterwards.
     */
    public static BillingStateController getInstance() {
        if (billingStateController == null) {
            billingStateController = new BillingStateController();
        }

        return billingStateController;
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }


    class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {
        }

        @Override
        public void onBillingClientSetupFinished(int resultCode) {
            broadcastBillingManagerSetupFinished(resultCode);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Flags are cleared before the scan so each call reflects only the given list; for
            // example, a list holding only the monthly SKU leaves mMonthly true and the other two
            // false.
            mYearly = false;
            mMonthly = false;
            mForever = false;

            for (Purchase purchase : purchases) {
                // Only each purchase's first SKU is compared with the three known IDs; purchases
                // matching none of them change nothing.
                String sku = BillingManager.getSkuLegacy(purchase.getSkus());
                if (SKU_ID_ADS_FREE_YEAR.equals(sku)) {
                    Log.d("MainViewController", "You are Yearly subscribed! Congratulations!!!");
                    purchaseTime = purchase.getPurchaseTime();
                    mYearly = true;
                } else if (SKU_ID_ADS_FREE_MONTH.equals(sku)) {
                    Log.d("MainViewController", "You are Monthly subscribed! Congratulations!!!");
                    purchaseTime = purchase.getPurchaseTime();
                    mMonthly = true;
                } else if (ForeverDelegate.SKU_ID.equals(sku)) {
                    Log.d("MainViewController", "You are Premium! Congratulations!!!");
                    mForever = true;
                }
            }

            broadcastPurchasesUpdated();
        }
    }

    private void broadcastBillingManagerSetupFinished(int resultCode) {
        Intent intent = new Intent(ACTION_BILLING_MANAGER_SETUP_FINISHED);
        // Receivers read the billing response code from the "result_code" extra.
        intent.putExtra("result_code", resultCode);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void broadcastPurchasesUpdated() {
        // Carries no data; receivers read the new state through the getters.
        Intent intent = new Intent(ACTION_BILLING_MANAGER_PURCHASES_UPDATED);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    public long getSubscriptionTime() {
        return purchaseTime;
    }

    public boolean isForeverPurchased() {
        return mForever;
    }

    public boolean isMonthlySubscribed() {
        return mMonthly;
    }

    public boolean isYearlySubscribed() {
        return mYearly;
    }
}
