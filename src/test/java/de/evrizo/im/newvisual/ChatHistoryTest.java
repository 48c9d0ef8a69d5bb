package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** History of a chat: the contact's message shows in the chat's history, and "Export to SD" writes it to a file. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	private GateServer gate;
	/** Bob's client in bobWritesToAlice. */
	private static Socket bob;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void historyOfChatShowsMessageAndExportsIt() throws Exception {
		gate = GateLogon.startGate();
		PhoneMainActivity main = bobWritesToAlice(gate);
		final DialogContent dialog = DialogManager.getDialogs().values().iterator().next();
		// the user opens the chat and picks History from its menu
		Bundle b = new Bundle();
		b.putString("DIALOG_ID", dialog.getDialogKey());
		main.setTab("chat", b);
		ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menuHistory));
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), open.getComponent().getClassName());
		// the chat hands its message to the database on a thread of its own
		assertTrue(GateLogon.until(() -> MessageManager.getInstance().countMessagesInDB(
				IMplusApp.getContactList().get(dialog.getCleOwnerDialog()), dialog) == 1));
		final HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
		assertTrue(GateLogon.until(() -> findText(history.findViewById(R.id.chat_view), "Hi Alice") != null));

		// "Export to SD", twice: the second export adds only what is newer than the first
		for (int i = 0; i < 2; i++) {
			history.onOptionsItemSelected(new RoboMenuItem(2));
			String text = new String(Files.readAllBytes(new File(savedPath()).toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("Bob: Hi Alice\n"));
			assertEquals(text, text.indexOf("Bob: Hi Alice\n"), text.lastIndexOf("Bob: Hi Alice\n"));
		}
	}

	/** With storage mounted, Alice logs on, her home screen opens and her contact Bob writes to her; returns the home screen. */
	static PhoneMainActivity bobWritesToAlice(GateServer gate) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		// Bob's client socket closes with the stand-in; it is held, as a collected socket closes and may reset unread data
		bob = GateLogon.otherClient(gate, BOB);
		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi Alice) msgId(B1)");
		Intent home = shadowOf(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get())
				.getNextStartedActivity();
		PhoneMainActivity main = Robolectric.buildActivity(PhoneMainActivity.class, home).setup().get();
		assertTrue(GateLogon.until(() -> DialogManager.getOpenedDialogsCount() == 1));
		return main;
	}

	/** Waits for the alert "History saved to ..." and returns the path it names. */
	static String savedPath() throws Exception {
		final String prefix = "History saved to ";
		final String[] message = new String[1];
		assertTrue(GateLogon.until(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert == null || alert instanceof ProgressDialog || !alert.isShowing()) return false;
			message[0] = shadowOf(alert).getMessage().toString();
			alert.dismiss();
			return true;
		}));
		assertTrue(message[0], message[0].startsWith(prefix));
		return message[0].substring(prefix.length());
	}

	/** The view showing the text. */
	static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
