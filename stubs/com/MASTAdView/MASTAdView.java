/*
 * STAND-IN for com.MASTAdView.MASTAdView of the MAST (mOcean) ad SDK, which no registry serves;
 * HuntCustomBanner builds one. Plain stand-in: the request settings are ignored and no ad is
 * loaded (see MASTAdViewCore.update).
 */
package com.MASTAdView;

import android.content.Context;

public class MASTAdView extends MASTAdViewCore {

    public MASTAdView(Context context, int site, int zone, MASTAdViewCoreWrapper.AdSize adSize) {
        super(context);
    }

    public void setSite(int site) {
    }

    public void setZone(int zone) {
    }

    public void setMaxSizeX(int maxSizeX) {
    }

    public void setMaxSizeY(int maxSizeY) {
    }

    public void setLogLevel(int logLevel) {
    }

    public void setTest(boolean test) {
    }

    public void setLatitude(String latitude) {
    }

    public void setLongitude(String longitude) {
    }

    public void setCountry(String country) {
    }

    public void setCity(String city) {
    }

    public void setZip(String zip) {
    }
}
