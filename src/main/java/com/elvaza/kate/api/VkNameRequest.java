/*
 * Looks up a VK user's first and last name on its own thread from a numeric login and reports the
 * name or the failure to an ApiHelperListener. Only the five-argument constructor sets captcha
 * fields.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class VkNameRequest extends VkAPIRequest{
	private String mLogin;
	private String mToken;
	private String mCSid;
	private String mInput;
	
	public VkNameRequest(ApiHelperListener caller,String login, String token, String csid, String input){
		super();
		mListeneer = caller;
		mLogin = login;
		mToken = token;	
		mCSid = csid;
		mInput = input;
	}
	public VkNameRequest(ApiHelperListener caller,String login, String token){
		super();
		mListeneer = caller;
		mLogin = login;
		mToken = token;
	}
	@Override
	public void run() {
		String UserName = null;
    	try {
    		// The captcha call is used only when both sid and answer are non-blank; null or
    		// whitespace in either takes the plain call.
    		if (!StringUtils.isNotBlank(mCSid)
    		    || !StringUtils.isNotBlank(mInput))
    			UserName = getLoginByAccesToken(mLogin, mToken);
    		else
    			UserName = getLoginByAccesToken(mLogin, mToken, mCSid, mInput);
    		mListeneer.responceFromApiReceived(mLogin, new SimpleStringResponce(UserName, VkResponceType.USERNAME)); 
    	} catch (KException ex) {
    		mListeneer.exceptionFromApiReceived(mLogin, mToken, ex);
    	} catch (Exception ex) {
    		mListeneer.exceptionReceived(mLogin, ex);
    	}
		
	}
	private String getLoginByAccesToken(String Login ,String AccessToken) throws KException, Exception {
    	ArrayList<User> UserNames = mHelper.getMyNickname(Long.parseLong(Login));
    	// First user's names joined by one space: first_name "A", last_name "B" gives "A B"; an
    	// empty list throws here.
    	return UserNames.get(0).first_name+" "+UserNames.get(0).last_name;
	}
	private String getLoginByAccesToken(String Login ,String AccessToken, String CSid, String CKey) throws KException, Exception {
		ArrayList<User> UserNames = mHelper.getMyNickname(Long.parseLong(Login), CSid, CKey);
    	return UserNames.get(0).first_name+" "+UserNames.get(0).last_name;
	}
}
