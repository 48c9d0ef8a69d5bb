/*
 * Drives the chats tab's group-room features end to end against a GateServer: finding and joining
 * a room, creating one and inviting a contact, searching while the account is offline, and
 * destroying an own persistent room. setUp clears stored dialogs, starts the gate with Bob as
 * Alice's contact, has Bob's own client join two rooms, logs Alice on, builds the phone home
 * activity and picks out its ChatsFragment. Each test acts through menus, activities and dialogs,
 * then checks the protocol lines the gate received or sent, polling with GateLogon.until because
 * replies arrive on other threads. chatsRow and openChat find a dialog's row in the chats list and
 * open its chat. tearDown resets shared state the next test would otherwise inherit.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.adapters.ChatsAdapter;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Group chat rooms from the chats tab's menu, with a Jabber account logged on to the gate stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	/**
	 * Alice is the account this app logs on with; Bob is her contact and talks to the gate over a
	 * connection of his own.
	 */
	private static final String ALICE = "alice@example.org";
	private static final String BOB = "bob@example.org";

	private GateServer gate;
	/**
	 * Bob's separate client socket; it stays open for the whole test and is closed in tearDown.
	 */
	private Socket bob;
	private PhoneMainActivity home;
	private ChatsFragment chats;

	@Before
	public void setUp() throws Exception {
		DialogManager.getDialogs().clear(); // the previous test's rooms would be re-joined at logon
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		// Bob, from another install, is on line and sits in two public rooms
		bob = GateLogon.otherClient(gate, BOB);
		GateLogon.send(bob, "Chat action(join) tr(J) lgn(" + BOB + ") nick(Bob) dlgid(lounge@conference.gate.local)");
		GateLogon.send(bob, "Chat action(join) tr(J) lgn(" + BOB + ") nick(Bob) dlgid(attic@conference.gate.local)");
		// Waits for the gate's line about the second room, so that both rooms exist before Alice
		// logs on; the sent lines are joined into one string so a substring can be matched.
		assertTrue(GateLogon.until(() -> gate.sent().toString().contains("dlgid(attic@conference.gate.local)")));
		GateLogon.logOn(ALICE);

		// setup() runs create, start and resume; idling the main looper then lets queued fragment
		// transactions finish before the fragments are read.
		home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// If several ChatsFragments were attached, the last one wins; assertNotNull fails setUp
		// when there is none.
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatsFragment) chats = (ChatsFragment) f;
		}
		assertNotNull(chats);
	}

	@After
	public void tearDown() throws Exception {
		// The transport is reached through a static accessor and so outlives the activity; it is
		// stopped before the gate goes down.
		IMplusApp.getTransport().stopTransport(false);
		// onTerminate's exit runs on threads whose last step, closing the app's database for good,
		// would land in the next test of this class
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		SettingsManager.setBooleanProperty("leaveconferencedialogshow", true); // "don't ask again" would hold for the next test
		// The null checks cover a setUp that failed before the socket or the gate was made.
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void findRoomListsFilteredGateRoomsAndJoinsThePickedOne() throws Exception {
		// The menu handler is called directly; the activity it starts is then built from the
		// intent the home activity's shadow recorded.
		chats.onOptionsItemSelected(new RoboMenuItem(R.id.menuFindRoom));
		FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Once the finder is set up, the latest dialog is its search form, whose field and button
		// are used next.
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.xmpp_room)).setText("lou");
		search.findViewById(R.id.search_xmpp_room_btn).performClick();

		ListView rooms = find.findViewById(R.id.list_view);
		assertTrue(GateLogon.until(() -> rooms.getAdapter().getCount() > 0));
		// The typed "lou" reaches the gate as nameFilter=lou with limit=100; of Bob's two rooms,
		// lounge and attic, only lounge matches, hence a count of 1.
		assertTrue(gate.received().contains("Chat action(discover) tr(J) lgn(" + ALICE + ") extOpts(nameFilter=lou&limit=100)"));
		assertEquals(1, rooms.getAdapter().getCount());
		// The row is rendered through the adapter with no recycled view; it shows the room's short
		// name, the part before the @.
		TextView name = rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.chats_item_nick);
		assertEquals("lounge", name.getText().toString());

		// Picking the row must both close the finder and join the room, with Alice's login sent as
		// the nick.
		shadowOf(rooms).performItemClick(0);
		assertTrue(find.isFinishing());
		assertTrue(GateLogon.until(() -> chatsRow("lounge@conference.gate.local") != null));
		assertTrue(gate.received().contains("Chat action(join) tr(J) lgn(" + ALICE + ") nick(" + ALICE
				+ ") dlgid(lounge@conference.gate.local)"));
		assertTrue(chatsRow("lounge@conference.gate.local").isConference());

		// the room's own chat offers its participants and leaving; leaving tells the gate
		ChatFragmentActivity chat = openChat("lounge@conference.gate.local");
		// The menu is created and then prepared, in the order Android uses, so visibility is
		// checked as the user would see it.
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuParticipants).isVisible());
		assertTrue(menu.findItem(R.id.menuLeaveConference).isVisible());
		chat.onOptionsItemSelected(menu.findItem(R.id.menuLeaveConference));
		// button1 of the confirmation dialog accepts leaving, after which the gate must get a
		// Leave line naming the room and Alice's login.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains("Leave tr(J) dlgid(lounge@conference.gate.local) lgn(" + ALICE + ")")));
	}

	@Test
	public void createdRoomAppearsInChatsAndInviteReachesTheContact() throws Exception {
		chats.onOptionsItemSelected(new RoboMenuItem(R.id.menuCreateRoom));
		CreateRoomActivivty create = Robolectric.buildActivity(CreateRoomActivivty.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) create.findViewById(R.id.xmpp_name)).setText("Team Room");
		create.findViewById(R.id.create_room_btn).performClick();
		assertTrue(create.isFinishing());

		// The id the gate gives the first room created in this test; every later check refers to
		// it.
		String room = "room1@conference.gate.local";
		assertTrue(GateLogon.until(() -> chatsRow(room) != null));
		// The create line carries an empty dlgid and the form as extOpts: persistent=false since
		// the box was left unchecked, public=true, and the name with its space encoded as +.
		assertTrue(gate.received().contains("Chat action(create) tr(J) lgn(" + ALICE + ") nick(" + ALICE
				+ ") dlgid() extOpts(persistent=false&public=true&name=Team+Room)"));
		DialogContent dialog = chatsRow(room);
		// The name typed into the form becomes the dialog's topic.
		assertEquals("Team Room", dialog.getTopic());

		// The invite screen finds the room through the DIALOG_ID extra holding the dialog's key.
		Intent intent = new Intent(home, InviteUserActivity.class).putExtra("DIALOG_ID", dialog.getDialogKey());
		InviteUserActivity invite = Robolectric.buildActivity(InviteUserActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ListView contacts = invite.findViewById(R.id.invite_user_list);
		// Bob, Alice's only contact, is the single row offered.
		assertEquals(1, contacts.getAdapter().getCount());
		// Clicking the rendered row selects Bob before Invite is pressed.
		contacts.getAdapter().getView(0, null, contacts).performClick();
		invite.findViewById(R.id.invite_btn).performClick();
		// Both sides are checked: the Invite the gate forwarded to Bob and the one Alice's client
		// sent, with lgn and id swapped between them.
		assertTrue(GateLogon.until(() -> gate.sent().contains("Invite tr(J) lgn(" + BOB + ") id(" + ALICE + ") dlgid(" + room + ")")));
		assertTrue(gate.received().contains("Invite tr(J) lgn(" + ALICE + ") id(" + BOB + ") dlgid(" + room + ")"));
	}

	@Test
	public void searchWithTheAccountDisconnectedKeepsFindRoomOpen() throws Exception {
		// Accounts tab: Alice's row → Disconnect
		home.setTab("accounts", null);
		ShadowLooper.idleMainLooper();
		// The context item is given an AdapterContextMenuInfo at position 0, Alice's row, as a
		// long press on the accounts list would supply.
		AccountsFragment.getInstance().onContextItemSelected(new RoboMenuItem(R.id.menuContextDisconnect) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertTrue(GateLogon.until(() -> !IMplusApp.getTransport().isConnected('J', ALICE)));

		// Built from a plain intent because the chats menu plays no part in this case.
		FindRoomActivity find = Robolectric.buildActivity(FindRoomActivity.class, new Intent(home, FindRoomActivity.class)).setup().get();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.xmpp_room)).setText("lou");
		search.findViewById(R.id.search_xmpp_room_btn).performClick();

		// Waits until both the search form and the last dialog shown are closed, so the search has
		// ended without a query.
		assertTrue(GateLogon.until(() -> !search.isShowing() && !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(find.isFinishing());
		// The finder stays open with its discover view visible, and no discover line reached the
		// gate because the account is disconnected.
		assertEquals(View.VISIBLE, find.findViewById(R.id.discover_rooms).getVisibility());
		assertFalse(gate.received().toString().contains("Chat action(discover)"));
	}

	@Test
	public void ownRoomDestroyedWithoutAskingAgainIsDestroyedAtTheGate() throws Exception {
		chats.onOptionsItemSelected(new RoboMenuItem(R.id.menuCreateRoom));
		CreateRoomActivivty create = Robolectric.buildActivity(CreateRoomActivivty.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) create.findViewById(R.id.xmpp_name)).setText("Team Room");
		((CheckBox) create.findViewById(R.id.xmpp_persistent)).setChecked(true);
		create.findViewById(R.id.create_room_btn).performClick();
		String room = "room1@conference.gate.local";
		// Waits for the row and for its persistent flag, which the checked box asked for.
		assertTrue(GateLogon.until(() -> chatsRow(room) != null && chatsRow(room).isPersistent()));
		// Bob joins from his own client so that the room has a user when it is destroyed.
		GateLogon.send(bob, "Chat action(join) tr(J) lgn(" + BOB + ") nick(Bob) dlgid(" + room + ")");
		assertTrue(GateLogon.until(() -> chatsRow(room).getUsers().size() > 0));

		// the room's chat, with Bob in it: Destroy room → "don't ask again"
		ChatFragmentActivity chat = openChat(room);
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuDestroyRoom).isVisible());
		chat.onOptionsItemSelected(menu.findItem(R.id.menuDestroyRoom));
		// button3 is the "don't ask again" choice; it must still send the destroy line, and the
		// setting it turns off is reset in tearDown.
		ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains("Chat action(destroy) tr(J) lgn(" + ALICE + ") dlgid(" + room + ")")));
	}

	/** Opens the chat of a dialog from its row in the chats tab. */
	private ChatFragmentActivity openChat(String dialogId) {
		// Positions are matched by identity against the object chatsRow returns, so both must read
		// the same adapter; the started chat intent is then built into an activity.
		ListView list = chats.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ChatsAdapter) list.getAdapter()).getChild(i) == chatsRow(dialogId)) shadowOf(list).performItemClick(i);
		}
		return Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** The chats tab's row for a dialog id, or null. */
	private DialogContent chatsRow(String dialogId) {
		// Rows whose child is null are skipped; the first row with the given dialog id is
		// returned.
		ChatsAdapter adapter = (ChatsAdapter) chats.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			DialogContent d = adapter.getChild(i);
			if (d != null && dialogId.equals(d.getDialogID())) return d;
		}
		return null;
	}
}
