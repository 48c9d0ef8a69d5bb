/*
 * Runs on the UI thread after the page reports "AdInit": it attaches the WebView to AdView the
 * first time, then calls the listener's init() on every run.
 */
package ru.quavatia.adlib;

import android.util.Log;
import android.widget.RelativeLayout;

class InitRunnable implements Runnable {

    final ApiWebViewClient client;

    public void run() {
        if (!client.adView.libraryHasInitialized) {
            client.adView.libraryHasInitialized = true;
            try {
                // The -2 values are WRAP_CONTENT for both width and height.
                client.adView.addView(client.adView.webView, new RelativeLayout.LayoutParams(
                        -2, -2));
            } catch (IllegalStateException e) {
                Log.e("BEGUN_AD", "Library is already initialized!");
            }
        }
        if (client.adView._cbObj != null) {
            client.adView._cbObj.init();
        }
    }

    InitRunnable(ApiWebViewClient apiwebviewclient) {
        client = apiwebviewclient;
    }
}
