package com.talsaVik;

/**
 * What the shop rows ask of the screen that hosts them: the billing manager and the owned products.
 */
public interface BillingProvider {
    /** May be null while billing was never started. */
    BillingManager getBillingManager();

    boolean isForeverPurchased();

    boolean isYearlySubscribed();

    boolean isMonthlySubscribed();

    /** Purchase time in ms of the last subscription seen, or 0. */
    long getSubscriptionTime();
}
