/*
 * Before each test, Bob and Carol are set up as Alice's contacts at a local GateServer, each with
 * a socket of their own. Bob's two Invite lines under one dlgid then make the chats tab show a
 * conference row, which is kept in conf. The tests check the participants screen, leaving the
 * conference from the row's menu, and hiding a conference that still has an unread message. The
 * position, conferenceRow and chooseFromRowMenu helpers read the ChatsFragment's ChatsAdapter, so
 * they rely on setUp having found chats.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.adapters.ChatsAdapter;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** A conference Bob opened with the user and Carol: its participants, and leaving it from the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

	private static final String ALICE = "alice@example.org";
	private static final String BOB = "bob@example.org";
	private static final String CAROL = "carol@example.org";

	private GateServer gate;
	private Socket bob;
	private Socket carol;
	private ChatsFragment chats;
	private DialogContent conf;

	@Before
	public void setUp() throws Exception {
		// getDialogs() is reached statically. Clearing it keeps a conference left over from an
		// earlier test in this JVM from being taken by conferenceRow.
		DialogManager.getDialogs().clear();
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		gate.addContact('J', ALICE, CAROL, "Carol", "Friends");
		bob = GateLogon.otherClient(gate, BOB);
		carol = GateLogon.otherClient(gate, CAROL);
		GateLogon.logOn(ALICE);
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		// Runs pending main-thread work so the tab fragments exist before the loop looks for
		// ChatsFragment.
		ShadowLooper.idleMainLooper();
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatsFragment) chats = (ChatsFragment) f;
		}
		// Bob, from another install, starts a conference with the user and Carol
		GateLogon.send(bob, "Invite tr(J) lgn(" + BOB + ") id(" + ALICE + ") dlgid(c1)");
		GateLogon.send(bob, "Invite tr(J) lgn(" + BOB + ") id(" + CAROL + ") dlgid(c1)");
		// conf is a field, so the lambda may assign it. The wait ends only once the row exists and
		// already lists two users after both invites.
		assertTrue(GateLogon.until(() -> (conf = conferenceRow()) != null && conf.getUsers().size() == 2));
	}

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// Marks the app as already exiting, as ContactListTest explains, so the next test keeps
		// the shared database.
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (carol != null) carol.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void participantsListShowsMembersAndDropsOneWhoLeaves() throws Exception {
		// The screen gets the row's own dialog key and the startfromvcl flag as extras.
		Intent intent = new Intent(chats.getActivity(), ConferenceUsersActivity.class)
				.putExtra("DIALOG_ID", conf.getDialogKey()).putExtra("startfromvcl", true);
		ConferenceUsersActivity users = Robolectric.buildActivity(ConferenceUsersActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = users.findViewById(R.id.participiants_list);
		// Nicks are joined with | in adapter order, so this also checks that Bob comes before
		// Carol.
		assertEquals("Bob|Carol", names(list));

		GateLogon.send(carol, "Leave tr(J) dlgid(" + conf.getDialogID() + ") lgn(" + CAROL + ")");
		assertTrue(GateLogon.until(() -> list.getAdapter().getCount() == 1));
		// This is checked only after the list has shrunk, with no wait of its own. The gate's line
		// to Alice names Carol in id and the room in dlgid.
		assertTrue(gate.sent().toString().contains("Bye tr(J) lgn(" + ALICE + ") id(" + CAROL + ") dlgid(" + conf.getDialogID() + ")"));
		assertEquals("Bob", names(list));
	}

	@Test
	public void leavingFromChatsTellsTheGateAndDropsTheRow() throws Exception {
		chooseFromRowMenu(R.id.chatsMenuContextLeaveGroupChat);

		// Read once into a local so the lambdas compare against a fixed room id.
		String room = conf.getDialogID();
		// The gate's Bye to Bob's client carries Alice in id, telling him she left.
		assertTrue(GateLogon.until(() -> gate.sent().toString().contains("Bye tr(J) lgn(" + BOB + ") id(" + ALICE + ") dlgid(" + room + ")")));
		assertTrue(gate.received().contains("Leave tr(J) dlgid(" + room + ") lgn(" + ALICE + ")"));
		// The row disappears separately from the gate traffic, so it is polled on its own.
		assertTrue(GateLogon.until(() -> conferenceRow() == null));
	}

	@Test
	public void hiddenConferenceWithUnreadMessageComesBackAtTheNextStart() throws Exception {
		// the user looks into the conference and goes back, which stores it; then Bob writes, and the user hides it
		String room = conf.getDialogID();
		// Clicking the row starts the chat. Setting that activity up and then pausing and stopping
		// it plays opening and leaving it, after which the conference must be in ConferenceStore.
		shadowOf(chats.getListView()).performItemClick(position(conf));
		Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(chats.getActivity()).getNextStartedActivity()).setup().pause().stop();
		assertTrue(GateLogon.until(() -> ConferenceStore.getInstance().getGroupChatDialog('J', ALICE, room) != null));
		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") dlgid(" + room + ") text(Hi all) msgId(B2)");
		// Bob's message must count as one new message on the very DialogContent the chats tab
		// holds.
		assertTrue(GateLogon.until(() -> conf.getNewMessageCount() == 1));
		chooseFromRowMenu(R.id.chatsMenuContextHide);
		assertTrue(GateLogon.until(() -> conferenceRow() == null));
		// what the next start restores from the stored unread rows
		assertTrue(GateLogon.until(() -> MessageManager.getInstance().getUnreadMsgDialog('J', ALICE).stream()
				.anyMatch(d -> room.equals(d.getDialogID()) && !d.isHidden())));
	}

	/**
	 * Builds each row with a null convertView and reads its contact_nick. For example, two rows
	 * give "Bob|Carol", and an empty list gives an empty string.
	 */
	private static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView nick = list.getAdapter().getView(i, null, list).findViewById(R.id.contact_nick);
			b.append(i > 0 ? "|" : "").append(nick.getText());
		}
		return b.toString();
	}

	/** Picks an entry of the conference row's menu in the chats tab and answers Yes to its question. */
	private void chooseFromRowMenu(int item) {
		final int pos = position(conf);
		// The overridden getMenuInfo gives no target view, the row's position and id 0. That is
		// all onContextItemSelected gets to find the row; if conf is no longer listed, the
		// position is -1.
		chats.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		});
		// The chosen item is expected to open a confirmation dialog, and button1 of the latest
		// dialog is taken as its Yes.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
	}

	private int position(DialogContent d) {
		ChatsAdapter adapter = (ChatsAdapter) chats.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity, so it needs the very DialogContent the adapter holds; it
			// returns -1 when that object is absent.
			if (adapter.getChild(i) == d) return i;
		}
		return -1;
	}

	/** The chats tab's conference row, or null. */
	private DialogContent conferenceRow() {
		ChatsAdapter adapter = (ChatsAdapter) chats.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DialogContent d = adapter.getChild(i);
			// getChild gives null for header rows, which are skipped; the first conference in list
			// order is returned.
			if (d != null && d.isConference()) return d;
		}
		return null;
	}
}
