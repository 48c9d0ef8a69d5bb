/*
 * Finds a YouTube video id in a link and asks YouTube's oEmbed service for that video's title and
 * thumbnail. getVideoId runs again in both checkUrl and loadPreview. A failed load shows the video
 * failure picture instead of the image one.
 */
package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

/**
 * Preview of a YouTube video page (watch?v=…, /embed/…, /v/…): its thumbnail and title from
 * YouTube's oEmbed service.
 */
public class YoutubeMediaTask extends MediaTask {

	public YoutubeMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && StringUtils.isNotEmpty(getVideoId());
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException, JSONException {
		// The link is rebuilt as a watch address from the id alone, so /embed/ and /v/ links are
		// looked up the same way as watch?v= links.
		loadOEmbedPreview(data, "https://www.youtube.com/oembed?format=json&url="
				+ urlEncode("https://www.youtube.com/watch?v=" + getVideoId()));
	}

	@Override
	protected int getFailedImage() {
		return ThemeUtils.getMediaVideoFailed();
	}

	private String getVideoId() {
		Uri uri = Uri.parse(mUrl);
		String id = null;
		try {
			// The v query parameter is tried first. A non-hierarchical uri throws here and leaves
			// the id null.
			id = uri.getQueryParameter("v");
		} catch (UnsupportedOperationException e) {
			// not a hierarchical uri
		}
		if (StringUtils.isEmpty(id)) {
			List<String> segments = uri.getPathSegments();
			// As a fallback, the second segment of /embed/<id> or /v/<id> is taken, e.g.
			// /embed/abc gives "abc". The host is not checked, so any site with such a path
			// matches.
			if (segments.size() >= 2 && ("embed".equals(segments.get(0)) || "v".equals(segments.get(0)))) {
				id = segments.get(1);
			}
		}
		return id;
	}
}
