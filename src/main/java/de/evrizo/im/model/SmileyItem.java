package de.evrizo.im.model;

/**
 * A smiley of a transport: the drawable resource id, its description (name) and the text code
 * that stands for it in a message (value).
 */
public class SmileyItem {

	private final int resid;
	private final String name;
	private final String value;

	public SmileyItem(int resid, String name, String value) {
		this.resid = resid;
		this.name = name;
		this.value = value;
	}

	public int getResid() {
		return resid;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
