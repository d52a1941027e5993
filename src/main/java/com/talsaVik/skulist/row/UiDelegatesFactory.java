/*
 * Maps each shop SKU to the delegate that draws and handles its row, all built once with the same
 * BillingProvider. getSkuList gives the SKUs whose delegate reports the asked billing type, in
 * insertion order: yearly, monthly, forever. Binding and button clicks are routed by the row's or
 * the details' SKU.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row delegate per product of the shop, found by its SKU.
 */
public class UiDelegatesFactory {
    /**
     * A LinkedHashMap keeps insertion order, so getSkuList returns SKUs in a fixed order.
     */
    private final Map<String, UiManagingDelegate> uiDelegates = new LinkedHashMap<>();

    UiDelegatesFactory(BillingProvider provider) {
        uiDelegates.put("remove.ads.year", new YearlyDelegate(provider));
        uiDelegates.put("remove.ads.month", new MonthlyDelegate(provider));
        uiDelegates.put(ForeverDelegate.SKU_ID, new ForeverDelegate(provider));
    }

    /** The SKUs of one billing type (BillingClient.SkuType). */
    public List<String> getSkuList(String billingType) {
        List<String> result = new ArrayList<>();
        // A type no delegate reports gives an empty list; if only the forever delegate matches,
        // the result holds its SKU alone.
        for (Map.Entry<String, UiManagingDelegate> entry : uiDelegates.entrySet()) {
            if (entry.getValue().getType().equals(billingType)) result.add(entry.getKey());
        }
        return result;
    }

    void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        UiManagingDelegate delegate = uiDelegates.get(data.getSku());
        // A row whose SKU has no delegate binds nothing and leaves the holder as it was.
        if (delegate != null) delegate.onBindViewHolder(data, holder);
    }

    void onButtonClicked(SkuDetails skuDetails) {
        UiManagingDelegate delegate = uiDelegates.get(skuDetails.getSku());
        if (delegate != null) delegate.onButtonClicked(skuDetails);
    }
}
