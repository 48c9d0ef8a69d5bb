/*
 * Owns one process-wide SQLite database opened when the class loads and counts how many callers
 * currently hold it. It also wraps common SQLiteDatabase calls so they are skipped on a null or
 * closed handle and retried on SQLiteException. Callers pair openReadableDB or openWritableDB with
 * safeClose. finish relies on that counter reaching zero before closing, and waits up to about
 * fifteen seconds for it. The wrappers try an operation up to five times with a 100 ms pause after
 * each failure. When the handle is unusable they return a neutral value: a null cursor, 0 rows or
 * 0 as id. Both open methods hand out the same object, so readable and writable differ only in
 * intent.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

public class DBManager {

	/**
	 * Created eagerly, so the database is opened the first time DBManager is touched; the
	 * application instance must already exist by then.
	 */
	private static final DBManager instance = new DBManager();
	/**
	 * Stays null if opening fails in the constructor; the open methods then hand out null.
	 */
	private static SQLiteDatabase db;
	/**
	 * Handles given out and not yet passed to safeClose; finish reads it to decide whether closing
	 * is allowed.
	 */
	private static volatile int refCounter = 0;

	private DBManager() {
		try {
			Logger.d("Initializing database");
			db = IMplusApp.getInstance()
					.openOrCreateDatabase("IMPLUS_DB", Activity.MODE_PRIVATE, null);
		} catch (Exception e) {
			Logger.w("Exception when we try initializing database: ", e);
		}
	}

	public static DBManager getInstance() {
		return instance;
	}

	/**
	 * Each call must be matched by one safeClose, or finish waits and then leaves the database
	 * open.
	 */
	public static synchronized SQLiteDatabase openReadableDB() {
		refCounter++;
		return db;
	}

	public static synchronized SQLiteDatabase openWritableDB() {
		refCounter++;
		return db;
	}

	/**
	 * decrement counter of database usages, must be called always to finish counting
	 */
	public static synchronized void safeClose(SQLiteDatabase db) {
		// A null argument leaves the counter unchanged, so only a non-null handle lowers it.
		if (db != null)
			refCounter--;
	}

    /**
     * The wait runs outside the class lock so other threads can still call safeClose meanwhile; 20
     * checks at 750 ms each give at most 15 seconds.
     */
    public static void finish() {
        if (db == null) {
            Logger.d("method DBManager.finish() called while db is already NULL, returning");
            return;
        }
        if (refCounter > 0) {
            // wait at most 20 times, 15 seconds
            for (int i = 0; i < 20 && refCounter > 0; i++) {
                // now wait a bit
                try {
                    Logger.d("Wait database operations finished, refCounter: " + refCounter);
                    // Interruptions are swallowed, so the wait is not cut short by them.
                    Thread.sleep(750);
                } catch (InterruptedException e) {
                }
            }
        }
        // no luck waiting more
        synchronized (DBManager.class) {
        // Rechecked under the same lock the open methods use, so no handle can be given out
        // between this check and the close; if handles are still out, the database is left open.
        if (refCounter > 0) {
            Logger.w("Can't wait anymore to correctly finish() DBManager, leaving it as is, refCounter: " + refCounter);
            return;
        }

        // we can try now closeDB
        if (db != null) {
            Logger.d("Closing database, inTransaction: " + db.inTransaction());
            try {
            	db.close();
                // Nulling the field makes later open calls return null and a repeated finish
                // return early.
                db = null;
            } catch (Throwable ex) {
                Logger.e("Can't close database connection", ex);
            }
        }
        }
    }

    /**
     * do a safe execSQL call, use this instead of native ones
     */
    public static void execSQL(SQLiteDatabase db, String sql) {
		// Up to five attempts. A handle found closed logs the call stack and gives up at once. A
		// SQLiteException sleeps 100 ms and retries, and the failure on the fifth attempt (i == 4)
		// is rethrown.
		if (db != null && db.isOpen()) {
			  for(int i=0;i<5;i++) {
                  try {
                      if(db.isOpen()) {
                          db.execSQL(sql);
                          break;
                      }
						else {
                            Logger.e("db already closed execSQL: " + Utils.getCurrentCallStack());
                            break;
                      }
						  
                  } catch (SQLiteException ex) {
                      Logger.e("SQLiteException caught, sleep 100ms, retrying...", ex);
                      try {
                          Thread.sleep(100);
                      } catch (InterruptedException e2) {
                      }
                      if (i == 4) {
                          throw ex;
                      }
                  }
			  }
		}
	}

	/**
	 * do a safe rawQuery call, use this instead of native ones
	 */
	public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		// Returns null when the handle is null or closed, so callers must check before using the
		// cursor.
		Cursor ret = null;
		if (db != null && db.isOpen()) {
			for (int i = 0; i < 5; i++) {
				try {
                    if(db.isOpen()) {
                        ret = db.rawQuery(sql, selectionArgs);
                        break;
                    } else {
                        Logger.e("db already closed rawQuerry: " + Utils.getCurrentCallStack());
                        break;
                    }
				} catch (SQLiteException ex) {
					Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e2) {
					}
					if (i == 4) {
						throw ex;
					}
				}
			}
		}
		return ret;
	}

    /**
     * do a safe update call, use this instead of native ones
     */
    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns 0 when nothing ran, the same value as an update that matched no rows.
        int ret = 0;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.update(table, values, whereClause, whereArgs);
                        break;
                    } else {
                        Logger.e("db already closed update: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 4) {
                        throw ex;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * do a safe delete call, use this instead of native ones
     */
    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        int ret = 0;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.delete(table, whereClause, whereArgs);
                        break;
                    } else {
                        Logger.e("db already closed delete: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 4) {
                        throw ex;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * do a safe insert call, use this instead of native ones
     */
    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        // 0 here means the call never ran; SQLiteDatabase.insert itself reports an error as -1, so
        // the two cases can be told apart.
        long ret = 0;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.insert(table, nullColumnHack, values);
                        break;
                    } else {
                        Logger.e("db already closed insert: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 5) {
                        throw ex;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * do a safe replace call, use this instead of native ones
     */
    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long ret = 0;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.replace(table, nullColumnHack, values);
                        break;
                    } else {
                        Logger.e("db already closed replace: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 5) {
                        throw ex;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * do a safe insertOrThrow call, use this instead of native ones
     */
    public static long insertOrThrow(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        // insertOrThrow raises SQLiteConstraintException, a subclass of SQLiteException, on
        // constraint violations, so those are also retried before being rethrown.
        long ret = 0;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.insertOrThrow(table, nullColumnHack, values);
                        break;
                    } else {
                        Logger.e("db already closed insertOrThrow: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 4) {
                        throw ex;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * do a safe compileStatement call
     */
    public static SQLiteStatement compileStatement(SQLiteDatabase db, String sql) {
        // No retry here; the caller owns the returned statement and gets null when the handle is
        // unusable.
        if (db != null && db.isOpen()) {
            return db.compileStatement(sql);
        } else {
            return null;
        }
    }

    /**
     * do a safe query call
     */
    public static Cursor rawQuery(SQLiteDatabase db, String table, String[] colm, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Same retry scheme as the SQL-string rawQuery, but the query is built by
        // SQLiteDatabase.query from its parts.
        Cursor ret = null;
        if (db != null && db.isOpen()) {
            for (int i = 0; i < 5; i++) {
                try {
                    if(db.isOpen()) {
                        ret = db.query(table, colm, selection, selectionArgs, groupBy, having, orderBy);
                        break;
                    } else {
                        Logger.e("db already closed rawQuery: " + Utils.getCurrentCallStack());
                        break;
                    }
                } catch (SQLiteException ex) {
                    Logger.w("SQLiteException caught, sleep 100ms, retrying...", ex);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                    }
                    if (i == 4) {
                        throw ex;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * call this to prevent a crash if normal commit fails for some reason
     */
    public static void safeEndTransaction(SQLiteDatabase db) {
        // Ends only a transaction that is actually open; without a prior setTransactionSuccessful,
        // endTransaction rolls it back. Exceptions are logged rather than thrown, so cleanup in a
        // finally block cannot crash.
        try {
            if (db != null && db.inTransaction())
                db.endTransaction();
        } catch (Exception e) {
            Logger.e("Can't end transaction", e);
        }
    }

}
