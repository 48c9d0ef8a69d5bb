/*
 * Uploads one file as a multipart HTTPS POST, meant to run on the given ExecutorService, and
 * reports progress to an HttpUploadNotification and the outcome to an HttpFileListener. When
 * fileDesc.convertion is non-zero, run first scales the image down to a JPEG copy and uploads that
 * copy instead. Cancellation goes through the static wasCancelled flag and through an exception
 * whose text contains "wasCancelled". Each outcome path calls canceled, finished or failed on the
 * notification and resets the flag.
 */
package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.CustomMultiPartEntity;
import de.evrizo.im.newvisual.HttpUploadNotification;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.UploadDetailsActivity;
import de.evrizo.im.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpFileUploader implements Runnable {
    private HttpUploadNotification notification;
    private HttpFileListener listener;
    private ExecutorService queue;
    private HttpFileDescriptor fileDesc;
    private int retries = 0;
    /**
     * Shared by every uploader instance; run clears it after each finished, cancelled or exception
     * outcome, so it applies only to the upload in progress.
     */
    public volatile static boolean wasCancelled;

    public HttpFileUploader(ExecutorService queue, HttpFileDescriptor fileDesc, HttpFileListener listener, int retries) {
        this.queue = queue;
        this.fileDesc = fileDesc;
        this.listener = listener;
        this.retries = retries;
    }

    /**
     * Both checks read the static UploadDetailsActivity.uploadAction, not this instance's state.
     */
    public static boolean isUploading() {
        return UploadDetailsActivity.uploadAction != null;
    }

    public static boolean isCancelled() {
        return UploadDetailsActivity.uploadAction != null && UploadDetailsActivity.uploadAction.state == HttpFileDescriptor.UploadingStates.CANCELLED;
    }

    /**
     * The notification comes from listener.uploadStarted; with no listener it stays null.
     */
    public void run() {
        if (listener != null) {
            notification = listener.uploadStarted(fileDesc);
        }
        Logger.d("HTTP Uploader: " + fileDesc.convertion);

        // A failed resize has already notified failure inside doResize, so run just stops without
        // sending anything.
        if (fileDesc.convertion != 0) {
            if (!doResize()) {
                return;
            }
        }

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(
                AuthScope.ANY_HOST,
                AuthScope.ANY_PORT,
                AuthScope.ANY_REALM), new UsernamePasswordCredentials("UPLOAD_USER", "UPLOAD_PASSWORD"));
        CloseableHttpClient client = 
        		HttpClientBuilder.create().setDefaultCredentialsProvider(credentialsProvider).build();

        HttpPost post = new HttpPost("https://upload.example/put.php");

        try {
            File file = new File(fileDesc.filePath);

            CustomMultiPartEntity multipart = new CustomMultiPartEntity(notification);
            multipart.addPart("name", new StringBody("userfile"));
            multipart.addPart("filename", new StringBody(fileDesc.fileName));

            multipart.addPart("userfile", new FileBody(file));
            post.setEntity(multipart);

            HttpResponse response = null;

            response = client.execute(post);
            StatusLine status = response.getStatusLine();
            // Any status above 201 is treated as failure, so both 200 and 201 count as success.
            if (status.getStatusCode() > HttpStatus.SC_CREATED) {
                Logger.d("Failed upload request. Code " + status.getStatusCode());
                throw new Exception("Failed upload");
            }
            // Only the first line of the response body is passed to uploadSucceed.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            if (listener != null) {
                try {
                    listener.uploadSucceed(in.readLine());
                } catch (IOException e) {
                    Logger.e("Error while reading ref for uploaded file", e);
                    throw e;
                }
            }
            client.getConnectionManager().shutdown();
            
            // The flag can be set while the request runs; the upload then counts as cancelled even
            // though the server answered.
            if (HttpFileUploader.wasCancelled) {
                notification.canceled();
            } else {
                notification.finished();
            }
            HttpFileUploader.wasCancelled = false;
        } catch (Throwable e) {
        	// A cancellation reaches here as an exception whose text contains "wasCancelled". In
        	// that case only the flag decides whether canceled and uploadCanceled are called.
        	if (e.toString().contains("wasCancelled")) {
        		client.getConnectionManager().shutdown();
        		if (HttpFileUploader.wasCancelled) {
        			notification.canceled();
        			listener.uploadCanceled();
        		}
        		HttpFileUploader.wasCancelled = false;
        	} else {
	            Logger.e("Upload failed with exception", e);
	            // Aborts the request and frees the connection before the retry check decides
	            // between requeueing a fresh uploader and reporting failure.
	            post.abort();
	            client.getConnectionManager().shutdown();            
	            if (IMplusApp.getTransport().isConnectivityAvailable() && retries < 0) {
	                notification.canceled();
	                queue.execute(new HttpFileUploader(queue, fileDesc, listener, retries + 1));
	            } else {
	                notification.failed();
	                listener.uploadFailed();
	            }
        	}        
        }
    }

    /**
     * filePath is cleared first, so it stays null unless both decoding and writing the converted
     * file succeed. On success it points at "converted_" plus the file name in the upload
     * directory, and fileSize is updated to the size of the new file.
     */
    private boolean doResize() {
        Bitmap resImage = decodeFile(fileDesc.filePath, fileDesc.convertion);
		fileDesc.filePath = null;
		if (resImage != null ) {
			String outputFileName = new File(HttpFileUploaderHelper.getUploadDir(), "converted_" + fileDesc.fileName).getPath();
			try {
			    encodeBitmaptoFile(outputFileName, resImage);
			    fileDesc.filePath = outputFileName;
			} catch (Throwable error){
			}
        }
        if (fileDesc.filePath == null) {
            notification.failed();
            listener.uploadFailed();
            return false;
        }
        fileDesc.fileSize = new File(fileDesc.filePath).length();
        return true;
    }

    /**
     * Resize the image which with path <code>imagePath</code> to width <code>IMG_WIDTH</code> and height <code>IMG_HEIGTH</code>
     * 
     * @param imagePath
     * @param quality - 1 - 1600x1200, 2 - 1024x768, 3 - 800x600, 4 - 640x480
     * @return bitmap
     */
    private Bitmap decodeFile(String imagePath, int quality) {
        Bitmap b = null;

        int IMG_WIDTH;
		int IMG_HEIGTH;

        // Unknown quality values return null at once, which makes doResize report failure.
        switch (quality) {
            case 1 : 
            	IMG_WIDTH = 1600;
                IMG_HEIGTH = 1200;
                break;
            case 2 : 
            	IMG_WIDTH = 1024;
                IMG_HEIGTH = 768;
                break;
            case 3 : 
            	IMG_WIDTH = 800;
                IMG_HEIGTH = 600;
                break;
            case 4 : 
            	IMG_WIDTH = 640;
                IMG_HEIGTH = 480;
                break;
            default :
                return null;
        }

        try {
            //Decode image
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inTempStorage = new byte[16 * 1024];
            
            try {
            	b = BitmapFactory.decodeFile(imagePath, o);
            } catch (OutOfMemoryError e){
				Logger.e("HttpFileUploader->decodeFile", e);
				if (MainActivity.getInstance() != null) {					
					MainActivity.getInstance().showOutOfMemoryToast();
				}
            }

            if (b != null) {
                Bitmap newBitmap = null;
                
                // Limits are swapped for portrait images. With quality 2 (1024x768), a 3000x2000
                // image has ratio 0.667: height becomes 768, width 1152, then width is capped at
                // 1024 and height becomes 682, giving 1024x682. A 2000x3000 image has ratio 1.5:
                // height becomes 1024 and width 682, which is under 768, giving 682x1024.
                boolean isPortrait = b.getWidth() < b.getHeight();
                float width = b.getWidth();
                float height = b.getHeight();
                float ratio = height / width;
                if (height > (isPortrait ? IMG_WIDTH : IMG_HEIGTH)) {
                    height = (isPortrait ? IMG_WIDTH : IMG_HEIGTH);
                    width = (height / ratio);
                }
                if (width > (isPortrait ? IMG_HEIGTH : IMG_WIDTH)) {
                    width = (isPortrait ? IMG_HEIGTH : IMG_WIDTH);
                    height = (width * ratio);
                }
                try {
                	newBitmap =  Bitmap.createScaledBitmap(b, Math.max(1, (int)width), Math.max(1, (int)height), true);
	            } catch (OutOfMemoryError e) {
	            	Logger.e("HttpFileUploader->createScaledBitmap", e);
					if (MainActivity.getInstance() != null) {					
						MainActivity.getInstance().showOutOfMemoryToast();
					}
					b = null;
	            }
                
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // the source is recycled only when it is a different object.
                if (b != null && !b.isRecycled() && !b.equals(newBitmap)) {
	                b.recycle(); //release the bitmap memory
	                b = null;
	            }
                return newBitmap;
            }

        } catch (Throwable e) {
            Logger.w("Error while resizing image with path " + imagePath, e);
        }
        if (b != null && !b.isRecycled() && !b.equals(null)) {
            b.recycle(); //release the bitmap memory
            b = null;
        }
        return null;
    }

    /**
     * Null inputs return without writing and without throwing. Any write error is logged and
     * rethrown as a plain Exception, which doResize catches.
     */
    private void encodeBitmaptoFile(String dst, Bitmap i) throws Exception {
        if (i == null || dst == null) {
            return;
        }
        try {
            File f = new File(dst);
            OutputStream out = new FileOutputStream(f);
            try {
                // Writes JPEG at quality 85 whatever the source file's format was.
                i.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            Logger.w("Error while resizing image with path " + dst, e);
            throw new Exception("encoding failed");
	    }
    }
}
