/*
 * Singleton that holds the master password in memory and uses it to encrypt and decrypt strings. A
 * candidate password is accepted if it decrypts a stored test file back to a known phrase.
 * Changing the password first re-encrypts the stored transport settings with the new cipher. Only
 * if that succeeds are the in-memory password and the test file updated, or the file deleted when
 * the password is removed. A static latch of count 1 is released on the first successful
 * validation and never reset, so threads waiting on it continue once a password has been accepted.
 */
package de.evrizo.im.util.managers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;

public class MasterPasswordManager {

	private static final MasterPasswordManager instance = new MasterPasswordManager();
	/**
	 * Built when the class loads, so the application instance must already exist by then.
	 */
	private static String testPhraseFilePath = IMplusApp.getInstance().getFilesDir().getPath() + File.separator + "testPhrase";

	private static final CountDownLatch countDownLatch = new CountDownLatch(1);

	private String masterPassword;

	private MasterPasswordManager() {

	}

	public static MasterPasswordManager getInstance() {
		return instance;
	}

	/**
	 * Reads the whole file into an array sized from its length, cast to int. It throws if the
	 * stream ends before the array is full, and always closes the stream.
	 */
	private static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {

		long length = file.length();
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;

		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}

		return bytes;
		} finally {
			is.close();
		}
	}

	/**
	 * A password equal to the cached one is accepted at once. Otherwise the test file is decrypted
	 * with it. A GeneralSecurityException, which a wrong key typically causes, is logged as a
	 * wrong password. Any other error, such as a missing file, is logged as an error. Both cases
	 * return false and leave the cached password unchanged.
	 */
	public boolean setMasterPasswordIfValid(String password) {
		boolean result = false;
		do {
			if (masterPassword != null && password != null && masterPassword.equals(password)) {
				result = true;
				break;
			}
			try {
				byte[] encryptedPhraseBytes = getBytesFromFile(new File(testPhraseFilePath));
				Cipher c = Utils.getCipher(Cipher.DECRYPT_MODE, password);
				byte[] decryptedPhraseBytes = c.doFinal(encryptedPhraseBytes);
				String decryptedPhrase = new String(decryptedPhraseBytes);
				if ("testPhrase".equals(decryptedPhrase)) {
					result = true;
					break;
				}
			} catch (GeneralSecurityException e) {
				Logger.d("entered Master Password is wrong");
			} catch (Exception e) {
				Logger.e("Error in processing Master Password", e);
			}
		} while (false);

		if (result) {
			masterPassword = password;
			countDownLatch.countDown();
		}
		return result;
	}

	public boolean changeMasterPassword(String password) {
		boolean result = false;
		do {
			// An empty string is treated like null, which means removing the master password.
			if (password != null && password.length() == 0) {
				password = null;
			}
			if (password != null && masterPassword != null && masterPassword.equals(password)) {
				result = true;
				break;
			}
			if (password == null && masterPassword == null) {
				result = true;
				break;
			}
			Cipher decryptCipher = null;
			Cipher encryptCipher = null;
			// When the decrypt cipher cannot be built, the failure is only logged and null is
			// passed on to the re-encryption.
			if (masterPassword != null) {
				try {
					decryptCipher = Utils.getCipher(Cipher.DECRYPT_MODE, masterPassword);
				} catch (Exception ex) {
					Logger.e("Error creating decrypt cipher", ex);
				}
			}
			FileOutputStream fos = null;
			try {
				if (password != null) {
					encryptCipher = Utils.getCipher(Cipher.ENCRYPT_MODE, password);
				}
				// The in-memory password and the test file change only if re-encrypting the stored values succeeds.
				result = TransportSettings.getInstance().reencryptValues(decryptCipher, encryptCipher);
				if (result) {
					masterPassword = password;
					if (password != null) {
						// The known phrase is encrypted with the new cipher and overwrites the
						// test file, so later validation accepts only the new password.
						byte[] phrase = encryptCipher.doFinal("testPhrase".getBytes());
						fos = new FileOutputStream(testPhraseFilePath);
						fos.write(phrase);
					} else {
						File file = new File(testPhraseFilePath);
						if (file.exists()) {
							boolean b = file.delete();
							if (!b) {
								Logger.e("Error deleting test phrase file");
							}
						}
					}
				}
			} catch (Exception ex) {
				Logger.e("Error changing master password", ex);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) { }
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Uses the password currently held; an IllegalArgumentException is passed to the caller, while
	 * other errors are logged and give null.
	 */
	public String decryptString(byte[] buffer) throws IllegalArgumentException {
		String result = null;
		try {
			Cipher decryptCipher = Utils.getCipher(Cipher.DECRYPT_MODE, masterPassword);
			byte[] resultArray;
			resultArray = decryptCipher.doFinal(buffer);
			result = new String(resultArray);
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception ex) {
			Logger.e("Error decrypting string", ex);
		}
		return result;
	}

	/**
	 * Same rules as decryptString: an IllegalArgumentException is rethrown, and any other failure
	 * is logged and returns null.
	 */
	public byte[] encryptString(String plainString) throws IllegalArgumentException {
		byte[] result = null;
		try {
			Cipher encryptCipher = Utils.getCipher(Cipher.ENCRYPT_MODE, masterPassword);
			result = encryptCipher.doFinal(plainString.getBytes());
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception ex) {
			Logger.e("Error encrypting string", ex);
		}
		return result;
	}

	/**
	 * An empty password counts as not set.
	 */
	public boolean isMasterPasswordSet() {
		return masterPassword != null && masterPassword.length() > 0;
	}

	public CountDownLatch getCountDownLatch() {
		return countDownLatch;
	}
}
