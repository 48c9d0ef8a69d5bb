/*
 * Checks an update offer sent by the gate after a logon. The client must post notification 4375,
 * whose title ends in the offered version. Its content intent must open UpdateInfoActivity showing
 * that version and the note. Clicking the update button must start an ACTION_VIEW intent for the
 * offered URL.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

/** The gate offers a new version: its notification opens the update screen with that version and link. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void updateOfferShowsVersionAndOpensLink() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn("ann@example.org");
		// The line carries a level, version 9.9.1, a download URL and a note; the assertions below
		// trace the version, note and URL into the notification and the screen.
		gate.send("J:ann@example.org", "UpdAvail ulevel(2) uversion(9.9.1) uurl(https://update.example/get) unote(Faster sync)");

		ShadowNotificationManager nm = shadowOf((NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is posted after the line has been handled, so the test waits for it to
		// appear.
		assertTrue(GateLogon.until(() -> nm.getNotification(4375) != null));
		Notification n = nm.getNotification(4375);
		assertTrue(shadowOf(n).getContentTitle().toString().endsWith(": 9.9.1"));
		// getSavedIntent unwraps the PendingIntent, so the screen is built exactly as a tap on the
		// notification would start it.
		UpdateInfoActivity screen = Robolectric.buildActivity(UpdateInfoActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		// The version view holds the number after one leading space.
		assertEquals(" 9.9.1", ((TextView) screen.findViewById(R.id.version_info)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.update_info)).getText().toString().endsWith(" Faster sync"));

		screen.findViewById(R.id.update_btn).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://update.example/get", open.getDataString());
	}
}
