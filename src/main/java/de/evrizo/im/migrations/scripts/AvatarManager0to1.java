/*
 * Avatar storage reaches version 1 here. The avatars table and its index on (id, tr) are created
 * if absent, and the table is then emptied, all on one writable connection that the finally block
 * closes. Database errors are logged and not rethrown, so removal of the avatar files still
 * starts. That removal runs on a separate thread started at the end, so run returns without
 * waiting for the files to be deleted.
 */
package de.evrizo.im.migrations.scripts;

import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;

/**
 * First migration. Create avatars table and clear avatars data
 */
public class AvatarManager0to1 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            // create avatar table
            DBManager.execSQL(db,
                    "CREATE TABLE IF NOT EXISTS avatars (id VARCHAR, tr CHAR(1), path TEXT, hash VARCHAR, storage BOOLEAN);");
            // create index
            DBManager.execSQL(db, "CREATE INDEX IF NOT EXISTS idx_multikey ON avatars (id, tr);");
            // clear avatar records
            DBManager.execSQL(db, "DELETE FROM avatars");
        } catch (Exception e) {
            Logger.e("Init Avatar DB Err-84. ", e);
        } finally {
            DBManager.safeClose(db);
        }

        // avatar files on disk are removed in the background
        Thread thread = new Thread("removing-avatar-files") {

            @Override
            public void run() {
                AvatarManager.removeAllAvatarsFromFilesystem();
            }
        };
        thread.start();
    }

    @Override
    public int getDBVersion() {
        return 1;
    }

}
