package com.mividor.mobile.hyperlocalad;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class PerformBackgroundTask extends AsyncTask<URL, Void, String> {
	final HyperLocalAdView adView;

	protected PerformBackgroundTask(HyperLocalAdView view) { adView = view; }
	protected String doInBackground(URL... urls) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

        try {
        	br = new BufferedReader(new InputStreamReader(urls[0].openStream(), "UTF-8"));
        	String inputLine;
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
