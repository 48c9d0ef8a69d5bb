/*
 * Sends a licence code from a trial install to a local gate server, which refuses it. The licence
 * screen is opened from the accounts menu and the code is entered with stray spaces and mixed
 * case. The test waits for the screen to close, checks the UpdRg command the gate received, and
 * rebuilds the licence screen that the app reopens. That screen must show the wrong-licence text,
 * and the install must keep its trial ID with no licence stored.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;
import gate.GateServer;

/** A licence code entered on a trial install goes to the gate, is refused, and the app stays a trial. */
@RunWith(RobolectricTestRunner.class)
public class LicenceActivityTest {

	/**
	 * Stopped in tearDown, and null when startGate failed.
	 */
	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void refusedCodeShowsWrongLicenceAndStaysTrial() throws Exception {
		gate = GateLogon.startGate();
		// This must come after startGate, which resets the install ID to an empty string.
		SettingsManager.setInstID("T0trial"); // a registered trial install

		AccountsFragmentActivity accounts = Robolectric.buildActivity(AccountsFragmentActivity.class).setup().get();
		shadowOf(accounts).clickMenuItem(R.id.menuRegistration);
		Intent open = shadowOf(accounts).getNextStartedActivity();
		assertEquals(LicenceActivity.class.getName(), open.getComponent().getClassName());
		LicenceActivity screen = Robolectric.buildActivity(LicenceActivity.class, open).setup().get();
		((EditText) screen.findViewById(R.id.licenceCodeBox)).setText(" ABCDE12345fghij ");
		// The code was typed as " ABCDE12345fghij ", and the gate must receive it trimmed and
		// lowercased as abcde12345fghij.
		screen.findViewById(R.id.registerlicence_btn).performClick();

		// The screen closes once the gate has replied. The loop waits up to 600 × 100 ms, 60
		// seconds in all, and then runs queued main-looper work once.
		for (int i = 0; i < 600 && !screen.isFinishing(); i++) Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		// get(0) expects the registration to be the first command this gate received.
		String sent = gate.received().get(0);
		assertTrue(sent, sent.startsWith("UpdRg ") && sent.contains("lckey(abcde12345fghij)") && sent.contains("inst(T0trial)"));
		assertTrue(screen.isFinishing());
		// the app reopens the licence screen with the refusal
		Intent again = shadowOf(IMplusApp.getInstance()).getNextStartedActivity();
		// The refusal reopens the licence screen from the application context, not from the closed
		// screen.
		assertNotNull(again);
		LicenceActivity shown = Robolectric.buildActivity(LicenceActivity.class, again).setup().get();
		TextView error = shown.findViewById(R.id.licence_errortext);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(shown.getString(de.evrizo.R.string.wrong_lic_entered_msg), error.getText().toString());
		// A refused code leaves the app unlicensed, with an empty licence and the trial install ID
		// unchanged.
		assertFalse(SettingsManager.isLicenced());
		assertEquals("", SettingsManager.getLicence());
		assertEquals("T0trial", SettingsManager.getInstID());
	}
}
