/*
 * Runs the VKontakte OAuth login in a WebView and turns a successful redirect into a saved
 * account. Every page start goes through parseUrl. A redirect carrying access_token hands the URL
 * to VKAuthHelper, which reports back through the VKAuthListener methods here; user_denied closes
 * the screen with RESULT_CANCELED. The extras read in onCreate are kept in fields, so
 * finishActivity can save them with the login as transport settings, register the transport and
 * start connecting. Back, a denied login and a helper exception all finish with RESULT_CANCELED.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elvaza.kate.api.Auth;
import com.elvaza.kate.api.VKAuthHelper;
import com.elvaza.kate.api.VKAuthListener;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class VKOauth2Activity  extends IMplusActivity implements VKAuthListener {
    private WebView mWebView;
    private String screenName;
    private boolean autoConnect;
    private boolean history;
    private String encoding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.google_oauth2_activity);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.clearCache(true);
        // Registers the HTMLOUT bridge that the script injected in onPageFinished calls with the
        // page markup.
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        mWebView.setWebViewClient(new OautHWebViewClient());

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All WebView cookies are removed, so the login page opens without an earlier VK session.
        cookieManager.removeAllCookie();

        // On API levels below 11, form and password saving are turned off and stored form data is
        // cleared.
        if(Build.VERSION.SDK_INT < 11) {
	        mWebView.getSettings().setSaveFormData(false);
	        mWebView.getSettings().setSavePassword(false);
	        mWebView.clearFormData();
	        Logger.d("webview's form data was cleared");
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                screenName = extras.getString("screenname");
                autoConnect = extras.getBoolean("autoconnect");
                history = extras.getBoolean("history");
                encoding = extras.getString("encoding");

                // Nothing is loaded when the intent or its extras are missing, and the fields keep
                // their defaults.
                String url = extras.getString("oauth_url");
                mWebView.loadUrl(url);
            }
        }
    }

    class OautHWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.v("VK.onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A redirect page that has neither a token nor a denial is sent through the HTMLOUT
            // bridge into the debug log; the injected script wraps the html element's inner markup
            // in a head tag.
            if (url.startsWith(Auth.redirect_url) || url.startsWith(Auth.redirect_url_safe)) {
                if (!url.contains("access_token=") && !url.contains("error_reason=user_denied")) {
                    Logger.d("redirect url: " + url);
                    mWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            new SafeAlertDialog.Builder(VKOauth2Activity.this, "SSL error").setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.certificate_error))
                    .setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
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

    private void parseUrl(String url) {
        if (StringUtils.isEmpty(url))
            return;
        // Both redirect prefixes from Auth are accepted, and any other URL is ignored. Because
        // access_token is checked first, a token wins over a denial if both appear.
        if (url.startsWith(Auth.redirect_url) || url.startsWith(Auth.redirect_url_safe)) {
            if (url.contains("access_token=")) {
                // The helper gets this activity as its listener; its results arrive through
                // nameReceived, finishActivity or finishActivityByException.
                new VKAuthHelper(url, this).start();
            } else if (url.contains("error_reason=user_denied")) {
                Informer.buildToast(getString(de.evrizo.R.string.service_detailed_name_vkontakte),
                        getString(de.evrizo.R.string.user_denied_native_authorization),
                        Toast.LENGTH_LONG).show();
                Logger.d("User denied VK authorization");
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    @Override
    public void finishActivity(TransportManager manager, String login, Intent intent) {
        // Saving runs first; then the manager starts connecting with transport code '4' and the
        // same login, and the result intent goes back to the caller.
        saveTransportSettings(login);
        manager.startConnecting('4', login);
        setResult(RESULT_OK, intent);
        finish();
    }

	private void saveTransportSettings(String login) {
        // login and encoding must not be null here, since Hashtable.put throws
        // NullPointerException on a null value. screen is added only when non-empty, and the
        // booleans are stored as the strings true or false.
        Hashtable<String, String> trSettingsList = new Hashtable<String, String>();
        trSettingsList.put("tr", "" + '4');
        trSettingsList.put("login", login);
        if (StringUtils.isNotEmpty(screenName)) {
            trSettingsList.put("screen", screenName);
        }
        trSettingsList.put("autoconn", "" + autoConnect);
        trSettingsList.put("savehistory", "" + history);
        trSettingsList.put("encoding", encoding);
        trSettingsList.put("isoauth", "" + true);


        ContentValues data = new ContentValues();
        // Each pair is copied into ContentValues in Hashtable enumeration order, which has no
        // fixed sequence.
        Enumeration<String> en = trSettingsList.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            String value = trSettingsList.get(key);
            Logger.i("Put:: key: " + key + ";value: " + value);
            data.put(key, value);
        }
        boolean accountAdded = TransportSettings.getInstance().addOrUpdateAccount(data, null);
        // The transport is registered only when addOrUpdateAccount returns true, but the accounts
        // list is flagged for refresh either way.
        if (accountAdded) {
            IMplusApp.getTransport().addNewTransport(trSettingsList);
        }

        AccountsFragment.reInvalide = true;
    }

    @Override
    public void nameReceived(String name) {
        // Overrides the screen name from the extras; it reaches the saved settings only if it
        // arrives before finishActivity.
        this.screenName = name;
    }

    @Override
    public void finishActivityByException(Exception exception) {
        Logger.e("Can't process URL during VK login", exception);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {

        if (mWebView != null) {
            // Loading is stopped and the WebView reference dropped before finishing with
            // RESULT_CANCELED.
            mWebView.stopLoading();
            mWebView.freeMemory();
            mWebView = null;
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public Activity getActivity() {
        // Gives the VKAuthListener caller this activity.
        return this;
    }


    class MyJavaScriptInterface {

        @JavascriptInterface
        public void showHTML(String html) {
            // Only logs the markup; nothing else is done with it.
            Logger.d("inner html:" + html);
        }

    }

}
