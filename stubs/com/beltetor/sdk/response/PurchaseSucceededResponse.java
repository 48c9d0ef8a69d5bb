/*
 * STAND-IN for com.beltetor.sdk.response.PurchaseSucceededResponse of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A completed purchase. The billing stand-in sells nothing, so none is ever sent.
 */
package com.beltetor.sdk.response;

public class PurchaseSucceededResponse extends PurchaseResponse {

    private PurchaseSucceededResponse(String productId, String productName, long amount, String transactionId) {
        super(productId, productName, amount, transactionId);
    }
}
