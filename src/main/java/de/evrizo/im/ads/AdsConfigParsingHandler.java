/*
 * Builds an AdsConfig from an ads XML document as a SAX handler. An Adv element sets config-wide
 * values from its attributes. Any element whose name maps to a source type creates an AdsSource
 * from its attributes and adds it to the config. The index returned for that source then lets the
 * element's text content become the source key, until the element closes. After parsing,
 * getResults hands back the accumulated config.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;
import de.evrizo.im.ads.sources.AdsSourceType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdsConfigParsingHandler extends DefaultHandler {

	/**
	 * True from any start tag until the next end tag; together with mCurrentIndex it decides
	 * whether characters() stores text.
	 */
	private boolean mIsElementStarted = false;
	/**
	 * Index returned by addSource for the source element now open, or -1 when none is open, so
	 * text outside source elements is dropped.
	 */
	private int mCurrentIndex         = -1; 
	
	/**
	 * One config instance is filled across the whole parse and returned as is by getResults.
	 */
	private AdsConfig mConfig         = new AdsConfig();
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		// Set for every element, including Adv and unknown tags; only mCurrentIndex limits text
		// handling to source elements.
		mIsElementStarted = true;
		// parse <Adv> tag
		if (localName.equalsIgnoreCase("Adv")) {
			String attr;
			
			// A value that does not parse as an int is logged and leaves the config's current
			// value unchanged.
			if ( (attr = getValueIgnoreCase(attributes,"timeout")) != null ) {
				try { 
					mConfig.setTimeout( Integer.parseInt(attr) ); }
				catch ( NumberFormatException e ) { Logger.e("Can't parse timeout", e); }
			}
			if ( (attr = getValueIgnoreCase(attributes,"refreshRate")) != null ) {
				try { 
					mConfig.setTimeout( Integer.parseInt(attr) ); }
				catch ( NumberFormatException e ) { Logger.e("Can't parse refreshRate", e); }
			}
			if ( (attr = getValueIgnoreCase(attributes,"allowLocationAccess")) != null ) {
				// Only the text "1" yields true, so values such as "true" or "yes" turn the flag
				// off.
				mConfig.setAllowLocation( attr.equalsIgnoreCase("1") );
			}
			if ( (attr = getValueIgnoreCase(attributes,"automaticRotation")) != null ) {
				mConfig.setAutomaticRotation( attr.equalsIgnoreCase("1") );
			}
			
		} else {
			
			// Null for Adv and for any unknown tag, so such elements add no source.
			AdsSourceType type = advTagToSourceType(localName);
			
			if ( type != null ) { // the tag describes an ads source
				String attr;
				// Weight stays 0 when the attribute is missing or does not parse.
				long weight = 0;
				if ( (attr = getValueIgnoreCase(attributes,"weight")) != null ) {
					try { weight = Long.parseLong(attr); }
					catch ( NumberFormatException e ) { Logger.e("Can't parse weight", e); }
				}
				
				AdsSource source = new AdsSource(type, weight);
				
				// The attribute is read as seconds and stored in milliseconds, e.g. "30" becomes
				// 30000; missing or unparsable leaves 0.
				long limitatorTimeout = 0l;
				if ( (attr = getValueIgnoreCase(attributes, "limitatorTimeout")) != null ) {
					try { limitatorTimeout = Long.parseLong(attr) * 1000; } // convert to milliseconds
					catch ( NumberFormatException e ) { Logger.e("Can't parse weight", e); }
				}
				source.setLimitatorTimeOut(limitatorTimeout);
				
				if ( type == AdsSourceType.MOPUB ) {
					if ( (attr = getValueIgnoreCase(attributes, "customTargeting")) != null ) {
						source.addParam("customTargeting", attr);
					}

				}
				
				if ( type == AdsSourceType.MOBFOX ) {
					if ( (attr = getValueIgnoreCase(attributes, "customTargeting")) != null ) {
						source.addParam("customTargeting", attr);
					}

				}
				
				if ( type == AdsSourceType.HYPERLOCAL ) {
					if ( (attr = getValueIgnoreCase(attributes, "partnerId")) != null ) {
						source.addParam("partnerId", attr);
					}
				}
				
				if ( type == AdsSourceType.HUNT ) {
					if ( (attr = getValueIgnoreCase(attributes, "zoneId")) != null ) {
						source.addParam("zoneId", attr);
					}
				}
				
				if ( type == AdsSourceType.MADSONE ) {
					if ( (attr = getValueIgnoreCase(attributes, "zoneId")) != null ) {
						source.addParam("zoneId", attr);
					}
				}
				
				// The noAdsPriceTag attribute is stored under the parameter name "price", not
				// under its own name.
				if ( type == AdsSourceType.NO_ADS_PROMOTION ) {
					if ( (attr = getValueIgnoreCase(attributes, "noAdsPriceTag")) != null ) {
						source.addParam("price", attr);
					}
				}
				
				if (type == AdsSourceType.VIDEO_PROMOTION) {
					if ((attr = getValueIgnoreCase(attributes, "appId")) != null) {
						source.addParam("appId", attr);
					}
					if ((attr = getValueIgnoreCase(attributes, "zoneId")) != null) {
						source.addParam("zoneId", attr);
					}
					if ((attr = getValueIgnoreCase(attributes, "daysWithoutAds")) != null) {
						source.addParam("daysWithoutAds", attr);
					}
				}
				
				if ( (attr = getValueIgnoreCase(attributes, "allowTransitionAnimation")) != null ) {
					// Any value other than "false" or "0" enables animation, e.g. "no" still
					// enables it; without the attribute the source keeps its own default.
					source.setAnimationAllowed( ! ( attr.equalsIgnoreCase("false") || attr.equalsIgnoreCase("0") ) );
				}
				
				// The returned index is what characters() passes to setSourceKey for this
				// element's text.
				mCurrentIndex = mConfig.addSource(source);
				
			}
			
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		mIsElementStarted = false;
		
		// clear current index for content parsing
		mCurrentIndex = -1;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String value = new String( ch, start, length );
		
		try {
			// Stores text only while a mapped source element is open.
			if ( mIsElementStarted && mCurrentIndex != -1 ) {
				mConfig.setSourceKey( mCurrentIndex, value );
			}
		}
		catch ( Throwable t ) {
			// Failures from setSourceKey are logged at debug level and parsing continues.
			Logger.d("Parse Ads XML Exception, value: " + value, t);
		}
	}
	
	/**
	 * Maps a tag name to a source type, ignoring case, and returns null when no name matches.
	 */
	private AdsSourceType advTagToSourceType(String localName) {
		
		if ( localName.equalsIgnoreCase("MoPubAppId") ) {
			return AdsSourceType.MOPUB;
		}
		
		if ( localName.equalsIgnoreCase("MobfoxHashId") ) {
			return AdsSourceType.MOBFOX;
		}
				
		if ( localName.equalsIgnoreCase("HyperlocalSdkKeyMopub") ) {
			return AdsSourceType.HYPERLOCAL;
		}
		
		if ( localName.equalsIgnoreCase("AdFalconSdkKeyMopub") ) {
			return AdsSourceType.ADFALCON;
		}
		
		if ( localName.equalsIgnoreCase("BegunSdkKeyMopub") ) {
			return AdsSourceType.BEGUN;
		}
		
		if ( localName.equalsIgnoreCase("WapStartSdkKeyMopub") ) {
			return AdsSourceType.WAPSTART;
		}
		
		if ( localName.equalsIgnoreCase("NoAdsPromotionMopub") ) {
			return AdsSourceType.NO_ADS_PROMOTION;
		}
		
		if ( localName.equalsIgnoreCase("SkypePromotionMopub") ) {
			return AdsSourceType.SKYPE_PROMOTION;
		}
		
		if ( localName.equalsIgnoreCase("IMProPromotionMopub") ) {
			return AdsSourceType.IMPRO_PROMOTION;
		}
		
		if ( localName.equalsIgnoreCase("OTRPromotionMopub") ) {
			return AdsSourceType.OTR_PROMOTION;
		}
		
		if ( localName.equalsIgnoreCase("HuntSdkKeyMopub") ) {
			return AdsSourceType.HUNT;
		}
		
		if (localName.equalsIgnoreCase("NoAdsVideoPromotionMopub")) {
			return AdsSourceType.VIDEO_PROMOTION;
		}
		
		if ( localName.equalsIgnoreCase("BeepPromotionMopub")) {
			return AdsSourceType.BEEP_PROMOTION;
		}
		
		if (localName.equalsIgnoreCase("InMobiSdkKeyMopub")) {
			return AdsSourceType.INMOBI;
		}
		
		if (localName.equalsIgnoreCase("MadsoneNewSdkKeyMopub")) {
			return AdsSourceType.MADSONE;
		}
		
		if (localName.equalsIgnoreCase("AmazonSdkKeyMopub")) {
			return AdsSourceType.AMAZON;
		}
		
		if (localName.equalsIgnoreCase("ClickkySdkKeyMopub")) {
			return AdsSourceType.CLICKKY;
		}
		
		return null;
	}
	
	/**
	 * Returns the same instance the handler keeps filling, so it should be read after parsing
	 * ends.
	 */
	public AdsConfig getResults() {
		return mConfig;
	}
	
	/**
	 * Returns the value of the first attribute whose local name matches, ignoring case, or null
	 * when none does.
	 */
	private String getValueIgnoreCase(Attributes a, String name) {
		String value = null;
		for ( int i=0; i < a.getLength(); i++ ) {
			if ( a.getLocalName(i).equalsIgnoreCase(name) ) {
				value = a.getValue(i);
				break;
			}
		}
		return value;
	}

}
