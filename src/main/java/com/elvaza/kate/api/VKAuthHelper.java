/*
 * Finishes a VK login on a worker thread. The token and login are taken from the OAuth redirect
 * URL and the token is stored in settings. A VkNameRequest is then started on its own thread and
 * reports back through this object's listener callbacks. If VK demands a captcha, the image is
 * fetched and an input dialog is posted to the main thread, and its OK button starts a new request
 * with the answer. Every other outcome ends in listener.finishActivity, called with the result
 * intent built in run.
 */
package com.elvaza.kate.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VKAuthHelper extends Thread implements ApiHelperListener {
	private String urlResponce;
	private String appId;
	private TransportManager transport;
	private VKAuthListener listener;
	private VKApiHelper helper;
	private Intent resultIntent;

	public VKAuthHelper(String urlResponce, VKAuthListener listener) {
		super();
		this.urlResponce = urlResponce;
		this.listener = listener;
		appId = SettingsManager.getStringProperty("vk_oauth2_clientId", "YOUR_VK_CLIENT_ID");
		transport = IMplusApp.getTransport();
	}


	@Override
	public void run() {
		String AccessTocken = null;
    	String LoginVK = null;
    	try {
    		// Index 0 is the access token and index 1 the login; the login is later passed to
    		// Long.parseLong, so it must be a numeric user ID.
    		String[] resstr = Auth.parseRedirectUrl(urlResponce);
	    	AccessTocken = resstr[0];
	    	LoginVK = resstr[1];
    	
    		// Kept in a field because each later callback hands it to finishActivity, from
    		// whatever thread that callback runs on.
    		resultIntent = new Intent();
    	    resultIntent.putExtra("trtoconfigure", "4");
            resultIntent.putExtra("accnametoconfigure", LoginVK);
            resultIntent.putExtra("trnametoconfigure", TransportManager.getTransportName('4'));
            resultIntent.putExtra("lgntoconfigure", LoginVK);
        	SettingsManager.setAccesToken("vk_accestoken", LoginVK, AccessTocken);
			helper = new VKApiHelper(AccessTocken, appId);
			// Errors inside the request thread never reach the catch below; they arrive through
			// the callback methods instead.
			VkAPIRequest request = new VkNameRequest(this, LoginVK, AccessTocken);
    		helper.runRequest(request); 
    	} catch (Exception ex) {
    		listener.finishActivityByException(ex);
    	}
	}

	
	/**
	 * Runs on the request thread, so the blocking image download happens here, while views are
	 * built only inside the Runnable posted to the main-thread handler.
	 */
	private void showCapthcaDialog(final String login, final String token, final KException e, final TransportManager transport, final Intent resultIntent) {
		Logger.d("showCaptchaDialog");
		final Bitmap bitmap = downloadBitmap(e.captcha_img);
		
	    IMplusApp.mHandler.post(new Runnable() {
            public void run() {
            	final LayoutInflater inflater = ThemeUtils.getInflater(listener.getActivity());
        		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ver6_vk_captcha_input_dialog, null);
        		final SafeDialog dialog = new SafeDialog(listener.getActivity(), ThemeUtils.getDialogStyle(), "Captcha dialog");
        		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		final Button btnOk = (Button) layout.findViewById(R.id.button1);
                final ImageView img = (ImageView) layout.findViewById(R.id.captcha_image);
                img.setImageBitmap(bitmap);    
                btnOk.setText(de.evrizo.R.string.ok);
        		btnOk.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				final EditText edtMessage = (EditText) dialog.findViewById(R.id.captcha_input);
        				UIUtils.safeDialogDismiss(dialog);
        				// A fresh request is needed for each attempt because a Thread can be
        				// started only once; the sid and typed text send it down the captcha path.
        				VkAPIRequest request = new VkNameRequest(VKAuthHelper.this, login, token, e.captcha_sid, edtMessage.getText().toString());
        	    		helper.runRequest(request); 
        			}
        		});
        		dialog.setContentView(layout);
                // Avoids showing a dialog over an activity that is already closing.
                if(!listener.getActivity().isFinishing())
        		    dialog.show();
            }
        });
	}


	@Override
	public void responceFromApiReceived(String login, VkResponce responce) {
		switch (responce.getType()){
		case USERNAME:
			listener.nameReceived(((SimpleStringResponce)responce).getData());
	        listener.finishActivity(transport, login, resultIntent);
			break;
		default:
			
		}
		
	}
	
	@Override
	public void exceptionFromApiReceived(String login,String token, KException e) {
		// error code 14: captcha required
		if (e.error_code == 14) {
			showCapthcaDialog(login,token,e,transport,resultIntent);
		} else {
			Logger.d("VK name was not received cause Kexception ", e);				 
			listener.finishActivity(transport, login, resultIntent);
		}
	}

	@Override
	public void exceptionReceived(String login, Exception e) {
		Logger.d("VK name was not received", e);
        listener.finishActivity(transport, login, resultIntent);
	}
	
	/**
	 * Returns null on a non-200 status, a missing entity or any exception; the client's connection
	 * manager is shut down in every case.
	 */
	static Bitmap downloadBitmap(String url) {
	    final DefaultHttpClient client = new DefaultHttpClient();
	    final HttpGet getRequest = new HttpGet(url);

	    try {
	        HttpResponse response = client.execute(getRequest);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) { 
	            Logger.d("Error " + statusCode + " while retrieving bitmap from " + url);
	            return null;
	        }
	        
	        final HttpEntity entity = response.getEntity();
	        if (entity != null) {
	            InputStream inputStream = null;
	            try {
	                inputStream = entity.getContent(); 
	                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	                return bitmap;
	            } finally {
	                if (inputStream != null) {
	                    inputStream.close();  
	                }
	                entity.consumeContent();
	            }
	        }
	    } catch (Exception e) {
	        getRequest.abort();
	        Logger.d("Error while retrieving bitmap from " + url, e.toString());
	    } finally {
	        client.getConnectionManager().shutdown(); 
	    }
	    return null;
	}
}
