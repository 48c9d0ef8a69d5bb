/*
 * Checks the tablet layout's two panes: a chat picked in the chats list on the left opens in the
 * chat pane on the right, and messages typed there reach the gate. Each test forces the tablet UI
 * through the enforced_ui_style setting and a reflective call to calculateIsTabletUi, logs Alice
 * on, connects contacts' own clients, builds TabletMainActivity and presses its chats button.
 * Incoming messages create chat rows that findText locates by their text. The second test also
 * closes another chat from its context menu and checks that the shown chat still sends.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Chat on a tablet: the chat tapped in the left pane opens in the right pane; the reply reaches the contact. */
@RunWith(RobolectricTestRunner.class)
public class TabletChatTest {

	private static final String ALICE = "alice@example.org", BOB = "bob@example.org", CAROL = "carol@example.org";

	private GateServer gate;
	private Socket bob, carol;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		// the next test goes on in this JVM: no exit at Robolectric's onTerminate, whose threads would close the shared database
		ReflectionHelpers.setField(ExitApplicationProcessor.getInstance(), "exitState", true);
		if (bob != null) bob.close();
		if (carol != null) carol.close();
		if (gate != null) gate.stop();
	}

	@Test
	public void chatTappedInLeftPaneOpensInRightPane() throws Exception {
		// The setting is written first; calculateIsTabletUi is then called by reflection so the
		// app recomputes its layout choice before the activity is built.
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		GateLogon.logOn(ALICE);
		bob = GateLogon.otherClient(gate, BOB);
		final TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		home.findViewById(R.id.buttonChats).performClick();

		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi Alice) msgId(B1)");
		// The left pane's fragment is looked up on every poll because it can still change after
		// the button click; the wait ends once it is a ChatsFragment showing Bob's message.
		assertTrue(GateLogon.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment) instanceof ChatsFragment
				&& findText(((ChatsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment)).getListView(), "Hi Alice") != null));
		ListView chats = ((ChatsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment)).getListView();
		View row = findText(chats, "Hi Alice");
		// findText returns the list's child row here, so getPositionForView yields the position
		// the click needs.
		int pos = chats.getPositionForView(row);
		chats.performItemClick(row, pos, pos);

		final View right = home.findViewById(R.id.chat_fragment);
		// Waits until the right pane holds a ChatFragment showing Bob's message, meaning the
		// tapped chat opened there.
		assertTrue(GateLogon.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.chat_fragment) instanceof ChatFragment
				&& findText(right, "Hi Alice") != null));

		((EditText) right.findViewById(R.id.message_box)).setText("Hello Bob");
		right.findViewById(R.id.message_send_btn).performClick();
		// The gate's received lines are matched as one string; the outgoing Msg lists id, then
		// text, then lgn.
		assertTrue(GateLogon.until(() -> gate.received().toString().contains("Msg tr(J) id(" + BOB + ") text(Hello Bob) lgn(" + ALICE + ")")));
	}

	@Test
	public void closingAnotherChatKeepsTheShownChatSending() throws Exception {
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		gate = GateLogon.startGate();
		gate.addContact('J', ALICE, BOB, "Bob", "Friends");
		gate.addContact('J', ALICE, CAROL, "Carol", "Friends");
		GateLogon.logOn(ALICE);
		bob = GateLogon.otherClient(gate, BOB);
		carol = GateLogon.otherClient(gate, CAROL);
		final TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		home.findViewById(R.id.buttonChats).performClick();

		GateLogon.send(bob, "Msg tr(J) lgn(" + BOB + ") id(" + ALICE + ") text(Hi Alice) msgId(B1)");
		GateLogon.send(carol, "Msg tr(J) lgn(" + CAROL + ") id(" + ALICE + ") text(Hi from Carol) msgId(C1)");
		assertTrue(GateLogon.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment) instanceof ChatsFragment
				&& findText(((ChatsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment)).getListView(), "Hi Alice") != null
				&& findText(((ChatsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment)).getListView(), "Hi from Carol") != null));
		final ChatsFragment chatsTab = (ChatsFragment) home.getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
		final ListView chats = chatsTab.getListView();
		View row = findText(chats, "Hi Alice");
		chats.performItemClick(row, chats.getPositionForView(row), chats.getPositionForView(row));
		final View right = home.findViewById(R.id.chat_fragment);
		assertTrue(GateLogon.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.chat_fragment) instanceof ChatFragment
				&& findText(right, "Hi Alice") != null));

		// "Close chat" on Carol's row in the chats list, confirmed as her message is unread
		final int carolPos = chats.getPositionForView(findText(chats, "Hi from Carol"));
		// The item is given a menu info at Carol's position, as a long press on her row would
		// supply.
		chatsTab.onContextItemSelected(new RoboMenuItem(R.id.chatsMenuContextCloseDialog) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, carolPos, 0);
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Carol's row must be gone while Bob's message is still in the right pane.
		assertTrue(GateLogon.until(() -> findText(chats, "Hi from Carol") == null && findText(right, "Hi Alice") != null));

		((EditText) right.findViewById(R.id.message_box)).setText("Still here");
		right.findViewById(R.id.message_send_btn).performClick();
		// A message still reaching Bob shows that the right pane kept its chat after Carol's was
		// closed.
		assertTrue(GateLogon.until(() -> gate.received().toString().contains("Msg tr(J) id(" + BOB + ") text(Still here) lgn(" + ALICE + ")")));
	}

	/** The view showing the text, or, inside a list, the row holding it. */
	private static View findText(View v, String text) {
		// contentEquals compares the view's CharSequence, styled or not, with the plain string.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				// The search is depth-first; inside a ListView it returns the direct child row
				// instead of the nested TextView, so callers can look up its position.
				if (found != null) return v instanceof ListView ? ((ViewGroup) v).getChildAt(i) : found;
			}
		}
		return null;
	}
}
