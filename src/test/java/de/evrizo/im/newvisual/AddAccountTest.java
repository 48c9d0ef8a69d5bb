package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Adding a Jabber account from the Accounts tab and connecting it through the gate stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void addJabberAccountSaveAndConnect() throws Exception {
		gate = GateLogon.startGate();

		// Accounts tab → "add account" → the network grid → Jabber
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		home.get().setTab("accounts", null);
		ShadowLooper.idleMainLooper();
		AccountsFragment accounts = AccountsFragment.getInstance();
		assertTrue(accounts.getActivity() == home.get());
		accounts.onOptionsItemSelected(new RoboMenuItem(R.id.menuAddAccount));
		home.pause();
		TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		GridView gv = grid.findViewById(R.id.fragment_web_transports_grid_view_bottom);
		int j = 0;
		while (((SimpleIconifiedText) gv.getAdapter().getItem(j)).getCharKey() != 'J') j++;
		gv.performItemClick(gv.getAdapter().getView(j, null, gv), j, j);
		Intent config = shadowOf(grid).getNextStartedActivity();

		// login, password, save and connect
		SkypeConfigurationActivity screen = Robolectric.buildActivity(SkypeConfigurationActivity.class, config).setup().get();
		((EditText) screen.findViewById(R.id.login)).setText("bob@example.org");
		((EditText) screen.findViewById(R.id.password)).setText("s3cret");
		screen.findViewById(R.id.save_and_connect_account).performClick();
		assertTrue(screen.isFinishing());

		for (int i = 0; i < 600 && !IMplusApp.getTransport().isConnected('J', "bob@example.org"); i++) Thread.sleep(100);
		home.resume();
		ShadowLooper.idleMainLooper();

		String login = null;
		for (String line : gate.received()) if (line.startsWith("Login ") && line.contains("tr(J)")) login = line;
		assertTrue(String.valueOf(login), login != null && login.contains(" lgn(bob@example.org)")
				&& login.contains(" pwd(" + GateServer.encodePassword("s3cret", gate.sessionIds().get(0)) + ")"));
		ListAdapter rows = accounts.getListAdapter();
		AccountRow row = (AccountRow) rows.getItem(0);
		assertEquals("bob@example.org", row.getLogin());
		assertEquals('J', row.getTr());
		assertEquals(1, row.getState());

		// the edit screen for the saved account shows its login
		Intent edit = new Intent(home.get(), SkypeConfigurationActivity.class).putExtra("trtoconfigure", "J").putExtra("accnametoconfigure", "bob@example.org");
		assertEquals("bob@example.org", ((EditText) Robolectric.buildActivity(SkypeConfigurationActivity.class, edit).setup().get().findViewById(R.id.login)).getText().toString());
	}
}
