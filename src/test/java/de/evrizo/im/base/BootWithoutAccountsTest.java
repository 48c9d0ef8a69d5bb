package de.evrizo.im.base;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import de.evrizo.im.newvisual.GateLogon;
import de.evrizo.im.util.managers.SettingsManager;

/** Boot with autostart on but no account saved: the app has nothing to connect and ends its process. */
@RunWith(RobolectricTestRunner.class)
public class BootWithoutAccountsTest {

	@Test
	public void bootCompletedWithoutAccountsExits() throws Exception {
		SettingsManager.setBooleanProperty("autostart", true);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(GateLogon.until(() -> ShadowProcess.wasKilled(Process.myPid())));
		assertTrue(ExitApplicationProcessor.getInstance().isExitState());
	}
}
