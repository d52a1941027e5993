/*
 * Shows a list of purchasable items once the shared billing manager has connected, and keeps it in
 * step with purchase changes. onViewCreated shows the wait screen, registers two local broadcast
 * receivers and starts the connection. The setup-finished broadcast carries a result code that
 * either starts querySkuDetails or shows an error text. Subscriptions are queried first, and the
 * in-app query starts only from the subscription callback; both append to one shared row list that
 * is handed to the adapter. The fragment is also the BillingProvider given to row delegates, and
 * it answers ownership questions from the state controller singleton.
 */
package com.lanlaRa.skulist;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.lanlaRa.BillingManager;
import com.lanlaRa.BillingProvider;
import com.lanlaRa.BillingStateController;
import com.lanlaRa.skulist.row.SkuRowData;
import com.lanlaRa.skulist.row.UiManager;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Acquire" screen: displays a list of available items that users can acquire or subscribe to.
 */
public class AcquireFragment extends Fragment implements BillingProvider {

    /**
     * Shown or hidden opposite the recycler view by setWaitScreen, and forced visible again at the
     * start of each SKU query.
     */
    private View mLoadingView;
    /**
     * Stays hidden until displayAnErrorIfNeeded makes it visible and brings it in front of
     * whatever else is shown.
     */
    private TextView mErrorTextView;

    private RecyclerView mRecyclerView;
    /**
     * Replaced on every querySkuDetails call, but attached to the recycler view only by the first
     * non-empty query result.
     */
    private SkusAdapter mAdapter;
    private BillingManager mBillingManager;
    /**
     * Set to this fragment in onManagerReady, so it stays null until billing setup reports OK;
     * addSkuRows reads it.
     */
    private BillingProvider mBillingProvider;
    /**
     * Set in onViewCreated; the three ownership getters at the end of the class read it.
     */
    private BillingStateController billingStateController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.acquire_fragment, container, false);

        // These lookups must happen here, because onViewCreated calls setWaitScreen, which uses
        // the list and the loading view.
        mErrorTextView = (TextView) view.findViewById(R.id.error_textview);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mLoadingView = view.findViewById(R.id.screen_wait);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inflated layout may not contain a toolbar; when it does, the toolbar is hidden.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        // The list stays hidden until a query produces rows or an error is shown.
        setWaitScreen(true);

        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        // Both receivers are registered before startConnection, so the setup-finished broadcast
        // cannot be sent while no receiver is listening for it.
        lbm.registerReceiver(billingManagerSetupFinishedReceiver,
                new IntentFilter("com.quameto.solitaire.billing.setup.finished"));
        lbm.registerReceiver(purchasesUpdated,
                new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));

        billingStateController = BillingStateController.getInstance();

        mBillingManager = BillingManager.getInstance();
        // The manager is shared, so it gets the current activity here, and onDestroy clears it
        // again.
        mBillingManager.setActivity(getActivity());
        mBillingManager.startConnection();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        // If unregistering fails, the failure is reported as non-fatal and teardown continues.
        try {
            lbm.unregisterReceiver(billingManagerSetupFinishedReceiver);
            lbm.unregisterReceiver(purchasesUpdated);
        } catch (Throwable throwable) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", throwable);
        }
        // Keeps the shared manager from holding on to an activity after this fragment is gone.
        mBillingManager.setActivity(null);
        super.onDestroy();
    }

    /**
     * resultCode is -1 when the broadcast had no extra. Any code other than OK, including -1, goes
     * to the error text instead of the list query.
     */
    private void onBillingManagerSetupFinished(int resultCode) {
        // Broadcasts can arrive after the activity is gone or finishing; the same guard protects
        // every asynchronous entry point below.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            onManagerReady(this);
        } else {
            displayAnErrorIfNeeded(resultCode);
        }
    }

    /**
     * Only rebinds the existing rows, so each delegate re-reads ownership through the provider
     * getters. SKU details are not queried again.
     */
    private void refreshUI() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Log.d("AcquireFragment", "Looks like purchases list might have been updated - refreshing the UI");
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The provider is always this fragment. The query runs only when the list view already exists.
     */
    private void onManagerReady(final BillingProvider billingProvider) {
        mBillingProvider = billingProvider;

        if (mRecyclerView != null) {
            handleManagerAndUiReady();
        }
    }

    /**
     * Exactly one of the list and the loading view is visible after this call.
     */
    private void setWaitScreen(boolean set) {
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void handleManagerAndUiReady() {
        querySkuDetails();
    }

    /**
     * Maps codes to messages: BILLING_UNAVAILABLE gives the unavailable text, OK gives the
     * no-items text (queries succeeded but nothing was found), and every other code, such as -1 or
     * SERVICE_UNAVAILABLE, gives the default text.
     */
    private void displayAnErrorIfNeeded(int error) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.bringToFront();

        if (error == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            mErrorTextView.setText(getText(R.string.error_billing_unavailable));
        } else if (error == BillingClient.BillingResponseCode.OK) {
            mErrorTextView.setText(getText(R.string.error_no_skus));
        } else {
            mErrorTextView.setText(getText(R.string.error_billing_default));
        }
    }

    private void querySkuDetails() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        long startTime = System.currentTimeMillis();

        Log.d("AcquireFragment", "querySkuDetails() got subscriptions and inApp SKU details lists for: "
                + (System.currentTimeMillis() - startTime) + "ms");

        // One list is shared by both queries, so in-app rows are appended after the subscription
        // rows, each group under its own header.
        final List<SkuRowData> dataList = new ArrayList<>();
        mAdapter = new SkusAdapter();
        // The UiManager supplies the SKU id list for each billing type through its delegates
        // factory.
        final UiManager uiManager = createUiManager(mAdapter, mBillingProvider);
        mAdapter.setUiManager(uiManager);

        List<String> skuListSub = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.SUBS);
        // Passing a continuation makes the in-app query start only after the subscription
        // callback. The in-app call passes null, which marks it as the last step.
        addSkuRows(dataList, skuListSub, BillingClient.SkuType.SUBS,
                () -> {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    final List<String> skuListInApp = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.INAPP);
                    addSkuRows(dataList, skuListInApp, BillingClient.SkuType.INAPP, null);
                });
    }

    /**
     * The callback works case by case. A code other than OK shows an error. A non-empty result
     * adds a header plus one row per item and hides the wait screen. An empty result still hides
     * the wait screen if earlier rows exist; with no rows at all, only the last step shows an
     * error.
     */
    private void addSkuRows(final List<SkuRowData> dataList, List<String> skuList,
                            final String billingType, final Runnable executeWhenFinished) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The loading view is shown for the whole time the query is in flight.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.bringToFront();

        // Any exception thrown while starting the query is shown as SERVICE_UNAVAILABLE, which
        // gives the default error text.
        try {
            mBillingProvider.getBillingManager().querySkuDetailsAsync(billingType, skuList,
                    (billingResult, skuDetailsList) -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            displayAnErrorIfNeeded(responseCode);
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            // If we successfully got SKUs, add a header and then one row for each item.
                            int headerId = (billingType == BillingClient.SkuType.INAPP) ?
                                    R.string.header_inapp : R.string.header_subscriptions;
                            // The one-argument constructor makes a type 0 header row, and the
                            // decoration gives type 0 rows the top header gap.
                            dataList.add(new SkuRowData(getString(headerId)));
                            for (SkuDetails details : skuDetailsList) {
                                // row type 1: item row
                                dataList.add(new SkuRowData(details, 1, billingType));
                            }
                            if (dataList.size() == 0) {
                                displayAnErrorIfNeeded(-1);
                            } else {
                                // The adapter, decoration and layout manager are attached only
                                // once, so the second query's callback does not stack a second
                                // decoration.
                                if (mRecyclerView.getAdapter() == null) {
                                    mRecyclerView.setAdapter(mAdapter);
                                    // Set divide between items inside recyclerView.
                                    Resources resources = getActivity().getResources();
                                    mRecyclerView.addItemDecoration(new CardsWithHeadersDecoration(mAdapter,
                                            (int) resources.getDimension(R.dimen.header_gap),
                                            (int) resources.getDimension(R.dimen.row_gap)
                                    ));
                                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                }
                                // The whole accumulated list is passed each time. For example, one
                                // subscription and two in-app items give two rows first, then
                                // five: header, item, header, item, item.
                                mAdapter.updateData(dataList);
                                setWaitScreen(false);
                            }
                        } else if (dataList.size() > 0) {
                            setWaitScreen(false);
                        } else if (executeWhenFinished == null) {
                            // Reached only at the last step when no rows were collected at all.
                            // responseCode is OK here, so the no-items message is shown.
                            displayAnErrorIfNeeded(responseCode);
                        }
                        // Runs whatever the outcome, so the in-app query still happens after a
                        // subscription error.
                        if (executeWhenFinished != null) {
                            executeWhenFinished.run();
                        }
                    });
        } catch (Throwable th) {
            displayAnErrorIfNeeded(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        }
    }

    private UiManager createUiManager(SkusAdapter mAdapter, BillingProvider billingProvider) {
        return new UiManager(mAdapter, billingProvider);
    }

    private final BroadcastReceiver billingManagerSetupFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which leads to the default error text.
            onBillingManagerSetupFinished(intent.getIntExtra("result_code", -1));
        }
    };

    private final BroadcastReceiver purchasesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUI();
        }
    };

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public boolean isForeverPurchased() {
        return billingStateController.isForeverPurchased();
    }

    @Override
    public boolean isYearlySubscribed() {
        return billingStateController.isYearlySubscribed();
    }

    @Override
    public long getSubscriptionTime() {
        return billingStateController.getSubscriptionTime();
    }
}
