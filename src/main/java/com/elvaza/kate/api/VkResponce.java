package com.elvaza.kate.api;

/**
 * A result of an API request as handed to ApiHelperListener.responceFromApiReceived. Subclasses
 * hold the data and set mType.
 */
public class VkResponce {
	protected VkResponceType mType;

	public VkResponceType getType() {
		return mType;
	}
}
