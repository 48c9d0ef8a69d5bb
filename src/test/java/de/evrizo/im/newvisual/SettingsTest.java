/*
 * Checks that turning on hideoffline in Preferences leaves only online contacts in the Contacts
 * tab. The test gives Alice two contacts, connects only Bob's own client so Carol stays offline,
 * builds the phone home activity, logs Alice on and waits until Carol shows as offline. It pauses
 * home, checks the box in a Preferences activity it then takes down, and resumes home so the tab
 * can redraw. shown turns the tab's rows into text for comparing.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** The phone settings screen: hiding offline contacts takes them out of the Contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String ALICE = "alice@example.org";
	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void hideOfflineFromSettingsEmptiesOfflineGroup() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, "bob@example.org", "Bob", "Friends");
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Friends");
		bob = GateLogon.otherClient(gate, "bob@example.org");
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		GateLogon.logOn(ALICE);
		ContactsFragment contacts = null;
		for (Object f : home.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = (ContactsFragment) f;
		}
		// The lambdas below can only capture effectively final locals, and contacts is reassigned
		// in the loop, hence this copy.
		ContactsFragment tab = contacts;
		assertTrue(GateLogon.until(() -> shown(tab).contains("Carol: Offline")));

		// Home is paused while the settings screen is up and resumed afterwards, as when the user
		// leaves and comes back.
		home.pause();
		ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class,
				new Intent(home.get(), Preferences.class)).setup();
		CheckBoxPreference hide = (CheckBoxPreference) prefs.get().findPreference("hideoffline");
		hide.setChecked(true);
		// The settings activity is taken down before the stored setting is read.
		prefs.pause().stop().destroy();
		assertTrue(SettingsManager.isHideOfflineEnabled());

		home.resume();
		// Only the group header and Bob's row remain; Carol's offline row is gone.
		List<String> online = Arrays.asList("Friends (1 / 1)", "Bob: Online");
		// until's result is ignored so that, if it times out, assertEquals reports the rows
		// actually shown.
		GateLogon.until(() -> online.equals(shown(tab)));
		assertEquals(online, shown(tab));
	}

	/** The rows as the list draws them: group headers, and "nick: status" for contacts. */
	private static List<String> shown(ContactsFragment contacts) {
		ListView list = contacts.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// A null adapter gives an empty list instead of throwing, so until can keep polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			// Group headers are bare TextViews; other rows count only when visible and are read
			// from their nick and status views.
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
