/*
 * Contract for choosing one source from a list, given a recursion count.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;

import java.util.List;

public interface IAdsRotator {
	
	public AdsSource getSuitableSource(List<AdsSource> sources, int recursionNum);
	
}
