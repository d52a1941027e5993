/*
 * Shows the list of purchasable items. On view creation it shows a wait screen, registers local
 * broadcast receivers for billing setup completion and purchase updates, and starts the shared
 * BillingManager connection. A successful setup leads to querySkuDetails, which queries
 * subscription details first and, from that query's callback, in-app details, adding a header and
 * one row per item to one list passed to the SkusAdapter. The fragment is its own BillingProvider,
 * answering purchase state from BillingStateController. Every asynchronous step returns early when
 * the activity is gone or finishing.
 */
package com.talsaVik.skulist;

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
import com.adwhirl.util.DeviceInfoUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingManager;
import com.talsaVik.BillingProvider;
import com.talsaVik.BillingStateController;
import com.talsaVik.skulist.row.SkuRowData;
import com.talsaVik.skulist.row.UiManager;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.CardGameApplication;
import com.quameto.android.solitaires.SolitaireStubFragment;

import java.util.ArrayList;
import java.util.List;

public class AcquireFragment extends SolitaireStubFragment implements BillingProvider {
    private static final String TAG = "AcquireFragment";

    /**
     * Set to this fragment in onManagerReady; addSkuRows reaches the billing manager through it.
     */
    private BillingProvider mBillingProvider;
    private BillingStateController billingStateController;
    private BillingManager mBillingManager;
    /**
     * Recreated on each querySkuDetails call; purchase updates only make it redraw its rows.
     */
    private SkusAdapter mAdapter;
    private TextView mErrorTextView;
    private RecyclerView mRecyclerView;
    private View mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acquire_fragment, container, false);
        mErrorTextView = rootView.findViewById(R.id.error_textview);
        mRecyclerView = rootView.findViewById(R.id.list);
        mLoadingView = rootView.findViewById(R.id.screen_wait);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //setup billing here
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);

        // Uses mRecyclerView and mLoadingView, which onCreateView found before this callback.
        setWaitScreen(true);
        LocalBroadcastManager localBroadcastManager = CardGameApplication.getLbm();
        // Registered before startConnection so the setup result can reach this fragment.
        localBroadcastManager.registerReceiver(billingManagerSetupFinishedReceiver, new IntentFilter("com.quameto.solitaire.billing.setup.finished"));
        localBroadcastManager.registerReceiver(purchasesUpdated, new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));
        billingStateController = BillingStateController.getInstance();

        mBillingManager = BillingManager.getInstance();
        // Without a manager the wait screen stays up; the receivers stay registered until
        // onDestroy.
        if (mBillingManager == null) {
            return;
        }

        mBillingManager.setActivity(getActivity());

        mBillingManager.startConnection();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager localBroadcastManager = CardGameApplication.getLbm();
        // A failing unregister is only reported, so the manager is still released from the
        // activity below.
        try {
            localBroadcastManager.unregisterReceiver(billingManagerSetupFinishedReceiver);
            localBroadcastManager.unregisterReceiver(purchasesUpdated);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", t);
        }

        if (mBillingManager != null) {
            mBillingManager.setActivity(null);
        }

        super.onDestroy();
    }

    private final BroadcastReceiver billingManagerSetupFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result_code becomes -1, which is not OK and so shows the generic error.
            int result = intent.getIntExtra("result_code", -1);
            if (!(getActivity() == null || getActivity().isFinishing())) {
                onBillingManagerSetupFinished(result);
            }
        }
    };

    private final BroadcastReceiver purchasesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(getActivity() == null || getActivity().isFinishing())) {
                AcquireFragment.this.refreshUI();
            }
        }
    };

    private void onBillingManagerSetupFinished(int result) {
        if (result == BillingClient.BillingResponseCode.OK) {
            this.onManagerReady(this);
        } else {
            this.displayAnErrorIfNeeded(result);
        }
    }

    private void refreshUI() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void onManagerReady(BillingProvider provider) {
        this.mBillingProvider = provider;
        // Queries only when the list view exists.
        if (mRecyclerView != null) {
            this.handleManagerAndUiReady();
        }
    }

    private void setWaitScreen(boolean set) {
        // Shows either the list or the loading view, not both.
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void handleManagerAndUiReady() {
        querySkuDetails();
    }


    /**
     * Hides the loading view and raises the error text above the list. OK maps to the no-items
     * message, which addSkuRows passes when the final query finds nothing; BILLING_UNAVAILABLE has
     * its own text and every other code, including -1, the generic one.
     */
    private void displayAnErrorIfNeeded(int error) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.bringToFront();

        switch (error) {
            case BillingClient.BillingResponseCode.OK:
                mErrorTextView.setText(this.getText(R.string.error_no_skus));
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                mErrorTextView.setText(this.getText(R.string.error_billing_unavailable));
                break;

            default:
                mErrorTextView.setText(this.getText(R.string.error_billing_default));
                break;
        }
    }

    private void querySkuDetails() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        long startTimeMillis = System.currentTimeMillis();

        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: " +
                (System.currentTimeMillis() - startTimeMillis) + "ms");

        // One list is shared by both queries, so in-app rows follow subscription rows and the
        // adapter always gets the combined list.
        List<SkuRowData> dataList = new ArrayList<>();

        mAdapter = new SkusAdapter();
        final UiManager uiManager = this.createUiManager(mAdapter, mBillingProvider);
        mAdapter.setUiManager(uiManager);

        // The in-app query starts only from the completion of the subscription query, so the two
        // never overlap and section order is fixed.
        List<String> skuListSub = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.SUBS);
        addSkuRows(dataList, skuListSub, BillingClient.SkuType.SUBS, () -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            List<String> skuListInApp = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.INAPP);
            // A null completion marks this as the last query, which lets an empty result show the
            // no-items message.
            addSkuRows(dataList, skuListInApp, BillingClient.SkuType.INAPP, null);
        });
    }

    private void addSkuRows(final List<SkuRowData> dataList,
                            List<String> skusList, final String skuType, final Runnable completionListener) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Shown for each query; setWaitScreen(false) or an error hides it again.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.bringToFront();

        try {
            mBillingProvider.getBillingManager().querySkuDetailsAsync(skuType, skusList,
                    (billingResult, skuDetailsList) -> DeviceInfoUtils.executeOnMainLoop(() -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        int responseCode = billingResult.getResponseCode();
                        // A failed query shows an error, but the completion below still runs, so a
                        // failed subscription query is still followed by the in-app query.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            displayAnErrorIfNeeded(responseCode);
                        } else {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                int headerStringRes = BillingClient.SkuType.INAPP.equals(skuType) ?
                                        R.string.header_inapp : R.string.header_subscriptions;
                                // A non-empty result adds its section header before its item rows.
                                dataList.add(new SkuRowData(getString(headerStringRes)));
                                for (SkuDetails details : skuDetailsList) {
                                    dataList.add(new SkuRowData(details, 1, skuType));
                                }

                                if (dataList.size() == 0) {
                                    displayAnErrorIfNeeded(-1);
                                } else {
                                    // Adapter, decoration and layout manager are attached only the
                                    // first time, so the second query does not add a second
                                    // decoration.
                                    if (mRecyclerView.getAdapter() == null) {
                                        mRecyclerView.setAdapter(mAdapter);

                                        Resources resources = getActivity().getResources();
                                        mRecyclerView.addItemDecoration(new CardsWithHeadersDecoration(mAdapter
                                                , (int) resources.getDimension(R.dimen.header_gap)
                                                , (int) resources.getDimension(R.dimen.row_gap)));

                                        RecyclerView.LayoutManager layoutManager =
                                                new LinearLayoutManager(getActivity());
                                        mRecyclerView.setLayoutManager(layoutManager);
                                    }
                                    // Receives the whole accumulated list, so after the in-app
                                    // query it holds both sections.
                                    mAdapter.updateData(dataList);
                                    setWaitScreen(false);
                                }
                            } else if (dataList.size() > 0) {
                                setWaitScreen(false);
                            } else if (completionListener == null) {
                                displayAnErrorIfNeeded(responseCode);
                            }
                        }

                        if (completionListener != null) {
                            completionListener.run();
                        }
                    }));
        } catch (Throwable e) {
            // Any exception while starting the query shows the generic error; the completion does
            // not run then, so a failure on the subscription query skips the in-app one.
            this.displayAnErrorIfNeeded(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        }
    }

    @Override
    public boolean isForeverPurchased() {
        // Purchase state comes from BillingStateController rather than from the manager.
        return billingStateController.isForeverPurchased();
    }

    @Override
    public boolean isYearlySubscribed() {
        return billingStateController.isYearlySubscribed();
    }

    @Override
    public boolean isMonthlySubscribed() {
        return billingStateController.isMonthlySubscribed();
    }

    @Override
    public long getSubscriptionTime() {
        return billingStateController.getSubscriptionTime();
    }

    @Override
    public BillingManager getBillingManager() {
        // Null when BillingManager.getInstance returned null in onViewCreated.
        return mBillingManager;
    }

    private UiManager createUiManager(SkusAdapter adapter, BillingProvider provider) {
        return new UiManager(adapter, provider);
    }
}
