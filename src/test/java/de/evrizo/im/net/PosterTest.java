package de.evrizo.im.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;

/** Poster's frames on the gate socket, with a ServerSocket in the test playing the gate. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {

	private ServerSocket server;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	@Before
	public void connect() throws Exception {
		// Robolectric ends each test with onTerminate, whose exit state a new process would not have
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		IMplusApp.getTransport().startConnectivityReceiver();
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(20000);
		SettingsManager.setIntProperty("CONNECT_VIA", 5);
		SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
		SettingsManager.setIntProperty("customgateport", server.getLocalPort());
		SettingsManager.setBooleanProperty("connectbyssl", false);
		SettingsManager.setInstID(""); // a fresh install registers first
		IMplusApp.getTransport().startGateSession();
		socket = server.accept();
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	@After
	public void close() throws IOException {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (socket != null) socket.close();
		server.close();
	}

	@Test
	public void firstCommandIsFramedAndFramedReplyReachesHandler() throws Exception {
		assertTrue(readFrame().startsWith("AskGateOpt "));
		out.write(frame(0xfc, "Id inst(I4711)"));
		out.flush();
		for (int i = 0; i < 100 && !"I4711".equals(SettingsManager.getInstID()); i++) Thread.sleep(100);
		assertEquals("I4711", SettingsManager.getInstID());
	}

	@Test
	public void frameWithBadMarkerIsSkippedAndTheLinkKept() throws Exception {
		readFrame();
		out.write(frame(0xfb, "Id inst(BAD)"));
		out.write(frame(0xfc, "Id inst(I4712)"));
		out.flush();
		// the registration answer makes the client log on with the id it stored
		assertTrue(readFrame().startsWith("Id inst(I4712) "));
		assertEquals("I4712", SettingsManager.getInstID());
	}

	/** Reads one frame as Poster writes it: 0xfc, type 1, 4-byte big-endian length, UTF-8. */
	private String readFrame() throws IOException {
		assertEquals(0xfc, in.readUnsignedByte());
		assertEquals(1, in.readByte());
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	private static byte[] frame(int marker, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.writeByte(marker);
		d.writeByte(1);
		d.writeInt(b.length);
		d.write(b);
		return buf.toByteArray();
	}
}
