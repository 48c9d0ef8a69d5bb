/*
 * Loads and caches preview data for media links shown in dialogs. An incoming URL is classified by
 * file extension or host, and a matching MediaTask runs on a two-thread pool. Meanwhile a loading
 * placeholder is cached and shown. When a task reports its result, the callback replaces the cache
 * entry and notifies every registered MediaListener with the dialog ID and URL. The cache and
 * executor are static and shared through the single instance.
 */
package de.evrizo.im.media;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.tasks.FlickerMediaTask;
import de.evrizo.im.media.tasks.ImageMediaTask;
import de.evrizo.im.media.tasks.MediaLoaderCallBack;
import de.evrizo.im.media.tasks.MediaTask;
import de.evrizo.im.media.tasks.TinyPicMediaTask;
import de.evrizo.im.media.tasks.TwitPicMediaTask;
import de.evrizo.im.media.tasks.VimeoMediaTask;
import de.evrizo.im.media.tasks.YoutubeMediaTask;
import de.evrizo.im.media.views.MediaView;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;

public class MediaCache
{

	private static final MediaCache instance = new MediaCache();

	private ArrayList<MediaListener> listeners = new ArrayList<MediaListener>();

	/**
	 * The capacity is 4 MiB, measured by sizeOf. For a 100×100 bitmap with 400 row bytes the entry
	 * weighs 40,000. An entry without a bitmap counts as 1024.
	 */
	private static final LruCache<String, MediaData> mCacheTable = new LruCache<String, MediaData>(4 * 1024 * 1024)
	{
		@Override
		protected int sizeOf(String key, MediaData value)
		{
			if (value.getBitmap() != null)
			{
				return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
			}
			return 1024;
		}
	};
	private static final Executor mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread result = new Thread(runnable, "Media download Thread");
			return result;
		}
	});

	public static MediaCache getInstance()
	{
		return instance;
	}

	/**
	 * Each branch differs only in the task class. Every callback stores the loaded data under the
	 * URL and fires mediaDownloaded, so listeners can refresh that dialog.
	 */
	public void setPreviewForMediaInDialog(final ViewGroup mainParent, final String url,
										   final String dialogID)
	{
		int mediaType = getMediaType(url);
		if (mediaType == 0)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new YoutubeMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else if (mediaType == 1)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new ImageMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else if (mediaType == 2)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new VimeoMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else if (mediaType == 3)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new FlickerMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else if (mediaType == 4)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new TwitPicMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else if (mediaType == 5)
		{
			startMediaTaskIfNecessary(url, mainParent,
					new TinyPicMediaTask(url, new MediaLoaderCallBack()
					{
						@Override
						public void onMediaPreviewLoaded(MediaData data)
						{
							mCacheTable.put(url, data);
							mediaDownloaded(dialogID, url);
						}
					}));
		}
		else
		{
			Logger.i("Media type unknown");
		}
	}

	private void mediaDownloaded(String dialogID, String url)
	{
		// Uses an index loop and skips null entries, notifying listeners in the order they were
		// added.
		for (int i = 0; i < listeners.size(); i++)
		{
			MediaListener mediaListener = listeners.get(i);
			if (mediaListener != null)
			{
				mediaListener.mediaDownloaded(dialogID, url);
			}
		}
	}

	private void startMediaTaskIfNecessary(final String url, ViewGroup mainParent,
										   MediaTask task)
	{
		// If the task rejects the URL, nothing is cached or shown.
		if (task.checkUrl())
		{
			MediaData data = mCacheTable.get(url);
			// The placeholder is cached before the task starts. A second request for the same URL
			// finds it and does not start another download.
			if (data == null)
			{
				data = generateProcessData(url);
				mCacheTable.put(url, data);
				mExecutor.execute(task);
			}
			// Reads the cache again rather than using data. If the entry was evicted meanwhile,
			// setPreview receives null and does nothing.
			setPreview(mainParent, mCacheTable.get(url));
		}
	}

	/**
	 * The placeholder has the theme's loading image, a loading title and the loading flag set. It
	 * therefore has a bitmap and setPreview will show it.
	 */
	private MediaData generateProcessData(String url)
	{
		MediaData data = new MediaData();
		data.setImage(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), ThemeUtils.getMediaLoading()));
		data.setTitle(
				IMplusApp.getInstance().getResources().getString(R.string.message_loading_media_preview));
		data.setUrl(url);
		data.setLoading(true);
		return data;
	}

	/**
	 * Adds a new MediaView on each call and only when a bitmap exists. Entries without an image
	 * leave the parent unchanged.
	 */
	public void setPreview(ViewGroup parent, MediaData data)
	{
		if (data != null && data.getBitmap() != null)
		{
			MediaView mediaView = new MediaView(data);
			parent.addView(mediaView.createView());
			parent.setVisibility(View.VISIBLE);
		}
	}

	// 0 - youtube, 1 - image, 2 - vimeo, 3 - flickr, 4 - twitpic, 5 - tinypic, -1 - unknown
	private int getMediaType(String name)
	{
		// The image check runs before the host checks, so a youtube url ending in ".jpg" is type
		// 1.
		if (name.toLowerCase().endsWith(".jpg") // Check for all possible image format
				|| name.toLowerCase().endsWith(".jpeg")
				|| name.toLowerCase().endsWith(".gif")
				|| name.toLowerCase().endsWith(".png"))
		{
			return 1;
		}

		Uri uri = Uri.parse(name);
		if (StringUtils.isEmpty(uri.getHost()))
			return -1;

		if (uri.getHost().contains("youtube"))
		{
			return 0;
		}
		if (uri.getHost().contains("vimeo"))
		{
			return 2;
		}
		if (uri.getHost().contains("flickr"))
		{
			return 3;
		}
		if (uri.getHost().contains("gyazo"))
		{
			return 1;
		}
		if (uri.getHost().contains("twitpic"))
		{
			return 4;
		}
		if (uri.getHost().contains("tinypic"))
		{
			return 5;
		}
		return -1;
	}

	public void clearCache()
	{
		// Also drops placeholders, so the next request for any URL starts a new task.
		mCacheTable.evictAll();
	}

	/**
	 * Use for listening of downloading media in dialog
	 *
	 * @param listener
	 */
	public void addMediaListener(MediaListener listener)
	{
		// The contains check uses equals, so adding the same listener twice registers it once.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeMediaListener(MediaListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Fills an existing media view with the cached data for the url
	 *
	 * @param mainParent
	 * @param url
	 */
	public void setPreview(final View mainParent, final String url)
	{
		// Does nothing when the URL is not cached, for example after clearCache or eviction.
		MediaData data = mCacheTable.get(url);
		if (data != null)
		{
			MediaView.setMediaViewFields(mainParent, data);
		}
	}
}
