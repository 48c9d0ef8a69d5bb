/*
 * STAND-IN for com.beltetor.sdk.GetJarPage of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Billing stand-in: the store page; it shows nothing and sells nothing.
 */
package com.beltetor.sdk;

public class GetJarPage {

    public GetJarPage(GetJarContext context) {
    }
}
