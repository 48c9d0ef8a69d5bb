package com.elvaza.kate.api;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VK's OAuth login for apps without a server (implicit flow): the address of the login page, and
 * the reading of the page VK redirects to, whose fragment holds access_token and user_id.
 */
public class Auth {
	/** The page VK redirects to after the login. */
	public static String redirect_url = "https://oauth.vk.com/blank.html";
	/** The same page over plain http, as some redirects give it. */
	public static String redirect_url_safe = "http://oauth.vk.com/blank.html";

	/**
	 * @param api_id   the app's client id
	 * @param settings the comma-separated permissions (scope)
	 * @return the address of VK's login page for the app
	 */
	public static String getUrl(String api_id, String settings) {
		return "https://oauth.vk.com/authorize?client_id=" + api_id + "&scope=" + settings
				+ "&redirect_uri=" + URLEncoder.encode(redirect_url) + "&display=touch&response_type=token";
	}

	/**
	 * @return {access_token, user_id} read from the redirect address, e.g.
	 *         ".../blank.html#access_token=abc&expires_in=0&user_id=42" gives {"abc", "42"}
	 * @throws Exception when either is missing
	 */
	public static String[] parseRedirectUrl(String url) throws Exception {
		String access_token = extract(url, "access_token=([^&]*)");
		String user_id = extract(url, "user_id=(\\d+)");
		if (access_token == null || access_token.length() == 0 || user_id == null) {
			throw new Exception("Failed to parse redirect url " + url);
		}
		return new String[] { access_token, user_id };
	}

	private static String extract(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		return m.find() ? m.group(1) : null;
	}
}
