/*
 * Checks XMPPRoomParser on its input format: entries separated by '&', each holding a URL-encoded
 * room id and name split by '|', with the parser's transport and login copied into every room.
 */
package de.evrizo.im.xmpp;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class XMPPRoomParserTest {

	@Test
	public void roomListGivesRoomsWithIdsAndNames() {
		List<XMPPRoom> rooms = new XMPPRoomParser('J', "me@jabber.example", "conference.jabber.example")
				.parse("lobby%40conference.jabber.example|The+Lobby&dev%40conference.jabber.example|");
		assertEquals(2, rooms.size());
		assertEquals("lobby@conference.jabber.example", rooms.get(0).getID());
		assertEquals("The Lobby", rooms.get(0).getName());
		assertEquals('J', rooms.get(0).getTransport());
		assertEquals("me@jabber.example", rooms.get(0).getLogin());
		// no name: the id is shown instead
		assertEquals("dev@conference.jabber.example", rooms.get(1).getName());
	}

	@Test
	public void emptyListGivesOneEmptyRoom() {
		// Parsing the empty string still yields one room, with an empty id and an empty name, so
		// the list has size 1, not 0.
		List<XMPPRoom> rooms = new XMPPRoomParser('J', "me", "").parse("");
		assertEquals(1, rooms.size());
		assertEquals("", rooms.get(0).getID());
		assertEquals("", rooms.get(0).getName());
	}
}
