/*
 * Holds one ads source: its type and weight, fixed at construction, plus a key, string parameters
 * and flags set later.
 */
package de.evrizo.im.ads.sources;

import java.util.Hashtable;
import java.util.Map;

public class AdsSource {

	/**
	 * Hashtable throws NullPointerException for a null key or value passed to addParam.
	 */
	private Map<String, String> mParams = new Hashtable<String, String>();
	private boolean mInternetRequired = true;
	private String mKey;
	/**
	 * Defaults to true; AdsViewSwitcher runs its fade animations only while this is true.
	 */
	private boolean mAnimationAllowed = true;
	
	private long mLimitTimeOut;
	
	private long mWeight;
	
	private AdsSourceType mType;
	
	public AdsSource(AdsSourceType type, long weight) {
				
		mType = type;
		mWeight = weight;
	}
	
	public AdsSourceType getType() {
		
		return mType;
	}
		
	public void setKey(String key) {
	
		mKey = key;
	}
	
	public void addParam(String key, String value) {
		
		mParams.put(key, value);
	}
		
	public String getKey(){
				
		return mKey;
	}	
	
	public long getWeight() {
		
		return mWeight;
	}
	
	@Override
	public String toString() {		
		
		// For example, type MOPUB with weight 10 gives (type:MOPUB, weight: 10); a null type would
		// throw here.
		return "(type:" + mType.toString() + ", weight: " + mWeight + ")";
	}

	public void setInternetRequired(boolean internetRequired) {
		
		mInternetRequired = internetRequired;
	}
	
	public boolean isAnimationAllowed() {
		
		return mAnimationAllowed;
	}
	
	public void setAnimationAllowed(boolean animationAllowed) {
		
		mAnimationAllowed = animationAllowed;
	}
	
	public void setLimitatorTimeOut(long limitTimeOut) {
		
		mLimitTimeOut = limitTimeOut;
	}
	
}
