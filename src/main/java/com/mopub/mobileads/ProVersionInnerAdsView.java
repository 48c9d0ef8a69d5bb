/*
 * Configures an InnerCustomBanner for the IMPRO promotion. It uses the IMPRO_PROMOTION source, the
 * bundled ads_fat_duck image, and preference keys shared with its BannerHandler. Unlike the
 * shop-based promotions, a click logs an analytics event and then opens a fixed external address
 * through IMplusActivity.openURL.
 */
package com.mopub.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.inner.BannerHandler;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.ads.sources.AdSourceType;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.util.tools.Analytics;
import de.evrizo.im.util.tools.Preferences2;

public class ProVersionInnerAdsView extends InnerCustomBanner {

    @Override
    protected BannerHandler createHandler() {
        // The second and third arguments match getCurrentUrlForBannerImage and
        // getBannerImageFileKey, which the base class reads to compare the stored URL and locate
        // the downloaded image.
        return new BannerHandler("proAdsBanner", "ads-impro-promotion-url", "ads-impro-promotion-file");
    }

    @Override
    protected String getCurrentUrlForBannerImage() {
        // An unset preference returns "", which never equals a non-empty source key, so a fetch is
        // started.
        return Preferences2.getString("ads-impro-promotion-url", "");
    }

    @Override
    protected String getBannerImageFileKey() {
        return "ads-impro-promotion-file";
    }

    @Override
    protected void invokeClickActionForBanner() {
        Analytics.logEvent("pro-version-banner-click", "pro-ads-custom-event");

        // Opens the address over IMplusApp's currently active activity, independent of the
        // banner's own context.
        IMplusActivity.openURL("http://ad.apps.fm/lYb5FZRdBZFdPiBSqvMiF15KLoEjTszcQMJsV6-2VnHFDLXitVHB6BlL95nuoNYfu6OJlAKLwPyhxbqe7HnYtRsFIMygUIJ7dZ64Pjyd5tql-tNQ1CRMi3VEdWvQfr6On1tYOvgfw6j1dnC-NmNHEDoJkcPof8BhI3XtzTZSrko",
                IMplusApp.getActiveActivity());
    }

    @Override
    protected Bitmap getDefaultBannerViewBitmap() {
        return BitmapFactory.decodeResource(IMplusApp.getAppContext().getResources(),
                R.drawable.ads_fat_duck);
    }

    @Override
    protected AdSource getSource() {
        return AdManager.getInstance().getSource(AdSourceType.IMPRO_PROMOTION);
    }

}
