package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * WebView OAuth login for transport 'G'. The page from the "url" extra (GtalkConfActivity.makeAuthRequest)
 * ends on Google's out-of-band page, whose title carries the code. The code is exchanged for the
 * access and refresh tokens, and the account's e-mail address becomes its login. The tokens are
 * stored for that login, the account is saved the way GtalkConfActivity saves one and connected,
 * and the activity returns RESULT_OK with "accnametoconfigure". Started by GtalkConfActivity
 * (request code 20) and by IMplusApp when the gate asks for a new authorization (error 19, with
 * "oldlogin").
 */
public class GoogleOauth2Activity extends IMplusActivity {

	private WebView mWebView;
	private String screenName;
	private boolean autoConnect;
	private boolean emailNotif;
	private boolean saveHistory;
	/**
	 * Set once the code has been taken from the page, so a reload does not exchange it twice.
	 */
	private boolean codeReceived = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.google_oauth2_activity);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new GoogleWebViewClient());

		CookieSyncManager.createInstance(this);
		// Cleared before the first page loads, so no earlier session is reused.
		CookieManager.getInstance().removeAllCookie();

		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if (extras != null) {
			screenName = extras.getString("screenname");
			autoConnect = extras.getBoolean("autoconnect");
			emailNotif = extras.getBoolean("emailNotif");
			saveHistory = extras.getBoolean("saveHistory");
			// A new authorization of an existing account keeps its screen name.
			String oldLogin = extras.getString("oldlogin");
			TransportDescriptor oldAccount = IMplusApp.getTransport().getDescriptor('G', oldLogin);
			if (screenName == null && StringUtils.isNotEmpty(oldLogin) && oldAccount != null) {
				screenName = oldAccount.getScreen();
			}
			mWebView.loadUrl(extras.getString("url"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CookieManager.getInstance().removeAllCookie();
	}

	class GoogleWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The out-of-band page is titled "Success code=<code>" or "Denied error=<reason>".
			String title = view.getTitle();
			if (codeReceived || title == null) {
				return;
			}
			if (title.startsWith("Success code=")) {
				codeReceived = true;
				requestTokens(title.substring("Success code=".length()).trim());
			} else if (title.startsWith("Denied error=")) {
				Logger.d("Google authorization denied: " + title);
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	/**
	 * Exchanges the code for the tokens and reads the account's e-mail address and name, off the UI
	 * thread. Any failure ends the activity with RESULT_CANCELED.
	 */
	private void requestTokens(final String code) {
		new Thread("google-oauth2") {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost("https://accounts.google.com/o/oauth2/token");
					List<NameValuePair> form = new ArrayList<NameValuePair>();
					form.add(new BasicNameValuePair("code", code));
					form.add(new BasicNameValuePair("client_id", SettingsManager.getStringProperty("oauth2_clientId", "YOUR_CLIENT_ID.apps.googleusercontent.com")));
					form.add(new BasicNameValuePair("client_secret", SettingsManager.getStringProperty("oauth2_clientSecret", "")));
					form.add(new BasicNameValuePair("redirect_uri", "urn:ietf:wg:oauth:2.0:oob"));
					form.add(new BasicNameValuePair("grant_type", "authorization_code"));
					post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					JSONObject tokens = new JSONObject(readHTTPResponse(client.execute(post)));
					final String accessToken = tokens.getString("access_token");
					final String refreshToken = tokens.optString("refresh_token");

					HttpGet get = new HttpGet("https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + accessToken);
					JSONObject userInfo = new JSONObject(readHTTPResponse(client.execute(get)));
					final String login = userInfo.getString("email");
					final String name = userInfo.optString("name");

					runOnUiThread(new Runnable() {
						public void run() {
							loginReceived(login, name, accessToken, refreshToken);
						}
					});
				} catch (Exception e) {
					Logger.e("Can't finish Google login", e);
					setResult(RESULT_CANCELED);
					finish();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	final void loginReceived(String login, String name, String accessToken, String refreshToken) {
		if (StringUtils.isEmpty(screenName)) {
			screenName = name;
		}
		SettingsManager.setAccesToken("gtalk_accestoken", login, accessToken);
		if (StringUtils.isNotEmpty(refreshToken)) {
			SettingsManager.setRefreshToken("gtalk_refreshtoken", login, refreshToken);
		}
		saveTransportSettings(login);
		IMplusApp.getTransport().startConnecting('G', login);

		Intent result = new Intent();
		result.putExtra("trtoconfigure", "G");
		result.putExtra("accnametoconfigure", login);
		result.putExtra("trnametoconfigure", TransportManager.getTransportName('G'));
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Stores the same keys as GtalkConfActivity.savePropertiesGtalk, every value as a string.
	 */
	private void saveTransportSettings(String login) {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("tr", String.valueOf('G'));
		hash.put("login", login);
		hash.put("screen", StringUtils.defaultString(screenName).trim());
		hash.put("autoconn", String.valueOf(autoConnect));
		hash.put("emailnotifications", String.valueOf(emailNotif));
		hash.put("savehistory", String.valueOf(saveHistory));

		ContentValues insertion = new ContentValues();
		Enumeration<String> keyValues = hash.keys();
		while (keyValues.hasMoreElements()) {
			String propKey = keyValues.nextElement();
			String propValue = hash.get(propKey);
			Logger.i("Put:: key: " + propKey + ";value: " + propValue);
			insertion.put(propKey, propValue);
		}
		if (TransportSettings.getInstance().addOrUpdateAccount(insertion, null)) {
			IMplusApp.getTransport().addNewTransport(hash);
		}
		AccountsFragment.reInvalide = true;
	}

	/**
	 * The body is decoded as UTF-8.
	 */
	private static String readHTTPResponse(HttpResponse response) throws Exception {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		response.getEntity().writeTo(ostream);
		ostream.close();
		return ostream.toString("UTF-8");
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView = null;
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
