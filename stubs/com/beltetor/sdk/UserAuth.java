/*
 * STAND-IN for com.beltetor.sdk.UserAuth of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Billing stand-in: no store user can be signed in, the listener gets null.
 */
package com.beltetor.sdk;

import com.beltetor.sdk.listener.EnsureUserAuthListener;

public class UserAuth {

    public UserAuth(GetJarContext context) {
    }

    public void ensureUserAsync(String title, EnsureUserAuthListener listener) throws InterruptedException {
        listener.userAuthCompleted(null);
    }
}
