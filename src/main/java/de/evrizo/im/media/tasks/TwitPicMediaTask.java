package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;

import java.io.IOException;
import java.util.List;

/**
 * Preview of a TwitPic page (twitpic.com/&lt;id&gt;): the thumbnail TwitPic serves for the id at
 * /show/thumb/&lt;id&gt;, titled with the link.
 */
public class TwitPicMediaTask extends MediaTask {

	public TwitPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && getPictureId() != null;
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException {
		data.setImage(loadImage("http://twitpic.com/show/thumb/" + getPictureId()));
		data.setTitle(mUrl);
	}

	private String getPictureId() {
		List<String> segments = Uri.parse(mUrl).getPathSegments();
		if (segments.size() == 1 && segments.get(0).matches("[A-Za-z0-9]+")) {
			return segments.get(0);
		}
		return null;
	}
}
