/*
 * Configures an InnerCustomBanner for the OTR promotion. It uses the OTR_PROMOTION source, the
 * bundled ads_otr_crypt image, and preference keys shared with its BannerHandler. A click logs an
 * analytics event and opens the in-app shop for BillingProduct.OTR.
 */
package com.mopub.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.inner.BannerHandler;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.ads.sources.AdSourceType;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.tools.Analytics;
import de.evrizo.im.util.tools.Preferences2;
import de.evrizo.inappbilling.items.BillingProduct;

public class OTRInnerAdsView extends InnerCustomBanner {

    @Override
    protected BannerHandler createHandler() {
        // The URL and file keys here are the same ones returned by getCurrentUrlForBannerImage and
        // getBannerImageFileKey. The base class relies on them to decide whether to fetch and
        // which file to show.
        return new BannerHandler("otrAdsBanner", "ads-otr-promotion-url", "ads-otr-promotion-file");
    }

    @Override
    protected String getBannerImageFileKey() {
        return "ads-otr-promotion-file";
    }

    @Override
    protected String getCurrentUrlForBannerImage() {
        // Returns "" when unset, so any non-empty source key counts as new and triggers a fetch.
        return Preferences2.getString("ads-otr-promotion-url", "");
    }

    @Override
    protected void invokeClickActionForBanner() {
        Analytics.logEvent("otr-package-banner-click", "otr-ads-custom-event");

        // The shop opens over IMplusApp's active activity. The last two strings are passed through
        // unchanged.
        IAPShopActivity.open(IMplusApp.getActiveActivity(),
                BillingProduct.OTR, "iap-shown-otr-screen", "otr-ads-banner");
    }

    @Override
    protected Bitmap getDefaultBannerViewBitmap() {
        return BitmapFactory.decodeResource(IMplusApp.getAppContext().getResources(),
                R.drawable.ads_otr_crypt);
    }

    @Override
    protected AdSource getSource() {
        return AdManager.getInstance().getSource(AdSourceType.OTR_PROMOTION);
    }

}
