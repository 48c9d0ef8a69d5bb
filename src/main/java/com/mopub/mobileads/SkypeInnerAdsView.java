/*
 * Configures an InnerCustomBanner that promotes the SKYPE package. It uses the SKYPE_PROMOTION
 * source, the bundled ads_skype image, and preference keys shared with its BannerHandler. A click
 * logs an analytics event and an info line, then opens the in-app shop for BillingProduct.SKYPE.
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

public class SkypeInnerAdsView extends InnerCustomBanner {

    @Override
    protected BannerHandler createHandler() {
        // These keys match the values returned by getCurrentUrlForBannerImage and
        // getBannerImageFileKey. The base class uses them to decide whether to fetch and which
        // stored file to display.
        return new BannerHandler("skypeAdsBanner", "ads-skype-promotion-url", "ads-skype-promotion-file");
    }

    @Override
    protected String getBannerImageFileKey() {
        return "ads-skype-promotion-file";
    }

    @Override
    protected String getCurrentUrlForBannerImage() {
        // Returns "" when unset, so any non-empty source key differs and causes the base class to
        // fetch the image.
        return Preferences2.getString("ads-skype-promotion-url", "");
    }

    @Override
    protected void invokeClickActionForBanner() {
        Analytics.logEvent("skype-package-banner-click", "skype-ads-custom-event");

        Logger.i("Billing buying: Skype Package");

        // The shop opens over IMplusApp's active activity, and both tag strings are passed through
        // unchanged.
        IAPShopActivity.open(IMplusApp.getActiveActivity(),
                BillingProduct.SKYPE, "iap-shown-skype-screen", "skype-ads-banner");
    }

    @Override
    protected Bitmap getDefaultBannerViewBitmap() {
        return BitmapFactory.decodeResource(IMplusApp.getAppContext().getResources(),
                R.drawable.ads_skype);
    }

    @Override
    protected AdSource getSource() {
        return AdManager.getInstance().getSource(AdSourceType.SKYPE_PROMOTION);
    }

}
