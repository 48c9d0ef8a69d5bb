/*
 * Accepts Flickr photo links without network, then reads the photo's title and thumbnail through
 * Flickr's oEmbed service by way of MediaTask.loadOEmbedPreview.
 */
package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Preview of a Flickr photo page (flickr.com/photos/&lt;user&gt;/&lt;photo id&gt;): its thumbnail
 * and title from Flickr's oEmbed service.
 */
public class FlickerMediaTask extends MediaTask {

	public FlickerMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		if (!isWebLink()) {
			return false;
		}
		List<String> segments = Uri.parse(mUrl).getPathSegments();
		// The path needs at least three segments, the first being "photos": /photos/u/123 passes,
		// /photos/u does not. The host is not checked here.
		return segments.size() >= 3 && "photos".equals(segments.get(0));
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException, JSONException {
		// The link is URL-encoded so that its own query does not mix with the oEmbed parameters.
		loadOEmbedPreview(data, "https://www.flickr.com/services/oembed/?format=json&url=" + urlEncode(mUrl));
	}
}
