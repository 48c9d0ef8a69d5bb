/*
 * STAND-IN for com.MASTAdView.MASTAdViewCoreWrapper of the MAST (mOcean) ad SDK, which no
 * registry serves; the app uses only its ad sizes.
 */
package com.MASTAdView;

public class MASTAdViewCoreWrapper {

    public enum AdSize {
        BANNER_320x50
    }
}
