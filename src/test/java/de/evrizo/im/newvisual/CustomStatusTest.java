/*
 * Opens the custom status manager as the user does, from the status item of the home toolbar. It
 * checks two flows: writing a new status and using it, and giving a stored status another
 * availability while keeping its text. openStatusManager starts the gate, logs Alice on and builds
 * the home screen from the splash, so each test calls it first; main stays in a field for later
 * menu clicks. Results are read from the gate's received lines and from the statuses StatusManager
 * stores.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Custom statuses, from the status item of the phone home: the user writes a new status in the status manager and uses it; the gate gets it and the status list offers it. */
@RunWith(RobolectricTestRunner.class)
public class CustomStatusTest {

	private GateServer gate;
	private PhoneMainActivity main;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
	}

	@Test
	public void newStatusSavedAndUsedReachesGateAndIsOffered() throws Exception {
		CustomStatusesActivity manager = openStatusManager();
		// the "new status" row
		manager.findViewById(R.id.statuses_own_wrapper).performClick();
		// The new-status row must lead to the editor, which Robolectric only records as a started
		// intent.
		Intent open = shadowOf(manager).getNextStartedActivity();
		assertEquals(EditGlobalStatusActivity.class.getName(), open.getComponent().getClassName());

		// Away with a message of the user's own, "save and use"
		EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class, open).setup().get();
		((Spinner) editor.findViewById(R.id.statuses)).setSelection(1);
		((EditText) editor.findViewById(R.id.psm)).setText("Back at five");
		editor.findViewById(R.id.saveanduse_status_btn).performClick();
		// Save and use closes both the editor and the manager.
		assertTrue(editor.isFinishing());
		assertTrue(manager.isFinishing());
		assertTrue(GateLogon.until(() -> gate.received().contains("ChS tr(J) lgn(alice@example.org) st(AWY) psm(Back at five)")));

		// the status menu now offers it
		assertTrue(shadowOf(main).clickMenuItem(1));
		Dialog statuses = ShadowDialog.getLatestDialog();
		ListView list = statuses.findViewById(R.id.statuseslist);
		boolean offered = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StoredStatus s = (StoredStatus) list.getAdapter().getItem(i);
			// Any entry with status 2 and the new text sets offered; every other entry leaves it
			// unchanged.
			offered |= s.getStatus() == 2 && "Back at five".equals(s.getText());
		}
		assertTrue(offered);
	}

	@Test
	public void editedStatusKeepsItsTextWithAnotherAvailability() throws Exception {
		// Stored beforehand with status 1, so the edit below must change an existing entry.
		StatusManager.getInstance().storeStatus(new StoredStatus((byte) 1, "At lunch"));
		CustomStatusesActivity manager = openStatusManager();
		ListView rows = manager.findViewById(R.id.statusesList);
		int row = 0;
		while (!"At lunch".equals(((StoredStatus) rows.getAdapter().getItem(row)).getText())) row++;
		final int lunchRow = row;
		// the row's context menu → Edit; Away with the same text, "save"
		ReflectionHelpers.<CustomStatusesActivity.CustomStatusesFragment>getField(manager, "fragment")
				.onContextItemSelected(new RoboMenuItem(R.id.menuEdiStatus) {
					@Override
					public ContextMenu.ContextMenuInfo getMenuInfo() {
						return new AdapterView.AdapterContextMenuInfo(null, lunchRow, 0);
					}
				});
		EditGlobalStatusActivity editor = Robolectric.buildActivity(EditGlobalStatusActivity.class,
				shadowOf(manager).getNextStartedActivity()).setup().get();
		((Spinner) editor.findViewById(R.id.statuses)).setSelection(1);
		editor.findViewById(R.id.save_status_btn).performClick();
		assertTrue(editor.isFinishing());
		List<Byte> lunch = new ArrayList<Byte>();
		for (StoredStatus s : StatusManager.getInstance().getStatusesFromDB()) {
			if ("At lunch".equals(s.getText())) lunch.add(s.getStatus());
		}
		// Exactly one stored status has this text, and it now holds 2, so the edit replaced the 1
		// instead of adding a second entry.
		assertEquals(Arrays.asList((byte) 2), lunch);
	}

	/** Alice logs on; from the home screen's toolbar, the status item, then "manage statuses". */
	private CustomStatusesActivity openStatusManager() throws Exception {
		gate = GateLogon.startGate();
		// Logs on before the splash runs; the home screen is then built from the intent the splash
		// starts.
		GateLogon.logOn("alice@example.org");
		Intent home = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
				.getNextStartedActivity();
		main = Robolectric.buildActivity(PhoneMainActivity.class, home).setup().get();
		// Runs queued main-thread work so the toolbar menu is filled before item 1 is looked up.
		ShadowLooper.idleMainLooper();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(1).isVisible());
		assertTrue(menu.performIdentifierAction(1, 0));
		// The status item opens a dialog whose manage_all_statuses view leads to the manager.
		ShadowDialog.getLatestDialog().findViewById(R.id.manage_all_statuses).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomStatusesActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(CustomStatusesActivity.class, open).setup().get();
	}
}
