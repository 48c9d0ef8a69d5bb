package de.evrizo.im.xmpp;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes String that represents linked-list of roomids in format
 * roomid1|rooname1&roomid2|roomname2 and then returns List<XMPPRoom>
 */
public class XMPPRoomParser {

	private char trID;
	private String mLogin;

	public XMPPRoomParser(char transportId, String login, String service) {
		trID = transportId;
		mLogin = login;
	}

	/**
	 * Accepts string in format: roomid1|rooname1&roomid2|roomname2
	 * 
	 * @param roomsString string that contains list of rooms
	 * @return List<XMPPRoom>
	 */
	public List<XMPPRoom> parse(String roomsString) {
		List<XMPPRoom> rooms = new ArrayList<XMPPRoom>();
		// An empty input still gives one segment, which becomes a room with empty ID and name. A
		// null input throws.
		String[] roomStrings = roomsString.split("&");
		for (int i = 0; i < roomStrings.length; i++) {
			XMPPRoom room = createRoomFromString(roomStrings[i]);
			rooms.add(room);
		}
		return rooms;
	}

	/**
	 * 
	 * @param roomString String that contains roomid and roomname
	 * @return XMPPRoom
	 */
	private XMPPRoom createRoomFromString(String roomString) {
		// The split happens before decoding, so an encoded "|" stays part of the ID or name. For
		// example, "a%40b|Lobby" gives ID "a@b" and name "Lobby".
		String roomInfo = roomString;
		// list[0] - always roomid
		// list[1] - human-friendly room name
		String[] list = roomInfo.split("\\|");
		for (int i = 0; i < list.length; i++) {
			list[i] = URLDecoder.decode(list[i]);
		}
		return new XMPPRoom(trID, mLogin, getSafeJID(list), getSafeName(list));
	}

	private String getSafeName(String[] list) {
		try {
			// Input with no "|" yields one part, and so does "id|", because split drops trailing
			// empty parts. Then this returns "" and XMPPRoom.getName shows the ID instead.
			return list[1];
		} catch (Exception e) {
			return "";
		}
	}

	private String getSafeJID(String[] list) {
		try {
			return list[0];
		} catch (Exception e) {
			return "";
		}
	}
}
