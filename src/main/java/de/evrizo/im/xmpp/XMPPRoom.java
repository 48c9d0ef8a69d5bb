/*
 * Holds one chat room with its transport ID, login, ID and topic; getName returns the topic when
 * it is non-empty and falls back to the room ID otherwise, for example a blank topic gives the ID.
 */
package de.evrizo.im.xmpp;

import org.apache.commons.lang.StringUtils;

public class XMPPRoom {

	private char trID;
	private String mLogin;
	private String mTopic;
	private String mID;

	public XMPPRoom(char trID, String login, String id, String name) {

		this.trID = trID;
		this.mLogin = login;
		this.mTopic = name;
		this.mID = id;
	}

	public XMPPRoom() {
		trID = 0;
	}

	public String getLogin() {
		return mLogin;
	}

	public char getTransport() {
		return trID;
	};

	public String getID() {
		return mID;
	}

	public String getName() {
		if (StringUtils.isNotEmpty(mTopic)) {
			return mTopic;
		} else {
			return mID;
		}
	}
}
