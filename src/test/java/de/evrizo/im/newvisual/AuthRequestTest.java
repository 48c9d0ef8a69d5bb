/*
 * Drives the case where another client asks to add the logged-on account. A GateServer is started,
 * alice logs on through GateLogon, and a second socket for bob sends an Add line. The test waits
 * for the notification posted for that request and opens AuthRequestActivity from its content
 * intent. Clicking a button on the first row must make the gate receive an ARes line with
 * auth(true). The allow-and-add path then goes on into AddContactActivity and waits until the new
 * contact shows online in the contacts tab.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Another account adds this one: the request shows through its notification and is allowed. */
@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

	/**
	 * Set by each test; tearDown checks it for null because a test can fail before starting the
	 * gate.
	 */
	private GateServer gate;
	/**
	 * Bob's socket, opened in requestScreen; it stays null if a test fails earlier, which tearDown
	 * checks.
	 */
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		// Runs first, while the gate is still up; the socket and then the gate are closed after
		// it.
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void requestFromNotificationIsAllowed() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn("alice@example.org");
		AuthRequestActivity screen = requestScreen();
		ListView list = screen.getListView();
		// getView with a null convertView inflates a fresh row for position 0, so the text and
		// buttons are read as the list would draw them.
		View row = list.getAdapter().getView(0, null, list);
		String text = ((TextView) row.findViewById(R.id.msg_text)).getText().toString();
		assertTrue(text, text.contains("bob@example.org"));

		row.findViewById(R.id.allow_but).performClick();
		// GateLogon.until polls the condition, and the ARes line must match as a whole, so a
		// denial or other ids fail the check.
		assertTrue(GateLogon.until(() -> gate.received().contains("ARes tr(J) id(bob@example.org) lgn(alice@example.org) auth(true)")));
	}

	@Test
	public void allowAndAddPutsTheRequesterIntoTheListOnline() throws Exception {
		gate = GateLogon.startGate();
		// Built before logging on; its contacts tab is read at the end of the test.
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn("alice@example.org");
		AuthRequestActivity screen = requestScreen();
		ListView list = screen.getListView();
		list.getAdapter().getView(0, null, list).findViewById(R.id.allow_and_add_but).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains("ARes tr(J) id(bob@example.org) lgn(alice@example.org) auth(true)")));

		// The allow-and-add button starts a further activity from the request screen, and that
		// started intent is replayed into a real AddContactActivity, whose id field must come
		// prefilled with the requester.
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals("bob@example.org", ((EditText) add.findViewById(R.id.addid)).getText().toString());
		((EditText) add.findViewById(R.id.addname)).setText("Bobby");
		add.findViewById(R.id.add_contact_btn).performClick();
		// The add screen finishes itself on the click, before the Add line is checked at the gate.
		assertTrue(add.isFinishing());
		assertTrue(GateLogon.until(() -> gate.received().contains("Add tr(J) id(bob@example.org) lgn(alice@example.org) nick(Bobby)")));
		ContactsFragment contacts = ContactListTest.contactsTab(home);
		// The row shows the nick typed into the add screen, and Online while bob's socket is still
		// open.
		assertTrue(GateLogon.until(() -> ContactListTest.shown(contacts).contains("Bobby: Online")));
	}

	/** Bob asks to add Alice; the screen opened from the request's notification. */
	private AuthRequestActivity requestScreen() throws Exception {
		// A second connection to the gate, logged in as bob; it is kept in the field so tearDown
		// closes it.
		bob = GateLogon.otherClient(gate, "bob@example.org");
		GateLogon.send(bob, "Add tr(J) id(alice@example.org) lgn(bob@example.org) nick(Alice)");
		ShadowNotificationManager nm = shadowOf((NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification appears only after the Add line has reached the client, so its id is
		// polled before the notification is read.
		assertTrue(GateLogon.until(() -> nm.getNotification(4374) != null));
		Notification n = nm.getNotification(4374);
		// The saved intent of the PendingIntent is what a tap on the notification would launch, so
		// the activity gets the same extras it would get there.
		return Robolectric.buildActivity(AuthRequestActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}
}
