/*
 * STAND-IN for com.beltetor.sdk.RecommendedPrices of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * The prices the store recommends; the stand-in's store recommends none (see
 * Localization), so the base prices are given.
 */
package com.beltetor.sdk;

public class RecommendedPrices {

    private RecommendedPrices() {
    }

    public Integer getRecommendedPrice(Pricing pricing) {
        return Integer.valueOf(pricing.getBasePrice());
    }
}
