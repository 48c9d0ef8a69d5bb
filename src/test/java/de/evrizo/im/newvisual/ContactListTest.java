/*
 * Exercises the Contacts tab of PhoneMainActivity against a local GateServer. It covers grouping
 * by presence as a contact goes offline, adding a contact from the tab's menu, creating the first
 * group for an account with none, and adding a stranger from a chat that his message opened. shown
 * turns the list into one string per drawn row, so a test can compare the whole visible list at
 * once. Each test starts its own gate, and tearDown stops the app's transport, marks the app as
 * exiting, and closes the socket and gate the test opened.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.adapters.ChatsAdapter;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** The Contacts tab of the phone home against the gate stand-in: presence, and adding a contact from the menu or from a stranger's chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

	private static final String ALICE = "alice@example.org";
	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void contactsShowPresenceAndMoveWhenStatusChanges() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, "bob@example.org", "Bob", "Friends");
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Friends");
		bob = GateLogon.otherClient(gate, "bob@example.org");
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		GateLogon.logOn(ALICE);
		ContactsFragment contacts = contactsTab(home.get());
		// Only Bob has a client connected, and the expected rows put him under Friends and Carol
		// under Offline.
		List<String> online = Arrays.asList("Friends (1 / 1)", "Bob: Online", "Offline (0 / 1)", "Carol: Offline");
		// The wait's result is ignored; if the rows never match, the assertEquals after it reports
		// what is actually shown.
		GateLogon.until(() -> online.equals(shown(contacts)));
		assertEquals(online, shown(contacts));

		// Bob signs out on his own client: the stand-in sends St ... st(OFL) and Bob joins Carol
		GateLogon.send(bob, "ChS tr(J) lgn(bob@example.org) st(OFL)");
		// With both contacts offline, no Friends header is drawn any more, and the Offline header
		// goes from 0 / 1 to 0 / 2 with Bob listed above Carol.
		List<String> offline = Arrays.asList("Offline (0 / 2)", "Bob: Offline", "Carol: Offline");
		GateLogon.until(() -> offline.equals(shown(contacts)));
		assertEquals(offline, shown(contacts));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void contactAddedFromMenuGoesToGateAndIntoList() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, "bob@example.org", "Bob", "Friends");
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Work");
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		GateLogon.logOn(ALICE);
		ContactsFragment contacts = contactsTab(home.get());
		// Calls the fragment's menu handler directly; the AddContactActivity start is only
		// recorded, so the test builds that activity from the next started intent.
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menuAddContact));
		// Pausing and stopping home here, then restart().resume() after the add, walks it through
		// leaving for the add screen and coming back.
		home.pause().stop();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.addid)).setText("dave@example.org");
		((EditText) add.findViewById(R.id.addname)).setText("Dave");
		Spinner groups = add.findViewById(R.id.groups_choice_field);
		// Selects Work by its position in the spinner's adapter rather than by a fixed index.
		groups.setSelection(((ArrayAdapter<String>) groups.getAdapter()).getPosition("Work"));
		add.findViewById(R.id.add_contact_btn).performClick();
		// A successful add closes the add screen at once.
		assertTrue(add.isFinishing());
		home.restart().resume();

		assertTrue(GateLogon.until(() -> shown(contacts).contains("Dave: Offline")));
		// Checked only after Dave's row shows, without a wait; the Add line carries the typed nick
		// and the chosen group.
		assertTrue(gate.received().contains("Add tr(J) id(dave@example.org) lgn(" + ALICE + ") nick(Dave) grpid(Work)"));
	}

	@Test
	public void groupCreatedForAccountWithoutGroupsTakesTheContact() throws Exception {
		// Alice has no contacts at this gate, so the add screen starts without any group.
		gate = GateLogon.startGate();
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		GateLogon.logOn(ALICE);
		contactsTab(home.get()).onOptionsItemSelected(new RoboMenuItem(R.id.menuAddContact));
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.add_group_btn).performClick();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) create.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Work");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the new group reach the add screen. No spinner selection follows, so the new group
		// must already be the chosen one.
		ShadowLooper.idleMainLooper();
		((EditText) add.findViewById(R.id.addid)).setText("dave@example.org");
		((EditText) add.findViewById(R.id.addname)).setText("Dave");
		add.findViewById(R.id.add_contact_btn).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains(
				"Add tr(J) id(dave@example.org) lgn(" + ALICE + ") nick(Dave) grpid(Work)")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void strangerAddedFromChatKeepsTheChatsAccountAndItsGroups() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Work");
		GateLogon.logOn(ALICE);
		// Dave is not in Alice's list; his socket is kept in the bob field so that tearDown closes
		// it.
		bob = GateLogon.otherClient(gate, "dave@example.org");
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		home.setTab("chats_list", null);
		ChatsFragment chats = null;
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatsFragment) chats = (ChatsFragment) f;
		}
		ListView list = chats.getListView();
		GateLogon.send(bob, "Msg tr(J) lgn(dave@example.org) id(" + ALICE + ") text(Hi, add me) msgId(D1)");
		assertTrue(GateLogon.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		int row = 0;
		while (((ChatsAdapter) list.getAdapter()).getChild(row) == null) row++; // the one chat, below its header
		shadowOf(list).performItemClick(row);

		// the chat menu's "add to contacts" opens the screen on the chat's account and its groups
		ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The options menu is built in a RoboMenu through the chat's own create and prepare calls,
		// so the visibility checked below is the one prepare sets.
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuAddToContacts).isVisible());
		chat.onOptionsItemSelected(menu.findItem(R.id.menuAddToContacts));
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		// The transport spinner must preselect Alice's account, the one the chat came in on.
		assertEquals(ALICE, ((TransportDescriptor) ((Spinner) add.findViewById(R.id.transports)).getSelectedItem()).getLogin());
		Spinner groups = add.findViewById(R.id.groups_choice_field);
		// Carol's Work group is Alice's only group, so it is the spinner's first item.
		assertEquals("Work", ((ArrayAdapter<String>) groups.getAdapter()).getItem(0));
		// No name is typed, so the Add line below carries Dave's id as his nick.
		add.findViewById(R.id.add_contact_btn).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains(
				"Add tr(J) id(dave@example.org) lgn(" + ALICE + ") nick(dave@example.org) grpid(Work)")));
	}

	static ContactsFragment contactsTab(PhoneMainActivity home) {
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) return (ContactsFragment) f;
		}
		throw new AssertionError("no Contacts tab");
	}

	/** The rows as the list draws them: group headers, and "nick: status" for contacts. */
	static List<String> shown(ContactsFragment contacts) {
		ListView list = contacts.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes each row freshly built. A plain TextView is a group header
			// and is taken whole, for example "Friends (1 / 1)".
			View v = adapter.getView(i, null, list);
			if (v instanceof TextView) {
				rows.add(((TextView) v).getText().toString());
			} else if (v.getVisibility() == View.VISIBLE) {
				rows.add(((TextView) v.findViewById(R.id.contact_nick)).getText() + ": "
						+ ((TextView) v.findViewById(R.id.contact_status)).getText());
			}
		}
		return rows;
	}
}
