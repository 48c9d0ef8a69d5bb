/*
 * Contract for showing a new banner and returning its view wrapper.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.views.IAdsView;

public interface IAdsManager {
	
	//show new banner
	public IAdsView showBanner(AdsBannerParams bannerParams);	
}
