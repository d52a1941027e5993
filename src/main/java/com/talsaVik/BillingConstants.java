package com.talsaVik;

/**
 * Products of the shop and the key that purchases are verified with.
 */
public final class BillingConstants {
    public static final String SKU_FOREVER = "remove.ads.forever";

    /**
     * The app's licence key from the Play Console. None is shipped: with an empty key no purchase
     * verifies (Security.verifyPurchase), so nothing counts as bought.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    private BillingConstants() {}
}
