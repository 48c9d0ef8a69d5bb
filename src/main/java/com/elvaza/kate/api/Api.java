/*
 * Sends one VK API method call as an HTTPS GET and returns the parsed JSON answer. sendRequest
 * adds the stored access token to the caller's Params, builds the address from the method name and
 * the query string, and reads the whole body as UTF-8. checkError then turns an "error" object in
 * the answer into a thrown KException. The token is written into the given Params, so a reused
 * Params still carries it afterwards.
 */
package com.elvaza.kate.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls methods of the VK API (https://api.vk.com/method/NAME) with the user's access token.
 */
public class Api {
	static final String BASE_URL = "https://api.vk.com/method/";

	private final String access_token;
	private final String api_id;

	public Api(String access_token, String api_id) {
		this.access_token = access_token;
		this.api_id = api_id;
	}

	/**
	 * Sends the call and returns the API's answer.
	 *
	 * @throws KException when the API answers with an error
	 */
	protected JSONObject sendRequest(Params params) throws IOException, JSONException, KException {
		params.put("access_token", access_token);
		URL url = new URL(BASE_URL + params.getMethodName() + "?" + params.getParamsString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String response;
		try {
			// Both limits are 30 s, so a stalled connect or read throws an IOException out of
			// sendRequest instead of blocking the calling thread.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				response = out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The connection is dropped even when the read fails. Parsing starts only after this,
			// so a body that is not JSON throws a JSONException with the connection already
			// closed.
			connection.disconnect();
		}
		JSONObject root = new JSONObject(response);
		checkError(root);
		return root;
	}

	private void checkError(JSONObject root) throws KException {
		JSONObject error = root.optJSONObject("error");
		if (error == null) {
			return;
		}
		KException e = new KException(error.optInt("error_code"), error.optString("error_msg"));
		// Only code 14 fills captcha_sid and captcha_img; for any other code both stay null.
		if (e.error_code == 14) {
			e.captcha_sid = error.optString("captcha_sid");
			e.captcha_img = error.optString("captcha_img");
		}
		throw e;
	}
}
