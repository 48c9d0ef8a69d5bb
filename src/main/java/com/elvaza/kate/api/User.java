/*
 * Builds User objects from the JSON of users.get. parseUsers passes each object entry of an array
 * through parse, and parse copies the id and the names.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VK user as the API's users.get returns it.
 */
public class User {
	public long uid;
	public String first_name;
	public String last_name;
	public String nickname;

	public static User parse(JSONObject o) throws JSONException {
		User u = new User();
		// "uid" wins when present; otherwise "id" is read, and the uid is 0 when neither exists.
		u.uid = o.optLong("uid", o.optLong("id"));
		u.first_name = o.optString("first_name", null);
		u.last_name = o.optString("last_name", null);
		u.nickname = o.optString("nickname", null);
		return u;
	}

	/**
	 * @return the users of the array, none for null
	 */
	public static ArrayList<User> parseUsers(JSONArray array) throws JSONException {
		ArrayList<User> users = new ArrayList<User>();
		if (array == null) {
			return users;
		}
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not objects are skipped, so the list can be shorter than the array,
			// e.g. [{"uid":1}, 5] gives one user.
			JSONObject o = array.optJSONObject(i);
			if (o != null) {
				users.add(parse(o));
			}
		}
		return users;
	}
}
