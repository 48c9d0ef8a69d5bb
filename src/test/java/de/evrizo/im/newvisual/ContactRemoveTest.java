/*
 * Removes Bob through his info screen, reusing ContactInfoTest's helpers and names. It checks the
 * Rem line at the gate, that the screen closes, and that only Bob leaves the Contacts tab while
 * Carol stays.
 */
package de.evrizo.im.newvisual;

import static de.evrizo.im.newvisual.ContactInfoTest.ALICE;
import static de.evrizo.im.newvisual.ContactInfoTest.BOB;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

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

/** Removing a contact from its info screen reaches the gate, and the contact leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class ContactRemoveTest {

	private GateServer gate;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void removedContactReachesGateAndLeavesList() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Friends");
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn(ALICE);
		ContactInfoActivity info = ContactInfoTest.openInfo(home, "Bob");
		ContactInfoTest.menuItem(info, R.id.menuRemoveContact);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each received line is trimmed before the exact comparison, so surrounding whitespace
		// does not matter, and any such line in the history passes.
		assertTrue(GateLogon.until(() -> gate.received().stream()
				.anyMatch(l -> l.trim().equals("Rem tr(J) lgn(" + ALICE + ") id(" + BOB + ")"))));
		// The info screen closes itself once the removal is confirmed.
		assertTrue(info.isFinishing());
		assertTrue(GateLogon.until(() -> ContactInfoTest.findText(ContactInfoTest.contactsTab(home).getListView(), "Bob") == null));
		// Carol's row shows that the list was redrawn without Bob rather than left empty.
		assertNotNull(ContactInfoTest.findText(ContactInfoTest.contactsTab(home).getListView(), "Carol"));
	}
}
