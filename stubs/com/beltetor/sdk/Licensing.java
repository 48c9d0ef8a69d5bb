/*
 * STAND-IN for com.beltetor.sdk.Licensing of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Billing stand-in: it answers unpaid, every product is reported not licensed.
 */
package com.beltetor.sdk;

import com.beltetor.sdk.listener.IsUnmanagedProductLicensedListener;

public class Licensing {

    public Licensing(GetJarContext context) {
    }

    public void isUnmanagedProductLicensedAsync(String productId, IsUnmanagedProductLicensedListener listener) {
        listener.isUnmanagedProductLicensedEvent(productId, Boolean.FALSE);
    }
}
