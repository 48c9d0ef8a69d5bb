package ru.quavatia.adlib;

/**
 * One named parameter of an ad server call (AdView.api): its name and text value. The setters
 * return the parameter itself so that it can be built in one expression.
 */
public class RequestParam {

	private String name;
	private String value;

	public RequestParam setName(String name) {
		this.name = name;
		return this;
	}

	public RequestParam setValue(String value) {
		this.value = value;
		return this;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
