package com.elvaza.kate.api;

/**
 * An error answered by the VK API ({"error": {...}}): its code and message, and for code 14
 * (captcha needed) the captcha's id and image address.
 */
public class KException extends Exception {
	public int error_code;
	public String captcha_sid;
	public String captcha_img;

	public KException(int code, String message) {
		super(message);
		error_code = code;
	}
}
