/*
 * Host-side callbacks and settings for HyperLocalAdView. The view passes the delegate to BannerURL
 * when building, and calls getAdSucceeded or getAdFailed through its handler only while not
 * auto-refreshing.
 */
package com.mividor.mobile.hyperlocalad;

import java.util.Hashtable;

public interface HyperLocalAdDelegate {
	/**
	 * Constant key names, e.g. TARGETING_PARAM_POSTAL_CODE is "zip".
	 */
	String TARGETING_PARAM_AGE = "age";
	String TARGETING_PARAM_DMA = "dma";
	String TARGETING_PARAM_CITYSTATE = "citystate";
	String TARGETING_PARAM_LOCATION = "location";
	String TARGETING_PARAM_DOB = "dob";
	String TARGETING_PARAM_EDUCATION = "edu";
	String TARGETING_PARAM_ETHNICITY = "eth";
	String TARGETING_PARAM_GENDER = "gender";
	String TARGETING_PARAM_INCOME = "income";
	String TARGETING_PARAM_MARITAL = "marital";
	String TARGETING_PARAM_AREA_CODE = "area";
	String TARGETING_PARAM_POSTAL_CODE = "zip";
	String TARGETING_PARAM_VISITORID = "visitorid";

	String getSiteId();
	String getPartnerId();
	void getAdSucceeded();
	void getAdFailed();
	void fullScreenViewActivated();
	void fullScreenViewClosed();
	Hashtable<String, String> getTargetingParameters();
}
