package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps dialogs in the persist_dialogs table; one row per dialog, holding its ID, owner contact,
 * account login, transport, topic and modification time.
 */
public class DialogStore {


	private static DialogStore instance;

	{
		SQLiteDatabase db = null;
		try {
			// add dialogs table if needed
			IMplusApp.getMigrationHelper().execute(null, "Dialogs", 2);
		} catch (Exception e) {
			Logger.w("Create dialogs table error.", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	private DialogStore() {
	}

	public synchronized static DialogStore getInstance() {
		// Synchronized so that only one instance is ever created, and the table migration in the
		// instance initializer runs once.
		if (instance == null) instance = new DialogStore();
		return instance;
	}

	/**
	 * Method that called when you need to save dialog to database.
	 * 
	 * @param dialog
	 *            - DialogContent dialog that you want save.
	 * @return true if successful false otherwise.
	 */
	public boolean saveDialog(DialogContent dialog) {
		if (dialog == null) return false;

		ContentValues cv = new ContentValues();

		// get dialog id
		String dlgId = dialog.getDialogID();
		// dialogid is the lookup and update key, so a dialog without one cannot be stored.
		if (dlgId == null) {
			Logger.w("dlgID is NULL, skip saving dialog: " + dialog);
			return false;
		}
		cv.put("dialogid", dlgId);

		String cleOwner = dialog.getCleOwnerDialog();
		if (StringUtils.isEmpty(cleOwner)) {
			Logger.w("cleOwner is NULL, skip saving dialog: " + dialog);
			return false;
		}

		// The owner must resolve in the current contact list; its ID and name are copied into the
		// row so the contact can be rebuilt on load.
		ContactListElement cle = IMplusApp.getContactList().get(cleOwner);

		if (cle == null) {
			Logger.w("cle is NULL, skip saving dialog: " + dialog);
			return false;
		}

		String topic = dialog.getTopic();
		// Topic is only written when non-empty, so an update keeps the topic already stored rather
		// than clearing it.
		if (StringUtils.isNotEmpty(topic)) cv.put("topic", topic);

		cv.put("contactid", cle.getID());
		cv.put("contactname", cle.getName());
		cv.put("login", dialog.getLogin());
		cv.put("tr", String.valueOf(dialog.getTransport()));
		cv.put("lastmodified", Long.valueOf(dialog.getLastModified()));

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DBManager.openWritableDB();

			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("dialogid", dlgId);
			String sqlQuery = SQLUtils
					.createQuery((byte) 0, "persist_dialogs", map);
			cursor = DBManager.rawQuery(db, sqlQuery, null);
			// A new row is inserted only when the lookup returns zero rows; a null cursor falls
			// through to the update branch.
			if (cursor != null && cursor.getCount() == 0) {
				// this is new dialog
				DBManager.insert(db, "persist_dialogs", null, cv);
			} else {
				// The update matches on dialogid alone, while reads also filter by tr and login.
				DBManager.update(db, "persist_dialogs", cv, "dialogid=?",
						new String[] { dlgId });
			}
			return true;
		} catch (Exception e) {
			Logger.w("Save dialog error: ", e);
			return false;
		} finally {
			if (cursor != null) cursor.close();
			DBManager.safeClose(db);
		}
	}

	/**
	 * Method that called when you need get one dialog db
	 * 
	 * @param transport
	 *            - transport for this dialog that you need
	 * @param login
	 *            - login for this dialog that you need
	 * @param id
	 *            - id for this dialog that you need
	 * @return requested DialogContent or null otherwise.
	 */
	public DialogContent getDialog(char transport, String login, String id) {
		DialogContent dialog = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DBManager.openReadableDB();
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("dialogid", id);
			map.put("tr", String.valueOf(transport));
			map.put("login", login);
			String sqlQuery = SQLUtils
					.createQuery((byte) 0, "persist_dialogs", map);
			cursor = DBManager.rawQuery(db, sqlQuery, null);
			if (cursor != null && cursor.moveToNext()) {
				int cidColumn = cursor.getColumnIndex("contactid");
				int cnameColumn = cursor.getColumnIndex("contactname");
				int lastModColumn = cursor.getColumnIndex("lastmodified");

				String cid = cursor.getString(cidColumn);
				String cname = cursor.getString(cnameColumn);
				// Unlike getDialogs, this always builds a new DialogContent, even if the dialog is
				// already open.
				dialog = new DialogContent(null, transport, login, id, "getDialog(" + id + ")");
				dialog.setTopic(cursor.getString(cursor.getColumnIndex("topic")));
				dialog.setLastModified(cursor.getLong(lastModColumn));
				ContactListElement cle = new ContactListElement(transport, cid, login, cname,
						(byte) 6, null, false, false);
				// A contact found only through a stored dialog is added to the list marked as not
				// from the contact list.
				if (!IMplusApp.getContactList().contains(cle)) {
					cle.setFromCL(false);
					IMplusApp.getContactList().addElement(cle, true);
				}
				if (!dialog.hasUser(cle)) {
					dialog.addUser(cle.getKey());
					cle.addDialogToList(id, dialog);
				}
				// Loading from the database must not count as a change, otherwise the dialog would
				// be saved back again.
				dialog.setModifided(false);
			}
		} catch (Exception e) {
			Logger.w("Can't read dialog from DB ", e);
			dialog = null;
		} finally {
			try {
				if (cursor != null) cursor.close();
				DBManager.safeClose(db);
			} catch (Exception e2) {
				Logger.w("Can't read dialog from DB ", e2);
			}
		}

		return dialog;
	}

	/**
	 * Method that return list of all dialogs that this account has
	 * 
	 * @param login
	 *            - login
	 * @param tr
	 *            transport for this account.
	 * @return list of dialogs for this account.
	 */
	public static List<DialogContent> getDialogs(String login, char tr) {
		List<DialogContent> dialogList = new ArrayList<DialogContent>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = DBManager.openReadableDB();
			Hashtable<String, String> map = new Hashtable<String, String>();
			map.put("login", login);
			map.put("tr", String.valueOf(tr));
			String sqlQuery = SQLUtils
					.createQuery((byte) 0, "persist_dialogs", map);
			cursor = DBManager.rawQuery(db, sqlQuery, null);
			if (cursor != null) {
				int did = cursor.getColumnIndex("dialogid");
				int cid = cursor.getColumnIndex("contactid");
				int cname = cursor.getColumnIndex("contactname");
				int dialogTopic = cursor.getColumnIndex("topic");
				int lastModColumn = cursor.getColumnIndex("lastmodified");
				while (cursor.moveToNext()) {
					String id = cursor.getString(did);
					boolean isNewDialog = true;
					DialogContent dialog;
					String dialogKey =
							DialogContent.generateDialogKey(tr, login, id);
					// An open dialog is reused so callers share the live instance instead of
					// getting a detached copy.
					if (DialogManager.isOpen(dialogKey)) {
						isNewDialog = false;
						dialog = DialogManager.getDialogByKey(dialogKey);
					} else dialog = new DialogContent(null, tr, login, id, "getDialogs(" + login
							+ ", " + tr + ")");
					dialog.setTopic(cursor.getString(dialogTopic));
					// an already open dialog only takes a newer modification time
					long lastModified = cursor.getLong(lastModColumn);
					if (isNewDialog || dialog.getLastModified() < lastModified) dialog
							.setLastModified(lastModified);

					String id_ = cursor.getString(cid);
					String name_ = cursor.getString(cname);
					ContactListElement cle = new ContactListElement(tr, id_, login, name_,
							(byte) 6, null, false, false);
					if (!IMplusApp.getContactList().contains(cle)) {
						IMplusApp.getContactList().addElement(cle, true);
					}
					if (!dialog.hasUser(cle)) {
						dialog.addUser(cle.getKey());
						cle.addDialogToList(id, dialog);
					}
					dialog.setCleOwnerDialog(cle);
					// Only freshly built dialogs are marked unmodified; an open dialog keeps its
					// pending change state.
					if (isNewDialog) dialog.setModifided(false);
					dialogList.add(dialog);
				}
			}
		} catch (Exception e) {
			// On error the rows read so far are still returned, so the list may be partial but is
			// never null.
			Logger.w("Error getDialogs(). ", e);
		} finally {
			try {
				DBManager.safeClose(db);
				if (cursor != null) cursor.close();
			} catch (Exception e2) {
				Logger.w("getDialogs(), try close db connections.", e2);
			}
		}

		return dialogList;
	}

	/**
	 * Method that delete dialog from db
	 * 
	 * @param dialog
	 *            - DialogContent that need delete from db
	 */
	public void dropDialog(DialogContent dialog) {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			DBManager.delete(db, "persist_dialogs", "dialogid=?",
					new String[] { dialog.getDialogID() });
		} catch (Exception e) {
			Logger.w("Drop dialog error: ", e);
		} finally {
			DBManager.safeClose(db);
		}

		// Logged even when the delete threw.
		Logger.d("Dialog with dlgId: " + dialog.getDialogID() + " was remove from DB");
	}

	/**
	 * Method that delete account from db
	 * 
	 * @param login
	 *            - Account login name.
	 * @param tr
	 *            - Account transport.
	 */
	public void dropAccount(String login, char tr) {
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// tr + "" gives the one-character string that saveDialog stores through
			// String.valueOf.
			DBManager.delete(db, "persist_dialogs", "login=? AND tr=?", new String[] {
					login, tr + "" });
		} catch (Exception e) {
			Logger.w("Drop account error: ", e);
		} finally {
			DBManager.safeClose(db);
		}
	}


	/**
	 * Move messages of the old dialog to the new dialog
	 * 
	 * @param oldDialog
	 *            - dialog the messages come from
	 * @param newDialog
	 *            - dialog the messages go to
	 */
	public void transferMessages(DialogContent oldDialog, DialogContent newDialog) {
		// Only the messages move; persist_dialogs rows are left unchanged here.
		MessageManager.getInstance().transferMessagesToDialog(oldDialog.getTransport(),
				oldDialog.getLogin(), oldDialog.getDialogID(), newDialog.getDialogID());
	}

	/**
	 * 
	 * replace old dialog ID with new in database persist_dialogs table
	 * 
	 * @param dialog
	 *            - dialog whose transport and login are used
	 * @param oldDialogID
	 *            - dialog ID to replace
	 * @param newDialogID
	 *            - dialog ID to store
	 */
	public void replaceDialogIdInDB(DialogContent dialog, String oldDialogID, String newDialogID) {
		Cursor cursor = null;
		Cursor cursor_insNewDialog = null;
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// check whether the new dialog ID is already stored
			cursor_insNewDialog =
					DBManager
							.rawQuery(
									db,
									"select * from persist_dialogs where dialogid = ? and tr = ? and login = ?",
									new String[] { newDialogID,
											Character.toString(dialog.getTransport()),
											dialog.getLogin() });

			boolean newDialogExit = cursor_insNewDialog.getCount() > 0;

			cursor =
					DBManager
							.rawQuery(
									db,
									"select rowid from persist_dialogs where dialogid = ? and tr = ? and login = ?",
									new String[] {
											oldDialogID, Character.toString(dialog.getTransport()),
											dialog.getLogin() });

			// Only the first row matching the old ID is renamed or deleted.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String rowId = cursor.getString(0);
				// Deleting instead of renaming keeps a single row per new dialog ID for this
				// transport and login.
				if (newDialogExit) {
					// remove row if we already have new dialog ID exist
					DBManager.delete(db, "persist_dialogs", "rowid=" + rowId, null);
				} else {
					// dialog ID doesn't exist in table yet
					ContentValues updateCV = new ContentValues();
					updateCV.put("dialogid", newDialogID);
					DBManager.update(db, "persist_dialogs", updateCV, "rowid=" + rowId,
							null);
				}
			}
		} catch (Exception e) {
			Logger.w("DialogStore.replaceDialogID error", e);
		} finally {
			if (cursor != null) cursor.close();
			if (cursor_insNewDialog != null) cursor_insNewDialog.close();
			DBManager.safeClose(db);
		}
	}
}
