package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import gate.GateServer;

/** The gate session as the app runs it at start, against the gate stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GateSessionTest {

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void trialInstallRegistersLogsOnAndAccountConnects() throws Exception {
		// Robolectric ends each test with onTerminate, whose exit state a new process would not have
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		IMplusApp.getTransport().startConnectivityReceiver();
		gate = new GateServer(0, 0, -1, -1).start();
		SettingsManager.setIntProperty("CONNECT_VIA", 5);
		SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
		SettingsManager.setIntProperty("customgateport", gate.getPort());
		SettingsManager.setStringProperty("customavatarport", String.valueOf(gate.getHttpPort()));
		SettingsManager.setBooleanProperty("connectbyssl", false);
		SettingsManager.setInstID(""); // a fresh install: no install id yet
		// one account saved with auto-connect, the way the account screens save one
		Hashtable<String, String> account = new Hashtable<String, String>();
		account.put("tr", "J");
		account.put("login", "alice@example.org");
		account.put("password", "secret");
		account.put("autoconn", "true");
		ContentValues cv = new ContentValues();
		for (Map.Entry<String, String> e : account.entrySet()) cv.put(e.getKey(), e.getValue());
		assertTrue(TransportSettings.getInstance().addOrUpdateAccount(cv, null));
		TransportManager tm = IMplusApp.getTransport();
		tm.addNewTransport(account);

		// what IMplusApp's reconnect timer runs after start
		tm.startAutoConnect(true);
		TransportDescriptor d = tm.getDescriptor('J', "alice@example.org");
		for (int i = 0; i < 600 && !(d.getState() == 1 && d.isEndStatusReceived()); i++) Thread.sleep(100);

		assertTrue(tm.isConnected('J', "alice@example.org"));
		List<String> names = new ArrayList<String>();
		for (String line : gate.received()) names.add(line.split(" ", 2)[0]);
		assertEquals("AskGateOpt", names.get(0));
		assertEquals("Id", names.get(1));
		assertTrue(names.indexOf("Login") > 1);
		String inst = gate.sent().get(0);
		assertEquals("Id inst(" + SettingsManager.getInstID() + ")", inst);
		assertTrue(gate.received().get(1).startsWith(inst + " "));
	}
}
