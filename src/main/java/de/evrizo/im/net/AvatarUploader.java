/*
 * Uploads a new avatar to the gate, or asks the gate to remove the current one, on whatever thread
 * runs this Runnable. For an upload, the image comes from the descriptor's bitmap or is decoded
 * and downsampled from its file path. It is then re-encoded as a JPEG in the app files directory
 * and posted as a multipart form to the gate's upload_avatar endpoint, together with the
 * transport, login and session fields. The listener and notification learn of start, failure and
 * success, and the HTTP client's connection manager is shut down on every path that created it.
 */
package de.evrizo.im.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AvatarUploader implements Runnable {

    private String host;
    private String sessionId;
    private char tr;
    private String lgn;
    /**
     * Stays null for a removal, because only the upload path calls uploadStarted. A failure
     * therefore reports to the UI only when a notification exists.
     */
    private HttpUploadNotification notification;
    private HttpFileListener listener;
    private HttpFileDescriptor uploadDesc;
    private boolean isRemoveAvatar;

    public AvatarUploader(final String host, final String sessionID, final char tr, final String lgn, final HttpFileDescriptor desc,
                          final HttpFileListener listener, boolean isRemoveAvatar) {
        this.uploadDesc = desc;
        this.listener = listener;
        this.host = host;
        this.lgn = lgn;
        this.tr = tr;
        this.sessionId = sessionID;
        this.isRemoveAvatar = isRemoveAvatar;
    }

    public void run() {
        if (listener == null) Logger.d("AvatarUploader listener is NULL");
        // A removal needs neither a descriptor nor a progress notification, so it goes straight to
        // building the request.
        if (!isRemoveAvatar) {
            if (uploadDesc == null) {
                Logger.d("AvatarUploader uploadDesc is NULL");
                return;
            }
            notification = listener.uploadStarted(uploadDesc);
            if (notification == null) {
                Logger.d("AvatarUploader notification is NULL");
                return;
            }
        }
        // Port 80 is used unless a custom gate is enabled, in which case the "customavatarport"
        // setting is used, itself defaulting to "80".
        String defaultAvatarPort = "80";
        if (URLProvider.isCustomGateEnabled())
            defaultAvatarPort = SettingsManager.getStringProperty("customavatarport", "80");

        final String url = "http://" + host + ":" + defaultAvatarPort + "/gate/upload_avatar";
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(url);
        try {
            final UploadAvatarMultipartEntity me = new UploadAvatarMultipartEntity(notification);
            if (isRemoveAvatar) me.addPart("remove", new StringBody("true"));
            else {
                // We want to upload specified avatar from bitmap
                Bitmap sAvatar = null;
                if (uploadDesc.bitmap != null)
                    sAvatar = uploadDesc.bitmap;
                else
                    sAvatar = decodeFile(uploadDesc.filePath); // We want to upload specified avatar from existed filePath
                // The path is cleared so that only a successfully written converted JPEG counts as
                // uploadable. If decoding or encoding fails, the null check below reports the
                // failure.
                uploadDesc.filePath = null;
                if (sAvatar != null) {
                    // A fixed file name in the app files directory, so each upload overwrites the
                    // previous converted file.
                    String encodeFile = new java.io.File(IMplusApp.getInstance().getFilesDir(), "ConvertedAvatarFile.jpg").getPath();
                    try {
                        // encodeBitmaptoFile recycles the bitmap on both success and failure, so a
                        // bitmap taken from the descriptor can no longer be drawn after this call.
                        encodeBitmaptoFile(encodeFile, sAvatar);
                        uploadDesc.filePath = encodeFile;
                    } catch (Exception e) {
                    }
                }

                if (uploadDesc.filePath == null) {
                    notification.failed();
                    listener.uploadFailed();
                    return;
                }

                uploadDesc.fileSize = new File(uploadDesc.filePath).length();
                FileBody fileBody = new FileBody(new File(uploadDesc.filePath), "image/jpeg");
                me.addPart("userfile", fileBody);
            }
            // The transport char is URL-encoded before it is sent as a plain string part. The
            // login and session id are sent unchanged.
            StringBody stringBody1 = new StringBody(URLEncoder.encode(String.valueOf(tr)));
            StringBody stringBody2 = new StringBody(lgn);
            StringBody stringBody3 = new StringBody(sessionId);
            me.addPart("tr", stringBody1);
            me.addPart("lgn", stringBody2);
            me.addPart("sid", stringBody3);
            httpPost.setEntity(me);

            final HttpResponse execute = httpClient.execute(httpPost);
            int statusCode = execute.getStatusLine().getStatusCode();
            // Any status above 201 (Created) is treated as a failure, so only 200 and 201 count as
            // success. The notification is nulled after reporting so that the catch block below
            // does not report the same failure a second time.
            if (statusCode > HttpStatus.SC_CREATED) {
                if (notification != null && listener != null) {
                    notification.failed();
                    listener.uploadFailed();
                    notification = null;
                }
                throw new Exception("Failed upload Avatar, probably user Delete empty Avatar");
            }

            if (listener != null)
                listener.uploadSucceed(url);
            notification = null;
        } catch (Throwable e) {
            Logger.e("Upload Avatar exception", e);
            if (notification != null && listener != null) {
                notification.failed();
                listener.uploadFailed();
            }
        } finally {
            // Runs after the early return for a missing file as well, so connections are released
            // on every path after the client was created.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 85. It returns silently when either argument is null,
     * and wraps any I/O error in a generic Exception. The finally block always recycles the
     * bitmap, which makes the caller's reference unusable afterwards.
     */
    private void encodeBitmaptoFile(String outPath, Bitmap bitmap) throws Exception {
        if (bitmap == null || outPath == null) {
            return;
        }

        try {
            File re_file = new File(outPath);
            OutputStream out = new FileOutputStream(re_file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.w("Error while resizing Avatar image with path" + outPath, e);
            throw new Exception("encoding Avatar failed");
        } finally {
            if (bitmap != null) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
    }

    /**
     * Decodes the image in two passes. The first pass reads only the bounds. The second decodes
     * with a power-of-two inSampleSize, so the longest side ends up near
     * AvatarManager.AVATAR_W_H_BIG. On a missing or unreadable file it logs the error and returns
     * null.
     */
    private Bitmap decodeFile(String pathName) {
        Bitmap result = null;
        FileInputStream fis;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            fis = new FileInputStream(pathName);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > AvatarManager.AVATAR_W_H_BIG || o.outWidth > AvatarManager.AVATAR_W_H_BIG) {
                // Example: if the longer side is four times the limit, f_scale is 0.25 and
                // log(0.25)/log(0.5) = 2, so scale = 2^2 = 4. The exponent is rounded, so a ratio
                // of 3 gives about 1.58, which rounds to 2, and the scale is again 4.
                double f_scale = AvatarManager.AVATAR_W_H_BIG / (double) Math.max(o.outHeight, o.outWidth);
                scale = (int) Math.pow(2.0,
                        (int) Math.round(Math.log(f_scale) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(pathName);
            result = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (FileNotFoundException e) {
            Logger.e("Decode uploading Avatar FileNotFoundException", e);
        } catch (IOException e) {
            Logger.e("Decode uploading Avatar IOException", e);
        }
        return result;
    }
}
