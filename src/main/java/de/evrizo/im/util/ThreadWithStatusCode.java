package de.evrizo.im.util;

/**
 * A thread whose run reports its outcome as an int status code, read by the starter after join.
 * The meaning of the codes belongs to the subclass. Until run sets a code, getStatusCode returns
 * -1, so a run that ended early (for example by an exception) never reads as a success (0).
 */
public class ThreadWithStatusCode extends Thread {

	private volatile int statusCode = -1;

	public ThreadWithStatusCode(String name) {
		super(name);
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
