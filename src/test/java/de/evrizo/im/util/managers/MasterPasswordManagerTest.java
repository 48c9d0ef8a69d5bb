/*
 * Checks the master password across a simulated restart. A password is set and a string is
 * encrypted with it, and then the password held in memory is cleared by reflection. A wrong
 * password must be refused and leave the latch count at 1. The right one must be accepted, bring
 * the latch count to 0 and let the earlier ciphertext decrypt.
 */
package de.evrizo.im.util.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MasterPasswordManagerTest {

	@Test
	public void setPasswordIsAcceptedAfterRestartAndWrongOneRefused() {
		MasterPasswordManager manager = MasterPasswordManager.getInstance();
		assertTrue(manager.changeMasterPassword("secret"));
		byte[] stored = manager.encryptString("account password");

		// the app starts again: no password is held until the user enters it
		ReflectionHelpers.setField(manager, "masterPassword", null);
		assertFalse(manager.setMasterPasswordIfValid("wrong"));
		assertFalse(manager.isMasterPasswordSet());
		// A refused password leaves the latch count where it was, at 1.
		assertEquals(1, manager.getCountDownLatch().getCount());

		assertTrue(manager.setMasterPasswordIfValid("secret"));
		// Only the accepted password counts the latch down, from 1 to 0.
		assertEquals(0, manager.getCountDownLatch().getCount());
		// The ciphertext made before the field was cleared decrypts with the password set again.
		assertEquals("account password", manager.decryptString(stored));
	}
}
