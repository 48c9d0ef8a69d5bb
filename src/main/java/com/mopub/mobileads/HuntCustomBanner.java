/*
 * Supplies 320x50 banners to the custom-event banner pipeline through a MASTAdView. loadBanner
 * builds and configures the view, takes site and zone from the HUNT ad source with numeric
 * fallbacks, and copies optional location targeting onto it before calling update(). The download
 * listener turns end into onBannerLoaded and error into onBannerFailed. onInvalidate removes that
 * listener and drops the view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import com.MASTAdView.MASTAdLog;
import com.MASTAdView.MASTAdView;
import com.MASTAdView.MASTAdViewCore;
import com.MASTAdView.MASTAdViewCoreWrapper;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.AdTargeting;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.ads.sources.AdSourceType;
import de.evrizo.im.util.Logger;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HuntCustomBanner extends CustomEventBanner {

    /**
     * Fallback site and zone. The constructor uses them, and so do getAdsSite and getAdsZone when
     * the source is missing, empty or not a valid integer.
     */
    private static final int DEFAULT_SITE = 31283;
    private static final int DEFAULT_ZONE = 136976;

    MASTAdView adview;
    CustomEventBannerListener mBannerListener;
    private AdSource mSource;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> serverExtras, Map<String, String> localExtras) {
        mBannerListener = customEventBannerListener;
        // May be null. getAdsSite and getAdsZone read this field, so it has to be set before the
        // site and zone are applied below.
        mSource = AdManager.getInstance().getSource(AdSourceType.HUNT);

        adview = new MASTAdView(context, DEFAULT_SITE, DEFAULT_ZONE, MASTAdViewCoreWrapper.AdSize.BANNER_320x50);
        adview.setMaxSizeX(320);
        adview.setMaxSizeY(50);
        adview.setBackgroundColor(Color.BLACK);
        MASTAdLog.setDefaultLogLevel(3);
        // Replaces the constructor defaults with the source's values whenever those values parse
        // as integers.
        adview.setSite(getAdsSite());
        adview.setZone(getAdsZone());
        // FILL_PARENT is the older name for MATCH_PARENT, so the view takes the size of its
        // container.
        adview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        adview.setTest(false);
        adview.setLogLevel(3);

        // Targeting
        AdTargeting targeting = AdManager.getTargeting();
        // Country, city and zip are only sent when a location exists, and each one is skipped when
        // it is null or empty.
        if (targeting != null && null != targeting.getLocation()) {
            // Concatenating with "" turns the double into its decimal text, for example 52.5
            // becomes "52.5".
            adview.setLatitude(targeting.getLocation().getLatitude() + "");
            adview.setLongitude(targeting.getLocation().getLongitude() + "");
            String country = targeting.getCountry();
            if (country != null && country.length() > 0) {
                adview.setCountry(country);
            }
            String city = targeting.getCity();
            if (city != null && city.length() > 0) {
                adview.setCity(city);
            }
            String zip = targeting.getZip();
            if (zip != null && zip.length() > 0) {
                adview.setZip(zip);
            }
        }

        adview.setOnAdDownload(new MASTAdViewCore.MASTOnAdDownload() {
            @Override
            public void begin(MASTAdView masterAdView) {
                Logger.d("HuntMobileAds", " Start loading Hunt ad banner");
            }

            @Override
            public void end(MASTAdView adView) {
                Logger.d("HuntMobileAds", " Stop loading Hunt ad banner");
                // Hands the field adview to the listener rather than the callback argument.
                mBannerListener.onBannerLoaded(adview);
            }

            @Override
            public void error(MASTAdView adView, String errorString) {
                Logger.d("HuntMobileAds", " Error loading Hunt ad banner: " + errorString + "\n");
                // The SDK's error text is only logged. The listener always receives UNSPECIFIED.
                mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            }
        });

        // Starts the request. The result arrives later through the listener set above.
        adview.update();
    }

    @Override
    protected void onInvalidate() {
        if (adview != null) {
            // Removes the listener registered in loadBanner before the view reference is released.
            adview.setOnAdDownload(null);
            adview = null;
        }
    }

    /**
     * Reads the source's "zoneId" parameter. An empty value keeps DEFAULT_ZONE. A non-numeric
     * value such as "12a" is logged and also yields 136976.
     */
    private final int getAdsZone() {
        int zone = DEFAULT_ZONE;
        if (null != mSource) {
            String zStr = mSource.getParameter("zoneId");
            if (StringUtils.isNotEmpty(zStr)) {
                try {
                    zone = Integer.parseInt(zStr);
                } catch (NumberFormatException e) {
                    Logger.e("Can't parse HUNT zone " + zStr, e);
                }
            }
        }
        return zone;
    }

    /**
     * Works like getAdsZone but parses the source key. For example, "4500" yields 4500, and a null
     * source yields 31283.
     */
    private final int getAdsSite() {
        int site = DEFAULT_SITE;
        if (mSource != null) {
            String sStr = mSource.getKey();
            if (StringUtils.isNotEmpty(sStr)) {
                try {
                    site = Integer.parseInt(sStr);
                } catch (NumberFormatException e) {
                    Logger.e("Can't parse HUNT site " + sStr, e);
                }
            }
        }
        return site;
    }
}
