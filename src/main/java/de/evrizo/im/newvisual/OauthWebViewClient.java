package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.URLDecoder;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Page client of SkypeOauth2Activity. The progress dialog shows while a page loads. When the login
 * page leads to the redirect URL, its fragment carries access_token, refresh_token and user_id:
 * the tokens are stored for that user id as login, the 'K' account is saved, and the activity
 * returns RESULT_OK with the account's extras. An error on the redirect URL returns
 * RESULT_CANCELED.
 */
class OauthWebViewClient extends WebViewClient {

	private final SkypeOauth2Activity activity;
	/**
	 * Set once the redirect URL has been handled, so a reload of that page does nothing.
	 */
	private boolean handled = false;

	OauthWebViewClient(SkypeOauth2Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The dialog is created after the first loadUrl call, so it may not exist yet.
		if (activity.progressDialog != null && !activity.isFinishing()) {
			activity.progressDialog.show();
		}
		parseUrl(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
	}

	private void parseUrl(String url) {
		String redirectUrl = SettingsManager.getStringProperty("skype_oauth2_redirect_url", "https://login.live.com/oauth20_desktop.srf");
		if (handled || StringUtils.isEmpty(url) || !url.startsWith(redirectUrl)) {
			return;
		}
		// The tokens come in the fragment, an error in the query.
		Hashtable<String, String> params = new Hashtable<String, String>();
		String data = url.contains("#") ? url.substring(url.indexOf('#') + 1)
				: url.contains("?") ? url.substring(url.indexOf('?') + 1) : "";
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (Exception e) {
					Logger.d("Can't decode OAuth parameter " + pair.substring(0, eq), e);
				}
			}
		}

		String accessToken = params.get("access_token");
		String login = params.get("user_id");
		if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(login)) {
			handled = true;
			SettingsManager.setAccesToken("skype_accestoken", login, accessToken);
			SettingsManager.setRefreshToken("skype_refreshtoken", login, StringUtils.defaultString(params.get("refresh_token")));
			activity.saveTransportSettings(login);

			Intent result = new Intent();
			result.putExtra("trtoconfigure", "K");
			result.putExtra("accnametoconfigure", login);
			result.putExtra("trnametoconfigure", TransportManager.getTransportName('K'));
			result.putExtra("lgntoconfigure", login);
			activity.setResult(Activity.RESULT_OK, result);
			activity.finish();
		} else if (params.containsKey("error")) {
			handled = true;
			Logger.d("Skype OAuth2 login failed: " + params.get("error"));
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}
}
