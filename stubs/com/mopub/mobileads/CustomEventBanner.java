/*
 * STAND-IN for com.mopub.mobileads.CustomEventBanner of the MoPub SDK, which no registry serves:
 * the base of the app's custom banners (HuntCustomBanner, InnerCustomBanner, MadsoneAdBanner,
 * MadsoneBanner, WapStartCustomBanner) and the listener they report to. The stand-in MoPubView
 * loads no custom event.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();

    public interface CustomEventBannerListener {

        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();
    }
}
