package de.evrizo.im.model;

/**
 * The pass of DeviceContactsManager that found a device contact: a contact that also has a
 * WhatsApp account, a starred contact, a contact with a photo, or a contact with an e-mail address.
 */
public enum DeviceContactSource {
	WHATSAPP,
	STARRED,
	PICTURE,
	EMAIL
}
