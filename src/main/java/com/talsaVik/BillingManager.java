/*
 * Wraps a Google Play BillingClient that connects when the object is built, keeps a list of
 * verified purchases, acknowledges any not yet acknowledged, and reports to two caller-supplied
 * listeners. After a successful setup it queries owned in-app items and, where supported,
 * subscriptions, merges both answers into one list and replaces the stored purchases with it.
 * Purchases the client delivers later are appended to that list. A purchase is kept only when its
 * signature verifies and its state is PURCHASED. When the merged query is empty and an activity is
 * registered, it asks for purchase history and forwards the first SKU of each record as historical
 * data.
 */
package com.talsaVik;

import android.app.Activity;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quameto.android.solitaires.CardGameApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    private static final String TAG = "BillingManager";

    /**
     * Overwritten by every constructor call, so it holds the most recently built instance;
     * getInstance returns null until one exists.
     */
    private static BillingManager mBillingManager;
    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final HistoricalInfoUpdateListener mHistoricalDataListener;
    /**
     * Holds verified, purchased items. Only a completed inventory query clears it, and this same
     * list object is what the updates listener receives.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Starts as an empty reference so get() returns null until setActivity is called; billing
     * flows and history lookups are skipped while no live activity is held.
     */
    private WeakReference<Activity> mActivityWeak = new WeakReference<>(null);

    public BillingManager(BillingUpdatesListener billingUpdatesListener,
                   HistoricalInfoUpdateListener historicalDataListener) {
        Log.d(TAG, "Creating Billing client.");
        mBillingManager = this;
        mBillingUpdatesListener = billingUpdatesListener;
        mHistoricalDataListener = historicalDataListener;
        // The client reports purchases to this object, has pending purchases enabled, and is
        // connected right away; its setup result reaches the updates listener through
        // startConnection.
        mBillingClient = BillingClient.newBuilder(CardGameApplication.getAppContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
        Log.d(TAG, "Starting setup.");
        startConnection();
    }

    /**
     * Setup a new activity weakReference for the lifetime of that activity
     */
    public void setActivity(Activity activity) {
        mActivityWeak = new WeakReference<>(activity);
    }

    public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int resultCode = billingResult.getResponseCode();
                // The listener hears every setup result, failures included; only OK goes on to the
                // inventory query.
                mBillingUpdatesListener.onBillingClientSetupFinished(resultCode);
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the UI.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A response other than OK, or an OK with a null list, is ignored without notifying the
        // listener. Otherwise each purchase is validated and appended, and the whole accumulated
        // list is reported, not only the new items.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
            }
        }
    }

    /**
     * Same processing as onPurchasesUpdated but without a response check; it runs right after
     * mPurchases has been cleared.
     */
    private void onPurchasesUpdatedLocal(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
    }

    /**
     * Interface to handle all billing events updates from BillingService to the main activity.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished(int resultCode);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Query purchase history from Google Play Billing
     */
    private void queryPurchasesHistory(@BillingClient.SkuType String skuType, PurchaseHistoryResponseListener listener) {
        // Results go to the given listener; the only callers pass this instance, so they arrive in
        // onPurchaseHistoryResponse.
        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Start a purchase flow
     */
    public void launchBillingFlow(SkuDetails skuDetails) {
        // With no live activity the request is dropped and neither listener is told.
        Activity activity = mActivityWeak.get();
        if (activity == null)
            return;

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            mBillingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Get the SKU details of the particular SKU IDs
     *
     * @param skuType      One of the SKU types {@link BillingClient.SkuType}
     * @param skuList      List of all the purchasable IDs
     * @param listener     To notify the caller once all SKU details have been fetched successfully
     *                     or not
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType String skuType, List<String> skuList,
                                         final SkuDetailsResponseListener listener) {
        // Runs at once when the client is ready; otherwise it reconnects and runs the query only
        // if that setup returns OK, so after a failed setup the listener is never called.
        executeServiceRequest(() -> {
                if (mBillingClient != null)
                    mBillingClient.querySkuDetailsAsync(
                            SkuDetailsParams.newBuilder()
                                    .setSkusList(skuList)
                                    .setType(skuType)
                                    .build(),
                            listener
                    );
        });
    }

    /**
     * Handle a new purchase
     *
     * @param purchase The newly purchased
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases failing verification or not in the PURCHASED state are dropped; a kept
        // purchase not yet acknowledged is acknowledged in the background after being added.
        if (verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "Got a verified purchase: " + purchase);
                mPurchases.add(purchase);
                if (!purchase.isAcknowledged()) {
                    acknowledgeNonConsumablePurchasesAsync(purchase);
                }
            }
        }
    }

    private void onQueryPurchasesFinished(List<Purchase> purchaseResult) {
        if (mBillingClient == null) {
            return;
        }

        Log.d(TAG, "Query inventory completed.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        // Clearing first makes the query result replace the list rather than extend what earlier
        // updates added.
        onPurchasesUpdatedLocal(purchaseResult);
    }

    /**
     * Acknowledge a purchase
     *
     * @param purchase The newly purchased
     */
    private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // The callback's result code is read and discarded; a purchase still unacknowledged is
        // sent for acknowledgment again the next time it passes through handlePurchase.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> billingResult.getResponseCode());
    }

    private boolean areSubscriptionsSupported() {
        // A synchronous check; any response other than OK counts as unsupported.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    private void queryPurchases() {
        // queryResult is reset before the lookups and set by whichever of them answers OK, so the
        // merged list replaces mPurchases only when at least one query succeeded.
        executeServiceRequest(() -> {
            queryResult = false;
            if (mBillingClient == null) {
                return;
            }
            long time = System.currentTimeMillis();
            List<Purchase> purchaseResult = new ArrayList<>();
            mBillingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP,
                    (result, list) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            purchaseResult.addAll(list);
                            queryResult = true;
                        }
                        // Subscriptions are queried from inside the in-app callback so both
                        // results collect in one list, in-app first. For example, in-app OK with
                        // one item and subscriptions failing gives a one-item list with
                        // queryResult true, so mPurchases becomes that single item.
                        if (areSubscriptionsSupported()) {
                            mBillingClient.queryPurchasesAsync(
                                    BillingClient.SkuType.SUBS,
                                    (subResult, listSubs) -> {
                                        if (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            purchaseResult.addAll(listSubs);
                                            queryResult = true;
                                        }
                                        afterPurchasesQueried(purchaseResult);
                                    }
                            );
                        } else {
                            afterPurchasesQueried(purchaseResult);
                        }
                    }
            );
        });
    }

    /**
     * Shared by queryPurchases and afterPurchasesQueried; true when the in-app or the subscription
     * query of the current round answered OK.
     */
    private boolean queryResult;

    private void afterPurchasesQueried(List<Purchase> result) {
        if (queryResult) {
            onQueryPurchasesFinished(result);
        }
        // History is requested whenever the merged list is empty and an activity is held, even
        // when both queries failed.
        if (mActivityWeak.get() != null && result.isEmpty()) {
            queryPurchasesHistory(BillingClient.SkuType.INAPP, this);
            if (areSubscriptionsSupported()) {
                queryPurchasesHistory(BillingClient.SkuType.SUBS, this);
            }
        }
    }

    /**
     * Start a connection to billing service client
     *
     * @param executeOnSuccess If the connection is successful, run Runnable
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        // A one-shot connect for executeServiceRequest: on a non-OK setup or a disconnect the
        // runnable is simply not run, and unlike startConnection the updates listener is not told.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Check if a service is already connected or else start a connection and execute it
     *
     * @param runnable If the connection is successful, run Runnable
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }

        // A ready client runs the request on the caller's thread; otherwise it runs later from the
        // setup callback.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // If billing service was disconnected, try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        // Sanity check that the placeholder public key has been replaced
        String base64Key = BillingConstants.BASE_64_ENCODED_PUBLIC_KEY;
        // While the key constant still contains the placeholder text this throws instead of
        // returning false, so every purchase check stops with an exception until a real key is
        // set.
        if (base64Key.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // Any throwable from decoding the key or checking the signature is reported as a
            // non-fatal error, and the purchase counts as invalid.
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Got an exception trying to validate a purchase", t);
            return false;
        }
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // Each record is reported with isHistory true and its first SKU, or null when the record
        // has no SKUs.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                mHistoricalDataListener.onHistoricalDataUpdated(
                        BillingManager.getSkuLegacy(purchase.getSkus()), true);
            }
        }
    }

    public static BillingManager getInstance() {
        return mBillingManager;
    }

    /**
     * For example, a list starting with "remove.ads.year" gives "remove.ads.year"; a null or empty
     * list gives null.
     */
    public static String getSkuLegacy(ArrayList<String> skus) {
        if (skus == null || skus.size() < 1) {
            return null;
        }

        return skus.get(0);
    }

    public interface HistoricalInfoUpdateListener {
        void onHistoricalDataUpdated(String sku, boolean isHistory);
    }

}
