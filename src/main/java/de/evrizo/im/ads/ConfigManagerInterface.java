/*
 * Contract for reading the ads config, registering a listener and disabling a source.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;

public interface ConfigManagerInterface {
	
	public AdsConfig getAdsConfig();
	public void setAdsListener(IAdsListener listener);
	void disableAdsSource(AdsSource source);
}
