/*
 * STAND-IN for com.beltetor.sdk.License of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Only its scope is used.
 */
package com.beltetor.sdk;

public class License {

    private License() {
    }

    public enum LicenseScope {
        USER
    }
}
