package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.impluslite.R;

/** With a master password set, the app coming back from the background is locked until it is entered. */
@RunWith(RobolectricTestRunner.class)
public class MasterPasswordActivityTest {

	private ActivityController<MasterPasswordActivity> lock;

	@After
	public void tearDown() {
		if (lock != null) lock.pause();
		SettingsManager.setBooleanProperty("use_master_password", false);
		SettingsManager.masterPasswordBackgroundTimestamp = null;
		IMplusApp.setAppInForeground(true);
	}

	@Test
	public void backFromBackgroundLocksUntilRightPassword() {
		// state of a new process: not exiting, in the foreground, no password held yet
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		IMplusApp.setAppInForeground(true);
		ReflectionHelpers.setField(MasterPasswordManager.getInstance(), "masterPassword", null);
		// what the settings' master password dialog does on OK
		assertTrue(MasterPasswordManager.getInstance().changeMasterPassword("secret"));
		SettingsManager.setBooleanProperty("use_master_password", true);

		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		while (shadowOf(home.get()).getNextStartedActivity() != null) { /* drop what the start opened */ }
		// the screen goes off: the app is in the background; then the user comes back
		home.pause().stop();
		IMplusApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		home.restart().start().resume();

		Intent shown = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(MasterPasswordActivity.class.getName(), shown.getComponent().getClassName());
		lock = Robolectric.buildActivity(MasterPasswordActivity.class, shown).setup();
		MasterPasswordActivity screen = lock.get();
		EditText password = screen.findViewById(R.id.mpwd_edittext);
		password.setText("wrong");
		screen.findViewById(R.id.mpwd_enter_button).performClick();
		assertFalse(screen.isFinishing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mpwd_wrong_password_title).getVisibility());
		assertEquals("", password.getText().toString());

		password.setText("secret");
		screen.findViewById(R.id.mpwd_enter_button).performClick();
		assertTrue(screen.isFinishing());
	}
}
