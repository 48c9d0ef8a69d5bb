/*
 * Registers a phone number on the B transport through BeepConfActivity, then deactivates it from
 * BeepInfoActivity and checks both the gate and the client. registerBeep has to run first: it
 * records a purchase, goes through the country, number and activation-code steps, and waits until
 * the account is connected and registered. The deactivation must then produce an Unreg line at the
 * gate and an UnregAck back, and close the info screen. After that no B account may remain in the
 * transport, its descriptors or the stored account settings.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.Consts.PurchaseState;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.v3.Security;
import gate.GateServer;

/** Deactivating the registered Beep number from its account screen. */
@RunWith(RobolectricTestRunner.class)
public class BeepDeactivateTest {

	/**
	 * The international form built from the DE code +49 and the typed 1701234567; the gate lines
	 * and the transport lookups all use it.
	 */
	private static final String NUMBER = "+491701234567";

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		// gate stays null if startGate threw, so it is checked before stop.
		if (gate != null) gate.stop();
	}

	@Test
	public void deactivateRegisteredBeep() throws Exception {
		gate = GateLogon.startGate();
		Context app = RuntimeEnvironment.getApplication();
		registerBeep(app);

		// the Accounts panel opens the info screen for a registered (state 9) Beep account
		BeepInfoActivity info = Robolectric.buildActivity(BeepInfoActivity.class, new Intent(app, BeepInfoActivity.class)).setup().get();
		// Opens a confirmation dialog; nothing goes to the gate until its positive button is
		// clicked.
		info.findViewById(R.id.buttonDeactivate).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Both directions are required and each is matched as a whole line: the client's Unreg and
		// the gate's UnregAck.
		assertTrue(GateLogon.until(() -> gate.received().contains("Unreg tr(B) lgn(" + NUMBER + ")")
				&& gate.sent().contains("UnregAck tr(B) lgn(" + NUMBER + ")")));
		assertTrue(GateLogon.until(() -> info.isFinishing()));
		// The account has to be removed everywhere, not only disconnected, so existence,
		// registration, connection, descriptors and the saved settings are each checked.
		assertFalse(IMplusApp.getTransport().isBeepAccountExist());
		assertFalse(IMplusApp.getTransport().isBeepAccountRegistered());
		assertFalse(IMplusApp.getTransport().isConnected('B', NUMBER));
		assertTrue(IMplusApp.getTransport().getDescriptorsForTransport('B').isEmpty());
		assertTrue(TransportSettings.getInstance().loadAllAcounts().stream().noneMatch(a -> "B".equals(a.get("tr"))));
	}

	/** Registers NUMBER as BeepRegistrationTest does; the purchase is recorded by test-only code. */
	private void registerBeep(Context app) throws Exception {
		PurchaseStore.updatePurchase(Security.obfuscate(app, Security.getSalt(), "test-order"),
				Security.obfuscate(app, Security.getSalt(), "implus_beep_service_package"),
				PurchaseState.PURCHASED, System.currentTimeMillis(), "");
		IMplusApp.getTransport().updateBeepPurchased();
		ActivityController<BeepConfActivity> conf = Robolectric.buildActivity(BeepConfActivity.class,
				new Intent(app, BeepConfActivity.class)).setup();
		Spinner countries = conf.get().findViewById(R.id.countryslist);
		// Walks the country adapter until it reaches the entry whose ISO code is DE.
		int de = 0;
		while (!"DE".equals(((CountryDescriptor) countries.getAdapter().getItem(de)).getISOCountryCode())) de++;
		countries.setSelection(de);
		((EditText) conf.get().findViewById(R.id.phonenumber)).setText("1701234567");
		// Done opens a confirm dialog, and its button1 sends the number to the gate.
		conf.get().findViewById(R.id.buttonDone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		// the code field is the user's only once the gate's answer has shown the code step
		assertTrue(GateLogon.until(() -> conf.get().findViewById(R.id.account_settings_verify_layout).getVisibility() == View.VISIBLE));
		((EditText) conf.get().findViewById(R.id.activationcode)).setText(gate.activationCode(NUMBER));
		// No button is pressed after the code is typed; the wait relies on the entry alone
		// finishing the screen and connecting the account.
		assertTrue(GateLogon.until(() -> conf.get().isFinishing() && IMplusApp.getTransport().isConnected('B', NUMBER)));
		// Takes the controller through pause, stop and destroy, so the registration screen is gone
		// before the info screen is built.
		conf.pause().stop().destroy();
		assertTrue(IMplusApp.getTransport().isBeepAccountRegistered());
	}
}
