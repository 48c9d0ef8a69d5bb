/*
 * Adapts a MADS banner view to the MoPub custom-event banner contract. loadBanner builds and
 * configures a MadsAdView, starts its download and reports it to the stored listener straight
 * away. The view calls back into this object through AdViewCore.OnAdDownload, and error and noad
 * turn a failed download into a no-fill report on that same listener, so loadBanner must run
 * before them. The secret and zone come from the ad manager's MADSONE settings when these are
 * present, and otherwise from the placeholder constants. The expand and close callbacks hide and
 * restore the main activity's tab host on the app handler.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.MadsAdView.MadsAdView;
import com.evvario.mraid.adview.AdExpandListener;
import com.evvario.mraid.adview.AdViewCore;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.b.AdNetwork;
import de.evrizo.im.ads.b.AdSettings;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger2;

import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

public class MadsoneBanner extends CustomEventBanner implements AdViewCore.OnAdDownload {

  /**
   * Assigned in loadBanner and read by error and noad, so it is null until loadBanner has run.
   */
  private CustomEventBanner.CustomEventBannerListener mBannerListener;

  private static final String TYPE = "inline";

  private static final String SECRET = "YOUR_MADS_SECRET";

  private static final String ZONEID = "YOUR_MADS_ZONE_ID";

  /**
   * The expand and close runnables read this field when they run, so they act on whichever view
   * was assigned last.
   */
  MadsAdView adView;

  @Override
  public void loadBanner(Context context, CustomEventBanner.CustomEventBannerListener bannerListener, Map<String, Object> localExtras,
                            Map<String, String> serverExtras) {

    mBannerListener = bannerListener;

    // getSecret and getZone each look up the MADSONE settings on their own.
    adView = new MadsAdView(context, getSecret(), getZone());
    // Registered before update so that begin, end, error and noad reach this adapter for this
    // view's download.
    adView.setOnAdDownload(this);

    adView.setBackgroundColor(Color.TRANSPARENT);

    adView.setInternalBrowser(true);
    adView.setContentAlignment(false);
    adView.setLocationDetection(false);
    // inline type
    adView.setMadsAdType(TYPE);

    // id from a fixed-seed generator
    Random r = new Random(1000);
    // Because the seed is always 1000, the first nextInt value is the same on every call, so each
    // banner built here gets the same view id.
    adView.setId(r.nextInt());

    adView.setEnableExpandInActivity(true);
    adView.setAdExpandListener(new AdExpandListener() {
      @Override
      public void onExpand(){
        // The tab host change is posted to IMplusApp.mHandler and runs there; any exception from
        // the activity lookup is logged and swallowed.
        IMplusApp.mHandler.post(new Runnable() {

          @Override
          public void run() {
            try {
              // The tab bar is hidden only for a media-player frame or an interstitial; other
              // expansions leave it visible.
              if (adView.isShowMediaPlayerFrame() || adView.isInterstitial()) {
                // hide the tab bar only
                MainActivity.getInstance().getTabHost().setVisibility(View.GONE);
              }
            } catch (Exception e) {
              Logger2.d("Expand failed", e);
            }
          }
        });
      }
      @Override
      public void onClose(){
        // Close restores the tab host whether or not the expand hid it, so it is harmless after
        // any expansion.
        IMplusApp.mHandler.post(new Runnable() {

          @Override
          public void run() {
            try {
              // show in any case
              MainActivity.getInstance().getTabHost().setVisibility(View.VISIBLE);
            } catch (Exception e) {
              Logger2.d("Collapse failed", e);
            }
          }
        });
      }
    });

    adView.setUpdateTime(0);
    adView.update();

    if (adView != null) {
      // The loaded report does not wait for end, so if error or noad are called later, the
      // listener gets a failure after the load.
      Log.d("MoPub", "MAdsone banner ad loaded successfully. Showing ad...");
      mBannerListener.onBannerLoaded(adView);
    } else {
      mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
    }
  }

  /**
   * Uses the settings' zoneId only when settings exist and StringUtils.isNotEmpty accepts the value; otherwise
   * ZONEID.
   */
  private String getZone() {
    AdSettings settings = AdManager.getInstance().getSettings(AdNetwork.MADSONE);
    if (settings != null && StringUtils.isNotEmpty(settings.getValue("zoneId"))) {
      return settings.getValue("zoneId");
    } else {
      return ZONEID;
    }
  }

  /**
   * Uses the same fallback rule as getZone but reads settings.getKey(); a null or empty key falls
   * back to SECRET.
   */
  private String getSecret() {
    AdSettings settings = AdManager.getInstance().getSettings(AdNetwork.MADSONE);
    if (settings != null && StringUtils.isNotEmpty(settings.getKey())) {
      return settings.getKey();
    } else {
      return SECRET;
    }
  }


  /**
   * Holds nothing extra to release, so the view is left as it is.
   */
  @Override
  public void onInvalidate() {
  }

  @Override
  public void begin(com.evvario.mraid.adview.AdView view) {
    Logger2.d("MRAID", "Beginning ad download");
  }

  @Override
  public void end(com.evvario.mraid.adview.AdView view) {
    Logger2.d("MRAID", "Ending process of ad download");
  }

  @Override
  public void error(com.evvario.mraid.adview.AdView view, String errMsg) {
    Logger2.e("MRAID", "Error in ad download faze: " + errMsg);
    // Every download error maps to NETWORK_NO_FILL; errMsg only goes to the log.
    mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
  }

  @Override
  public void noad(com.evvario.mraid.adview.AdView view) {
    Logger2.e("MRAID", "No banner");
    mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
  }


}
