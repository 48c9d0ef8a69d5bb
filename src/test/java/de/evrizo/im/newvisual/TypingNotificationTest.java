/*
 * Checks typing notices in both directions over a local gate. Alice has Bob as a contact, and a
 * second client socket speaks for Bob. The chat with Bob is opened by tapping his row in the
 * Contacts tab. A Typing line sent from Bob's socket must show " Bob is typing…" in the chat. Text
 * typed into the message box must make the client send a Typing line to Bob without a stop( part.
 * findRow and hasText locate rows by their text, and tearDown closes the transport, then Bob's
 * socket, then the gate.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Typing notifications in an open chat: the contact's typing shows, the user's typing reaches the gate. */
@RunWith(RobolectricTestRunner.class)
public class TypingNotificationTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	/**
	 * Bob's own connection to the gate, opened before Alice logs on and closed in tearDown.
	 */
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void contactTypingShowsAndUserTypingReachesGate() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		bob = GateLogon.otherClient(gate, BOB);
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn(ALICE);

		// the user opens the chat with Bob from the Contacts tab
		ContactsFragment contacts = null;
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = (ContactsFragment) f;
		}
		final ListView list = contacts.getListView();
		// Contact rows only appear once the contact list has come in from the gate, so the test
		// waits on findRow instead of reading the list at once.
		assertTrue(GateLogon.until(() -> findRow(list, "Bob") != null));
		View row = findRow(list, "Bob");
		// Turns the attached row view into the adapter position that performItemClick expects.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		// Bob starts typing
		GateLogon.send(bob, "Typing tr(J) lgn(" + BOB + ") id(" + ALICE + ")");
		// Bob's line names transport J, his login as sender and Alice as target; the label must
		// become visible with his nickname, after a leading space.
		final TextView typing = chat.findViewById(R.id.typingTextView);
		assertTrue(GateLogon.until(() -> typing.getVisibility() == View.VISIBLE
				&& " Bob is typing…".equals(typing.getText().toString())));

		// the user types a reply
		EditText box = chat.findViewById(R.id.message_box);
		// Two edits, "H" and then "Hi", change the text twice; the check below needs only one
		// matching Typing line among everything the gate received.
		box.setText("H");
		box.setText("Hi");
		assertTrue(GateLogon.until(() -> gate.received().stream().anyMatch(l -> l.startsWith("Typing tr(J) lgn(" + ALICE + ") id(" + BOB + ")")
				&& !l.contains("stop("))));
	}

	/** The list row holding a text view with the given text. */
	private static View findRow(ListView list, String text) {
		// Only attached children are scanned, so a row outside the visible part of the list
		// returns null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
		}
		return null;
	}

	private static boolean hasText(View v, String text) {
		// contentEquals compares the characters of the CharSequence directly, so styled text still
		// matches on its plain content.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
