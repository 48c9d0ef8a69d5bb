/*
 * Keeps saved status messages, each a status byte plus text, in the SQLite table "statuses"
 * through DBManager. The single instance creates the table when it is built; after that each
 * method opens its own connection and closes it in a finally block, so no connection is held
 * between calls. Failures are logged and end up as false, an empty list or no change, and are not
 * thrown to the caller.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.Logger;

import java.util.ArrayList;

public class StatusManager {

    private static StatusManager statusManager = null;

    public static int countBuiltInStatusesParam;
    public static int startposBuiltInStatusesParam;

    /**
     * The private constructor stores itself in the static field, so only the first call creates an
     * instance and runs table creation.
     */
    public static StatusManager getInstance() {
        // check if singleton is already initialized
        if (statusManager != null)
            return statusManager;
        else
            return new StatusManager();
    }

    private StatusManager() {
        statusManager = this;
        initStatusDB();
    }

    private void initStatusDB() {
        SQLiteDatabase db = null;
        String sql;

        try {
            db = DBManager.openWritableDB();

            // IF NOT EXISTS makes creation harmless on every start; errors here are swallowed.
            sql = "CREATE TABLE IF NOT EXISTS statuses (id INTEGER PRIMARY KEY, status INTEGER, text VARCHAR);";
            DBManager.execSQL(db, sql);
        } catch (Exception err) {

        } finally {
            DBManager.safeClose(db);
        }
    }

    public boolean storeStatus(StoredStatus status) {
        SQLiteDatabase db = null;
        StringBuilder insertSql = null;
        boolean ret = false;
        // A status of -1 marks "no status" and is never stored; the object's id is ignored, and
        // SQLite assigns the INTEGER PRIMARY KEY.
        if (status != null && status.getStatus() != -1) {
            try {
                db = DBManager.openWritableDB();

                insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append("statuses").append(" (status, text) VALUES (");
                // appendValueToSql escapes and quotes string values, and writes NULL for null
                // text.
                DatabaseUtils.appendValueToSql(insertSql, status.getStatus());
                insertSql.append(", ");
                DatabaseUtils.appendValueToSql(insertSql, status.getText());
                insertSql.append(")");
                DBManager.execSQL(db, insertSql.toString());
                ret = true;
            } catch (SQLException e) {
                Logger.w("store status Err-97. ", e);
            } finally {
                DBManager.safeClose(db);
            }
        }
        return ret;
    }

    public void updateStatus(long id, Byte status, String psm) {
        Logger.d("UpdateStatus: id=" + id + ", status=" + status + ", new psm=" + psm);
        // A null or -1 status does nothing.
        if (status == null || status.byteValue() == -1) {
            return;
        }
        ContentValues values;
        String where = "ID=?";
        String[] args = {Long.toString(id)};

        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            String query = "SELECT * FROM statuses WHERE " + where;
            c = DBManager.rawQuery(db, query, args);
            if (c != null && c.getCount() > 0) {
                values = new ContentValues();
                values.put("text", psm);
                values.put("status", Byte.toString(status));

                DBManager.update(db, "statuses", values, where, args);

                Logger.d("Successfully update in DB status with id " + id + " to new psm: " + psm);
            } else {
                // When no row has this id, the status is inserted as a new row with a generated
                // id, not under the id that was passed in.
                storeStatus(new StoredStatus(-1, status, psm));
            }
        } catch (SQLException e) {
            Logger.w("Update status DB exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(db);
        }
    }

    public ArrayList<StoredStatus> getStatusesFromDB() {
        String query = "SELECT * FROM statuses";
        ArrayList<StoredStatus> allStatusesArray = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DBManager.openReadableDB();
            c = DBManager.rawQuery(db, query, null);

            final int idInd = c.getColumnIndex("id");
            final int statusInd = c.getColumnIndex("status");
            final int psmInd = c.getColumnIndex("text");

            if (c != null) {
                while (c.moveToNext()) {
                    Long id = c.getLong(idInd);
                    // The stored integer is read as a short and cut down to a byte.
                    Short s = c.getShort(statusInd);
                    byte status = s.byteValue();
                    String text = c.getString(psmInd);
                    StoredStatus storedStatus = new StoredStatus(id, status, text);
                    allStatusesArray.add(storedStatus);
                }
            }
        } catch (Exception err) {
            Logger.w("get status Err-98. ", err);
        } finally {
            if (c != null) {
                c.close();
            }
            DBManager.safeClose(db);
        }

        return allStatusesArray;
    }

    public void removeStatus(long id) {
        // The id is a long, so concatenating it can only put digits and a minus sign into the SQL.
        String deleteStr = "DELETE FROM statuses where id=" + id;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            DBManager.execSQL(db, deleteStr);
        } catch (Exception e) {
            Logger.w("removeStatus Err-99", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    public void removeAllStatuses() {
        String deleteStr = "DELETE FROM statuses";
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            DBManager.execSQL(db, deleteStr);
        } catch (Exception e) {
            Logger.w("removeStatus Err-99", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    public void addDefaultStatus() {
        // The settings flag makes this run once per install; it is set even when an equal status
        // already exists.
        boolean defaultStatusHasAddedToDB = SettingsManager.getBooleanProperty("ADDDEFAULTSTATUS", false);
        if (!defaultStatusHasAddedToDB) {
            Logger.i("Add default status to DB");
            StoredStatus defaultStatus = new StoredStatus((byte) 1, "On Android with IM+");
            // The lookup uses StoredStatus.equals, which compares text and status but not id, so a
            // row the user saved with the same text is not added again.
            int index = getStatusesFromDB().indexOf(defaultStatus);
            if (index == -1) {
                storeStatus(defaultStatus);
            }
            SettingsManager.setBooleanProperty("ADDDEFAULTSTATUS", true);
        }
    }
}
