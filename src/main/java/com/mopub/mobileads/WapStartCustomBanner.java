/*
 * Loads one banner through the Plus1 SDK as a MoPub custom event. loadBanner builds the banner
 * view and a request carrying the app id, stored gender and age, and a location. It then attaches
 * an asker that downloads into the view and reports success or failure to the MoPub listener.
 * updateLocation relies on the request already being built, and onInvalidate detaches the download
 * listener.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.AdTargeting;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.ads.sources.AdSourceType;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.prefs.Preferences2;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import ru.wapstart.plus1.sdk.Plus1BannerAsker;
import ru.wapstart.plus1.sdk.Plus1BannerDownloadListener;
import ru.wapstart.plus1.sdk.Plus1BannerRequest;
import ru.wapstart.plus1.sdk.Plus1BannerRequest.Gender;
import ru.wapstart.plus1.sdk.Plus1BannerView;

public class WapStartCustomBanner extends CustomEventBanner {

    Plus1BannerView adView;
    private AdSource mSource;
    /**
     * Kept in a field so the anonymous download listener can report through the enclosing
     * instance; it is overwritten on each loadBanner call.
     */
    CustomEventBanner.CustomEventBannerListener mBannerListener;
    private Plus1BannerAsker mAsker;
    private Plus1BannerRequest mPlus1BannerRequest;

    /**
     * Fallback used when the source key is missing, empty or not an integer.
     */
    protected static final int APP_ID = 6153;

    @Override
    protected void loadBanner(Context context, CustomEventBanner.CustomEventBannerListener mBannerListener, Map serverExtras, Map localExtras) {

        this.mBannerListener = mBannerListener;

        mSource = AdManager.getInstance().getSource(AdSourceType.WAPSTART);

        adView = new Plus1BannerView(context);
        adView.enableAnimationFromBottom();
        // The request must exist before updateLocation runs, because that method throws when it is
        // null.
        mPlus1BannerRequest = initBannerRequest();

        // Init Plus1 banner asker object
        mAsker = new Plus1BannerAsker(mPlus1BannerRequest, adView);

        mAsker.setDownloadListener(new Plus1BannerDownloadListener() {
            @Override
            public void onBannerLoaded () {
                Logger.v("Wapstart banner loaded");
                WapStartCustomBanner.this.mBannerListener.onBannerLoaded(adView);
            }

            @Override
            public void onBannerLoadFailed(Plus1BannerDownloadListener.LoadError loadError) {
                Logger.i("failed to display Wapstart banner, error code: " + loadError);
                // The SDK error is only logged; MoPub receives UNSPECIFIED for every kind of
                // failure.
                WapStartCustomBanner.this.mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            }
        });

        // Location is supplied manually, so automatic detection is disabled
        mAsker.disableAutoDetectLocation(true);

        // Sets the location on mPlus1BannerRequest before refreshBanner starts the download.
        updateLocation();
        mAsker.refreshBanner();

    }

    @Override
    protected void onInvalidate() {
        // The null check makes a second invalidate, or one made before loading, a no-op; clearing
        // the listener stops late SDK callbacks from reaching mBannerListener.
        if (mAsker != null) {
            mAsker.setDownloadListener(null);
            mAsker = null;
        }
    }

    /**
     * Parses the source key, so "1234" gives 1234, while "abc" is logged and gives APP_ID, as does
     * a null source.
     */
    protected int getApplicationId(){
        String key = "";
        if (mSource != null) {
            key = mSource.getKey();
        }
        if (StringUtils.isNotEmpty(key)){
            try {
                return Integer.parseInt(key);
            } catch (NumberFormatException e) {
                Logger.e("Can't parse wapstart key " + key, e);
            }
        }
        return APP_ID;
    }

    protected Plus1BannerRequest initBannerRequest() {
        // Init plus1 banner request object
        Plus1BannerRequest plusBannerRequest = Plus1BannerRequest.create();
        // Set application id
        plusBannerRequest.setApplicationId(getApplicationId());

        // Set user gender and age
        String gender = Preferences2.getString("ads-fb-gender", "");
        // Matching ignores case, so "MALE" counts; any other stored value leaves gender unset.
        if (StringUtils.equalsIgnoreCase("male", gender)) {
            plusBannerRequest.setGender(Gender.Male);
        }
        else if (StringUtils.equalsIgnoreCase("female", gender)) {
            plusBannerRequest.setGender(Gender.Female);
        }

        long birthdayInLong = Preferences2.getLong("ads-fb-birthday", 0L);
        // Zero is the stored default and means no birthday, so age stays unset; otherwise the
        // millisecond value becomes a Date for the age calculation.
        if (birthdayInLong != 0) {
            plusBannerRequest.setAge(AppUtils.getAge(new Date(birthdayInLong)));
        }
        return plusBannerRequest;
    }

    protected void updateLocation() {
        if(mPlus1BannerRequest == null) {
            throw new NullPointerException("plusBannerRequest");
        }

        AdTargeting l = AdManager.getTargeting();
        // With no targeting or no location the request carries none, and automatic detection is
        // already disabled in loadBanner.
        if (l != null) {
            Location loc = l.getLocation();
            if ( loc != null) {
                mPlus1BannerRequest.setLocation(loc);
            }
        }
    }



}
