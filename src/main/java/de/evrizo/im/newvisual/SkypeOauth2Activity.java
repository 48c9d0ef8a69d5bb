/*
 * Runs an OAuth sign-in inside a WebView and stores the resulting account. onCreate copies the
 * form choices from the intent extras into fields. It then clears all cookies so no earlier web
 * session is reused, and loads the authorization URL with an OauthWebViewClient bound to this
 * activity. saveTransportSettings turns those fields plus an account name into a 'K' account
 * record. Back press stops the page and returns RESULT_CANCELED, and onDestroy clears cookies
 * again.
 */
package de.evrizo.im.newvisual;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;

public class SkypeOauth2Activity extends IMplusActivity {

	private WebView mWebView;
	SafeProgressDialog progressDialog = null;
	String screenName;
	private boolean autoConnect;
	private boolean earlierMessages;
	private boolean saveHistory;
	private String encoding;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.browser_activity_layout);
		// The launching intent must carry extras; wlm_url is the page loaded into the WebView.
		Bundle extras = getIntent().getExtras();
		String wlmUrl = extras.getString("wlm_url");
		screenName = extras.getString("screenname");
		autoConnect = extras.getBoolean("autoconnect");
		earlierMessages = extras.getBoolean("prevmessages");
		saveHistory = extras.getBoolean("history");
		encoding = extras.getString("encoding");
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		mWebView.setWebViewClient(new OauthWebViewClient(this));
		mWebView.loadUrl(wlmUrl);
		// The dialog is only prepared here as indeterminate and cancelable; onCreate does not show
		// it.
		progressDialog = new SafeProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears cookies again so the sign-in session does not outlive the activity.
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * The screen name is stored only when StringUtils.isNotEmpty accepts it. "isoauth" is always
	 * "true". The activity is not finished here.
	 */
	final void saveTransportSettings(String accountName) {
		Hashtable hash = new Hashtable();

		hash.put("tr", String.valueOf('K'));
		hash.put("login", accountName);
		if (StringUtils.isNotEmpty(screenName)) {
			hash.put("screen", screenName);
		}
		boolean checked = autoConnect;
		hash.put("autoconn", String.valueOf(checked));

		checked = saveHistory;
		hash.put("savehistory", String.valueOf(checked));

		checked = earlierMessages;
		hash.put("earliermessages", String.valueOf(checked));

		hash.put("encoding", encoding);

		checked = true;
		hash.put("isoauth", String.valueOf(checked));

		ContentValues insertion = new ContentValues();

		Enumeration keyValues = hash.keys();
		while (keyValues.hasMoreElements()) {
			String propKey = (String) keyValues.nextElement();
			String propValue = (String) hash.get(propKey);
			Logger.i("Put:: key: " + propKey + ";value: " + propValue);
			insertion.put(propKey, propValue);

		}
		// The transport manager is updated only when the database write succeeds; reInvalide is
		// set either way.
		if (TransportSettings.getInstance().addOrUpdateAccount(insertion, null)) {
			IMplusApp.getTransport().addNewTransport(hash);
		}

		AccountsFragment.reInvalide = true;
	}


	@Override
	public void onBackPressed() {
		try {
			if(mWebView != null) {
				mWebView.stopLoading();
				mWebView.freeMemory();
				mWebView = null;
			}
		} catch (Exception e) {
		}
		this.setResult(RESULT_CANCELED);
		this.finish();
	}


	/**
	 * Reads the whole response body into memory and decodes it with the platform default charset
	 * through ByteArrayOutputStream.toString().
	 */
	final String readHTTPResponse(HttpResponse response) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			response.getEntity().writeTo(ostream);
			ostream.close();
			return ostream.toString();
		} catch (Throwable thr) {
			// Any failure, checked or not, reaches the caller unchanged; the throw keyword only
			// satisfies the compiler, since sneakyThrow never returns.
			throw sneakyThrow(thr);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
