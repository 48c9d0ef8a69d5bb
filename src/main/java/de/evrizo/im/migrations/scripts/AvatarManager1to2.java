/*
 * Every stored account's avatar data is cleared in three phases. First, each account's row is
 * looked up by its login and transport id, and the row's path is collected. Then those rows are
 * deleted. Finally each collected file is deleted, along with the file at the path that
 * AvatarPathHelper.modifyFilePath(1, path) gives. Paths are gathered before the rows go because
 * the rows are their only source here. Each phase uses its own connection. Failures are logged per
 * account or per file, so other entries still proceed, and nothing is rethrown.
 */
package de.evrizo.im.migrations.scripts;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.migrations.IMigrationScript;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Removes the stored avatar records of all accounts and deletes their avatar files.
 */
public class AvatarManager1to2 implements IMigrationScript {

    @Override
    public void run() throws Exception {
        try {
            ArrayList<Hashtable<String, String>> accounts = TransportSettings.getInstance().loadAllAcounts();

            SQLiteDatabase db = null;
            Vector<String> modifiedFiles = new Vector<>();
            try {
                for (Hashtable<String, String> account : accounts) {
                    TransportDescriptor transport = new TransportDescriptor(account);
                    Cursor result = null;
                    try {
                        // A new connection is opened and closed for every account inside the loop.
                        // Only the first matching row is read, so an account with several rows
                        // contributes a single path.
                        db = DBManager.openWritableDB();
                        // The transport id is bound as its string form, matching the CHAR(1) tr
                        // column that version 1 created.
                        result = DBManager.rawQuery(db, "select * from avatars where id=? AND tr=?", new String[]{transport.getLogin(), String.valueOf(transport.getTrID())});
                        if (result.moveToFirst()) {
                            modifiedFiles.add(result.getString(result.getColumnIndex("path")));
                        }
                    } catch (Exception e) {
                        Logger.w("Error get avatar path for account", e);
                    } finally {
                        if (result != null) {
                            result.close();
                        }
                        DBManager.safeClose(db);
                    }

                }
                Logger.i("AvatarManager1to2 path to remove cnt " + modifiedFiles.size());
                try {
                    // One connection serves all the deletes. If one delete throws, the loop stops
                    // and the rows of later accounts stay in the table.
                    db = DBManager.openWritableDB();
                    for (Hashtable<String, String> account : accounts) {
                        TransportDescriptor transport = new TransportDescriptor(account);
                        // The values are quoted with sqlEscapeString because this statement is
                        // built by concatenation, not with bound arguments.
                        DBManager.execSQL(db, "delete from avatars where id = " + DatabaseUtils.sqlEscapeString(transport.getLogin())
                                + " and tr = " + DatabaseUtils.sqlEscapeString(String.valueOf(transport.getTrID())) + ";");
                    }
                } catch (Exception e) {
                    Logger.w("Error cleaning avatars tabl", e);
                } finally {
                    DBManager.safeClose(db);
                }
                if (modifiedFiles.size() > 0) {
                    for (String avatarPath : modifiedFiles) {
                        Logger.i("AvatarManager1to2 removing " + avatarPath);
                        try {
                            File f = new File(avatarPath);
                            if (f.exists()) {
                                f.delete();
                            }
                            // also remove the file at the modified path

                            avatarPath = AvatarPathHelper.modifyFilePath(1, avatarPath);
                            f = new File(avatarPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        } catch (Exception e) {
                            Logger.e("Error removing file : ");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("Error cleaning avatars", e);
            }
        } catch (Exception e) {
            Logger.e("Error cleaning avatars", e);
        }
    }

    @Override
    public int getDBVersion() {
        return 2;
    }
}
