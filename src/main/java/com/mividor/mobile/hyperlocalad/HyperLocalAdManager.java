/*
 * Ad-fetch controls that HyperLocalAdView implements and returns from getManager.
 */
package com.mividor.mobile.hyperlocalad;

public interface HyperLocalAdManager {
	void getAd();
	void startAdAutoRefresh();
	void stopAdAutoRefresh();
	boolean isInAutoRefreshMode();
	void setDelegate (HyperLocalAdDelegate delegate);
}
