package de.evrizo.im.base;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evrizo.im.newvisual.GateLogon;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import gate.GateServer;

/** Autostart at boot: the system's BOOT_COMPLETED starts the app, which connects the saved account. */
@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

	private static final String ALICE = "alice@example.org";

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void bootCompletedConnectsSavedAccount() throws Exception {
		gate = GateLogon.startGate();
		// the process start's own reconnect timer is not under test: only the receiver may connect
		IMplusApp.cancelTaskReconnect("test");
		SettingsManager.setBooleanProperty("autostart", true);
		Hashtable<String, String> account = new Hashtable<String, String>();
		account.put("tr", "J");
		account.put("login", ALICE);
		account.put("password", "secret");
		account.put("autoconn", "true");
		ContentValues cv = new ContentValues();
		for (String k : account.keySet()) cv.put(k, account.get(k));
		assertTrue(TransportSettings.getInstance().addOrUpdateAccount(cv, null));
		IMplusApp.getTransport().addNewTransport(account);

		// the system sends the boot broadcast to the receiver the manifest declares
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(GateLogon.until(() -> IMplusApp.getTransport().isConnected('J', ALICE)));
		assertTrue(gate.received().toString(), gate.received().get(0).startsWith("AskGateOpt "));
		assertTrue(gate.received().stream().anyMatch(l -> l.startsWith("Login tr(J) lgn(" + ALICE + ")")));
	}
}
