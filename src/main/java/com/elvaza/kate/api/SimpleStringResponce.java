/*
 * Carries one string payload and its response type, both set at construction.
 */
package com.elvaza.kate.api;

public class SimpleStringResponce extends VkResponce{
	private String mData;
	public SimpleStringResponce(String data, VkResponceType type){
		mData = data;
		mType = type;
	}
	public String getData(){
		return mData;
	}
}
