/*
 * Runs one chat end to end under Robolectric against a local GateServer. Alice logs on, Bob's own
 * socket sends her a message, and the test waits for that message in the chats tab. It then opens
 * the chat from that row, types a reply, and checks both the line the gate received from the app
 * and the line it sent on towards Bob. The gate and Bob's socket are kept in fields so tearDown
 * can close them whether the test passed or failed.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import de.evrizo.im.visual.SplashActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Chat with a contact: the contact's message shows in the chats list and the chat; the reply reaches the contact. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithContactTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		// The app's transport is stopped first, while the gate is still up. Bob's socket and the
		// gate are null-checked because the test may fail before creating them.
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void messageFromContactShowsAndReplyReachesContact() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		bob = GateLogon.otherClient(gate, BOB);
		// The home screen is built from the intent the splash itself starts, not from a hand-made
		// one.
		Intent home = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
				.getNextStartedActivity();
		final PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, home).setup().get();
		main.setTab("chats_list", null);

		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi Alice) msgId(B1)");
		// The lambda below may only capture effectively final locals, so this one-slot array hands
		// the list view back. It is looked up again on each poll because the ChatsFragment may not
		// exist yet.
		final ListView[] chats = new ListView[1];
		assertTrue(GateLogon.until(() -> {
			for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f instanceof ChatsFragment) chats[0] = ((ChatsFragment) f).getListView();
			}
			return chats[0] != null && findText(chats[0], "Hi Alice") != null;
		}));
		View row = findText(chats[0], "Hi Alice");
		assertEquals("Bob", ((TextView) row.findViewById(R.id.chats_item_nick)).getText().toString());
		// One unread message, the one Bob just sent.
		assertEquals("1", ((TextView) row.findViewById(R.id.chats_item_unread_count)).getText().toString());

		// the user taps the chat
		int pos = chats[0].getPositionForView(row);
		// The position doubles as the item id. Robolectric only records the ChatFragmentActivity
		// start, so the test builds that activity from the recorded intent.
		chats[0].performItemClick(row, pos, pos);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatFragmentActivity.class.getName(), open.getComponent().getClassName());
		final ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, open).setup().get();
		assertTrue(GateLogon.until(() -> findText(chat.getWindow().getDecorView(), "Hi Alice") != null));

		// and replies
		((EditText) chat.findViewById(R.id.message_box)).setText("Hello Bob");
		chat.findViewById(R.id.message_send_btn).performClick();
		// The app's outgoing line puts id before lgn, the reverse of Bob's incoming line, so this
		// match depends on that field order.
		assertTrue(GateLogon.until(() -> gate.received().toString().contains("Msg tr(J) id(" + BOB + ") text(Hello Bob) lgn(" + ALICE + ")")));
		// the stand-in passes it on to the contact's client
		assertTrue(GateLogon.until(() -> gate.sent().stream().anyMatch(l -> l.startsWith("Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ")")
				&& l.contains("text(Hello Bob)"))));
	}

	/** The view showing the text, or, inside a list, the row holding it. */
	private static View findText(View v, String text) {
		// contentEquals compares the shown CharSequence by its characters. If the text sits deep
		// inside child 2 of a ListView, the ListView level returns child 2 (the whole row) instead
		// of the inner TextView, and each level above passes that row up.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return v instanceof ListView ? ((ViewGroup) v).getChildAt(i) : found;
			}
		}
		return null;
	}
}
