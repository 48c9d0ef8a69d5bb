/*
 * Saves one account through TransportSettings, then reads it back through the application's
 * ContentResolver with two provider commands, get_count and get_table, both given the table name
 * as the selection argument. The count cursor must hold one row whose first column is 1, and the
 * table cursor one row whose tr and login columns match what was saved.
 */
package de.evrizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.im.util.managers.TransportSettings;

/** Another app of ours (same signature) reads this app's accounts through the data provider, as ImportUtils does. */
@RunWith(RobolectricTestRunner.class)
public class DataContentProviderTest {

	/**
	 * Each query URI is this base plus a command name as its last path segment.
	 */
	private static final String BASE = "content://de.evrizo.implusliteprovider.DataContentProvider/";

	@Test
	public void savedAccountIsHandedOut() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("tr", "J");
		cv.put("login", "alice@example.org");
		cv.put("password", "secret");
		// The save must report success before the provider is asked; the password is written but
		// only tr and login are read back.
		assertTrue(TransportSettings.getInstance().addOrUpdateAccount(cv, null));
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

		Cursor count = resolver.query(Uri.parse(BASE + "get_count"), null, "TRANSPORT_SETTINGS", null, null);
		assertTrue(count.moveToNext());
		// A count of 1 holds only while the database starts this test without other accounts.
		assertEquals(1, count.getInt(0));
		count.close();

		Cursor rows = resolver.query(Uri.parse(BASE + "get_table"), null, "TRANSPORT_SETTINGS", null, null);
		assertTrue(rows.moveToNext());
		assertEquals("J", rows.getString(rows.getColumnIndexOrThrow("tr")));
		assertEquals("alice@example.org", rows.getString(rows.getColumnIndexOrThrow("login")));
		// isLast confirms the saved account is the only row, matching the count above.
		assertTrue(rows.isLast());
		rows.close();
	}
}
