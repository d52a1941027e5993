/*
 * Holds the data for one list row. A row is either a type 0 header with only a title, or an item
 * row that wraps SkuDetails. Getters fall back to an empty string when there are no details, and
 * the title falls back to the header text.
 */
package com.lanlaRa.skulist.row;

import com.android.billingclient.api.SkuDetails;

/**
 * Class describing the data used by a row
 */
public class SkuRowData {
    private final int type;
    private SkuDetails details;
    private String title;

    /**
     * The row type comes from rowType; the String argument is not kept.
     */
    public SkuRowData(SkuDetails details, int rowType, String type) {
        this.details = details;
        this.type = rowType;
    }

    public SkuRowData(String header) {
        title = header;
        // row type 0: header
        type = 0;
    }

    public String getSku() {
        return details == null ? "" : details.getSku();
    }

    public SkuDetails getSkuDetails() {
        return details;
    }

    /**
     * Header rows return their own text; item rows return the store title.
     */
    public String getTitle() {
        return details == null ? title : details.getTitle();
    }

    public String getPrice() {
        return details == null ? "" : details.getPrice();
    }

    public String getDescription() {
        return details == null ? "" : details.getDescription();
    }

    public int getRowType() {
        return type;
    }
}
