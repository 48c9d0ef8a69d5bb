/*
 * Checks contact search against a GateServer and the recent-query suggestions the search keeps.
 * The test logs Alice on with two contacts, registers SuggestionProvider under the app's authority
 * and starts SearchActivity with a search intent for "Mill", then reads the nicks the result list
 * renders. firstSuggestion then queries the provider directly, first with empty text for recent
 * queries, then with typed text for contact suggestions.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Searching the contacts of an account on the gate stand-in, and the recent queries the search offers. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private static final String ALICE = "alice@example.org";
	/**
	 * The authority in this URI must equal the one given to setupContentProvider below.
	 */
	private static final Uri SUGGEST = Uri.parse("content://de.evrizo.impluslite.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void searchShowsMatchingContactAndKeepsTheQuery() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, "bob@example.org", "Bob Miller", "Friends");
		gate.addContact('J', ALICE, "carol@example.org", "Carol", "Friends");
		GateLogon.logOn(ALICE);
		// Robolectric does not start content providers on its own, so the provider is registered
		// by hand.
		Robolectric.setupContentProvider(SuggestionProvider.class, "de.evrizo.impluslite.provider");

		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Mill");
		SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		ListView list = ((SearchActivityFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.searchFragment)).getListView();
		assertTrue(GateLogon.until(() -> list.getAdapter().getCount() > 0));
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			found.add(((TextView) row.findViewById(R.id.contact_nick)).getText().toString());
		}
		// Of Bob Miller and Carol, only Bob Miller contains "Mill".
		assertEquals("[Bob Miller]", found.toString());

		// an empty query lists the recent ones (saved on a thread of its own); a typed one, matching contacts
		assertTrue(GateLogon.until(() -> "Mill".equals(firstSuggestion("", SearchManager.SUGGEST_COLUMN_QUERY))));
		// "car" matches Carol; the extra data carries transport J, her id and Alice's login.
		assertEquals("tr=J;id=carol@example.org;p=" + ALICE, firstSuggestion("car", SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
	}

	private static String firstSuggestion(String typed, String column) {
		// The typed text is the only argument of the selection " ?"; try-with-resources closes the
		// cursor.
		try (Cursor c = IMplusApp.getInstance().getContentResolver().query(SUGGEST, null, " ?", new String[] {typed}, null)) {
			// Gives null when there is no cursor or no row; a missing column throws.
			return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
		}
	}
}
