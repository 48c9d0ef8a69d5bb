/*
 * Checks a refused logon. The gate knows the account with password "right", while the client saves
 * it with "wrong" and auto-connect on and then starts connecting. The gate must answer with a Fail
 * line carrying code(3), and the account must stay disconnected. A notification whose id is
 * derived from the transport and the login must report the failed authorization for that login.
 * Its intent must open SkypeConfigurationActivity for that transport and login.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** The gate refuses the saved password: the account stays offline and the alert leads to its settings. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {

	private static final String LOGIN = "eve@example.org";

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void wrongPasswordShowsAuthFailureLeadingToAccountSettings() throws Exception {
		gate = GateLogon.startGate();
		gate.addAccount('J', LOGIN, "right", null);
		// One map serves both the stored settings, copied into ContentValues, and the running
		// transport, so both see the same transport, login, password and auto-connect flag.
		Hashtable<String, String> account = new Hashtable<String, String>();
		account.put("tr", "J");
		account.put("login", LOGIN);
		account.put("password", "wrong");
		account.put("autoconn", "true");
		ContentValues cv = new ContentValues();
		for (String k : account.keySet()) cv.put(k, account.get(k));
		assertTrue(TransportSettings.getInstance().addOrUpdateAccount(cv, null));
		IMplusApp.getTransport().addNewTransport(account);
		// Starting auto-connect is what triggers the logon attempt; nothing else in the test
		// connects the account.
		IMplusApp.getTransport().startAutoConnect(true);

		ShadowNotificationManager nm = shadowOf((NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		// The id is 4370 plus the hash codes of "J" and the login; the int sum wraps around on
		// overflow like any Java int addition.
		int id = 4370 + "J".hashCode() + LOGIN.hashCode();
		assertTrue(GateLogon.until(() -> nm.getNotification(id) != null));
		// gate.sent() holds the lines the gate sent to the client, so this checks the refusal
		// itself, not only its effect on the client.
		assertTrue(gate.sent().stream().anyMatch(l -> l.startsWith("Fail tr(J) lgn(" + LOGIN + ") code(3)")));
		assertFalse(IMplusApp.getTransport().isConnected('J', LOGIN));
		Notification n = nm.getNotification(id);
		// The text is the failure string followed by the login in " ( login )" form.
		assertEquals(IMplusApp.getInstance().getString(R.string.autorization_failed) + " ( " + LOGIN + " )",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SkypeConfigurationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("J", open.getStringExtra("trtoconfigure"));
		assertEquals(LOGIN, open.getStringExtra("accnametoconfigure"));
	}
}
