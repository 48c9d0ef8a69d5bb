/*
 * Conference storage reaches version 1 here. If the old CONFERENCE_DIALOGS table exists, it and
 * CONFERENCE_PARTC are dropped and the new conf_dialogs and conf_parts tables are created.
 * Otherwise the new tables are created only when conf_dialogs is missing. Both helpers log their
 * errors and never throw.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

/**
 * Creates the conference tables, replacing the old ones if present.
 */
public class Conferences0to1 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        if (SQLUtils.existsTable("CONFERENCE_DIALOGS")) {
            updateOldConfTable();
        } else if (!SQLUtils.existsTable("conf_dialogs")) {
            createConfTables();
        }
    }

    private void updateOldConfTable() {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            SQLUtils.dropTable("CONFERENCE_DIALOGS", db);
            SQLUtils.dropTable("CONFERENCE_PARTC", db);
            // createConfTables opens its own writable connection while this one is still open. If
            // either drop throws, the new tables are not created on this path.
            createConfTables();
        } catch (Exception e) {
            Logger.w("ConferenceStore update old tables error. DB: conf_dialogs", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    private void createConfTables() {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            Logger.i("Creating sqlite table: conf_dialogs");
            DBManager.execSQL(db, "CREATE TABLE IF NOT EXISTS conf_dialogs (" +
                    "dialogID VARCHAR, continuable BOOLEAN, hidden NUMERIC DEFAULT 0, topic VARCHAR DEFAULT '',login VARCHAR,tr VARCHAR" +
                    ")");
            Logger.i("Creating sqlite table: conf_parts");
            // With the composite primary key and ON CONFLICT REPLACE, inserting a participant with
            // the same dialogID, tr, login and contact_id replaces the old row instead of failing.
            DBManager.execSQL(db, "CREATE TABLE IF NOT EXISTS conf_parts ( dialogID VARCHAR, " +
                    "tr VARCHAR, login VARCHAR, contact_id VARCHAR, " +
                    "PRIMARY KEY (dialogID, tr, login, contact_id) ON CONFLICT REPLACE)");
        } catch (Exception e) {
            Logger.w("ConferenceStore create tables error. DB: conf_dialogs", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    @Override
    public int getDBVersion() {
        return 1;
    }
}
