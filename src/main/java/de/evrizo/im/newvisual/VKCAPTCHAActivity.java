/*
 * Shows a VKontakte captcha page in a WebView and keeps the user on it until it is solved. The
 * page URL comes from the intent's data. The back key and the home item only show a toast asking
 * for the captcha. The screen closes itself once the WebView starts loading a URL containing
 * gate/vk/captcha/handler, and certificate errors raise a yes/no dialog.
 */
package de.evrizo.im.newvisual;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.impluslite.R;

public class VKCAPTCHAActivity extends IMplusActivity {

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_captcha);
        mWebView = (WebView) findViewById(R.id.captcha_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passing true also removes disk-cached files, so the page is fetched anew.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new VKCAPTCHAActivity.CaptchaWebClient());
        Intent intent = getIntent();
        if (intent != null) {
            // String.valueOf turns a missing data Uri into the text null, which is then loaded.
            String captchaUrl = String.valueOf(intent.getData());
            mWebView.loadUrl(captchaUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the screen; only the captcha handler redirect
        // does.
        Logger.d("+ " + this.getClass().getSimpleName() + ".onBackPressed();");
        Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte),
                getString(de.evrizo.R.string.captcha_needed_toast_text),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte),
                    getString(de.evrizo.R.string.captcha_needed_toast_text),
                    Toast.LENGTH_LONG).show();
            // Returning true marks the home item handled without closing the screen.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CaptchaWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.d("Captcha url " + url);

            // Matching on page start rather than page finish closes the screen as soon as the
            // redirect begins loading.
            if (url != null && url.contains("gate/vk/captcha/handler")) {
                finish();
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            new SafeAlertDialog.Builder(VKCAPTCHAActivity.this, "SSL error").setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.certificate_error)).setPositiveButton(de.evrizo.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Both answers cancel the handler and then dismiss the dialog, so the
                            // page with the certificate error is not loaded.
                            handler.cancel();
                            UIUtils.safeDialogCancel(dialog);
                        }
                    }).setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    handler.cancel();
                    UIUtils.safeDialogCancel(dialog);
                }
            }).show();
        }
    }
}
