package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.GateLogon;
import de.evrizo.im.util.managers.SettingsManager;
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
		gate = GateLogon.startGate(); // a fresh install: no install id yet
		// one account saved with auto-connect, connected by what IMplusApp's reconnect timer runs after start
		GateLogon.logOn("alice@example.org");

		assertTrue(IMplusApp.getTransport().isConnected('J', "alice@example.org"));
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
