/*
 * Opens a contact's info screen with a long press in the Contacts tab and checks it against a
 * local GateServer. The screen asks the gate for user info and shows the gate's nick for the
 * account next to the list nick; the test then renames, blocks and unblocks the contact. The
 * helpers openInfo, menuItem, contactsTab and findText, along with ALICE and BOB, are
 * package-visible statics so ContactRemoveTest can reuse them.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** A long press on a contact opens its info with what the gate knows of it; renaming it there reaches the gate and the list; block and unblock show in its status. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

	static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void infoShowsGateDataAndRenameReachesGateAndList() throws Exception {
		gate = GateLogon.startGate();
		// Bob's own account nick at the gate is Bobby, while Alice's list calls him Bob, so the
		// two names can be told apart on screen.
		gate.addAccount('J', BOB, null, "Bobby");
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn(ALICE);
		ContactInfoActivity info = openInfo(home, "Bob");
		assertTrue(GateLogon.until(() -> gate.received().contains("UserInfo action(get) tr(J) id(" + BOB + ") lgn(" + ALICE + ")")));
		// the stand-in's own nick of the account, not the name in Alice's list
		assertTrue(GateLogon.until(() -> findText(info.findViewById(R.id.additional_info_layout), "Bobby") != null));
		// Read at once: the list nick is shown from the start, unlike the gate's data, which
		// needed the wait above.
		assertEquals("Bob", ((TextView) info.findViewById(R.id.nickname)).getText().toString());

		menuItem(info, R.id.menuRenameContact);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) findEditText(rename.getWindow().getDecorView())).setText("Robert");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains("Ren tr(J) id(" + BOB + ") lgn(" + ALICE + ") nick(Robert)")));
		// Once the gate has the Ren line, the screen's nickname is checked without waiting, while
		// the Contacts tab is polled.
		assertEquals("Robert", ((TextView) info.findViewById(R.id.nickname)).getText().toString());
		assertTrue(GateLogon.until(() -> findText(contactsTab(home).getListView(), "Robert") != null));

		menuItem(info, R.id.menuBlockContact);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The blocked status text starts with two spaces and must match exactly.
		assertTrue(GateLogon.until(() -> "  Blocked".equals(((TextView) info.findViewById(R.id.status)).getText().toString())));
		menuItem(info, R.id.menuUnblockContact);
		// Unblock is followed by no dialog click, and the status must read Offline straight away.
		assertEquals("Offline", ((TextView) info.findViewById(R.id.status)).getText().toString());
	}

	/** Long-presses the contact's row in the Contacts tab and starts the screen the app asks for. */
	static ContactInfoActivity openInfo(PhoneMainActivity home, String nick) throws Exception {
		ListView list = contactsTab(home).getListView();
		assertTrue(GateLogon.until(() -> findText(list, nick) != null));
		View row = findText(list, nick);
		int pos = list.getPositionForView(row);
		// Calls the long-click listener directly, with the row's position as both position and id;
		// it must report the press as handled.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
	}

	/** Picks an item of the screen's toolbar menu, as the user would; fails if the menu hides it. */
	static void menuItem(ContactInfoActivity screen, int id) throws Exception {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Waits until the toolbar menu has the item and shows it. performIdentifierAction must
		// then return true, meaning the menu handled the item.
		assertTrue(GateLogon.until(() -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isVisible()));
		assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
	}

	static ContactsFragment contactsTab(PhoneMainActivity home) {
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) return (ContactsFragment) f;
		}
		// Fails the test as an assertion when the home screen holds no ContactsFragment.
		throw new AssertionError("no Contacts tab");
	}

	/** The first view at or under v (a list's rows included) showing exactly text. */
	static View findText(View v, String text) {
		// Searches depth-first and returns the TextView itself, not its row. Comparing via
		// toString with equals means only an exact match counts, so "Bob" does not match "Bobby".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View findEditText(View v) {
		// Returns the first EditText in depth-first order, which reaches the rename dialog's input
		// without knowing its id; returns null when there is none.
		if (v instanceof EditText) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findEditText(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
