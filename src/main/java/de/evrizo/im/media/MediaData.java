/*
 * Mutable holder for one media preview: image, title, source URL and loading and failure flags.
 * MediaCache stores it per URL and sizes cache entries by its bitmap.
 */
package de.evrizo.im.media;

import android.graphics.Bitmap;

public class MediaData
{
	/**
	 * A null bitmap means MediaCache.setPreview shows nothing, and the entry counts 1024 in the
	 * cache.
	 */
	private Bitmap mBitmap = null;
	private String mTitle;
	private String mUrl;
	/**
	 * Both flags start false. MediaCache sets loading to true only on the placeholder it caches
	 * before a download.
	 */
	private boolean mLoading = false;
	private boolean mFailed = false;

	public void setFailed(boolean failed)
	{
		mFailed = failed;
	}

	public boolean isFailed()
	{
		return mFailed;
	}

	public boolean isLoading()
	{
		return mLoading;
	}

	public void setLoading(boolean loading)
	{
		mLoading = loading;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setImage(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}
}
