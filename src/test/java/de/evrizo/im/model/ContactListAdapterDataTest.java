/*
 * Builds a ContactListAdapterData by hand from groups and ContactRow entries and checks its
 * flattened table: each group title followed by its contacts. The order is checked twice, once
 * after single inserts and once after a batch fill, which appends first and sorts only when the
 * batch ends.
 */
package de.evrizo.im.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.ContactRow;

@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterDataTest {

	@Test
	public void rowsStayInGroupStatusNameOrderOnInsert() {
		// The title comes from resources so the expected list uses the same text; it is expected
		// last although it was added between Work and Friends.
		String offline = IMplusApp.getInstance().getString(R.string.offline_contacts);
		ContactListAdapterData data = new ContactListAdapterData();
		data.addGroup("Work");
		// Zed goes in before Bob yet must end up after him.
		data.datatable_add(row("Zed", "Work", 6));
		data.datatable_add(row("Bob", "Work", 0));
		data.addGroup(offline);
		data.addGroup("Friends");
		data.datatable_add(row("Amy", "Work", 0));
		data.datatable_add(row("Eve", "Friends", 2));
		// Friends sorts before Work, the offline group stays at the end, and inside Work Amy and
		// Bob (status 0) come before Zed (status 6).
		assertEquals(Arrays.asList("Friends", "Eve", "Work", "Amy", "Bob", "Zed", offline), names(data));

		// the bulk fill appends in batch mode and sorts once when it ends
		data.startBatchMode();
		data.datatable_add(row("Yan", "Work", 0));
		data.datatable_add(row("Ann", "Friends", 2));
		// Only the order after this call is checked: Ann lands before Eve (both status 2) by name,
		// and Yan (status 0) between Bob and Zed.
		data.stopBatchMode();
		assertEquals(Arrays.asList("Friends", "Ann", "Eve", "Work", "Amy", "Bob", "Yan", "Zed", offline), names(data));
	}

	private static ContactRow row(String nick, String group, int status) {
		// Only nick, group and status vary; the fourth argument is derived from the nick so each
		// row gets a distinct one.
		return new ContactRow(nick, "", group, nick + "@test", status, 0, false);
	}

	private static List<String> names(ContactListAdapterData data) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < data.datatable_size(); i++) {
			Object o = data.datatable_get(i);
			// Table entries are either a ContactRow or, for group headers, a String; anything else
			// would fail the cast.
			names.add(o instanceof ContactRow ? ((ContactRow) o).getNick() : (String) o);
		}
		return names;
	}
}
