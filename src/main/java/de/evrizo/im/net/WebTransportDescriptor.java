package de.evrizo.im.net;

/**
 * Holds the name, key, transport and url of a web transport.
 *
 */
public class WebTransportDescriptor {
	
	private String name;
	private String key;
	private char transport;
	private String url;
	
	/**
	 * All fields are set here and there are no setters, so an instance never changes after
	 * construction.
	 */
	public WebTransportDescriptor(String name, String key, char transport, String url) {
		this.name = name;
		this.key = key;
		this.transport = transport;
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public char getTransport() {
		return this.transport;
	}
	
	public String getUrl() {
		return this.url;
	}
}
