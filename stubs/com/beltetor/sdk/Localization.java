/*
 * STAND-IN for com.beltetor.sdk.Localization of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Billing stand-in: the store gives no recommended prices, the listener gets null.
 */
package com.beltetor.sdk;

import com.beltetor.sdk.listener.RecommendedPricesListener;

import java.util.List;

public class Localization {

    public Localization(GetJarContext context) {
    }

    public void getRecommendedPricesAsync(List<Pricing> pricings, RecommendedPricesListener listener)
            throws InterruptedException {
        listener.recommendedPricesEvent(null);
    }
}
