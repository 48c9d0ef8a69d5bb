/*
 * Web client shared by both banner WebViews of HyperLocalAdView, keeping every link out of the
 * banner: tel: links open the dialer and other links open HyperLocalAdActivity. A finished page
 * reports success and, after 200 ms, tells the view's handler which WebView is ready so
 * switchCurrentView can flip to it. A load error reports failure.
 */
package com.mividor.mobile.hyperlocalad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HLWebViewClient extends WebViewClient {
	final HyperLocalAdView adView;

	HLWebViewClient(HyperLocalAdView adTarget) {
		adView = adTarget;
	}

    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (url.startsWith("tel:")) {
			// Non-digits are stripped, so "tel:+1 555-0100" dials tel:15550100.
			Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.replaceAll("[^0-9]", "")));
			view.getContext().startActivity(dial);
		}
		else {
			webAdClicked(view, url);
		}

        return true;
    }

	public void webAdClicked(WebView view, String adUrl){
       Intent adPopup = new Intent(view.getContext(), HyperLocalAdActivity.class);
       adPopup.putExtra(HyperLocalAdActivity.URL_STRING, adUrl);
       view.getContext().startActivity(adPopup);
	}

	@Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        super.onPageStarted(view, url, icon);
    }

	@Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        adView.notifyAdSuccess();
        // Code 0 means the main view finished loading, and 1 means the alternate view did.
        adView.mHandler.sendMessageDelayed(adView.mHandler.obtainMessage(view == adView.webview ? 0 : 1), 200);
    }

	@Override
    public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        adView.notifyAdFailure();
	}
}
