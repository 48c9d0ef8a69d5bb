/*
 * Derives the thumbnail address from a TinyPic page link. checkUrl uses it as a test, and
 * loadPreview downloads it through MediaTask.loadImage. The stored copy is keyed by the page link,
 * not by the thumbnail address.
 */
package de.evrizo.im.media.tasks;

import android.net.Uri;

import de.evrizo.im.media.MediaData;

import java.io.IOException;
import java.util.List;

/**
 * Preview of a TinyPic page, tinypic.com/r/&lt;id&gt;/&lt;server&gt; or
 * tinypic.com/view.php?pic=&lt;id&gt;&amp;s=&lt;server&gt;: the thumbnail that server keeps as
 * i&lt;server&gt;.tinypic.com/&lt;id&gt;_th.jpg, titled with the link.
 */
public class TinyPicMediaTask extends MediaTask {

	public TinyPicMediaTask(String url, MediaLoaderCallBack callBack) {
		super(url, callBack);
	}

	@Override
	public boolean checkUrl() {
		return isWebLink() && getThumbnailUrl() != null;
	}

	@Override
	protected void loadPreview(MediaData data) throws IOException {
		data.setImage(loadImage(getThumbnailUrl()));
		data.setTitle(mUrl);
	}

	private String getThumbnailUrl() {
		Uri uri = Uri.parse(mUrl);
		String id = null;
		String server = null;
		List<String> segments = uri.getPathSegments();
		// /r/abc/5 gives id "abc" and server "5"; any segments after the third are ignored.
		if (segments.size() >= 3 && "r".equals(segments.get(0))) {
			id = segments.get(1);
			server = segments.get(2);
		} else if (segments.size() == 1 && "view.php".equals(segments.get(0))) {
			// getQueryParameter throws for a non-hierarchical uri; that case returns null, so
			// checkUrl answers false.
			try {
				id = uri.getQueryParameter("pic");
				server = uri.getQueryParameter("s");
			} catch (UnsupportedOperationException e) {
				return null;
			}
		}
		// The id must be letters and digits only and the server digits only, so the built host is
		// always i<digits>.tinypic.com. For example, id "abc" and server "5" give
		// i5.tinypic.com/abc_th.jpg.
		if (id == null || server == null || !id.matches("[A-Za-z0-9]+") || !server.matches("\\d+")) {
			return null;
		}
		return "http://i" + server + ".tinypic.com/" + id + "_th.jpg";
	}
}
