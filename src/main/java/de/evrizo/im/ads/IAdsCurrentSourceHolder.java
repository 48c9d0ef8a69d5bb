/*
 * Receives the ads source whose view AdsViewSwitcher has just inserted.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;

public interface IAdsCurrentSourceHolder {
	
	void setCurrentSource(AdsSource currentSource);
}
