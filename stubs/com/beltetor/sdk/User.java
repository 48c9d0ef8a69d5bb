/*
 * STAND-IN for com.beltetor.sdk.User of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * A store user; the stand-in signs none in.
 */
package com.beltetor.sdk;

public class User {

    private User() {
    }
}
