/*
 * Pushes an error command from the gate server to a logged-on Jabber account, then waits until the
 * app has posted a notification and dropped the connection. The error screen is built from the
 * notification's content intent, as a tap would open it. It must show the overload message and
 * hide the reconnect button.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** The gate reports it is overloaded: the accounts go offline and the error alert shows why. */
@RunWith(RobolectricTestRunner.class)
public class GateErrorTest {

	/**
	 * Kept so tearDown can stop the server, and null when startGate failed.
	 */
	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void overloadErrorDisconnectsAndShowsAlert() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn("eve@example.org");
		// The error is addressed by transport letter and login, so it reaches the account that
		// logOn just connected.
		gate.send("J:eve@example.org", "Err code(41) desc(overload)");

		ShadowNotificationManager nm = shadowOf((NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		// Posting the notification and dropping the connection both happen off the test thread, so
		// each one is polled.
		assertTrue(GateLogon.until(() -> nm.getNotification(4373) != null));
		assertTrue(GateLogon.until(() -> !IMplusApp.getTransport().isConnected('J', "eve@example.org")));
		Notification n = nm.getNotification(4373);
		// Uses the intent saved inside the notification's PendingIntent, the one a tap would
		// deliver.
		GateConnectErrorAlert alert = Robolectric.buildActivity(GateConnectErrorAlert.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(alert.getString(de.evrizo.R.string.system_overload),
				((TextView) alert.findViewById(R.id.gate_error_msg_textview)).getText().toString());
		// For this error the reconnect button must be removed from layout, not merely hidden.
		assertEquals(View.GONE, alert.findViewById(R.id.reconnect_but).getVisibility());
	}
}
