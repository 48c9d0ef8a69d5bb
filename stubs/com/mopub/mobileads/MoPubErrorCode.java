/*
 * STAND-IN for com.mopub.mobileads.MoPubErrorCode of the MoPub SDK, which no registry serves:
 * the error codes the app's banners report.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    UNSPECIFIED
}
