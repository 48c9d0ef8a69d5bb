/*
 * STAND-IN for com.MadsAdView.MadsAdView of the mads ad SDK, which no registry serves;
 * MadsoneAdBanner and MadsoneBanner build one. Plain stand-in: the settings are ignored, update()
 * loads no ad, and the view never expands (the expand listeners are never called).
 */
package com.MadsAdView;

import android.content.Context;
import android.widget.FrameLayout;

public class MadsAdView extends FrameLayout {

    public MadsAdView(Context context, String secret, String zone) {
        super(context);
    }

    public void setInternalBrowser(boolean internalBrowser) {
    }

    public void setContentAlignment(boolean contentAlignment) {
    }

    public void setLocationDetection(boolean locationDetection) {
    }

    public void setMadsAdType(String adType) {
    }

    public void setEnableExpandInActivity(boolean enable) {
    }

    public void setAdExpandListener(com.evvario.mraid.adview.AdExpandListener listener) {
    }

    public void setAdExpandListener(com.evvario.mraid.jsbridge.listeners.AdExpandListener listener) {
    }

    public void setMaxheight(int maxHeight) {
    }

    public void setUpdateTime(int updateTime) {
    }

    /**
     * Requests an ad; the stand-in has none.
     */
    public void update() {
    }

    public boolean isInterstitial() {
        return false;
    }

    public boolean isShowMediaPlayerFrame() {
        return false;
    }
}
