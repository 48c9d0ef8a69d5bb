/*
 * Runs a chat between two Jabber accounts on a local gate server: the app signs in as Alice, and a
 * raw socket client signs in as Bob. Bob sends a message containing a smiley code. The test opens
 * the chat by tapping Bob's row on the Contacts tab and checks that the code is drawn as one image
 * span. It then picks a smiley from the picker screen, checks the text inserted into the message
 * box, and waits for the sent message to reach the gate with the smiley code escaped.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Smileys in a chat opened from the Contacts tab on a phone: a received ":)" shows as a picture; a picked smiley lands in the message box and is sent. */
@RunWith(RobolectricTestRunner.class)
public class InsertSmileyTest {

	/**
	 * The app signs in as ALICE; BOB is the other client that writes to her.
	 */
	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	/**
	 * Bob's raw connection to the gate, closed in tearDown before the server stops.
	 */
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void smileyShowsAsImageAndPickedSmileyGoesIntoMessageBox() throws Exception {
		// The order matters. Bob is added to Alice's contact list before she logs on so her list
		// includes him, and Bob signs in only after Alice is connected.
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		bob = GateLogon.otherClient(gate, BOB);
		// The splash screen is started with a MAIN intent, and the intent it forwards is used to
		// build the home screen, as a normal launch would.
		Intent home = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
				.getNextStartedActivity();
		PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, home).setup().get();
		// The closing parenthesis of the smiley is sent as \) so it does not end the text(...)
		// field early.
		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi :\\)) msgId(B1)");

		// the user taps Bob's row on the Contacts tab
		ListView contacts = null;
		// The last ContactsFragment found wins. If none is attached, contacts stays null and the
		// later lookup fails.
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = ((ContactsFragment) f).getListView();
		}
		final ListView list = contacts;
		assertTrue(GateLogon.until(() -> findText(list, "Bob") != null));
		View row = findText(list, "Bob");
		while (row.getParent() != list) row = (View) row.getParent();
		// The loop above climbs from the matched TextView to the list's direct child, because
		// getPositionForView needs the row view.
		int pos = list.getPositionForView(row);
		// Passes the position as the item id too, the same values a tap on that row would produce.
		list.performItemClick(row, pos, pos);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatFragmentActivity.class.getName(), open.getComponent().getClassName());
		final ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, open).setup().get();

		// the contact's ":)" shows as a picture in the message list
		final TextView[] shown = new TextView[1];
		// A one-element array carries the match out of the lambda for the span checks below.
		assertTrue(GateLogon.until(() -> (shown[0] = findText(chat.getWindow().getDecorView(), "Hi :)")) != null));
		ImageSpan[] images = ((Spanned) shown[0].getText()).getSpans(0, shown[0].length(), ImageSpan.class);
		assertEquals(1, images.length);
		// In "Hi :)" the characters H, i and space sit at 0 to 2, so an image starting at index 3
		// covers the smiley code.
		assertEquals(3, ((Spanned) shown[0].getText()).getSpanStart(images[0]));

		// the user taps the smiley button: the smileys screen opens for the chat's transport
		chat.findViewById(R.id.message_smile_btn).performClick();
		// The smiley screen is started for a result, so the pick can come back to this chat.
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(SmilesTabsFragmentActivity.class.getName(), pick.intent.getComponent().getClassName());
		SmilesTabsFragmentActivity smiles = Robolectric.buildActivity(SmilesTabsFragmentActivity.class, pick.intent).setup().get();
		GridView grid = smiles.findViewById(R.id.smileGrid);
		assertNotNull(grid);

		// and picks "amused", the third smiley of the Jabber set
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		// The picked smiley's code is inserted with a space on each side, giving " :) ".
		assertEquals(" :) ", ((EditText) chat.findViewById(R.id.message_box)).getText().toString());
		// Picking a smiley also closes the picker screen.
		assertTrue(smiles.isFinishing());
		chat.findViewById(R.id.message_send_btn).performClick();
		// Only the start of the outgoing line and the escaped smiley are matched, so any spacing
		// around it is accepted.
		assertTrue(GateLogon.until(() -> gate.received().stream()
				.anyMatch(l -> l.startsWith("Msg tr(J) id(" + BOB + ") text(") && l.contains(":\\)"))));
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals the given string,
	 * or null if none matches.
	 */
	private static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
