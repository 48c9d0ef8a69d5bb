package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;
import de.evrizo.im.util.ThemeUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Preview of a Vimeo video page (a path with the video's number, e.g. vimeo.com/12345): its
 * thumbnail and title from Vimeo's oEmbed service.
 */
public class VimeoMediaTask extends MediaTask {

	public VimeoMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		if (!isWebLink()) {
			return false;
		}
		for (String segment : Uri.parse(mUrl).getPathSegments()) {
			if (segment.matches("\\d+")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException, JSONException {
		loadOEmbedPreview(data, "https://vimeo.com/api/oembed.json?url=" + urlEncode(mUrl));
	}

	@Override
	protected int getFailedImage() {
		return ThemeUtils.getMediaVideoFailed();
	}
}
