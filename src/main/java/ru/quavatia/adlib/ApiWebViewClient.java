/*
 * WebViewClient that logs page events and uses navigation requests as the channel from the ad page
 * back to AdView. URLs of the form "BegunM:callback:arg" are decoded and dispatched, the page's
 * own URL is ignored, and other links open in an external activity once an ad has loaded.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ApiWebViewClient extends WebViewClient {

    final AdView adView;

    ApiWebViewClient(AdView adview) {
        this.adView = adview;
    }

    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        adView.logger("_ERROR_: " + errorCode + ", descr: " + description
                + ", wrong url: " + failingUrl);
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
            String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
        adView.logger("_onReceivedHttpAuthRequest_: " + realm);
    }

    public void onTooManyRedirects(WebView view, Message cancelMsg,
            Message continueMsg) {
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
        adView.logger("_onTooManyRedirects_");
    }

    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        adView.logger("_onLoadResource_: " + url);
    }

    /**
     * Every path returns true, so the WebView never follows a navigation by itself.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        adView.logger("_shouldOverrideUrlLoading_: " + url);
        Activity activity = (Activity) adView.getContext();
        if (url.equals("http://apps.quavatia.ru/mobile/android.html"))
            return true;
        String actions[] = url.split(":");
        if (actions.length > 1) {
            if (actions[0].toLowerCase().equals("BegunM".toLowerCase())) {
                String arg = "";
                String cb = actions[1];
                if (actions.length > 2)
                    arg = actions[2];
                // "AdLoaded" sets the flag and still reaches the callback below.
                if (cb.equals("AdLoaded"))
                    adView.AdvLoaded = true;
                // "AdInit" is handed to the UI thread; the callback's init() is called from
                // InitRunnable, not from callback() here.
                if (cb.equals("AdInit")) {
                    adView.webViewHandler = new InitRunnable(this);
                    activity.runOnUiThread(adView.webViewHandler);
                    return true;
                }
                if (adView._cbObj != null) {
                    adView._cbObj.callback(cb, arg);
                }
                return true;
            } else {
                adView.logger((new StringBuilder()).append("WARNING (unrecognized comand): ").append(actions[0]).toString());
            }
        }
        // Before "AdLoaded", ordinary links are silently dropped; start failures are only logged.
        if (adView.AdvLoaded)
            try {
                activity.startActivity((new Intent("android.intent.action.VIEW")).setData(Uri.parse(url)));
            } catch (Exception e) {
                adView.logger((new StringBuilder()).append("Intent error: ").append(e.getMessage()).toString());
            }
        return true;
    }

}
