/*
 * Supplies MRAID-capable banners through MadsAdView, and the class also serves as that view's
 * download listener. loadBanner resolves the secret and zone from the extras or the MADSONE
 * source. It configures an inline view with an in-app browser, a 50dp maximum height and no
 * refresh, calls update(), and reports the view as loaded right away. Later, error and noad report
 * failures. The expand listener hides the main activity's tab host for media-frame or interstitial
 * expansions and shows it again on close.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.MadsAdView.MadsAdView;
import com.evvario.mraid.adview.AdView;
import com.evvario.mraid.adview.AdViewCore;
import com.evvario.mraid.jsbridge.listeners.AdExpandListener;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.ads.sources.AdSourceType;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MadsoneAdBanner extends CustomEventBanner implements AdViewCore.OnAdDownload {

    /**
     * Fallback values that getZone and getSecret return when neither the map nor the source
     * supplies one.
     */
    private static final String ZONEID = "MADSONE_ZONE_ID_PLACEHOLDER";
    private static final String SECRET = "MADSONE_SECRET_PLACEHOLDER";
    private static final String TYPE = "inline";

    MadsAdView adView;
    private CustomEventBannerListener mBannerListener;

    @Override
    public void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mBannerListener = customEventBannerListener;

        adView = new MadsAdView(context, getSecret(serverExtras), getZone(serverExtras));
        adView.setBackgroundColor(Color.TRANSPARENT);  // Transparent background
        adView.setInternalBrowser(true);   // Start clicks in app
        adView.setContentAlignment(false);
        adView.setLocationDetection(false);
        adView.setMadsAdType(TYPE);
        adView.setEnableExpandInActivity(true);
        adView.setOnAdDownload(this);
        adView.setAdExpandListener(new AdExpandListener() {
            @Override
            public void onExpand() {
                // The visibility change runs through IMplusApp.mHandler. Any exception, for
                // example when MainActivity.getInstance() returns null, is logged and ignored.
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An expansion that is neither a media player frame nor an
                            // interstitial leaves the tab host visible.
                            if (adView.isShowMediaPlayerFrame() || adView.isInterstitial()) {
                                MainActivity.getInstance().getTabHost().setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            Logger.d("Expand failed", e);
                        }
                    }
                });
            }

            @Override
            public void onClose() {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Shows the tab host on every close, whether or not the expand step
                            // hid it.
                            MainActivity.getInstance().getTabHost().setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Logger.d("Collapse failed", e);
                        }
                    }
                });
            }
        });

        // Load without update time
        adView.setMaxheight((int) (50 * IMplusApp.density));
        adView.setUpdateTime(0);

        // onBannerLoaded below is called without waiting for end(), so begin and end only log.
        adView.update();

        if (adView != null) {
            Log.d("MoPub", "MAdsone banner ad loaded successfully. Showing ad...");
            mBannerListener.onBannerLoaded(adView);
        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onInvalidate() {
    }

    /**
     * A "zoneId" key in the map wins even when its value is empty or null. Otherwise the source's
     * non-empty "zoneId" parameter is used, and failing that, ZONEID. For example, no key and a
     * parameter of "77" yields "77".
     */
    private String getZone(Map<String, String> serverExtras) {
        String zone;
        if (serverExtras.containsKey("zoneId")) {
            zone = serverExtras.get("zoneId");
        } else {
            AdSource source = AdManager.getInstance().getSource(AdSourceType.MADSONE);
            if (null == source || !StringUtils.isNotEmpty(source.getParameter("zoneId"))) {
                zone = ZONEID;
            } else {
                zone = source.getParameter("zoneId");
            }
        }
        return zone;
    }

    /**
     * Uses the same precedence as getZone, with the "secret" key, then the source key, then
     * SECRET.
     */
    private String getSecret(Map<String, String> serverExtras) {
        String secret;
        if (serverExtras.containsKey("secret")) {
            secret = serverExtras.get("secret");
        } else {
            AdSource source = AdManager.getInstance().getSource(AdSourceType.MADSONE);
            if (null == source || !StringUtils.isNotEmpty(source.getKey())) {
                secret = SECRET;
            } else {
                secret = source.getKey();
            }
        }
        return secret;
    }

    @Override
    public void begin(AdView view) {
        Logger.d("MRAID", "Beginning ad download");
    }

    @Override
    public void end(AdView view) {
        Logger.d("MRAID", "Ending process of ad download");
    }

    @Override
    public void error(AdView view, String message) {
        Logger.e("MRAID", "Error in ad download faze: " + message);

        // Download errors map to UNSPECIFIED. An empty response comes through noad instead and is
        // reported as NETWORK_NO_FILL.
        mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void noad(AdView view) {
        Logger.e("MRAID", "No banner");

        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

}
