/*
 * Checks that the chats tab's export action writes a received chat to a file. A contact's message
 * is set up against a local gate server, the export screen is opened from the menu, and export
 * runs with the default selection. The folder is then read back from the alert, and the test
 * expects exactly one file holding the chat line.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** "Export history" on the chats tab writes the chosen chats to files in the history folder. */
@RunWith(RobolectricTestRunner.class)
public class ExportChatsHistoryTest {

	/**
	 * Kept in a field so tearDown can stop it. It stays null if startGate threw.
	 */
	private GateServer gate;

	@After
	public void tearDown() throws Exception {
		// The app's transport is stopped before the gate server, and the null check covers a test
		// that failed before the gate started.
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void exportFromChatsTabWritesChatToFile() throws Exception {
		gate = GateLogon.startGate();
		PhoneMainActivity main = ChatHistoryTest.bobWritesToAlice(gate);
		main.setTab("chats_list", null);
		// clickMenuItem returns false when the item is not handled. The screen it starts is then
		// taken from the shadow's queue of started activities.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menuExportHistory));
		ExportChatsHistoryActivity export = Robolectric.buildActivity(ExportChatsHistoryActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView chats = export.findViewById(R.id.lstUsers);
		// The chat list fills asynchronously, so the test polls while running the main looper
		// until a row shows "Bob".
		assertTrue(GateLogon.until(() -> ChatHistoryTest.findText(chats, "Bob") != null));
		// every chat starts checked
		export.findViewById(R.id.btnExport).performClick();
		// the alert names the folder in quotes
		File[] files = new File(ChatHistoryTest.savedPath().split("\"")[1]).listFiles();
		// listFiles returns null when the path is not a directory, so a wrong folder name fails
		// here with an exception rather than an assertion.
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The file text is the assertion message so a failure shows the whole file. The trailing
		// newline requires the line to end right after the message.
		assertTrue(text, text.contains("Bob: Hi Alice\n"));
	}
}
