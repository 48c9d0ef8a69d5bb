package com.beltetor;

/**
 * The store screen side of the GetJar billing: told by RewardsReceiver when a purchase succeeded.
 * GetJarBillingProcessor implements it.
 */
public interface iGetJarStore {

    void showPurchaseSuccessUI(String productName, long amount);
}
