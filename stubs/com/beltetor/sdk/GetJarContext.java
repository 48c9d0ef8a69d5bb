/*
 * STAND-IN for com.beltetor.sdk.GetJarContext of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * It holds the Android context of the app.
 */
package com.beltetor.sdk;

import android.content.Context;

public class GetJarContext {

    private final Context androidContext;

    GetJarContext(Context androidContext) {
        this.androidContext = androidContext;
    }

    public Context getAndroidContext() {
        return androidContext;
    }
}
