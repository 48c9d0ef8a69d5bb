package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.Hashtable;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.AccountRow;
import de.evrizo.im.newvisual.model.SimpleIconifiedText;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Adding a Jabber account from the Accounts tab and connecting it through the gate stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
		// the class's tests share one database: the next one starts without these accounts
		for (Hashtable<String, String> a : TransportSettings.getInstance().loadAllAcounts()) TransportSettings.deleteAccount('J', a.get("login"));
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

	@Test
	public void clearingLoginOfAccountWithHistoryKeepsAccount() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		// Bob writes five times, which fills the chat's buffer and stores the messages as the account's history
		bob = GateLogon.otherClient(gate, BOB);
		for (int i = 1; i <= 5; i++) GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi " + i + ") msgId(B" + i + ")");
		assertTrue(GateLogon.until(() -> MessageManager.getInstance().countMessagesInDB('J', ALICE) == 5));

		// Accounts tab → the account's menu → Disconnect, then Edit
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		home.get().setTab("accounts", null);
		ShadowLooper.idleMainLooper();
		AccountsFragment accounts = AccountsFragment.getInstance();
		accounts.onContextItemSelected(rowMenuItem(R.id.menuContextDisconnect));
		assertTrue(GateLogon.until(() -> !IMplusApp.getTransport().getDescriptor('J', ALICE).isConnectedORInProgress()));
		accounts.onContextItemSelected(rowMenuItem(R.id.menuContextEdit));
		SkypeConfigurationActivity screen = Robolectric.buildActivity(SkypeConfigurationActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();

		// the login is cleared, Save, and Yes to the question about the changed login
		((EditText) screen.findViewById(R.id.login)).setText("");
		screen.findViewById(R.id.save_account).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertTrue(GateLogon.until(() -> screen.getString(R.string.acc_notallfields).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(screen.isFinishing());
		// the refused input leaves the old account in place
		assertTrue(IMplusApp.getTransport().hasAccount('J', ALICE));
		assertTrue(TransportSettings.getInstance().loadAllAcounts().stream().anyMatch(a -> ALICE.equals(a.get("login"))));
	}

	/** A menu item of the Accounts tab's first row. */
	private static RoboMenuItem rowMenuItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}
}
