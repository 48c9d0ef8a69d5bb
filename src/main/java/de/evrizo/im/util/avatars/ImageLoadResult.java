/*
 * Holds a loader's decoded image together with an optional hash; either may be null.
 */
package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;

import org.apache.commons.lang.StringUtils;

public class ImageLoadResult {
	private BitmapDrawable mImage;
	private String mHash;
	public ImageLoadResult(BitmapDrawable img, String hash) {
		mImage = img;
		mHash = hash;
	}
	public BitmapDrawable getImage() {
		return mImage;
	}
	/**
	 * True only for a non-null, non-empty hash.
	 */
	public boolean hashGenerated() {
		return StringUtils.isNotEmpty(mHash);
	}
	public String getHash() {
		return mHash;
	}
}
