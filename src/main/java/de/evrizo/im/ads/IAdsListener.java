/*
 * Single callback for a change in ads settings.
 */
package de.evrizo.im.ads;

public interface IAdsListener {
	
	public void onAdsSettinsChanged();
}
