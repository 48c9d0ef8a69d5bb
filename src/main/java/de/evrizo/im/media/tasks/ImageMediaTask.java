package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Preview of a link to a picture (.jpg, .jpeg, .png, .gif, or a gyazo link, fetched as it is): the
 * picture itself, titled with its file name.
 */
public class ImageMediaTask extends MediaTask {

	public ImageMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink();
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException {
		data.setImage(loadImage(mUrl));
		String name = Uri.parse(mUrl).getLastPathSegment();
		data.setTitle(StringUtils.isNotEmpty(name) ? name : mUrl);
	}
}
