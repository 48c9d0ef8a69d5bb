/*
 * Adds an isFavorite INTEGER column to each contact table from Contacts0to1.listTables, in the
 * same way Contacts0to1 added onlineNotif. It uses one writable connection, checks that each table
 * exists, and catches errors per table. A failed ALTER, such as on a table that already has the
 * column, therefore does not stop the others.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

/**
 * Adds favorite contact column
 */
public class Contacts1to2 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        ArrayList<String> tables = Contacts0to1.listTables();
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            for (int pos = 0; pos < tables.size(); pos++) {
                String CUR_TABLE = tables.get(pos);
                if (SQLUtils.existsTable(CUR_TABLE)) {
                    try {
                        DBManager.execSQL(db, "ALTER TABLE " + CUR_TABLE + " ADD COLUMN isFavorite INTEGER");
                    } catch (Exception e) {
                        Logger.w("contacts update error.", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("contacts update error.", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    @Override
    public int getDBVersion() {
        return 2;
    }


}
