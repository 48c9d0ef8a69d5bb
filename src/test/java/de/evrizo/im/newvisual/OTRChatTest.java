package de.evrizo.im.newvisual;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import net.java.otr4j.OtrEngineHost;
import net.java.otr4j.OtrPolicy;
import net.java.otr4j.OtrPolicyImpl;
import net.java.otr4j.session.FragmenterInstructions;
import net.java.otr4j.session.SessionID;
import net.java.otr4j.session.SessionImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Encrypted chat: the user starts OTR with a contact whose OTR client (otr4j, run here) answers through the gate. */
@RunWith(RobolectricTestRunner.class)
public class OTRChatTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	private Socket bob;
	private SessionImpl bobOtr;
	private final List<String> bobReads = new ArrayList<String>();
	private int relayed;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void startedOTRMakesChatSecureAndMessageLeavesEncrypted() throws Exception {
		final ChatFragmentActivity chat = chatWithBob();

		// the user picks "start encrypted chat" from the chat's menu
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.chatMenuStartOTR).isVisible());
		assertFalse(menu.findItem(R.id.chatMenuFinishOTR).isVisible());
		chat.onOptionsItemSelected(menu.findItem(R.id.chatMenuStartOTR));

		// the query and the key exchange go both ways through the stand-in until the chat is secure
		final EditText box = chat.findViewById(R.id.message_box);
		assertTrue(GateLogon.until(() -> {
			relay();
			return findText(chat.getWindow().getDecorView(), "Encrypted chat started.") != null;
		}));
		assertNotNull(box.getCompoundDrawables()[2]); // the secure indicator in the input box
		chat.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.chatMenuFinishOTR).isVisible());

		// a message the user sends now reaches the gate encrypted, and Bob reads it
		box.setText("Meet me at noon");
		chat.findViewById(R.id.message_send_btn).performClick();
		assertTrue(GateLogon.until(() -> {
			relay();
			return bobReads.contains("Meet me at noon");
		}));
		assertTrue(gate.received().stream().anyMatch(l -> l.startsWith("Msg tr(J) id(" + BOB + ") text(?OTR:")));
		assertFalse(gate.received().toString().contains("noon"));
	}

	@Test
	public void otrStartedByContactMakesChatSecureAndShowsHisMessage() throws Exception {
		final ChatFragmentActivity chat = chatWithBob();

		// Bob's OTR client sends the query; the key exchange runs until the chat is secure
		bobOtr.startSession();
		assertTrue(GateLogon.until(() -> {
			relay();
			return findText(chat.getWindow().getDecorView(), "Encrypted chat started.") != null;
		}));
		assertNotNull(((EditText) chat.findViewById(R.id.message_box)).getCompoundDrawables()[2]);

		// a message Bob then sends encrypted shows in the user's chat
		for (String part : bobOtr.transformSending("Hello from Bob")) {
			GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(" + escape(part) + ") msgId(BM)");
		}
		assertTrue(GateLogon.until(() -> findText(chat.getWindow().getDecorView(), "Hello from Bob") != null));

		// the user ends the encrypted chat and closes it, so the next case starts on a new chat
		Menu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onPrepareOptionsMenu(menu);
		chat.onOptionsItemSelected(menu.findItem(R.id.chatMenuFinishOTR));
		chat.onOptionsItemSelected(menu.findItem(R.id.menuCloseChat));
		assertTrue(GateLogon.until(() -> chat.isFinishing()));
	}

	/** Alice logged on with Bob (and his OTR client) in her list; she opens the chat with Bob from the Contacts tab. */
	private ChatFragmentActivity chatWithBob() throws Exception {
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		bob = GateLogon.otherClient(gate, BOB);
		bobOtr = bobsOtrClient();
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
		GateLogon.logOn(ALICE);

		// the user opens the chat with Bob from the Contacts tab
		ContactsFragment contacts = null;
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) contacts = (ContactsFragment) f;
		}
		final ListView list = contacts.getListView();
		assertTrue(GateLogon.until(() -> findText(list, "Bob") != null));
		View row = findText(list, "Bob");
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		return Robolectric.buildActivity(ChatFragmentActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Bob's OTR client: an otr4j session whose output goes to the stand-in over Bob's socket. */
	private SessionImpl bobsOtrClient() throws Exception {
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
		dsa.initialize(1024);
		final KeyPair keys = dsa.generateKeyPair();
		final int[] seq = new int[1];
		OtrEngineHost host = (OtrEngineHost) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { OtrEngineHost.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "injectMessage":
							GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(" + escape((String) args[1])
									+ ") msgId(B" + (++seq[0]) + ")");
							return null;
						case "getSessionPolicy":
							return new OtrPolicyImpl(OtrPolicy.ALLOW_V2 | OtrPolicy.ALLOW_V3 | OtrPolicy.ERROR_START_AKE);
						case "getFragmenterInstructions":
							return new FragmenterInstructions(FragmenterInstructions.UNLIMITED, FragmenterInstructions.UNLIMITED);
						case "getLocalKeyPair":
							return keys;
						default:
							return null;
					}
				});
		return new SessionImpl(new SessionID(BOB, ALICE, "J"), host);
	}

	/** Hands Bob's OTR client every message the stand-in has delivered to Bob since the last call. */
	private void relay() throws Exception {
		List<String> sent = gate.sent();
		for (; relayed < sent.size(); relayed++) {
			String line = sent.get(relayed);
			if (line.startsWith("Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ")")) {
				String plain = bobOtr.transformReceiving(textOf(line));
				if (plain != null) bobReads.add(plain);
			}
		}
	}

	/** The text(...) value of a command line, unescaped. */
	private static String textOf(String line) {
		StringBuilder b = new StringBuilder();
		for (int i = line.indexOf(" text(") + 6; line.charAt(i) != ')'; i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				c = line.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'l' ? '|' : c;
			}
			b.append(c);
		}
		return b.toString();
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\n", "\\n").replace("\r", "\\r")
				.replace("|", "\\l");
	}

	/** The view whose text starts with the given text, or, inside a list, the row holding it. */
	private static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return v instanceof ListView ? ((ViewGroup) v).getChildAt(i) : found;
			}
		}
		return null;
	}
}
