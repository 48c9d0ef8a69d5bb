/*
 * STAND-IN for com.beltetor.sdk.Product of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A product of the store.
 */
package com.beltetor.sdk;

public class Product {

    private final String productId;

    public Product(String productId, String name, String description, int amount) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
