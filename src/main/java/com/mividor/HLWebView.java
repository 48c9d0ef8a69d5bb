/*
 * Shows a WebView that requests an ad from a fixed address and lets the user fetch another one.
 * onCreate builds the WebView inside the container mScrollView and attaches an HLWebViewClient and
 * a Get Ad button. The client reads mScrollView back through this activity to resize it as pages
 * start, so the field must be set before loadUrl runs. The Back key walks the WebView history
 * before falling back to the activity.
 */
package com.mividor;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.evrizo.impluslite.R;

public class HLWebView extends Activity {
	WebView webview;
	ViewGroup mScrollView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_fragment_activity_layout);
        RelativeLayout wrapper = (RelativeLayout)findViewById(R.xml.preference_headers);
        mScrollView = (ViewGroup)findViewById(R.xml.preferences);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The WebView is created with the container's context and added to it only after loading
        // starts; params keep it content-sized at the bottom, which is the same layout the client
        // restores for ad pages.
        webview = new WebView(mScrollView.getContext());

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		webview.setWebViewClient(new HLWebViewClient(this));

		webview.loadUrl("http://10.45.10.59:8080/display-api/display/v1/ad?appid=ADTEST&visitorid=test&ip=127.0.0.1&loc=91202&useragent=mozilla&tv=123&product=popcat_v2");
		mScrollView.addView(webview, params);
		Button getAd = new Button(this);
		getAd.setId(9999);
		getAd.setText("Get Ad");
		getAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clearing first blanks the old ad, while reload requests the current URL again.
				webview.clearView();
				webview.reload();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, mScrollView.getId());
		wrapper.addView(getAd, lp);
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	        webview.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
}
