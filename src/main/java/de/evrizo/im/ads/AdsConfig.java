/*
 * Describes one ads configuration: a timeout, whether location may be used, whether automatic
 * rotation is allowed, and an ordered list of ad sources. Sources are added, looked up, adjusted
 * in place and removed by index, by type or by type and key, and most list edits are synchronized
 * on the instance. Copies come from the copy constructor, which clone also uses.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;
import de.evrizo.im.ads.sources.AdsSourceType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AdsConfig implements Cloneable {

	private int mTimeout;
	private boolean mAllowLocation = true;
	private List<AdsSource> mSources = new ArrayList<AdsSource>();
	private boolean mAllowAutomaticRotation = false;

	public AdsConfig() {
		super();
	}

	/**
	 * The list is copied into a new ArrayList, so adding or removing on either side leaves the
	 * other alone, but the AdsSource objects are shared. A null origin gives the defaults: timeout
	 * 0, location allowed, no sources, no rotation.
	 */
	public AdsConfig(final AdsConfig origin) {
		if (origin != null) {
			mSources = new ArrayList<AdsSource>(origin.mSources);
			mTimeout = origin.mTimeout;
			mAllowLocation = origin.mAllowLocation;
			mAllowAutomaticRotation = origin.mAllowAutomaticRotation;
		}
	}

	public int getTimeout() {
		return mTimeout;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public List<AdsSource> getSourcesCopy() {
		return new ArrayList<AdsSource>(mSources);
	}

	/**
	 * Returns the index the new source got, which is the old size: adding to a list of 2 returns
	 * 2.
	 */
	public synchronized int addSource(AdsSource source) {
		int size = mSources.size();
		mSources.add(source);
		return size;
	}

	public synchronized void removeSource(int position) {
		mSources.remove(position);
	}

	public synchronized void removeSource(AdsSourceType type) {
		int i = 0;

		// The index only advances when nothing was removed, because a removal shifts the next
		// element into slot i; for types A,B,B, removing B checks index 1 twice and ends with one
		// source.
		while (i < mSources.size()) {
			if (mSources.get(i).getType() == type) {
				removeSource(i);
			} else {
				i++;
			}
		}
	}

	public synchronized AdsSource getSourceByType(AdsSourceType type) {
		for (int i = 0; i < mSources.size(); i++) {
			if (mSources.get(i).getType() == type) {
				return mSources.get(i);
			}
		}

		return null;
	}

	/**
	 * True when at most one source has a positive weight, including an empty list; the loop stops
	 * at the second positive weight.
	 */
	public synchronized boolean hasSingleAdsNetwork() {
		int nonZeroWeightCount = 0;

		for (int i = 0; i < mSources.size(); i++) {
			if (mSources.get(i).getWeight() > 0) {
				nonZeroWeightCount++;
			}

			if (nonZeroWeightCount > 1) {
				return false;
			}
		}

		return true;
	}

	public synchronized void removeSource(AdsSource source) {
		if (source == null) {
			return;
		}

		AdsSource adsSourceToRemove = null;

		// Type and key must both match, and only the first match is removed; StringUtils.equals
		// treats two null keys as equal.
		for (AdsSource current : mSources) {
			if (current.getType() == source.getType()
					&& StringUtils.equals(current.getKey(), source.getKey())) {
				adsSourceToRemove = current;

				break;
			}
		}

		if (adsSourceToRemove != null) {
			mSources.remove(adsSourceToRemove);
		}
	}

	public void setSourceKey(int position, String key) {
		mSources.get(position).setKey(key);
	}

	public void setInternetRequired(AdsSourceType type, boolean isInternetRequired) {
		for (AdsSource source : mSources) {
			if (source.getType() == type) {
				source.setInternetRequired(isInternetRequired);
			}
		}
	}

	public boolean isSourcesEmpty() {
		return mSources.isEmpty();
	}

	public boolean getAllowLocation() {
		return mAllowLocation;
	}

	public void setAllowLocation(boolean allowLocation) {
		mAllowLocation = allowLocation;
	}

	@Override
	protected Object clone() {
		return new AdsConfig(this);
	}

	@Override
	public synchronized String toString() {
		return "(timeout:" + mTimeout + ", allowLocation: " + mAllowLocation + ", sources: " + mSources.toString() + ")";
	}

	public void setAutomaticRotation(boolean allodAutomaticRotation) {
		mAllowAutomaticRotation = allodAutomaticRotation;
	}

	public boolean isAllowAutomaticRotation() {
		return mAllowAutomaticRotation;
	}

	/**
	 * A source counts as active whenever one of that type is listed, whatever its weight.
	 */
	public boolean isNetworkActive(AdsSourceType source) {
		return getSourceByType(source) != null;
	}

}
