/*
 * Wraps a banner's View with pause and resume hooks; resume takes new banner params.
 */
package de.evrizo.im.ads.views;

import android.view.View;

import de.evrizo.im.ads.AdsBannerParams;

public interface IAdsView {
	
	public View getAdsView();
	
	public void onPause();
	public void onResume(AdsBannerParams bannerParams, boolean waitForRefresh);
}
