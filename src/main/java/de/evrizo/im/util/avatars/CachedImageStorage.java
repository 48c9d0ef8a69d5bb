/*
 * Keeps decoded avatars in memory, keyed by string, and fills the cache through an
 * AsyncImageLoader. loadImage loads synchronously. loadImageAsynch wraps the caller's callback in
 * AsyncLoadCallback, which stores the image before forwarding it. Both store under the loader's
 * hash when it is not blank and under the caller's key otherwise, so later tryGetCachedImage
 * lookups must use that hash.
 */
package de.evrizo.im.util.avatars;

import android.graphics.drawable.BitmapDrawable;

import androidx.collection.LruCache;

import org.apache.commons.lang.StringUtils;

public class CachedImageStorage {

	private final LruCache <String, BitmapDrawable> mCache;
	/**
	 * LruCache's default sizeOf counts each entry as 1, so size is the maximum number of cached
	 * images.
	 */
	public CachedImageStorage (int size) {
        mCache = new LruCache<String, BitmapDrawable>(size);
	}
	
	/**
	 * Throws IllegalArgumentException for a null or empty path and returns null on a cache miss.
	 */
	public BitmapDrawable tryGetCachedImage (String path) {
		if (StringUtils.isEmpty(path)) {
			throw new IllegalArgumentException("cache: path of image can't be empty");
		}
		return  mCache.get(path);
	}
	
	public void removeItemFromCache (String key) {
		mCache.remove(key);
	}
	
	public <T> void loadImageAsynch (String key, T object, AsyncImageLoader<T> asyncloader, IImageLoaderCallback callback) {
		asyncloader.loadImage(object, new AsyncLoadCallback(key, callback));
		
	}
	
	public <T> ImageLoadResult loadImage(String key, T object, AsyncImageLoader<T> asyncloader) {
		ImageLoadResult res = asyncloader.getBitmap(object);
		// For example, key "a.png" with loader hash "h1" is stored under "h1". Null images are
		// never stored.
		if (StringUtils.isNotBlank(res.getHash()))
			key = res.getHash();
		if (res.getImage() != null) {
			mCache.put(key, res.getImage());
		}
		return res;
	}
	
	public void clearCache() {
		mCache.evictAll();
	}
	
	
	public interface IImageLoaderCallback {
		void Imageloaded (BitmapDrawable image, String hash);
		void ImageNotLoaded ();
	}
	
	private class AsyncLoadCallback implements IImageLoaderCallback {
	
		private String hash;
		private IImageLoaderCallback callback;
		/**
		 * Rejects a null callback at construction, so the forwarding methods can call it without
		 * checks.
		 */
		private AsyncLoadCallback (String hash, IImageLoaderCallback callback) {
			if (callback == null)
				throw (new IllegalArgumentException("callback can't be null"));
			this.hash = hash;
			this.callback = callback;
		}
		@Override
		public void Imageloaded(BitmapDrawable image, String hash) {
			if (image == null ) throw (new IllegalArgumentException("image cant be null"));
			// A blank hash falls back to the key passed at construction.
			if (!StringUtils.isNotBlank(hash))
				hash = this.hash;
			mCache.put(hash, image);
			this.callback.Imageloaded(image, hash);
		}

		@Override
		public void ImageNotLoaded() {
			this.callback.ImageNotLoaded();
		}
	}
}
