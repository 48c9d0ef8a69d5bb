/*
 * STAND-IN for com.mopub.mobileads.MoPubView of the MoPub SDK, which no registry serves; the
 * app's MoPubAdsView extends it. Plain stand-in: the request settings are ignored and no ad is
 * loaded. Each loadAd, and each customEventDidFailToLoadAd, reports NETWORK_NO_FILL through
 * adFailed, posted to the main thread as an answer from the network would be.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    protected AdViewController mAdViewController;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mTesting;

    public MoPubView(Context context) {
        super(context);
        mAdViewController = new AdViewController(this);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setKeywords(String keywords) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setTesting(boolean testing) {
        mTesting = testing;
    }

    public boolean getTesting() {
        return mTesting;
    }

    /**
     * Requests an ad; the stand-in has none and reports NETWORK_NO_FILL.
     */
    public void loadAd() {
        reportNoAd();
    }

    /**
     * A custom event could not load its ad: reported as NETWORK_NO_FILL.
     */
    public void customEventDidFailToLoadAd() {
        reportNoAd();
    }

    protected void adLoaded() {
    }

    protected void adFailed(MoPubErrorCode errorCode) {
    }

    private void reportNoAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                adFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }
}
