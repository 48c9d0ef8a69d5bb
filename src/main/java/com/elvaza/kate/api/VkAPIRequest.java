/*
 * Base request thread holding the API helper and result listener.
 */
package com.elvaza.kate.api;

public class VkAPIRequest extends Thread {
	protected VKApiHelper mHelper;
	protected ApiHelperListener mListeneer;
	
	public void setMethodCaller(VKApiHelper caller){
			mHelper = caller;
	}
	
}
