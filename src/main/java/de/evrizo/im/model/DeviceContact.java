package de.evrizo.im.model;

/**
 * A contact read from the device's address book (DeviceContactsManager): its contact id, name and
 * one phone number or e-mail address, the pass that found it (source, may be null) and the account
 * it is stored under (may be null). The tag holds the checked state in the invitation lists as a
 * Boolean; only Boolean.TRUE counts as checked.
 */
public class DeviceContact {

	private final int id;
	private final String name;
	private final String phoneNumber;
	private final String email;
	private final DeviceContactSource source;
	private final String accountName;
	private Boolean tag;

	public DeviceContact(int id, String name, String phoneNumber, DeviceContactSource source, String accountName) {
		this(id, name, phoneNumber, null, false, source, accountName);
	}

	public DeviceContact(int id, String name, String phoneNumber, String email, boolean checked,
			DeviceContactSource source, String accountName) {
		this.id = id;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.tag = Boolean.valueOf(checked);
		this.source = source;
		this.accountName = accountName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public DeviceContactSource getSource() {
		return source;
	}

	public String getAccountName() {
		return accountName;
	}

	public Boolean getTag() {
		return tag;
	}

	public void setTag(Boolean tag) {
		this.tag = tag;
	}
}
