/*
 * Exercises SMS invitations on phone and tablet layouts, with Robolectric content providers
 * registered under the contacts authority. DeviceContacts serves two fixed contacts with numbers
 * and filters by contact id when asked. SlowNoContacts holds every query on a latch, so a test can
 * close pickers while their reads are still pending. Phone tests drive the invitation activities
 * directly and read the SMS intent they start. Tablet tests force the tablet UI through a setting
 * and a static recalculation, open the pickers as fragments on TabletMainActivity, and read the
 * intent that the home screen starts.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.impluslite.R;

/** Inviting friends by SMS: without a contacts provider no contact can be listed; with device contacts several are picked; a picker closed early leaves the app running. */
@RunWith(RobolectricTestRunner.class)
public class BeepInviteTest {

	@After
	public void tearDown() {
		// the settings and the tablet flag are static, as in one process; the next test starts as a phone
		SettingsManager.setIntProperty("enforced_ui_style", 0);
		// Recomputes the static tablet flag from the setting just reset; setting the property
		// alone would leave the flag as the tablet test set it.
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
	}

	@Test
	public void smsInvitationOpensSmsAppWithInvitationText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Declares telephony on the device before the screen is built; the options are read only
		// after the main looper has idled.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		BeepInvitationActivity invite = Robolectric.buildActivity(BeepInvitationActivity.class,
				new Intent(app, BeepInvitationActivity.class)).setup().get();
		// Runs the work that setup posted to the main looper before the options list is inspected.
		ShadowLooper.idleMainLooper();
		ListView options = invite.findViewById(R.id.lstOptions);
		assertEquals(3, options.getAdapter().getCount()); // SMS, e-mail, share
		// Clicks position 0, the SMS entry, passing no view; this must start
		// BeepSMSInvitationActivity.
		options.performItemClick(null, 0, 0);
		Intent next = shadowOf(invite).getNextStartedActivity();
		assertEquals(BeepSMSInvitationActivity.class.getName(), next.getComponent().getClassName());

		// no device contact can be read, so the picker hands over to the SMS app with no recipient
		BeepSMSInvitationActivity sms = Robolectric.buildActivity(BeepSMSInvitationActivity.class, next).setup().get();
		// No contacts provider is registered in this test, and the picker finishes by itself;
		// until polls for that.
		assertTrue(GateLogon.until(() -> sms.isFinishing()));
		Intent smsApp = shadowOf(sms).getNextStartedActivity();
		assertNotNull(smsApp);
		assertEquals(Intent.ACTION_VIEW, smsApp.getAction());
		assertEquals("vnd.android-dir/mms-sms", smsApp.getType());
		assertFalse(smsApp.hasExtra("address"));
		// The body must start with the localized header, a space and the download line; only the
		// http scheme of the link is checked.
		assertTrue(smsApp.getStringExtra("sms_body"), smsApp.getStringExtra("sms_body").startsWith(
				app.getString(de.evrizo.R.string.beep_invitation_text_header) + " Get the app: http"));
	}
	@Test
	public void severalContactsAreAskedAboutThenOneSmsGoesToAll() throws Exception {
		// the other test's tearDown leaves an exit state that a new process would not have
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		Application app = RuntimeEnvironment.getApplication();
		// Registers DeviceContacts for ContactsContract.AUTHORITY, so queries to that authority
		// list Dora and Emil.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		BeepSMSInvitationActivity sms = Robolectric.buildActivity(BeepSMSInvitationActivity.class,
				new Intent(app, BeepSMSInvitationActivity.class)).setup().get();
		ListView list = sms.findViewById(R.id.lstUsers);
		// The list fills asynchronously; a count of 2 means both rows of DeviceContacts arrived.
		assertTrue(GateLogon.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Selects both contacts through the check-all menu item instead of row clicks.
		sms.onOptionsItemSelected(new RoboMenuItem(R.id.checkAll));
		sms.findViewById(R.id.btnSend).performClick();

		// the screen asks first and stays until the question is answered
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertFalse(sms.isFinishing());
		// After the positive answer the looper is idled before the started activity is read.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent smsApp = shadowOf(sms).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", smsApp.getType());
		// Compared as sets of the comma-separated addresses, so the order of the two numbers does
		// not matter.
		assertEquals(new HashSet<>(Arrays.asList("5550101", "5550202")),
				new HashSet<>(Arrays.asList(smsApp.getStringExtra("address").split(","))));
	}

	@Test
	public void onTabletsTheHomeScreenAsksBeforeOneSmsGoesToAll() throws Exception {
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		// Together with calculateIsTabletUi, this setting makes the TabletMainActivity built below
		// use the tablet layout; tearDown puts 0 back.
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
		// On the tablet layout the picker opens as a fragment on the home screen, looked up by its
		// tag, not as a separate activity.
		BeepSMSInvitationActivity.show(home);
		ShadowLooper.idleMainLooper();
		View picker = home.getSupportFragmentManager().findFragmentByTag("beep_sms_invitation_fragment").getView();
		ListView list = picker.findViewById(R.id.lstUsers);
		assertTrue(GateLogon.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Here each row is clicked to check it, instead of the menu used in the phone test.
		for (int i = 0; i < 2; i++) list.getAdapter().getView(i, null, list).performClick();
		picker.findViewById(R.id.btnSend).performClick();

		// the picker closes and the home screen asks
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The SMS intent is started by the home screen, because the picker fragment has already
		// closed.
		Intent smsApp = shadowOf(home).getNextStartedActivity();
		assertEquals(new HashSet<>(Arrays.asList("5550101", "5550202")),
				new HashSet<>(Arrays.asList(smsApp.getStringExtra("address").split(","))));
	}

	@Test
	public void onTabletsPickersClosedWhileContactsAreReadLeaveTheAppRunning() throws Exception {
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		// Grants READ_CONTACTS so the picker's read reaches SlowNoContacts and blocks on its
		// latch.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(SlowNoContacts.class, ContactsContract.AUTHORITY);
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from any thread in the list instead of letting them pass;
		// the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class).setup().get();
			// the user opens each picker and closes it before the device has answered that it holds no contacts
			BeepSMSInvitationActivity.show(home);
			ShadowLooper.idleMainLooper();
			((BaseDialogFragment) home.getSupportFragmentManager().findFragmentByTag("beep_sms_invitation_fragment")).dismiss();
			BeepEmailInvitationActivity.show(home);
			ShadowLooper.idleMainLooper();
			((BaseDialogFragment) home.getSupportFragmentManager().findFragmentByTag("beep_email_invitation_fragment")).dismiss();
			ShadowLooper.idleMainLooper();
			// Releases the held queries only after both pickers are gone, so their results arrive
			// for fragments that are already closed.
			SlowNoContacts.answer.countDown();
			// Waits until no thread whose name ends in -contacts-loader is alive, meaning each
			// blocked read has returned and its loader has ended.
			assertTrue(GateLogon.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("-contacts-loader"))));
			// An empty list prints as []; any exception caught from a loader thread would appear
			// here.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}

	/** A device that holds no contacts and answers only when the test lets it. */
	public static class SlowNoContacts extends DeviceContacts {
		/**
		 * Static and counted down once: after it is released in one test it stays open for any
		 * later query in the same JVM.
		 */
		static final CountDownLatch answer = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			try {
				// Blocks the calling thread until the test counts the latch down.
				answer.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and then returns the empty result as usual.
				Thread.currentThread().interrupt();
			}
			// An empty cursor with the requested columns, or only CONTACT_ID when no projection is
			// given, so the caller sees a device without contacts.
			return new MatrixCursor(projection != null ? projection : new String[] {Phone.CONTACT_ID});
		}
	}

	/** The device's contacts: two with phone numbers, each row as a query asks for it (contact_id = ? picks one). */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * Each row holds contact id, display name and phone number, in that order.
		 */
		private static final Object[][] ROWS = {{1, "Dora", "5550101"}, {2, "Emil", "5550202"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A null projection gets all three columns.
			String[] columns = projection != null ? projection : new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] row : ROWS) {
				// A selection starting with CONTACT_ID is read as contact_id = ? and keeps only
				// the row whose id equals args[0] as a string; for example, args {"2"} keeps only
				// Emil, and any other selection returns both rows.
				if (selection != null && selection.startsWith(Phone.CONTACT_ID) && !args[0].equals(String.valueOf(row[0]))) continue;
				Object[] values = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					// Fills each requested column by name from the row; a column the provider does
					// not know gets null.
					values[c] = Phone.CONTACT_ID.equals(columns[c]) ? row[0] : Phone.DISPLAY_NAME.equals(columns[c]) ? row[1]
							: Phone.NUMBER.equals(columns[c]) ? row[2] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returns true so the provider counts as loaded; the write methods below change
			// nothing and return null or 0.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
