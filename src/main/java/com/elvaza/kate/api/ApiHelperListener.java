package com.elvaza.kate.api;

/**
 * Receives the outcome of a VkAPIRequest, on the request's thread.
 */
public interface ApiHelperListener {

	/** The request for login succeeded. */
	void responceFromApiReceived(String login, VkResponce responce);

	/** The API answered with an error (e.g. code 14, captcha needed); token allows a retry. */
	void exceptionFromApiReceived(String login, String token, KException e);

	/** The request failed otherwise (network, parsing). */
	void exceptionReceived(String login, Exception e);
}
