/*
 * STAND-IN for com.beltetor.sdk.response.CloseResponse of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * The store page was closed. The stand-in never sends it.
 */
package com.beltetor.sdk.response;

public class CloseResponse {

    private CloseResponse() {
    }
}
