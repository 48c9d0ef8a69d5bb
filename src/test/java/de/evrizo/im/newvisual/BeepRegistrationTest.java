/*
 * Walks the full registration of a phone number. The transport starts unpaid; then a purchase is
 * stored and picked up. BeepConfActivity takes the country DE and a local number, and its confirm
 * dialog sends a Reg line to the gate. Once the verification layout is visible, the code the gate
 * issued for that number is typed in. This must lead to a Login line carrying that code, a
 * connected and registered account, and BeepInfoActivity showing the number.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.Consts.PurchaseState;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.v3.Security;
import gate.GateServer;

/** Registering the user's phone number for Beep: number, activation code, registered account. */
@RunWith(RobolectricTestRunner.class)
public class BeepRegistrationTest {

	/**
	 * Started at the top of the test and stopped in tearDown after the client transport is down.
	 */
	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void registerNumberWithActivationCode() throws Exception {
		gate = GateLogon.startGate();
		Context app = RuntimeEnvironment.getApplication();
		assertFalse(IMplusApp.getTransport().isBeepPurchased()); // the billing stand-in answers unpaid

		// test-only: the purchase stored as PurchaseStore records a verified one
		PurchaseStore.updatePurchase(Security.obfuscate(app, Security.getSalt(), "test-order"),
				Security.obfuscate(app, Security.getSalt(), "implus_beep_service_package"),
				PurchaseState.PURCHASED, System.currentTimeMillis(), "");
		// Called after the store is written; isBeepPurchased is checked before and after, so the
		// change comes from this record.
		IMplusApp.getTransport().updateBeepPurchased();
		assertTrue(IMplusApp.getTransport().isBeepPurchased());

		// country and number, Done, then "send SMS" in the confirm dialog
		BeepConfActivity screen = Robolectric.buildActivity(BeepConfActivity.class,
				new Intent(app, BeepConfActivity.class)).setup().get();
		Spinner countries = screen.findViewById(R.id.countryslist);
		// Finds DE by its ISO code rather than by its position in the spinner.
		int de = 0;
		while (!"DE".equals(((CountryDescriptor) countries.getAdapter().getItem(de)).getISOCountryCode())) de++;
		countries.setSelection(de);
		// Lets the selection handler update the country-code label before the label is read.
		ShadowLooper.idleMainLooper();
		assertEquals("+49", ((TextView) screen.findViewById(R.id.countrycode)).getText().toString());
		((EditText) screen.findViewById(R.id.phonenumber)).setText("1701234567");
		screen.findViewById(R.id.buttonDone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// The expected login: +49 from the country label followed by the typed 1701234567.
		String number = "+491701234567";
		// The Reg line must also carry supportRereg=true and the chosen country, matched exactly.
		assertTrue(GateLogon.until(() -> gate.received().contains(
				"Reg tr(B) lgn(" + number + ") extOpts(supportRereg=true&country=DE)")));

		// the code from the SMS goes into the code field of the next step
		assertTrue(GateLogon.until(() -> screen.findViewById(R.id.account_settings_verify_layout).getVisibility() == View.VISIBLE));
		// The gate keeps a code for each number, so the test reads it from there instead of from
		// an SMS.
		String code = gate.activationCode(number);
		((EditText) screen.findViewById(R.id.activationcode)).setText(code);
		// Typing the code is enough; no button is pressed before the screen finishes.
		assertTrue(GateLogon.until(() -> screen.isFinishing()));
		// The Login line is matched by its prefix and by secretCode with that code; on failure the
		// message lists all received lines.
		assertTrue(gate.received().toString(), gate.received().stream().anyMatch(l -> l.startsWith("Login tr(B) lgn(" + number + ")")
				&& l.contains("secretCode=" + code)));
		// Connection and registration are asserted separately, so an account that is connected but
		// not marked registered fails here.
		assertTrue(IMplusApp.getTransport().isConnected('B', number));
		assertTrue(IMplusApp.getTransport().isBeepAccountRegistered());

		// the Beep account screen shows the registered number
		BeepInfoActivity info = Robolectric.buildActivity(BeepInfoActivity.class, new Intent(app, BeepInfoActivity.class)).setup().get();
		// Built after registration, the info screen shows the stored number in its international
		// form.
		assertEquals(number, ((TextView) info.findViewById(R.id.currentnumber)).getText().toString());
	}
}
