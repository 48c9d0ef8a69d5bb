/*
 * Kinds of ads source; isInnerAdType marks the six promotion kinds.
 */
package de.evrizo.im.ads.sources;

public enum AdsSourceType {

	MOPUB,
	HYPERLOCAL,
	ADFALCON,
	BEGUN,
	WAPSTART,
	NO_ADS_PROMOTION,
	SKYPE_PROMOTION,
	IMPRO_PROMOTION,
	OTR_PROMOTION,
	VIDEO_PROMOTION,
    BEEP_PROMOTION,
    HUNT,
    MADSONE,
    INMOBI,
    AMAZON,
    CLICKKY,
    MOBFOX;
	 
	/**
	 * True for IMPRO_PROMOTION, NO_ADS_PROMOTION, SKYPE_PROMOTION, VIDEO_PROMOTION, BEEP_PROMOTION
	 * and OTR_PROMOTION; false for every other constant.
	 */
	public boolean isInnerAdType() {
		
		return (this == AdsSourceType.IMPRO_PROMOTION
				|| this == AdsSourceType.NO_ADS_PROMOTION
				|| this == AdsSourceType.SKYPE_PROMOTION
				|| this == AdsSourceType.VIDEO_PROMOTION
                || this == BEEP_PROMOTION
				|| this == AdsSourceType.OTR_PROMOTION);		
	}	
}
