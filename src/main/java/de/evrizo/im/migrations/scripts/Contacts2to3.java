/*
 * Adds lastStatus INTEGER and psm VARCHAR columns to each contact table from
 * Contacts0to1.listTables, on a single writable connection. The table list is read before that
 * connection opens, and its size is taken once before the loop. A table that already has
 * lastStatus throws on the first ALTER, so psm is never attempted for that table.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.util.ArrayList;

public class Contacts2to3 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        ArrayList<String> tables = Contacts0to1.listTables();
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            int size = tables.size();
            for (int pos = 0; pos < size; pos++) {
                String CUR_TABLE = tables.get(pos);
                if (SQLUtils.existsTable(CUR_TABLE)) {
                    // The two columns are added one at a time; if adding psm fails, lastStatus
                    // stays added. Errors are logged, not thrown, and the remaining tables are
                    // still altered.
                    try {
                        DBManager.execSQL(db, "ALTER TABLE " + CUR_TABLE + " ADD COLUMN lastStatus INTEGER");
                        DBManager.execSQL(db, "ALTER TABLE " + CUR_TABLE + " ADD COLUMN psm VARCHAR");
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
        return 3;
    }
}
