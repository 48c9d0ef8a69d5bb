/*
 * Persists group-chat dialogs and their participants in two SQLite tables: conf_dialogs holds one
 * row per dialog, keyed by dialogID, tr and login, and conf_parts holds one row per participant
 * under the same key plus contact_id. The single instance comes from getInstance, whose
 * constructor runs the "Conferences" migration first. saveDialog upserts the dialog row, deletes
 * its participant rows and rewrites them through saveParticipants on the same open database. The
 * readers build or reuse DialogContent objects, load participants through getParticipants on their
 * own database, and add unknown participants to the app contact list. dropDialog, dropAccount,
 * updateHiddenField and replaceDialogId change or remove rows by the same key.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class stores all participants info for group chats
 */
public class ConferenceStore {
    /**
     * Singleton
     */
    private static ConferenceStore instance;

    /**
     * Runs the migration helper for "Conferences" with the value 2. Any exception is only logged,
     * so construction never fails and getInstance still returns an instance even when the table
     * setup went wrong.
     */
    private ConferenceStore() {
        try {
            IMplusApp.getMigrationHelper().execute(null, "Conferences", 2);
        } catch (Exception e) {
            Logger.e("Create conferense table error.", e);
        } finally {
            DBManager.safeClose(null);
        }
    }

    /**
     * Use this to get instance of this class
     *
     * @return instance of ConferenceStore class
     */
    public synchronized static ConferenceStore getInstance() {
        // Lazy creation runs under the class lock because the method is static synchronized, so
        // concurrent first callers share one instance.
        if (instance == null) {
            instance = new ConferenceStore();
        }
        return instance;
    }

    /**
     * Saves the dialog items to the DB.
     *
     * @return <code>true</code> if successful; <code>false</code> otherwise.
     */
    public boolean saveDialog(DialogContent dialog) {

        // The transport char is stored as a one-character string. The readers and the delete and
        // update clauses build the same string with String.valueOf or Character.toString, so every
        // tr comparison matches.
        String tr = String.valueOf(dialog.getTransport());
        ContentValues cv = new ContentValues();
        cv.put("dialogID", dialog.getDialogID());
        cv.put("continuable", dialog.isContinueable());

        // The topic is written only when it is non-empty. On update an empty topic leaves the
        // stored topic unchanged, and on insert the column is left out.
        if (!dialog.getTopic().equals("")) {
            cv.put("topic", dialog.getTopic());
        }

        // hidden is stored as 1 or 0. Readers treat only getInt == 1 as true, which is also how
        // the continuable value above is read back.
        cv.put("hidden", dialog.isHidden() ? 1 : 0);
        cv.put("login", dialog.getLogin());
        cv.put("tr", tr);
        cv.put("lastmodified", dialog.getLastModified());

        // Stays true unless any step in the try block throws.
        boolean res = true;
        Cursor cursorDialog = null;

        SQLiteDatabase db = null;
        try {
            //check if such dialog exists
            db = DBManager.openWritableDB();
            String query = "select * from conf_dialogs where dialogID = ? and tr = ? and login = ?";

            cursorDialog = DBManager.rawQuery(db, query, new String[]{dialog.getDialogID(), tr, dialog.getLogin()});
            // This is an upsert by the three-column key: no matching row means insert, otherwise
            // every row with that key is updated with the same values.
            if (cursorDialog.getCount() == 0) {
                DBManager.insert(db, "conf_dialogs", null, cv);
            } else {
                DBManager.update(db, "conf_dialogs", cv, "dialogID=? AND tr=? AND login=?", new String[]{dialog.getDialogID(), tr, dialog.getLogin()});
            }

            // Participants are written through the same open database with needToClose false, so
            // the finally block below closes it once. Existing conf_parts rows for this dialog
            // are removed first, so the stored participants match the dialog's current users.
            DBManager.delete(db, "conf_parts", "dialogID=? AND tr=? AND login=?", new String[]{dialog.getDialogID(), tr, dialog.getLogin()});
            // If the dialog has no users, saveParticipants returns early with a warning, so the
            // dialog is left with no conf_parts rows after the delete above. Only the participant
            // inserts run inside a transaction; the dialog write and the delete are separate
            // statements.
            saveParticipants(dialog.getUsers(), dialog.getDialogID(), db, false);

        } catch (Exception e) {
            Logger.w("Save dialog error :", e);
            // An exception from the lookup, the writes or the rethrow in saveParticipants makes
            // the method return false. Writes completed before the failure stay in place.
            res = false;
        } finally {
            if (cursorDialog != null) cursorDialog.close();
            DBManager.safeClose(db);
        }
        return res;
    }

    /**
     * Saves participants to the conf_parts table in the DB.
     *
     * @param cleKeys      - vector of participants identifiers
     * @param db           - database
     * @param confDialogId - participants dialog identifier
     * @param needToClose  - Closure policy
     */
    private void saveParticipants(Vector<String> cleKeys,
                                  String confDialogId, SQLiteDatabase db, boolean needToClose) throws Exception {
        // A null dialog ID or a null or empty key list writes nothing and is not an error, so the
        // caller still sees success.
        if (confDialogId == null || cleKeys == null || cleKeys.size() == 0) {
            Logger.w("saveParticipants() called with: cleKeys = " + cleKeys + ",  confDialogID = " + confDialogId);
            return;
        }

        try {
            // When no database is passed, one is opened here. needToClose decides whether this
            // method or the caller closes it.
            if (db == null) db = DBManager.openWritableDB();

            // InsertHelper is set up once for conf_parts and reused for every row. The column
            // indexes are looked up once before the loop and rebound on each pass.
            DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, "conf_parts");
            // Every participant insert runs in one transaction, so the rows are written together
            // rather than one commit per row.
            db.beginTransaction();

            int confIdIndex = inserter.getColumnIndex("dialogID");
            int trIndex = inserter.getColumnIndex("tr");
            int loginIndex = inserter.getColumnIndex("login");
            int contactIdIndex = inserter.getColumnIndex("contact_id");

            for (int i = 0; i < cleKeys.size(); i++) {
                String key = cleKeys.get(i);
                // Each contact key is split into transport, login and id by ContactListElement
                // helpers, and the row stores the key's tr and login. getParticipants queries by
                // the dialog's tr and login, so a participant is read back only when those parts
                // of its key match the dialog's.
                String tr = String.valueOf(ContactListElement.getTrFromContactKey(key));
                String login = ContactListElement.getLoginFromContactKey(key);
                String contact_id = ContactListElement.getIdFromContactKey(key);

                inserter.prepareForInsert();
                inserter.bind(confIdIndex, confDialogId);
                inserter.bind(trIndex, tr);
                inserter.bind(loginIndex, login);
                inserter.bind(contactIdIndex, contact_id);

                // execute returns -1 when a row fails. That failure is only logged, so the loop
                // goes on and the transaction is still marked successful for the other rows.
                long errCode = inserter.execute();
                if (errCode == -1) {
                    Logger.w("Error occurred while saving participant cle: " + key + "; tr: " + tr + "; login: " + login);
                }
            }

            inserter.close();
            // Reached only when no exception occurred, so the transaction is marked successful
            // only after every insert was attempted and the helper closed.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Logger.e("Error in saveParticipants()", e);
            // Rethrown after logging so that saveDialog's catch sets its result to false.
            throw e;
        } finally {
            // The transaction is ended in finally on both the success and failure paths. The
            // database is closed only when this method owns it.
            DBManager.safeEndTransaction(db);
            if (needToClose) {
                DBManager.safeClose(db);
            }
        }
    }

    /**
     * Returns the conference with specified id, transport and login and with participants
     */
    public DialogContent getGroupChatDialog(char transportType, String ownerLogin, String conferenceId) {

        DialogContent dialog = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openReadableDB();

            String query = "select * from conf_dialogs where dialogID = ? and tr = ? and login = ?";

            cursor = DBManager.rawQuery(db, query, new String[]{conferenceId, String.valueOf(transportType), ownerLogin});

            // Only the first matching row is used. The method returns null when no row exists or
            // when any step throws.
            if (cursor != null && cursor.moveToNext()) {
                dialog = new DialogContent(null, transportType, ownerLogin, conferenceId, "getGroupChatDialog(" + conferenceId + ")");
                dialog.setConference(true);
                // A stored 1 means true. Any other value, including 0, means false.
                dialog.setContinuable(cursor.getInt(cursor.getColumnIndex("continuable")) == 1 ? true : false);
                dialog.setTopic(cursor.getString(cursor.getColumnIndex("topic")));
                dialog.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1 ? true : false);
                dialog.setLastModified(cursor.getLong(cursor.getColumnIndex("lastmodified")));

                //getting participants
                ArrayList<ContactListElement> participants = getParticipants(transportType, ownerLogin, conferenceId, db, false);
                for (int i = 0, size = participants.size(); i < size; i++) {
                    ContactListElement cle = participants.get(i);
                    // A participant missing from the app contact list gets setFromCL(false) and is
                    // then added to it, so later lookups in the contact list find it.
                    if (!IMplusApp.getContactList().contains(cle)) {
                        cle.setFromCL(false);
                        IMplusApp.getContactList().addElement(cle, true);
                    }

                    // hasUser keeps the same contact from being added twice. addDialogToList links
                    // the contact back to this dialog under the conference ID.
                    if (!dialog.hasUser(cle)) {
                        dialog.addUser(cle.getKey());
                        cle.addDialogToList(conferenceId, dialog);
                    }
                }

                // Called after every field and user is set, so the flag reflects the loaded state
                // rather than the calls made while loading.
                dialog.setModifided(false);
            }

        } catch (Exception e) {
            Logger.w("Error getDialog. ", e);
        } finally {
            if (cursor != null) cursor.close();
            DBManager.safeClose(db);
        }

        return dialog;
    }

    /**
     * Gets all conferences related with transport and ownerLogin
     */
    public List<DialogContent> getAllGroupChatDialogs(char transportType, String ownerLogin) {
        return getGroupChatDialogs(transportType, ownerLogin, true);
    }

    /**
     * Gets only visible (non hidden) conferences related with transport and ownerLogin
     */
    public List<DialogContent> getVisibleGroupChatDialogs(char transportType, String ownerLogin) {
        return getGroupChatDialogs(transportType, ownerLogin, false);
    }

    /**
     * Reads every conf_dialogs row for the transport and owner login. Hidden dialogs are built and
     * linked to their participants either way, and only left out of the result when getHidden is
     * false.
     */
    public List<DialogContent> getGroupChatDialogs(char transportType, String ownerLogin, boolean getHidden) {

        DialogContent dialog;
        List<DialogContent> conferences = new ArrayList<DialogContent>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openReadableDB();

            String query = "select * from conf_dialogs where tr = ? and login = ?";

            cursor = DBManager.rawQuery(db, query, new String[]{String.valueOf(transportType), ownerLogin});

            if (cursor != null) {
                // Column indexes are resolved once and reused for every row of the loop.
                int idIndex = cursor.getColumnIndex("dialogID");
                int topicIndex = cursor.getColumnIndex("topic");
                int lastModifiedIndex = cursor.getColumnIndex("lastmodified");
                int continuableIndex = cursor.getColumnIndex("continuable");
                int hiddenIndex = cursor.getColumnIndex("hidden");

                while (cursor.moveToNext()) {
                    boolean oldDialog = false;
                    String conferenceID = cursor.getString(idIndex);

                    String key = DialogContent.generateDialogKey(transportType, ownerLogin, conferenceID);

                    // When DialogManager already has this dialog open, that same object is updated
                    // and returned instead of a copy. Its in-memory continuable and hidden values
                    // are kept, and only topic, participants and a newer lastModified come from
                    // the database.
                    if (DialogManager.isOpen(key)) {
                        dialog = DialogManager.getDialogByKey(key);
                        oldDialog = true;
                    } else {
                        dialog = new DialogContent(null, transportType, ownerLogin, conferenceID, "getGroupChatDialog(" + conferenceID + ")");
                    }

                    dialog.setTopic(cursor.getString(topicIndex));
                    dialog.setConference(true);
                    if (!oldDialog) {
                        dialog.setContinuable(cursor.getInt(continuableIndex) == 1 ? true : false);
                        dialog.setHidden(cursor.getInt(hiddenIndex) == 1 ? true : false);
                    }
                    dialog.setTopic(cursor.getString(topicIndex));
                    // lastModified only moves forward for an open dialog. For example, in memory
                    // 2000 with 1500 stored stays 2000, while 2500 stored replaces it. A new
                    // dialog always takes the stored value.
                    if (!oldDialog || dialog.getLastModified() < cursor.getLong(lastModifiedIndex)) {
                        dialog.setLastModified(cursor.getLong(lastModifiedIndex));
                    }

                    // getting participants
                    ArrayList<ContactListElement> participants = getParticipants(transportType, ownerLogin, conferenceID, db, false);
                    for (int i = 0, size = participants.size(); i < size; i++) {
                        ContactListElement cle = participants.get(i);
                        if (!IMplusApp.getContactList().contains(cle)) {
                            cle.setFromCL(false);
                            IMplusApp.getContactList().addElement(cle, true);
                        }

                        if (!dialog.hasUser(cle)) {
                            dialog.addUser(cle.getKey());
                            cle.addDialogToList(conferenceID, dialog);
                        }
                    }

                    // The flag is reset only on freshly built dialogs. An open dialog keeps
                    // whatever modified state it already had.
                    if (!oldDialog) {
                        dialog.setModifided(false);
                    }

                    // The hidden check uses the dialog's current value, so an open dialog counts
                    // as hidden or visible by its in-memory flag, not the stored one.
                    if (getHidden || !dialog.isHidden()) conferences.add(dialog);
                }
            }

        } catch (Exception e) {
            Logger.w("Error getDialog. ", e);
        } finally {
            if (cursor != null) cursor.close();
            DBManager.safeClose(db);
        }

        return conferences;
    }

    /**
     * Builds a new ContactListElement from each conf_parts row for the key, using the dialog's
     * transport and owner login with the stored contact_id. No rows give an empty list. Errors are
     * logged and rethrown, so the caller's catch stops its whole load.
     */
    private ArrayList<ContactListElement> getParticipants(char transportType, String ownerLogin, String conferenceID, SQLiteDatabase db, boolean needToClose) throws Exception {

        ArrayList<ContactListElement> participants = new ArrayList<ContactListElement>();
        String query;
        Cursor cursor = null;

        try {
            if (db == null) {
                db = DBManager.openReadableDB();
            }

            query = "select * from conf_parts where dialogID = ? and tr = ? and login = ?";
            cursor = DBManager.rawQuery(db, query, new String[]{conferenceID, String.valueOf(transportType), ownerLogin});

            if (cursor != null) {
                int contactIDIndex = cursor.getColumnIndex("contact_id");

                while (cursor.moveToNext()) {
                    String contactID = cursor.getString(contactIDIndex);
                    ContactListElement cle = new ContactListElement(transportType, contactID, ownerLogin, false);

                    participants.add(cle);
                }
            }

        } catch (Exception e) {
            Logger.w("Error getParticipants(). ", e);
            throw e;
        } finally {
            if (cursor != null) cursor.close();
            if (needToClose) DBManager.safeClose(db);
        }

        return participants;
    }

    /**
     * Get not hidden group chats.
     */
    public List<DialogContent> getNotHiddenGroupChats(String ownerLogin, char transportType) {

        // Returns dialogs stored with hidden = 0 and continuable = 1 for the owner and transport.
        // The two flags are bound as the strings "0" and "1". Open dialogs are reused as in
        // getGroupChatDialogs.
        DialogContent dialog;
        List<DialogContent> result = new ArrayList<DialogContent>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openReadableDB();

            String query = "select * from conf_dialogs where hidden = ? and continuable = ? and login = ? and tr = ?";

            cursor = DBManager.rawQuery(db, query, new String[]{Integer.toString(0), Integer.toString(1), ownerLogin, String.valueOf(transportType)});

            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("dialogID");
                int continuableIndex = cursor.getColumnIndex("continuable");
                int topicIndex = cursor.getColumnIndex("topic");
                int lastModifiedIndex = cursor.getColumnIndex("lastmodified");

                // getting participants
                ArrayList<ContactListElement> participants;

                while (cursor.moveToNext()) {
                    boolean oldDialog = false;

                    String conferenceID = cursor.getString(idIndex);
                    String dialogKey = DialogContent.generateDialogKey(transportType, ownerLogin, conferenceID);
                    if (DialogManager.isOpen(dialogKey)) {
                        dialog = DialogManager.getDialogByKey(dialogKey);
                        oldDialog = true;
                    } else {
                        dialog = new DialogContent(null, transportType, ownerLogin, conferenceID, "getNotHiddenGroupChats(" + ownerLogin + ", " + transportType + ")");
                        dialog.setContinuable(cursor.getInt(continuableIndex) == 1);
                        // hidden can be set to false without reading the column because the query
                        // only returns rows whose hidden is 0.
                        dialog.setHidden(false);
                    }

                    dialog.setConference(true);
                    dialog.setTopic(cursor.getString(topicIndex));
                    long lastModifiedMillis = cursor.getLong(lastModifiedIndex);
                    // Same forward-only rule as getGroupChatDialogs: an open dialog takes the
                    // stored time only when it is later than its own.
                    if (!oldDialog || dialog.getLastModified() < lastModifiedMillis) {
                        dialog.setLastModified(lastModifiedMillis);
                    }

                    participants = getParticipants(transportType, ownerLogin, conferenceID, db, false);
                    for (int i = 0, s = participants.size(); i < s; i++) {
                        ContactListElement cle = participants.get(i);
                        if (!IMplusApp.getContactList().contains(cle)) {
                            cle.setFromCL(false);
                            IMplusApp.getContactList().addElement(cle, true);
                        }

                        if (!dialog.hasUser(cle)) {
                            dialog.addUser(cle.getKey());
                            cle.addDialogToList(conferenceID, dialog);
                        }
                    }

                    if (!oldDialog) {
                        dialog.setModifided(false);
                    }

                    // No in-memory filter is applied here, unlike getGroupChatDialogs. Every row
                    // the query returns is added, including an open dialog whose in-memory hidden
                    // flag differs.
                    result.add(dialog);
                }
            }
        } catch (Exception e) {
            Logger.w("Error getNotHiddenDialogs(). ", e);
        } finally {
            if (cursor != null) cursor.close();
            DBManager.safeClose(db);
        }
        return result;
    }

    /**
     * Updates hidden field of a conference.
     */
    public void updateHiddenField(String conferenceID, char tr, String ownerLogin, boolean hidden) {

        ContentValues cv = new ContentValues();

        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();

            // Only the hidden column is updated; other columns keep their values. If no row
            // matches the key, nothing changes.
            cv.put("hidden", hidden ? 1 : 0);

            DBManager.update(db, "conf_dialogs", cv, "dialogID=? AND tr=? AND login=?", new String[]{conferenceID, String.valueOf(tr), ownerLogin});

        } catch (Exception e) {
            Logger.w("Error updateHiddenField(). ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Method drops rows of conference table and participants table which related with this conference
     */
    public void dropDialog(DialogContent dialog) {
        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            // The same key arguments are used for both deletes, so the dialog row and its
            // participant rows are removed by the same dialogID, tr and login.
            String[] whereArgs = {dialog.getDialogID(), String.valueOf(dialog.getTransport()), dialog.getLogin()};

            DBManager.delete(db, "conf_dialogs", "dialogID=? AND tr=? AND login=?", whereArgs);
            DBManager.delete(db, "conf_parts", "dialogID=? AND tr=? AND login=?", whereArgs);
        } catch (Exception e) {
            Logger.w("Drop dialog error :", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Method drops rows of conference table and participants table which related with current account
     *
     * @param login         - account login
     * @param transportType - transport type of account
     */
    public void dropAccount(String login, char transportType) {
        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            // "" + transportType gives the same one-character string as String.valueOf. The
            // argument order matches the clause, which here is "login=? AND tr=?", not the
            // tr-then-login order used elsewhere.
            String[] whereArgs = {login, "" + transportType};

            // Every dialog and participant row of the account is removed, whatever its dialogID.
            DBManager.delete(db, "conf_dialogs", "login=? AND tr=?", whereArgs);
            DBManager.delete(db, "conf_parts", "login=? AND tr=?", whereArgs);
        } catch (Exception e) {
            Logger.w("Drop account error :", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Replaces dialog ID. If a dialog with the new ID already exists, the old row is deleted.
     */
    public void replaceDialogId(DialogContent dialog, String oldDialogId, String newDialogId) {
        SQLiteDatabase db = null;
        Cursor cursorFirst = null;
        Cursor cursorSecond = null;

        try {
            db = DBManager.openWritableDB();

            // Records whether a row already exists under the new ID for the same transport and
            // login; this chooses between delete and rename below.
            boolean dialogWithNewIdFound = false;
            String query = "select * from conf_dialogs where dialogID = ? and tr = ? and login = ?";
            // The transport and login are the dialog's own and are shared by the old and new keys;
            // only the dialogID differs.
            String newTransport = Character.toString(dialog.getTransport());
            cursorFirst = DBManager.rawQuery(db, query, new String[]{newDialogId, newTransport, dialog.getLogin()});
            if (cursorFirst.getCount() > 0) {
                dialogWithNewIdFound = true;
            }

            // The old row is located by rowid so that the following delete or update touches only
            // that one conf_dialogs row.
            String findOldQuery = "select rowid from conf_dialogs where dialogID = ? and tr = ? and login = ?";
            cursorSecond = DBManager.rawQuery(db, findOldQuery, new String[]{oldDialogId, Character.toString(dialog.getTransport()), dialog.getLogin()});
            if (cursorSecond != null && cursorSecond.getCount() > 0) {

                cursorSecond.moveToFirst();
                // Column 0 is the only selected column, rowid. Only the first matching old row is
                // handled. When no old row exists, nothing is changed.
                String oldDialogRowId = cursorSecond.getString(0);

                // The dialog key (dialogID, tr, login) must stay unique. If a row already has the
                // new ID, the old row and its conf_parts rows are deleted instead of renamed.
                // Otherwise the conf_parts rows are moved to the new ID with the dialog row.
                String[] oldPartsArgs = {oldDialogId, newTransport, dialog.getLogin()};
                if (dialogWithNewIdFound) {
                    DBManager.delete(db, "conf_dialogs", "rowid=" + oldDialogRowId, null);
                    DBManager.delete(db, "conf_parts", "dialogID=? AND tr=? AND login=?", oldPartsArgs);
                } else {
                    String whereClause = "rowid=" + oldDialogRowId;
                    ContentValues cv = new ContentValues();
                    // Only dialogID changes. The same values rename the matching conf_parts rows,
                    // so participants follow the dialog to its new ID.
                    cv.put("dialogID", newDialogId);
                    DBManager.update(db, "conf_dialogs", cv, whereClause, null);
                    DBManager.update(db, "conf_parts", cv, "dialogID=? AND tr=? AND login=?", oldPartsArgs);
                }
            }
        } catch (Exception e) {
            Logger.w("DialogStore.replaceDialogID error", e);
        } finally {
            if (cursorSecond != null) cursorSecond.close();
            if (cursorFirst != null) cursorFirst.close();
            DBManager.safeClose(db);
        }
    }

}
