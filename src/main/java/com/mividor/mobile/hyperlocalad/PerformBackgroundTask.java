/*
 * Downloads the ad HTML off the main thread and hands it back to HyperLocalAdView. doInBackground
 * reads the first URL's response as UTF-8 text. onPostExecute, running on the main thread, clears
 * mProcessing and then either loads the HTML into the hidden WebView or reports failure.
 */
package com.mividor.mobile.hyperlocalad;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class PerformBackgroundTask extends AsyncTask<URL, Void, String> {
	final HyperLocalAdView adView;

	protected PerformBackgroundTask(HyperLocalAdView view) { adView = view; }
	protected String doInBackground(URL... urls) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

        try {
        	// a stalled server ends the task, and with it mProcessing, instead of holding the queue
        	URLConnection connection = urls[0].openConnection();
        	connection.setConnectTimeout(30000);
        	connection.setReadTimeout(30000);
        	br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        	String inputLine;
        	// Each line gets a trailing newline; on an I/O error the lines read so far are still
        	// returned, and if nothing was read the result is an empty string.
        	while ((inputLine = br.readLine()) != null){
				sb.append(inputLine).append('\n');
        	}
        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        catch (IOException e1){ e1.printStackTrace(); }
        finally {
			if (br != null) {
				try {
					br.close();
				}
				catch (IOException e) { }
			}
		}
		return sb.toString();
	}

	protected void onPostExecute(String html){
		// Cleared before anything else so that a new fetch is allowed whatever happens next.
		adView.mProcessing = false;
		super.onPostExecute(html);
		if (html != null && html.length() > 0) {
			adView.populateAlternateView(html);
		}
		else {
			adView.notifyAdFailure();
		}
	}
}
