/*
 * STAND-IN for com.beltetor.sdk.listener.IsUnmanagedProductLicensedListener of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Told whether a product is licensed.
 */
package com.beltetor.sdk.listener;

public interface IsUnmanagedProductLicensedListener {

    void isUnmanagedProductLicensedEvent(String productId, Boolean isLicensed);
}
