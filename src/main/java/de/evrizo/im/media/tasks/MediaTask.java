package de.evrizo.im.media.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaData;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the preview of one link in a chat message, on MediaCache's download pool. checkUrl tells
 * on the UI thread, without network, whether the task can handle the link. run fetches the
 * preview over HTTP and hands a MediaData to the callback: on success the picture scaled near the
 * preview size and a title, else a failed entry with the "failed" picture and the link as title.
 * The url of the data is always the link, so a tap opens it.
 * <p>
 * A loaded picture is kept as media_&lt;hash of the link&gt;.png in the media folder
 * (MediaPathHelper, cleared from the settings) and read from there the next time.
 */
public abstract class MediaTask implements Runnable {

	private static final int CONNECTION_TIMEOUT = 15000;
	private static final int SOCKET_TIMEOUT = 20000;

	protected final String mUrl;
	private final MediaLoaderCallBack mCallBack;

	public MediaTask(String url, MediaLoaderCallBack callBack) {
		mUrl = url;
		mCallBack = callBack;
	}

	/**
	 * @return true if this task can load a preview for its link
	 */
	public abstract boolean checkUrl();

	/**
	 * Fetches the preview and sets the picture and the title of data.
	 */
	protected abstract void loadPreview(MediaData data) throws IOException, JSONException;

	/**
	 * @return the picture shown when no preview could be loaded
	 */
	protected int getFailedImage() {
		return ThemeUtils.getMediaImageFailed();
	}

	public void run() {
		MediaData data = new MediaData();
		data.setUrl(mUrl);
		try {
			loadPreview(data);
			if (data.getBitmap() == null) {
				throw new IOException("no picture");
			}
		} catch (Exception e) {
			Logger.w("Media preview failed for " + mUrl + ": " + e);
			data.setFailed(true);
			data.setImage(BitmapFactory.decodeResource(IMplusApp.getInstance().getResources(), getFailedImage()));
			data.setTitle(mUrl);
		}
		data.setLoading(false);
		mCallBack.onMediaPreviewLoaded(data);
	}

	/**
	 * @return true for an http or https link with a host
	 */
	protected boolean isWebLink() {
		if (StringUtils.isEmpty(mUrl)) {
			return false;
		}
		Uri uri = Uri.parse(mUrl);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && StringUtils.isNotEmpty(uri.getHost());
	}

	/**
	 * Reads an oEmbed answer (JSON) of a video or picture host: the title and the thumbnail, or
	 * for a photo without thumbnail the photo itself.
	 */
	protected void loadOEmbedPreview(MediaData data, String oEmbedUrl) throws IOException, JSONException {
		JSONObject json = new JSONObject(new String(download(oEmbedUrl), "UTF-8"));
		String imageUrl = json.optString("thumbnail_url", null);
		if (StringUtils.isEmpty(imageUrl) && "photo".equals(json.optString("type"))) {
			imageUrl = json.optString("url", null);
		}
		if (StringUtils.isEmpty(imageUrl)) {
			throw new IOException("no thumbnail in " + oEmbedUrl);
		}
		data.setImage(loadImage(imageUrl));
		String title = json.optString("title", null);
		data.setTitle(StringUtils.isNotEmpty(title) ? title : mUrl);
	}

	/**
	 * @return the picture at imageUrl scaled near the preview size; the stored copy for this
	 *         task's link if there is one
	 */
	protected Bitmap loadImage(String imageUrl) throws IOException {
		File stored = new File(MediaPathHelper.composeMediaPath(hash(mUrl)));
		if (stored.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(stored.getAbsolutePath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		byte[] bytes = download(imageUrl);
		Bitmap bitmap = decodePreview(bytes);
		if (bitmap == null) {
			throw new IOException("not a picture: " + imageUrl);
		}
		store(bitmap, stored);
		return bitmap;
	}

	/**
	 * @return the body of a GET request that answered 200
	 */
	protected static byte[] download(String url) throws IOException {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			if (status != 200 || response.getEntity() == null) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (IllegalArgumentException e) {
			throw new IOException("bad url " + url, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	protected static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Decodes with the largest power-of-two reduction that keeps the picture at least as large as
	 * the preview (120 x 90 dp).
	 */
	private static Bitmap decodePreview(byte[] bytes) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		float density = IMplusApp.RESDENSITY > 0 ? IMplusApp.RESDENSITY : 1f;
		int width = (int) (120 * density);
		int height = (int) (90 * density);
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private static void store(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.w("Can't store media preview " + file + ": " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return Integer.toHexString(text.hashCode());
		} catch (UnsupportedEncodingException e) {
			return Integer.toHexString(text.hashCode());
		}
	}
}
