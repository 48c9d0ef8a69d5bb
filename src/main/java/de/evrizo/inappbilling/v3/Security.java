package de.evrizo.inappbilling.v3;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import de.evrizo.im.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Purchase security:
 * <ul>
 * <li>verifyPurchase checks the store's RSA signature (SHA1withRSA) of a purchase against the
 * app's public key, given Base64-encoded (X.509);</li>
 * <li>obfuscate / unobfuscate keep the purchase table (PurchaseStore) from being read or written
 * by hand: AES with a key derived from the salt, the package name and the device's ANDROID_ID, so
 * a table copied to another device or app reads as nothing. The same input always gives the same
 * output, as the table uses the obfuscated product id as its key.</li>
 * </ul>
 */
public class Security {

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final byte[] IV = { 57, -55, -45, -27, 26, 19, -63, 108, -15, 65, -78, -44, 73, 110, 94, -19 };
	/** Put in front of the plain text, so a wrong key is told from a right one. */
	private static final String HEADER = "de.evrizo.purchase|";

	private static final byte[] SALT = { (byte) 0x33, (byte) 0xe8, (byte) 0xab, (byte) 0x86, (byte) 0xd9, (byte) 0xfb,
			(byte) 0x33, (byte) 0x69, (byte) 0x16, (byte) 0xcc, (byte) 0x1d, (byte) 0x7d, (byte) 0xfd, (byte) 0x26,
			(byte) 0x14, (byte) 0xea, (byte) 0xb6, (byte) 0x99, (byte) 0x54, (byte) 0xbb };

	/**
	 * @return true only if the signature is a valid signature of signedData by the private key
	 *         that belongs to base64PublicKey. An empty key, data or signature, or a key or
	 *         signature that can't be decoded, gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Logger.w("Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			PublicKey key = generatePublicKey(base64PublicKey);
			return verify(key, signedData, signature);
		} catch (IllegalArgumentException e) {
			Logger.w("Purchase verification failed: key or signature is not Base64.", e);
		} catch (GeneralSecurityException e) {
			Logger.w("Purchase verification failed.", e);
		}
		return false;
	}

	private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException {
		byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	}

	private static boolean verify(PublicKey publicKey, String signedData, String signature)
			throws GeneralSecurityException {
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(publicKey);
		try {
			sig.update(signedData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
		if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
			Logger.w("Purchase signature does not match.");
			return false;
		}
		return true;
	}

	/**
	 * @return the salt of the purchase table's obfuscation
	 */
	public static byte[] getSalt() {
		return SALT.clone();
	}

	/**
	 * @return the text encrypted and Base64-encoded; null for null or on a cipher error
	 */
	public static String obfuscate(Context context, byte[] salt, String original) {
		if (original == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, makeKey(context, salt), new IvParameterSpec(IV));
			byte[] encrypted = cipher.doFinal((HEADER + original).getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			Logger.e("Can't obfuscate", e);
		} catch (UnsupportedEncodingException e) {
			Logger.e("Can't obfuscate", e);
		}
		return null;
	}

	/**
	 * @return the text that obfuscate gave this result for on this device; null for null, or if
	 *         the text was not obfuscated with the same salt on the same device and app
	 */
	public static String unobfuscate(Context context, byte[] salt, String obfuscated) {
		if (obfuscated == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, makeKey(context, salt), new IvParameterSpec(IV));
			String result = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), "UTF-8");
			if (!result.startsWith(HEADER)) {
				Logger.w("Can't unobfuscate: not made on this device");
				return null;
			}
			return result.substring(HEADER.length());
		} catch (IllegalArgumentException e) {
			Logger.w("Can't unobfuscate: not Base64");
		} catch (GeneralSecurityException e) {
			Logger.w("Can't unobfuscate: not made on this device");
		} catch (UnsupportedEncodingException e) {
			Logger.e("Can't unobfuscate", e);
		}
		return null;
	}

	private static SecretKey makeKey(Context context, byte[] salt) throws GeneralSecurityException {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String password = context.getPackageName() + (deviceId != null ? deviceId : "");
		SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
		PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 256);
		return new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
	}
}
