/*
 * Works out whether the user holds an active paid purchase or subscription by combining a stored
 * preference flag with results from the billing code. A lazily created singleton sets its state
 * from preferences and starts a BillingManager that reports purchase history back through
 * onHistoricalDataUpdated. It also listens for a local broadcast that copies the three purchase
 * flags from BillingStateController and re-resolves the state. getPurchasesState returns the
 * resolved code (0 purchased, 3 free, 1 or 2 mismatches), records analytics user properties and
 * keeps a preference bitmask of mismatch codes seen.
 */
package com.talsaVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaires.CardGameApplication;
import com.quameto.android.solitaires.DeviceEnvironment;

public class UserPurchasesState implements BillingManager.HistoricalInfoUpdateListener {

    private static UserPurchasesState _userPurchasesState;

    private final String TAG = "Purchases";

    private final BillingStateController billingStateController;

    private final int AFTER_LOCAL_PURCHASE_STATE = 2;
    private final int AFTER_HISTORY_PURCHASE_STATE = 3;

    private int currentState = -1;
    private int currentStateByPrefs = -1;

    private boolean isForeverPurchased = false;
    private boolean isMonthlySubscribed = false;
    private boolean isYearlySubscribed = false;

    /**
     * The first call runs the constructor, so it also registers the broadcast receiver and creates
     * the BillingManager.
     */
    public static UserPurchasesState getInstance() {
        if (_userPurchasesState == null) {
            _userPurchasesState = new UserPurchasesState();
        }
        return _userPurchasesState;
    }

    private UserPurchasesState() {
        billingStateController = BillingStateController.getInstance();
        BroadcastReceiver billingUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isForeverPurchased = billingStateController.isForeverPurchased();
                isYearlySubscribed = billingStateController.isYearlySubscribed();
                isMonthlySubscribed = billingStateController.isMonthlySubscribed();
                restoreStateFromPrefs();
                // Each broadcast reloads the preference state before resolving, so the result
                // depends only on the flag stored so far and the three fresh billing flags.
                resolvePurchasedState(AFTER_LOCAL_PURCHASE_STATE, null);
            }
        };
        CardGameApplication.getLbm().registerReceiver(billingUpdated,
                new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));

        restoreStateFromPrefs();
        new BillingManager(billingStateController.getUpdateListener(), this);
    }

    /**
     * Both fields get the same value here: a stored count above 0 gives 0, and a missing or 0
     * value gives 3.
     */
    private void restoreStateFromPrefs() {
        currentStateByPrefs = -1;
        currentState = -1;
        // Determine our current state
        int klondikeVal = CardGameApplication.getAppPrefs().getInt("klondikesolExists", 0);
        if (klondikeVal > 0) {
            // already purchased
            currentStateByPrefs = 0;
            currentState = currentStateByPrefs;
        } else {
            // free
            currentStateByPrefs = 3;
            currentState = currentStateByPrefs;
        }

    }
    /**
     * For a local update, any true flag gives 0 and writes the preference so later restores also
     * give 0. Otherwise, a stored purchase with no current flag gives 2, and no stored purchase
     * gives 3. For a history update, state 1 is set only when preferences recorded a purchase but
     * local resolution has not reached 0. The flag matching the reported SKU is then cleared.
     */
    private void resolvePurchasedState(int fromState, String historySku) {
        switch (fromState) {
            case AFTER_LOCAL_PURCHASE_STATE: {
                if (isForeverPurchased || isYearlySubscribed || isMonthlySubscribed) {
                    currentState = 0;
                    CardGameApplication.getAppPrefsEditor().putInt("klondikesolExists", 1).apply();
                } else {
                    if(currentStateByPrefs == 0) {
                        //purchased earlier
                        currentState = AFTER_LOCAL_PURCHASE_STATE;
                    } else {
                        currentState = AFTER_HISTORY_PURCHASE_STATE;
                    }
                }
            }
            break;
            case AFTER_HISTORY_PURCHASE_STATE: {
                if (currentStateByPrefs == 0 && currentState != 0) {
                    currentState = 1;
                    if(BillingConstants.SKU_FOREVER.equals(historySku)) {
                        isForeverPurchased = false;
                    }
                    if("remove.ads.year".equals(historySku)) {
                        isYearlySubscribed = false;
                    }
                    if("remove.ads.month".equals(historySku)) {
                        isMonthlySubscribed = false;
                    }
                }
            }
            break;
        }
    }

    private void setAnalyticsUserProperty(String name, String value) {
        // FirebaseAnalytics is created on first use and collection is switched on once.
        if (mFirebaseAnalytics == null) {
            Context context = CardGameApplication.getAppContext();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }
        if (mFirebaseAnalytics == null) {
            return;
        }
        mFirebaseAnalytics.setUserProperty(name, value);
    }
    private FirebaseAnalytics mFirebaseAnalytics;
    
    
    /**
     * Obtain the purchase states of the application's purchases.
     */
    public int getPurchasesState() {
        // Without the Play Store, the state is returned as is, with no analytics or stored issues.
        if (!DeviceEnvironment.deviceEnvironment.isGooglePlayStoreAvailable()) {
            return currentState;
        }


            setAnalyticsUserProperty("billing_library_version", "3.03");
            if (currentState == 3 && currentStateByPrefs == 3) {
                return currentState;
            }
            if (currentState == 0) {
                setAnalyticsUserProperty("purchase_active", String.valueOf(1));
                return currentState;
            }

            // Mismatch codes build up across calls by bitwise OR. For example, a stored 1 and a
            // current 2 give a stored value of 3.
            int issues = loadIssues() | currentState;
            setAnalyticsUserProperty("purchase_issues", String.valueOf(issues));
            storeIssues(issues);
            // State 2 means a purchase is stored but billing reports none, so the user is still
            // treated as purchased and 0 is returned. State 1 is returned unchanged.
            if ((currentState & AFTER_LOCAL_PURCHASE_STATE) != 0) {
                setAnalyticsUserProperty("purchase_fallback", String.valueOf(currentState));
                setAnalyticsUserProperty("purchase_active", String.valueOf(1));
                return 0;
            }

            return currentState;

    }

    private int loadIssues() {
        return CardGameApplication.getAppPrefs()
                .getInt("purchase_issues", 0);
    }

    private void storeIssues(int issues) {
        CardGameApplication.getAppPrefsEditor()
                .putInt("purchase_issues", issues)
                .apply();
    }

    @Override
    public void onHistoricalDataUpdated(String historySku, boolean noFailure) {
        // History results only take effect when a stored purchase exists and local resolution has
        // not reached 0.
        resolvePurchasedState(AFTER_HISTORY_PURCHASE_STATE, historySku);
    }

    /**
     * Removing the flag makes the next restore give 3 for both state fields until a billing update
     * stores the flag again.
     */
    public void removeLocalCache() {
        CardGameApplication.getAppPrefsEditor().remove("klondikesolExists").apply();
        restoreStateFromPrefs();
    }
}
