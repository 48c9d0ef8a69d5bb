package com.elvaza.kate.api;

import android.app.Activity;
import android.content.Intent;

import de.evrizo.im.net.TransportManager;

/**
 * The screen that runs a VK login (VKOauth2Activity), told by VKAuthHelper how the login ended.
 */
public interface VKAuthListener {

	/** The login is done; intent carries the account to configure. */
	void finishActivity(TransportManager manager, String login, Intent intent);

	/** The redirect URL could not be used. */
	void finishActivityByException(Exception exception);

	/** The user's display name was found. */
	void nameReceived(String name);

	/** The activity to show dialogs on. */
	Activity getActivity();
}
