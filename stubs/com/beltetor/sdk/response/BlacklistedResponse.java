/*
 * STAND-IN for com.beltetor.sdk.response.BlacklistedResponse of the GetJar billing SDK (renamed), which no registry
 * serves; com.beltetor's GetJarBillingProcessor, ProductManager and RewardsReceiver use it.
 * The store refuses the user or device. The stand-in never sends it.
 */
package com.beltetor.sdk.response;

public class BlacklistedResponse {

    public enum BlacklistType {
        DEVICE,
        USER
    }

    private final BlacklistType blacklistType;

    private BlacklistedResponse(BlacklistType blacklistType) {
        this.blacklistType = blacklistType;
    }

    public BlacklistType getBlacklistType() {
        return blacklistType;
    }
}
