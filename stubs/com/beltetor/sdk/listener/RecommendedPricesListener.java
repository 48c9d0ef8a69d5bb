/*
 * STAND-IN for com.beltetor.sdk.listener.RecommendedPricesListener of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Told the store's recommended prices, or null.
 */
package com.beltetor.sdk.listener;

import com.beltetor.sdk.RecommendedPrices;

public interface RecommendedPricesListener {

    void recommendedPricesEvent(RecommendedPrices recommendedPrices);
}
