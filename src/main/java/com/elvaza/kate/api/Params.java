package com.elvaza.kate.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * The name and parameters of one VK API method call. Parameters with a null value are left out.
 */
public class Params {
	private final String method_name;
	private final TreeMap<String, String> args = new TreeMap<String, String>();

	public Params(String method_name) {
		this.method_name = method_name;
	}

	public void put(String name, String value) {
		if (value != null) {
			args.put(name, value);
		}
	}

	public String getMethodName() {
		return method_name;
	}

	/**
	 * @return the parameters as a URL query, e.g. "fields=nickname&uids=1", values URL-encoded
	 */
	public String getParamsString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : args.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
