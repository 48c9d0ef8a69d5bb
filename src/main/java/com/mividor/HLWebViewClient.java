/*
 * Web client for HLWebView that resizes the activity's container for each page and turns phone
 * links into dialer intents. onPageStarted switches mScrollView between full-screen and
 * top-aligned, or content-sized and bottom-aligned, depending on the URL path.
 * shouldOverrideUrlLoading scans the query segments for a phone value.
 */
package com.mividor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

class HLWebViewClient extends WebViewClient {
	final HLWebView webActivity;

	HLWebViewClient(HLWebView ctx) {
		this.webActivity = ctx;
	}

    public void onPageStarted(WebView view, String url, Bitmap icon) {
    	// A URL containing both paths matches only this first branch; a URL containing neither
    	// leaves the layout as it is.
    	if (url.contains("/mip")) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			webActivity.mScrollView.setLayoutParams(params);
    	}
    	else if (url.contains("/display/v1/ad")) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webActivity.mScrollView.setLayoutParams(params);
    	}
    }

    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if(!url.startsWith("tel:")){
         String[] splitUrl = url.split("&");
         for(int i = 0;i<splitUrl.length;i++){
            if(splitUrl[i].indexOf("phone") == 0){
               // Only segments longer than 12 characters dial, e.g. "phone=555-010-0199" (18
               // characters) becomes tel:5550100199; returning false still lets the WebView load
               // the URL.
               if(splitUrl[i].length()>12){
                  Intent dial = new Intent(Intent.ACTION_VIEW,Uri.parse("tel:"+splitUrl[i].replaceAll("[^0-9]", "")));
                  view.getContext().startActivity(dial);
                  return false;
               }
            }
         }
         return false;
        }else{
         Intent dial = new Intent(Intent.ACTION_VIEW,Uri.parse("tel:"+url.replaceAll("[^0-9]", "")));
         view.getContext().startActivity(dial);
         return true;
        }
    }

}
