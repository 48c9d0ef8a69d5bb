/*
 * STAND-IN for com.mopub.mobileads.AdViewController of the MoPub SDK, which no registry serves:
 * the controller a MoPubView holds (field mAdViewController); MoPubAdsView asks it for its view.
 */
package com.mopub.mobileads;

public class AdViewController {

    private final MoPubView moPubView;

    AdViewController(MoPubView moPubView) {
        this.moPubView = moPubView;
    }

    public MoPubView getMoPubView() {
        return moPubView;
    }
}
