/*
 * STAND-IN for com.beltetor.sdk.GetJarManager of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Billing stand-in: the context it makes reaches no store, so nothing is ever
 * bought; the rewards receiver it is given is never called.
 */
package com.beltetor.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarManager {

    private GetJarManager() {
    }

    public static GetJarContext createContext(String applicationToken, String encryptionKey, Context context,
            ResultReceiver rewardsReceiver) {
        return new GetJarContext(context.getApplicationContext());
    }
}
