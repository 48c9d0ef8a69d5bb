package de.evrizo.im.newvisual;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import gate.GateServer;

/** Test setup shared by the contact jobs: the gate stand-in, the app's account on it, another client. */
public final class GateLogon {

	private GateLogon() {
	}

	/** Starts the stand-in and points the app at it, as GateSessionTest does. */
	public static GateServer startGate() throws IOException {
		return startGate(0, -1);
	}

	/** The same with the stand-in's HTTP side on httpPort and HTTPS on httpsPort (0 = a free port, -1 = off). */
	public static GateServer startGate(int httpPort, int httpsPort) throws IOException {
		// Robolectric ends each test with onTerminate, whose exit state a new process would not have
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		IMplusApp.getTransport().startConnectivityReceiver();
		GateServer gate = new GateServer(0, httpPort, -1, httpsPort).start();
		SettingsManager.setIntProperty("CONNECT_VIA", 5);
		SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
		SettingsManager.setIntProperty("customgateport", gate.getPort());
		SettingsManager.setStringProperty("customavatarport", String.valueOf(gate.getHttpPort()));
		SettingsManager.setBooleanProperty("connectbyssl", false);
		SettingsManager.setInstID("");
		return gate;
	}

	/** Saves a Jabber account with auto-connect and lets the app connect it. */
	public static void logOn(String login) throws Exception {
		Hashtable<String, String> account = new Hashtable<String, String>();
		account.put("tr", "J");
		account.put("login", login);
		account.put("password", "secret");
		account.put("autoconn", "true");
		ContentValues cv = new ContentValues();
		for (String k : account.keySet()) cv.put(k, account.get(k));
		assertTrue(TransportSettings.getInstance().addOrUpdateAccount(cv, null));
		IMplusApp.getTransport().addNewTransport(account);
		// the test connects now; the start-up reconnect timer would run the same autoconnect again
		IMplusApp.cancelTaskReconnect("GateLogon");
		IMplusApp.getTransport().startAutoConnect(true);
		assertTrue(until(() -> IMplusApp.getTransport().isConnected('J', login)
				&& IMplusApp.getTransport().getDescriptor('J', login).isEndStatusReceived()));
	}

	/** Another install signing a Jabber account in on the stand-in over a raw socket. */
	static Socket otherClient(GateServer gate, String login) throws Exception {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), gate.getPort());
		send(s, "AskGateOpt plt(ANDROID)");
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (in.read() != 0xfc) {
			// resync on the frame marker
		}
		in.readByte();
		byte[] reply = new byte[in.readInt()];
		in.readFully(reply);
		send(s, new String(reply, StandardCharsets.UTF_8)); // Id inst(...)
		send(s, "Login tr(J) lgn(" + login + ") pwd() st(ONL)");
		assertTrue(until(() -> gate.sent().contains("St tr(J) lgn(" + login + ") end(true)")));
		return s;
	}

	/** Sends one command line in a type-1 frame. */
	static void send(Socket s, String line) throws IOException {
		byte[] b = line.getBytes(StandardCharsets.UTF_8);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeByte(0xfc);
		out.writeByte(1);
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** Waits up to a minute for the condition, running the main looper meanwhile; returns it. */
	public static boolean until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}
}
