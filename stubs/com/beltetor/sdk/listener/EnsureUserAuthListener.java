/*
 * STAND-IN for com.beltetor.sdk.listener.EnsureUserAuthListener of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * Told the signed-in store user, or null.
 */
package com.beltetor.sdk.listener;

import com.beltetor.sdk.User;

public interface EnsureUserAuthListener {

    void userAuthCompleted(User user);
}
