package de.evrizo.im.net;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.GateLogon;
import de.evrizo.im.util.managers.SettingsManager;
import gate.GateServer;

/** The gate redirects the session: the app leaves it, logs on at the other gate and signs its account in there. */
@RunWith(RobolectricTestRunner.class)
public class GateRedirectTest {

	private GateServer gate;
	private GateServer other;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
		if (other != null) other.stop();
	}

	@Test
	public void redirectMovesSessionToOtherGate() throws Exception {
		gate = GateLogon.startGate();
		GateLogon.logOn("rob@example.org");
		other = new GateServer(0, 0, -1, -1).start();
		// the Poster takes the host from the redirect and the port from the custom gate setting
		SettingsManager.setIntProperty("customgateport", other.getPort());
		gate.send("J:rob@example.org", "Rdr ip(127.0.0.1) port(" + other.getPort() + ")");

		assertTrue(GateLogon.until(() -> other.received().stream().anyMatch(l -> l.startsWith("Login tr(J) lgn(rob@example.org) "))
				&& IMplusApp.getTransport().isConnected('J', "rob@example.org")));
		assertTrue(GateLogon.until(() -> gate.sessionIds().isEmpty()));
	}
}
