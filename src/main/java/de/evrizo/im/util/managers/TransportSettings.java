/*
 * Stores messenger account settings as rows of the TRANSPORT_SETTINGS table, keyed by transport
 * and login, through a lazily created singleton whose constructor first runs the table migration.
 * Accounts are inserted or updated, with the password moved into an encrypted column when a master
 * password is in use. They are loaded back as string maps with that password decrypted,
 * re-encrypted in bulk when ciphers change, and deleted. Deletion then clears related avatars,
 * message and contact tables, dialogs and conferences on a background thread.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.avatars.AvatarManager;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.crypto.Cipher;

public class TransportSettings {
	/**
	 * Setting keys in a public array; final fixes only the reference, so callers can still change
	 * its entries.
	 */
	public static final String[] nextConnectionParameters = new String[] {
		"login", "password", "autoconn", "encoding", "host", "port", "ssl", "resource", "priority",
		"name", "status", "japserveryahoo", "state", "beepstate", "reallogin", "countrycode", "earliermessages",
		"showmobileasoffline", "recieveaolsystemmsg"
	};

	private static TransportSettings instance;

	/**
	 * Failures of the migration are only logged, so the singleton is still created and later calls
	 * meet whatever table state exists.
	 */
	private TransportSettings() {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			IMplusApp.getMigrationHelper().execute(db, "Transport", 18);
		} catch (Exception ex) {
			Logger.e("create transport settings table error. DB: TRANSPORT_SETTINGS", ex);
		} finally {
			DBManager.safeClose(db);
		}
	}

	/**
	 * Asynchroniously adds or updates account
	 * @param contentValues values for account
	 * @param bundles information passed on to the widgets update
	 */
	public void addOrUpdateAccountAsync(final ContentValues contentValues, final Bundle bundles) {
		// Runs on a new thread per call and discards the boolean result, so two quick calls for
		// the same account are not ordered relative to each other.
		new Thread("add-update-acc") {
			public void run() {
				addOrUpdateAccount(contentValues, bundles);
			}
		}.start();
	}

	/**
	 * Adds or updates account
	 * @param contentValues values for account
	 * @param bundles information passed on to the widgets update
	 * @return true if update successful otherwise false
	 */
	public boolean addOrUpdateAccount(ContentValues contentValues, Bundle bundles) {
		// Returns false on any exception, but the finally block still closes resources and may
		// refresh widgets on every exit path, including failures.
		Cursor c = null;
		SQLiteDatabase db = null;
		boolean newAcc = false;
		try {
			String login = contentValues.getAsString("login");
			String tr = contentValues.getAsString("tr");
			db = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("tr", tr);
			where.put("login", login);

			// The lookup uses the same tr and login that later become the update's
			// where-arguments, so an existing row is matched and updated in place.
			String query = SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", where);
			c = DBManager.rawQuery(db, query, null);

			/**
			 * Check for missing cursor
			 */
			if (c == null) {
				return false;
			}

			/**
			 * Prepare update oder insert data 
			 */
			if (SettingsManager.getBooleanProperty("use_master_password", false)) {
				// Store the password encrypted with the master password
				try {
					String password = contentValues.getAsString("password");
					if (password != null && password.length() > 0) {
						contentValues.put("encryptedpassword", MasterPasswordManager.getInstance().encryptString(
								password));
						contentValues.remove("password");
					}
				} catch (Exception ex) {
					Logger.e("Error updating password", ex);
					return false;
				}
			}

			/**
			 * Create new account and table for messages if account not exist
			 */
			if (c.getCount() == 0) {
				/**
				 * insert new account
				 */
				DBManager.insertOrThrow(db, "TRANSPORT_SETTINGS", "", contentValues);
				newAcc = true;
			} else {
				/**
				 * Update existing account
				 */
				String newLogin = contentValues.getAsString("login");
				String newTransport = contentValues.getAsString("tr");
				DBManager.update(db, "TRANSPORT_SETTINGS", contentValues, "tr=? AND login=?",
						new String[] { newTransport, newLogin });
			}

			// The message table name uses only the first character of tr, so tr must be non-empty;
			// the table is created for new accounts and recreated if missing for existing ones.
			if (!SQLUtils.existsTable(MessageManager.getTableName(tr.charAt(0), login))) {
				MessageManager.createMsgTable(tr.charAt(0), login);
			}
			// final important log for debug purposes
			if (newAcc)
				Logger.d("New account added to DB, tr:" + tr + "; lgn:" + login);
			else
				Logger.d("Account updated in DB, tr:" + tr + "; lgn:" + login + ", bundles: " + bundles
						+ ", isinpush: " + contentValues.get("isinpush"));
		} catch (Exception ex) {
			Logger.w("AddOrUpdate account error :", ex);
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(db);
			// make widget to synchronize
			if (bundles == null || !(bundles.containsKey("isAppExit") || bundles.containsKey("isAppGoInPush") || bundles
					.containsKey("isAppNotCreated")))
				IMplusApp.getInstance().updateAllWidgets(bundles);
		}

		return true;
	}

	/**
	 * This method deletes account from data base, and related message data from data bases.
	 *
	 * @param tr - transport for this account.
	 * @param login - login for this account.
	 * @return - true if account is removed.
	 */
	public static boolean deleteAccount(char tr, String login) {
		// Related data is cleaned only after the row delete succeeds, and that cleanup runs
		// asynchronously, so it may still be in progress when this returns true.
		SQLiteDatabase db = null;
		boolean result = true;
		try {
			db = DBManager.openWritableDB();
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("tr", String.valueOf(tr));
			params.put("login", login);
			String query = SQLUtils.createQuery((byte) 1, "TRANSPORT_SETTINGS", params);
			DBManager.execSQL(db, query);
		} catch (Exception ex) {
			Logger.e("Error delete accout :", ex);
			result = false;
		} finally {
			DBManager.safeClose(db);
		}

		if (result) {
			/** Reset the hash of CLE id's */
			SettingsManager.setCleHash(TransportManager.getAccountKey(tr, login), "");
			/** Clear account data */
			deleteAccountRelatedData(tr, login);
		}

		return result;
	}

	/** Performs the clean on account removal */
	private static void deleteAccountRelatedData(final char tr, final String login) {
		Logger.d("Will clean account related data for tr:" + tr + ", lgn:" + login);

		new Thread("delete-account-with-data") {
			public void run() {
				int avatarDelCount = 0;

				// delete all the avatars for contacts
				Logger.d("Deleting avatar files for tr:" + tr + ", lgn:" + login);
				// Contacts are read from the database before the contact table is dropped further
				// down, so their avatars and online notifications can still be handled.
				ArrayList<ContactListElement> cles = ContactListStore.getInstance().getContactListElementsFromDB(tr,
						login);
				if (cles != null) {
					for (ContactListElement cle : cles) {
						if (cle != null) {
							AvatarManager.removeAvatar(login, cle.getID(), tr);
							if (cle.hasOnlineNotification()) {
								// Contacts with online notification get a features message with
								// false before the account's data disappears.
								IMplusApp.getTransport().sendFeaturesForContact(false, tr, login, cle.getID());
							}
							avatarDelCount++;
						}
					}
				}
				Logger.d("Deleted avatars: " + avatarDelCount + ";  Deleting transport avatar...");
				// delete the transport avatar
				AvatarManager.removeAvatar(login, login, tr);

				// clean the DBs for the account
				SQLUtils.dropTable(MessageManager.getTableName(tr, login));
				SQLUtils.dropTable(ContactListStore.getTableName(tr, login));

				// Remove dialogs
				MessageManager.getInstance().closeDialog(tr, login, false);
				DialogStore.getInstance().dropAccount(login, tr);
				ConferenceStore.getInstance().dropAccount(login, tr);

				// Remove the account's contacts from the contact list
				IMplusApp.getContactList().clear(tr, login);
			}
		}.start();
	}

	/**
	 * loads account data
	 * @return array of stored accounts
	 */
	public ArrayList<Hashtable<String, String>> loadAllAcounts() {
		Cursor c = null;
		SQLiteDatabase db = null;
		// On any exception the loop stops and the accounts collected so far are returned, possibly
		// an empty list.
		ArrayList<Hashtable<String, String>> ret = new ArrayList<Hashtable<String, String>>();
		try {
			db = DBManager.openReadableDB();
			String query = SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", null);
			c = DBManager.rawQuery(db, query, null);
			if (c == null)
				return ret;

			int size = c.getColumnCount();
			Hashtable<String, String> entry = null;

			// Each row becomes a column-to-string map; null values are skipped because Hashtable
			// cannot hold them.
			while (c.moveToNext()) {
				entry = new Hashtable<String, String>();
				for (int i = 0; i < size; i++) {
					String colName = c.getColumnName(i);
					if (colName == null)
						continue;

					// The encryptedpassword column is never copied as is; it yields a "password"
					// entry only when the blob is non-empty, a master password is set and
					// decryption succeeds, otherwise the account loads without that entry.
					if (colName.equals("encryptedpassword")) {
						// Decrypt the password stored with the master password
						try {
							byte[] dat = c.getBlob(i);
							if (dat != null && dat.length > 0
									&& MasterPasswordManager.getInstance().isMasterPasswordSet())
								entry.put("password", MasterPasswordManager.getInstance().decryptString(dat));
						} catch (Exception ex) {
							Logger.e("Error loading account", ex);
						}
					} else {
						Object value = c.getString(i);
						if (value != null)
							entry.put(colName, value.toString());
					}
				}

				// Accounts whose transport starts with 'B' are left out while the app is below the
				// minimal beep version.
				if (IMplusApp.isBelowMinimalBeepVersion() && entry.get("tr").charAt(0) == 'B')
					continue;

				ret.add(entry);
			}
		} catch (Exception ex) {
			Logger.e("Error --10 ", ex);
		} finally {
			if (c != null)
				c.close();

			DBManager.safeClose(db);
		}
		return ret;
	}

	/**
	 * Reencrypts all encrypted value in data base
	 * @param decryptCipher cipher used to decrypt the stored passwords
	 * @param encryptCipher cipher used to encrypt the passwords
	 */
	public boolean reencryptValues(Cipher decryptCipher, Cipher encryptCipher) {
		Cursor c = null;
		SQLiteDatabase db = null;

		try {
			db = DBManager.openWritableDB();

			String query = SQLUtils.createQuery((byte) 0, "TRANSPORT_SETTINGS", null);
			c = DBManager.rawQuery(db, query, null);
			// Updates are gathered first and applied after the cursor loop, so the table is not
			// written while being read.
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			while (c.moveToNext()) {
				byte[] encryptedPassword = null;
				String unencryptedPassword = c.getString(c.getColumnIndex("password"));
				int encryptedColumn = c.getColumnIndex("encryptedpassword");
				if (encryptedColumn != -1)
					encryptedPassword = c.getBlob(encryptedColumn);
				else
					Logger.e("encryptedpassword column not found");

				String login = c.getString(c.getColumnIndex("login"));
				String tr = c.getString(c.getColumnIndex("tr"));
				ContentValues contentValues = new ContentValues();

				// With a decrypt cipher, a stored blob is decrypted back to plain text; the
				// encrypted column is then set to a one-byte blob, which the encrypt step below
				// overwrites when it runs.
				if (encryptedPassword != null && encryptedPassword.length > 0 && decryptCipher != null) {
					unencryptedPassword = new String(decryptCipher.doFinal(encryptedPassword));
					contentValues.put("password", unencryptedPassword);
					contentValues.put("encryptedpassword", new byte[1]);
					contentValues.put("login", login);
					contentValues.put("tr", tr);
				}

				// With an encrypt cipher, any non-empty password is encrypted and the plain column
				// emptied. Example: null decryptCipher, plain "abc" gives encryptedpassword =
				// encrypt("abc") and password = "".
				if (unencryptedPassword != null && unencryptedPassword.length() > 0 && encryptCipher != null) {
					contentValues.put("encryptedpassword", encryptCipher.doFinal(unencryptedPassword.getBytes()));
					contentValues.put("password", "");
					contentValues.put("login", login);
					contentValues.put("tr", tr);
				}

				values.add(contentValues);
			}

			for (ContentValues contentValues : values) {
				// Rows where neither step applied keep empty ContentValues and are skipped; tr and
				// login are taken out so they act only as where-arguments.
				if (contentValues.size() > 0) {
					String newLogin = contentValues.getAsString("login");
					contentValues.remove("login");
					String newTransport = contentValues.getAsString("tr");
					contentValues.remove("tr");
					DBManager.update(db, "TRANSPORT_SETTINGS", contentValues, "tr=? AND login=?",
							new String[] { newTransport, newLogin });
				}
			}

			return true;
		} catch (Exception ex) {
			Logger.e("Error reencrypting values ", ex);
		} finally {
			if (c != null)
				c.close();

			DBManager.safeClose(db);
		}
		return false;
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls run the constructor's migration only
	 * once.
	 */
	public static synchronized TransportSettings getInstance() {
		if (instance == null)
			instance = new TransportSettings();

		return instance;
	}
}
