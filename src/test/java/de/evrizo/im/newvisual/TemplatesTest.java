/*
 * Runs a template round trip against a local gate. The chat set up by
 * ChatHistoryTest.bobWritesToAlice is opened, and its menu starts TemplatesActivity. A new
 * template is typed into the edit dialog and saved. Picking it must finish the screen and start
 * the chat again with the same dialog key and the text in the message box. A fresh
 * TemplatesActivity built from the first intent must still list it. tearDown stops the transport
 * and then the gate after each run.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** Message templates: in a chat the user adds a template and picks it; it lands in the message box and stays in the list. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	/**
	 * Set by the test; it stays null if startGate throws, which is why tearDown checks it before
	 * stopping.
	 */
	private GateServer gate;

	@After
	public void tearDown() throws Exception {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void newTemplatePickedLandsInMessageBoxAndIsKept() throws Exception {
		gate = GateLogon.startGate();
		PhoneMainActivity main = ChatHistoryTest.bobWritesToAlice(gate);
		// Takes whichever dialog the map yields first; this key both opens the chat below and is
		// compared with the DIALOG_ID of the intent that reopens it.
		String key = DialogManager.getDialogs().values().iterator().next().getDialogKey();
		Bundle b = new Bundle();
		b.putString("DIALOG_ID", key);
		// Switching to the chat tab with a DIALOG_ID bundle makes the home activity start the chat
		// activity, which the next line picks up as its next started intent.
		main.setTab("chat", b);
		ChatFragmentActivity chat = Robolectric.buildActivity(ChatFragmentActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();

		// Templates from the chat's menu, then "New template"
		assertTrue(shadowOf(chat).clickMenuItem(R.id.menuTemplates));
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(TemplatesActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<TemplatesActivity> templates = Robolectric.buildActivity(TemplatesActivity.class, open).setup();
		// Clicking the own-template wrapper opens the edit dialog, which is then taken as the
		// latest dialog shown.
		templates.get().findViewById(R.id.templates_own_wrapper).performClick();
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(edit.getWindow().getDecorView()).setText("On my way");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the save and the list refresh run before the adapter is asked for the new entry.
		ShadowLooper.idleMainLooper();

		// the user picks it: the chat opens again with it in the message box
		ListView list = templates.get().findViewById(R.id.templatesList);
		// The entry is found by its text, so the test does not depend on where it lands among
		// templates already listed.
		int pos = ((TemplatesActivity.TemplatesAdapter) list.getAdapter()).getPosition("On my way");
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertTrue(templates.get().isFinishing());
		// Drives the finishing templates screen through the rest of its lifecycle before the
		// restart intent is read from the home activity.
		templates.pause().stop().destroy();
		Intent back = shadowOf(main).getNextStartedActivity();
		assertEquals(key, back.getStringExtra("DIALOG_ID"));
		ChatFragmentActivity again = Robolectric.buildActivity(ChatFragmentActivity.class, back).setup().get();
		// The picked template arrives with one trailing space, so "On my way" shows as "On my way
		// ".
		assertEquals("On my way ", ((EditText) again.findViewById(R.id.message_box)).getText().toString());

		// reopened, the screen still lists it
		TemplatesActivity reopened = Robolectric.buildActivity(TemplatesActivity.class, open).setup().get();
		ListView kept = reopened.findViewById(R.id.templatesList);
		// Built from the original intent, not the one used for the first screen, so the entry can
		// only appear if the save kept it.
		assertTrue(((TemplatesActivity.TemplatesAdapter) kept.getAdapter()).getPosition("On my way") >= 0);
	}

	/** The dialog's text field. */
	private static EditText editText(View v) {
		// Depth-first search that returns the view itself if it is an EditText, otherwise the
		// first EditText in child order, or null if the tree has none.
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
