/*
 * Confirms JavaScript alerts from the ad page itself and only logs their text, returning true so
 * no alert dialog is shown; the error handler here only logs the description.
 */
package ru.quavatia.adlib;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ApiChromeClient extends WebChromeClient {

    final AdView adView;

    ApiChromeClient(AdView adview) {
        this.adView = adview;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
            JsResult result) {
        this.adView.logger("_onJsAlert_: " + message);
        result.confirm();
        return true;
    }

    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        this.adView.logger("_onReceivedError_: " + description);
    }
}
