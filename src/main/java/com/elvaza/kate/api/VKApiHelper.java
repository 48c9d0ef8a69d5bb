/*
 * Sends the VK users.get call for one user ID with the nickname field and parses the "response"
 * array into User objects. The captcha overload adds a captcha id and the user's answer to the
 * same call. runRequest binds a request thread to this helper and starts it.
 */
package com.elvaza.kate.api;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApiHelper extends Api{

	public VKApiHelper(String AccessToken, String AppId) {
		super(AccessToken, AppId);
	}
	public ArrayList<User> getMyNickname(long userID) throws IOException, JSONException, KException{
		Params params=new Params("users.get");
		params.put("uids", String.valueOf(userID));
		params.put("fields", "nickname");
		JSONObject jo=sendRequest(params);
		return User.parseUsers(jo.optJSONArray("response"));
	}
	public ArrayList<User> getMyNickname(long userID, String Csid, String Ckey) throws IOException, JSONException, KException{
		Params params=new Params("users.get");
		params.put("uids", String.valueOf(userID));
		params.put("fields", "nickname");
		params.put("captcha_sid", Csid);
		params.put("captcha_key", Ckey);
		JSONObject jo=sendRequest(params);
		return User.parseUsers(jo.optJSONArray("response"));
	}
	/**
	 * Binding must come before start, because the request's run method uses the helper to send its
	 * call.
	 */
	public void runRequest(VkAPIRequest Request){
		Request.setMethodCaller(this);
		Request.start();
	}
}
