package de.evrizo.im.newvisual;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Another account adds this one: the request shows through its notification and is allowed. */
@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void requestFromNotificationIsAllowed() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn("alice@example.org");
		bob = GateLogon.otherClient(gate, "bob@example.org");
		GateLogon.send(bob, "Add tr(J) id(alice@example.org) lgn(bob@example.org) nick(Alice)");

		ShadowNotificationManager nm = shadowOf((NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(GateLogon.until(() -> nm.getNotification(4374) != null));
		Notification n = nm.getNotification(4374);
		AuthRequestActivity screen = Robolectric.buildActivity(AuthRequestActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		ListView list = screen.getListView();
		View row = list.getAdapter().getView(0, null, list);
		String text = ((TextView) row.findViewById(R.id.msg_text)).getText().toString();
		assertTrue(text, text.contains("bob@example.org"));

		row.findViewById(R.id.allow_but).performClick();
		assertTrue(GateLogon.until(() -> gate.received().contains("ARes tr(J) id(bob@example.org) lgn(alice@example.org) auth(true)")));
	}
}
