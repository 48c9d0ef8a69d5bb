package de.evrizo.im.model;

import android.graphics.drawable.Drawable;

/**
 * A device account that can be configured as an IM+ account: the transport it belongs to, its
 * login and the transport's icon, as DeviceAccountsTypesListAdapter lists them.
 */
public class DeviceAccountType {

	private final char transport;
	private final String login;
	private final Drawable icon;

	public DeviceAccountType(char transport, String login, Drawable icon) {
		this.transport = transport;
		this.login = login;
		this.icon = icon;
	}

	public String getLogin() {
		return login;
	}

	public Drawable getIcon() {
		return icon;
	}
}
