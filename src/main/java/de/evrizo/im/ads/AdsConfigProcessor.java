/*
 * Normalizes a parsed AdsConfig before use by clamping its timeout, dropping sources by flag and
 * marking the promotion types as not needing internet. Each step changes the passed instance and
 * returns it, and a null config returns null.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSourceType;

public class AdsConfigProcessor {
	
	/**
	 * Timeout bounds in seconds; AdsManager multiplies the timeout by 1000 before comparing it
	 * with elapsed milliseconds.
	 */
	public static int MAX_TIMER_VALUE = 600;
	public static int MIN_TIMER_VALUE = 15;
	
	public AdsConfig processConfig(AdsConfig config, boolean skupePromotionRemoved, boolean otrPromotionRemoved) {
		
		if ( config == null ) return null;
		
		config = processTimeout(config);
		config = processAllowLocation(config);
		config = processInternetRequired(config);
		
		config = processSkype(config, skupePromotionRemoved);
		config = processOTR(config, otrPromotionRemoved);
			
		return config;
	}
	
	private AdsConfig processTimeout(AdsConfig config) {
		
		// Clamps the timeout into 15..600, e.g. 5 becomes 15 and 900 becomes 600.
		if ( config.getTimeout() < MIN_TIMER_VALUE )
			config.setTimeout( MIN_TIMER_VALUE );
		
		if ( config.getTimeout() > MAX_TIMER_VALUE )
			config.setTimeout( MAX_TIMER_VALUE );
		
		return config;
	}
	
	private AdsConfig processAllowLocation(AdsConfig config) {
		// Remove HyperLocal source if location is not allowed
		if ( config.getAllowLocation() ) return config;
		// Runs only when the config disallows location.
		config.removeSource(AdsSourceType.HYPERLOCAL);
		return config;
	}
	
	private AdsConfig processSkype(AdsConfig config, boolean skipPromotionRemoved) {
		// Remove Skype promotion source if requested
		if ( ! skipPromotionRemoved ) return config;
		config.removeSource(AdsSourceType.SKYPE_PROMOTION);
		return config;
	}
	
	private AdsConfig processOTR(AdsConfig config, boolean otrPromotionRemoved) {
		// Remove OTR promotion source if requested
		if ( ! otrPromotionRemoved ) return config;
		config.removeSource(AdsSourceType.OTR_PROMOTION);
		return config;
	}
	
	// promotions don't require internet access
	private AdsConfig processInternetRequired(AdsConfig config) {
		// Marks the four promotion types as not needing internet.
		config.setInternetRequired(AdsSourceType.SKYPE_PROMOTION, false);
		config.setInternetRequired(AdsSourceType.IMPRO_PROMOTION, false);
		config.setInternetRequired(AdsSourceType.NO_ADS_PROMOTION, false);
		config.setInternetRequired(AdsSourceType.OTR_PROMOTION, false);
		return config;
	}
		
}
