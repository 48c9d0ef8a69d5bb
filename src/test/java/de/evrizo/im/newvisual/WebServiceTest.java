package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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
import de.evrizo.im.web.WebServiceActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** A custom web service added from the Accounts tab, listed with the contacts and opened on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void customWebServiceIsSavedListedAndOpened() throws Exception {
		gate = GateLogon.startGate(); // nothing may reach an outside gate
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		home.get().setTab("accounts", null);
		ShadowLooper.idleMainLooper();
		// The tab switch attaches the accounts fragment; the menu item is handed to it directly as
		// a RoboMenuItem instead of being clicked in a menu.
		AccountsFragment accounts = AccountsFragment.getInstance();
		accounts.onOptionsItemSelected(new RoboMenuItem(R.id.menuAddAccount));
		// Home is paused as it would be when the grid activity covers it, and it is resumed only
		// after the save.
		home.pause();
		TransportsGridActivity grid = Robolectric.buildActivity(TransportsGridActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		GridView gv = grid.findViewById(R.id.fragment_web_transports_grid_view_bottom);
		// Walks the grid items from the start until the one with char key 'u'; the loop has no
		// other stop.
		int u = 0;
		while (((SimpleIconifiedText) gv.getAdapter().getItem(u)).getCharKey() != 'u') u++;
		gv.performItemClick(gv.getAdapter().getView(u, null, gv), u, u);

		// name and URL; the scheme is added on save
		WebTransportConfigActivity config = Robolectric.buildActivity(WebTransportConfigActivity.class,
				shadowOf(grid).getNextStartedActivity()).setup().get();
		((EditText) config.findViewById(R.id.account_description)).setText("Team board");
		((EditText) config.findViewById(R.id.account_url)).setText("board.example.org/team");
		config.findViewById(R.id.tr_save_btn).performClick();
		// A successful save finishes the config screen; this is checked before home is resumed.
		assertTrue(config.isFinishing());
		home.resume();
		// Runs the work queued by resuming home before the account list is read.
		ShadowLooper.idleMainLooper();

		// The new service is expected as the first row of the accounts list.
		AccountRow row = (AccountRow) accounts.getListAdapter().getItem(0);
		assertEquals('u', row.getTr());
		assertEquals("http://board.example.org/team", row.getLogin());

		// the Contacts tab lists it under Web Services; a tap opens it on its own screen
		home.get().setTab("contacts", null);
		ShadowLooper.idleMainLooper();
		ContactsFragment contacts = null;
		for (Object f : home.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = (ContactsFragment) f;
		}
		ListView list = contacts.getListView();
		int at = -1;
		StringBuilder rows = new StringBuilder();
		// Each row view is built from the adapter; header rows have no contact_nick view and are
		// read as a plain TextView.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView nick = v.findViewById(R.id.contact_nick);
			String text = nick != null ? nick.getText().toString() : ((TextView) v).getText().toString();
			rows.append(text).append('|');
			// Only contact rows can set at, so at > 0 means the service row comes after at least
			// the header.
			if (nick != null && text.equals("Team board")) at = i;
		}
		// The joined row texts serve as the failure message, so a failing run shows the whole list
		// in order.
		assertTrue(rows.toString(), rows.toString().startsWith("Web Services") && at > 0);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(WebServiceActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://board.example.org/team", open.getStringExtra("web_service_url"));

		// the screen opens and its WebView gets the service's URL
		WebServiceActivity screen = Robolectric.buildActivity(WebServiceActivity.class, open).setup().get();
		WebView web = screen.findViewById(R.id.web_service_view);
		// The shadow records the last URL handed to the WebView, which must be the one from the
		// intent extra.
		assertEquals("http://board.example.org/team", shadowOf(web).getLastLoadedUrl());
	}
}
