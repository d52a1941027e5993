/*
 * Holds one row of the product list: either a product backed by billing details, with its row type
 * and billing type, or a text-only header row. Getters read the details when present and otherwise
 * fall back to empty strings, or to the header text for the title.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.SkuDetails;

public class SkuRowData {

    private String title;
    private SkuDetails skuDetails;
    private String billingType;
    private final int type;

    public SkuRowData(SkuDetails details, int type, String billingType) {
        skuDetails = details;
        this.billingType = billingType;
        this.type = type;
    }

    public SkuRowData(String text) {
        title = text;
        // Header rows always have row type 0 and null details.
        type = 0;
    }

    public String getSku() {
        return skuDetails == null ? "" : skuDetails.getSku();
    }

    public String getTitle() {
        return skuDetails == null ? title : skuDetails.getTitle();
    }

    public String getPrice() {
        return skuDetails == null ? "" : skuDetails.getPrice();
    }

    public String getDescription() {
        return skuDetails == null ? "" : skuDetails.getDescription();
    }

    public int getRowType() {
        return type;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
