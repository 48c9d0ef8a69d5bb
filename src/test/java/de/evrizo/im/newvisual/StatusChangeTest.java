/*
 * Follows a status change made from the home-screen widget to the gate, a watching contact and the
 * widget itself. The test logs Alice on, connects Bob, whose roster holds Alice, and stores an
 * away status with a message. It installs and binds StatusWidgetProvider as widget 7, sends the
 * broadcasts the system would, taps the widget and builds the picker activity that starts, then
 * clicks the stored status. Last, it checks the ChS line the gate received, the St line it sent to
 * Bob, and the widget's status text.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** The user changes status from the home-screen widget; the gate, a watching contact and the widget show it. */
@RunWith(RobolectricTestRunner.class)
public class StatusChangeTest {

	private GateServer gate;
	private Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void awayWithMessageFromWidgetReachesGateWatcherAndWidget() throws Exception {
		gate = GateLogon.startGate();
		// The roster entry belongs to Bob, so Bob is the one who watches Alice's status.
		gate.addContact('J', "bob@example.org", "alice@example.org", "Alice", null);
		GateLogon.logOn("alice@example.org");
		bob = GateLogon.otherClient(gate, "bob@example.org");
		// a status message the user saved earlier in the status editor
		StatusManager.getInstance().storeStatus(new StoredStatus((byte) 2, "Out for lunch"));

		// the user places the widget: the system binds it, then sends ENABLED and UPDATE to the provider
		Application app = RuntimeEnvironment.getApplication();
		// The widget manager is shadowed so that a provider can be installed and an id bound
		// without a launcher.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, StatusWidgetProvider.class);
		widgets.addInstalledProvider(info);
		// Id 7 is used again in the UPDATE extra and in every getViewFor call.
		widgets.bindAppWidgetId(7, info.provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		// until's result is ignored; a view that never appears fails at the next use.
		GateLogon.until(() -> widgets.getViewFor(7) != null);
		View widget = widgets.getViewFor(7);

		// a tap on the widget's status opens the status picker
		widget.findViewById(R.id.statusandtransportlayout).performClick();
		// Peeking leaves the intent in place for getNextStartedActivity to take.
		GateLogon.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(StatusWidgetActivity.class.getName(), open.getComponent().getClassName());
		StatusWidgetActivity picker = Robolectric.buildActivity(StatusWidgetActivity.class, open).setup().get();
		ListView list = picker.findViewById(R.id.statuseslist);
		int pos = 0;
		while (!"Out for lunch".equals(((StoredStatus) list.getAdapter().getItem(pos)).getText())) pos++;
		// The rendered row, its position and that position as id fire the list's item listener,
		// which must finish the picker.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertTrue(picker.isFinishing());

		// The away state and message reach Bob as an St line addressed to his login.
		String st = "St tr(J) lgn(bob@example.org) id(alice@example.org) st(AWY) psm(Out for lunch)";
		assertTrue(GateLogon.until(() -> gate.sent().contains(st)));
		assertTrue(gate.received().contains("ChS tr(J) lgn(alice@example.org) st(AWY) psm(Out for lunch)"));
		// The view is fetched again, then polled until its status text shows the message.
		TextView status = widgets.getViewFor(7).findViewById(R.id.status);
		assertTrue(GateLogon.until(() -> "Out for lunch".equals(status.getText().toString())));
	}
}
