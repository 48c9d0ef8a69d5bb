/*
 * Configures an InnerCustomBanner that promotes the no-ads purchase. It uses the NO_ADS_PROMOTION
 * source, the bundled ads_noads image, and preference keys that it shares with its BannerHandler.
 * A click logs an analytics event and opens the in-app shop for BillingProduct.NOADS.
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
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.tools.Analytics;
import de.evrizo.im.util.tools.Preferences2;
import de.evrizo.inappbilling.items.BillingProduct;

public class NoAdsInnerAdsView extends InnerCustomBanner {

    @Override
    protected BannerHandler createHandler() {
        // The second and third arguments are the same keys that getCurrentUrlForBannerImage and
        // getBannerImageFileKey read. The base class compares the URL stored under the first key
        // and loads the file named under the second.
        return new BannerHandler("noAdsBanner", "ads-no-ads-promotion-url", "ads-no-ads-promotion-file");
    }

    @Override
    protected void invokeClickActionForBanner() {
        Analytics.logEvent("no-ads-package-banner-click", "no-ads-custom-event");

        Logger.i("Billing buying: NoADS Package");

        // Opens the shop over IMplusApp's currently active activity and passes the two tag strings
        // through unchanged.
        IAPShopActivity.open(IMplusApp.getActiveActivity(),
                BillingProduct.NOADS, "iap-shown-noads-screen", "noads-ads-banner");
    }

    @Override
    protected Bitmap getDefaultBannerViewBitmap() {
        return BitmapFactory.decodeResource(IMplusApp.getAppContext().getResources(),
                R.drawable.ads_noads);
    }

    @Override
    protected String getCurrentUrlForBannerImage() {
        // Returns "" when unset, so any non-empty source key differs and the base class starts a
        // fetch.
        return Preferences2.getString("ads-no-ads-promotion-url", "");
    }

    @Override
    protected String getBannerImageFileKey() {
        return "ads-no-ads-promotion-file";
    }

    @Override
    protected AdSource getSource() {
        return AdManager.getInstance().getSource(AdSourceType.NO_ADS_PROMOTION);
    }

}
