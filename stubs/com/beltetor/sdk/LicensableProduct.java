/*
 * STAND-IN for com.beltetor.sdk.LicensableProduct of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A product the store licenses (to a user).
 */
package com.beltetor.sdk;

public class LicensableProduct extends Product {

    public LicensableProduct(String productId, String name, String description, int amount,
            License.LicenseScope scope) {
        super(productId, name, description, amount);
    }
}
