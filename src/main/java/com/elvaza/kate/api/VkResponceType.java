package com.elvaza.kate.api;

/**
 * What a VkResponce carries, so that a listener knows which response class to cast it to.
 */
public enum VkResponceType {
	/** A user's display name, in a SimpleStringResponce. */
	USERNAME
}
