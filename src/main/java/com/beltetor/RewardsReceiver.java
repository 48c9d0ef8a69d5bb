/*
 * Receives result bundles from the SDK and dispatches each value by its type. A purchase success
 * marks the product licensed through the billing processor's listener, logs an analytics event,
 * tells the parent store and notifies every registered purchase callback. Blacklist, close, other
 * purchase, unsupported-device and unknown responses are only logged.
 */
package com.beltetor;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.beltetor.sdk.response.BlacklistedResponse;
import com.beltetor.sdk.response.CloseResponse;
import com.beltetor.sdk.response.DeviceUnsupportedResponse;
import com.beltetor.sdk.response.PurchaseResponse;
import com.beltetor.sdk.response.PurchaseSucceededResponse;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.support.Analytics;
import de.evrizo.inappbilling.core.PurchaseCallback;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RewardsReceiver extends ResultReceiver {
    private iGetJarStore _parent = null;

    public RewardsReceiver(final iGetJarStore theParent) {
        // With no handler, Android's ResultReceiver runs onReceiveResult directly on the sending
        // thread; the licence listener posts its own work to the application's handler.
        super(null);
        this._parent = theParent;
    }

    /**
     * Replaces the parent passed at construction, so later purchase successes are reported to the
     * new one.
     */
    public void setUIInterface(final iGetJarStore theParent) {
        this._parent = theParent;
    }

    @Override
    protected void onReceiveResult(final int theResultCode, final Bundle theResultData) {
        // The bundle and each of its values must be non-null, since keySet and getClass would fail
        // otherwise. A success or close response ends the scan, while other types are logged and
        // scanning continues, so what is handled before a break depends on bundle iteration order.
        for (String key : theResultData.keySet()) {
            Object value = theResultData.get(key);

            if (value instanceof PurchaseSucceededResponse) {
                PurchaseSucceededResponse responseRaw = (PurchaseSucceededResponse) value;

                String productName = responseRaw.getProductName();
                long amount = responseRaw.getAmount();

                Analytics.logEvent("iap-item-free-to-user", "product-name", productName);

                // Goes through the application's billing processor rather than _parent, so the
                // purchase is stored exactly as a positive licence check would be.
                IMplusApp.getGetJarBillingProcessor().getIsUnmanagedProductLicensedListener().isUnmanagedProductLicensedEvent(responseRaw.getProductId(), true);

                Logger.d("onReceiveResult() -- OK: PurchaseSucceededResponse success (productName=" +
                        productName + ", amount=" + amount + ", transactionId=" + responseRaw.getTransactionId() + ")");
                _parent.showPurchaseSuccessUI(productName, amount);
                List l = IMplusApp.getBillingController().getPurchaseObserver().getPurchaseCallbacks();
                for (int i = 0; i < l.size(); i++) {
                    PurchaseCallback callback = (PurchaseCallback) l.get(i);
                    // Each callback is passed null, so implementations must accept a null update.
                    callback.onPurchaseUpdated(null);
                }
                break;
            } else if (value instanceof BlacklistedResponse) {
                String message = String.format("Callback from the GetJar SDK [%1$s] [%2$s]", value.getClass().getName(), ((BlacklistedResponse) value).getBlacklistType().name());
                Logger.d(message);
            } else if (value instanceof CloseResponse) {
                String message = String.format("Callback from the GetJar SDK [%1$s]", value.getClass().getName());
                Logger.d(message);
                Logger.d("State tracking: Cleared any Rewards UI state");
                break;
            } else if (PurchaseResponse.class.isAssignableFrom(value.getClass())) {
                PurchaseResponse responseRaw = (PurchaseResponse) value;
                String message = String.format("Callback from the GetJar SDK [%1$s] [itemCost:%2$d itemId:%3$s itemName:%4$s transactionId:%5$s]", value.getClass().getName(),
                        responseRaw.getAmount(),
                        responseRaw.getProductId(),
                        responseRaw.getProductName(),
                        responseRaw.getTransactionId());
                Logger.d(message);
            } else if (value instanceof DeviceUnsupportedResponse){
                // Capture DeviceMetadata information
                StringBuilder builder = new StringBuilder();
                Map<String, String> deviceMetadata = ((DeviceUnsupportedResponse) value).getDeviceMetadata();
                // Without metadata the detail stays empty. Otherwise each entry adds a CRLF and
                // key=value, for example "\r\ndeviceMetadata:\r\nk=v".
                if (deviceMetadata != null) {
                    builder.append("\r\ndeviceMetadata:");
                    Set<String> keys = deviceMetadata.keySet();
                    for (String k : keys) {
                        builder.append("\r\n");
                        builder.append(k);
                        builder.append("=");
                        builder.append(deviceMetadata.get(k));
                    }
                }
                String message = String.format("Callback from the GetJar SDK [%1$s] [%2$s]", value.getClass().getName(), builder.toString());
                Logger.d(message);

            } else {
                String message = String.format("Callback from the GetJar SDK received unrecognized type [%1$s]", value.getClass().getName());
                Logger.d(message);
            }
        }
    }

}
