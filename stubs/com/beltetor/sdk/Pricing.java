/*
 * STAND-IN for com.beltetor.sdk.Pricing of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A price base (in store currency) with its allowed change down and up.
 */
package com.beltetor.sdk;

public class Pricing {

    private final int basePrice;

    public Pricing(int basePrice, Float maxDiscount, Float maxMarkup) {
        this.basePrice = basePrice;
    }

    int getBasePrice() {
        return basePrice;
    }
}
