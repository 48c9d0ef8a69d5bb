package de.evrizo;

public final class BuildConfig {
	public static final Boolean hideRateAndLike = false; // Set to true to hide Like/Rate button
	public static final Boolean useBeep = true; // Plays a sound with new messages
	public static final Integer PUSH_MAX_TIMEOUT = 86400;// Max possible timeout for pushes in seconds
	public static final Integer PUSH_DEFAULT_TIMEOUT = 86400;// Default timeout for pushes in seconds
}
