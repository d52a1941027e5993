package com.talsaVik.skulist.row;

/**
 * Interface describing the data that the provider of rows should return.
 */
public interface RowDataProvider {
    /**
     * Returns the row at an adapter position; row type 0 is a header.
     */
    SkuRowData getData(int row);
}
