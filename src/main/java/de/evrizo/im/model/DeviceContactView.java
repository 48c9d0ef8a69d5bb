package de.evrizo.im.model;

/**
 * What DeviceContactAdapter shows under a contact's name: its phone number, its e-mail address or
 * the name of the account it is stored under.
 */
public enum DeviceContactView {
	PHONE,
	EMAIL,
	ACCOUNT_NAME
}
