/*
 * STAND-IN for com.beltetor.sdk.response.PurchaseResponse of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A purchase answer of the store (in the rewards receiver's result data). The
 * billing stand-in sells nothing, so none is ever sent.
 */
package com.beltetor.sdk.response;

public abstract class PurchaseResponse {

    private final String productId;
    private final String productName;
    private final long amount;
    private final String transactionId;

    protected PurchaseResponse(String productId, String productName, long amount, String transactionId) {
        this.productId = productId;
        this.productName = productName;
        this.amount = amount;
        this.transactionId = transactionId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public long getAmount() {
        return amount;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
