/*
 * Keeps each account's contact list in its own SQLite table and decides when that table is
 * rewritten. The single instance runs table migrations, then registers a NetListener whose
 * callbacks turn network events into debounced work on a per-account StoreScheduler. That work is
 * either a full rewrite of the account's table plus its saved list hash, or only a hash save.
 * Single-column edits run on a separate thread that first cancels any pending full store and then
 * schedules it again. Reads turn table rows back into ContactListElement objects and record
 * non-offline keys in a shared static list until the first list end arrives.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang.StringUtils;

/**
 * CL storage manager. Contains SQL queries to DB.
 */

public class ContactListStore {
    /**
     * Created eagerly when the class loads, so the migrations and the listener registration in the
     * constructor run once, on first use of the class.
     */
    private static final ContactListStore instance = new ContactListStore(); // Self reference

    /**
     * Shared by every StoreScheduler because it belongs to the outer class. Each new
     * single-contact update joins the previous thread before starting, so updates from all
     * accounts run one at a time in call order.
     */
    private Thread updateContactThread;
   
    /**
     * Filled lazily by getStoreScheduler and looked up through TransportDescriptor equals and
     * hashCode. Nothing in this class removes entries, so each scheduler and its executor lives as
     * long as the store.
     */
    Map<TransportDescriptor, StoreScheduler> storeSchedulersMap = new Hashtable<TransportDescriptor, StoreScheduler>();
    
    private ContactListStore() {
    	// A migration failure is only logged and construction continues, so the listener below is
    	// still registered.
    	try {
            // migrate db tables
            // BeepContacts table
            IMplusApp.getMigrationHelper().execute(null, "BeepContacts", 2);
            // CL table
            IMplusApp.getMigrationHelper().execute(null, "Contacts", 4);
        } catch (Exception e) {
            Logger.e("Contacts migration error.", e);
        }
        // Instance field initializers run before the constructor body, so netListener is already
        // assigned here even though it is declared further down.
        IMplusApp.getTransport().addNetListener(netListener);
    }
    
    /**
     * Holds the store scheduling for one account: its own single-thread executor, the Future of
     * the latest full store, and two Runnables that are posted to IMplusApp.mHandler with a delay
     * and removed again before each new post.
     */
    private class StoreScheduler {
    	private TransportDescriptor trDescriptor;
    	private ExecutorService storeThread;
    	private Runnable storeTask;
    	private Runnable storeCleHashTask;
    	/**
    	 * Future of the most recently submitted full store. storeTask and the outer updateContact
    	 * both cancel it; it changes only when a submission succeeds.
    	 */
    	private Future storePending;
    	
    	public StoreScheduler(TransportDescriptor tr) {
    		// Both tasks read the transport ID, login and hash from this descriptor when they run,
    		// not when they are posted, so a delayed run stores the values current at that moment.
    		if (tr == null) throw  new NullPointerException("transportDescriptor");
    		this.trDescriptor = tr;
        	this.storeThread = Executors.newSingleThreadExecutor();
        	this.storeTask = new Runnable() {
        		   
                @Override
                public void run() {
                    // Cancelling drops a store that is still queued and interrupts one that is
                    // already running. With a single worker thread, the new submission starts only
                    // after the worker is free.
                    if (storePending != null)
                        storePending.cancel(true);
                    try {
                        storePending = storeThread.submit(new Runnable() {
                            @Override
                            public void run() {
                            	if (trDescriptor != null) {
                            		// The in-memory contact list is read inside the worker task. A
                            		// store delayed by the debounce therefore writes the latest
                            		// state, not the state at the time of the event that triggered
                            		// it.
                            		ArrayList<ContactListElement> cles = IMplusApp.getContactList().getContactLists(trDescriptor.getTrID(), trDescriptor.getLogin());
                            		Logger.d("storing contacts " + trDescriptor.getLogin()+ " " + cles.size() + " " + trDescriptor.getCleHash());
                            		storeContacts(cles, trDescriptor.getTrID(), trDescriptor.getLogin());
                            		// The hash is saved after the rows, in the same worker task.
                            		// storeContacts handles its own exceptions, so the hash save
                            		// runs after every store attempt.
                            		storeCleHash();
                            	} else Logger.e("trDescriptor is null");                     
                            }
                        });
                    } catch (RejectedExecutionException ex) {
                        // A rejected submission is only logged. storePending keeps its previous
                        // Future, which was just cancelled.
                        Logger.w("store contacts task rejected", ex);
                    }
                }
            };
            // Runs on the thread that IMplusApp.mHandler dispatches to, not on the executor, so a
            // hash-only save does not wait behind a full store.
            this.storeCleHashTask = new Runnable() {
                public void run() {
                    storeCleHash();
                }
            };
    	}
    	
        private void storeCleHash() {
        	
            // Uses the same account key that the listener uses for updatedLists, built from
            // transport ID and login.
            String accKey = TransportManager.getAccountKey(trDescriptor.getTrID(), trDescriptor.getLogin());
            Logger.i("Saving cleHash for accKey: " + accKey + ", newCleHash: " + trDescriptor.getCleHash());
            SettingsManager.setCleHash(accKey, trDescriptor.getCleHash());
        }

        /**
         * Called only from the synchronized outer updateContact, so the caller blocks until the
         * previous update thread has finished. The write itself happens off the calling thread.
         */
        public void updateContact(final String id, final ContentValues args) {
            if (updateContactThread != null) {
                try {
                    // An interrupt while waiting is ignored and the new thread starts anyway,
                    // possibly while the previous one is still running.
                    updateContactThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            updateContactThread = new Thread("update-contact") {
                @Override
                public void run() {
                    // A full store that is queued or running for this account is cancelled before
                    // the single-row update is written, and is scheduled again afterwards.
                    boolean storeCancelled = storePending != null && storePending.cancel(true);
                    try {
                    	// Writes one row by id. If the account has no table yet, nothing is
                    	// written.
                    	updateContactInDB(trDescriptor.getTrID(), trDescriptor.getLogin(), id, args);
                    } catch (RejectedExecutionException ex) {
                        Logger.w("update contact task rejected", ex);
                    }
                    // cancel returns true only if the store had not finished yet. Only then is a
                    // new full store posted, 2000 ms later. When nothing was pending or it had
                    // already completed, nothing is rescheduled.
                    if (storeCancelled)
                        postDelayedStoreCles();
                }
            };
            updateContactThread.start();
        }
        
        /**
         * Debounce: removing the posted task before posting again folds a burst of calls into a
         * single run. For example, calls at 0 s and 1.5 s give one store at 3.5 s.
         */
        public void postDelayedStoreCles() {
        	IMplusApp.mHandler.removeCallbacks(storeTask);
        	IMplusApp.mHandler.postDelayed(storeTask, 2000);
        }
        
        /**
         * Same 2000 ms debounce as above, but for the hash-only task, which has its own Runnable
         * and is cancelled independently.
         */
        public void postDelayedStoreCleHash() {
        	IMplusApp.mHandler.removeCallbacks(storeCleHashTask);
        	IMplusApp.mHandler.postDelayed(storeCleHashTask, 2000);
        }
    }

    /**
     * Turns network events into store requests. updatedLists remembers the accounts that received
     * contact-list elements since their last full-store trigger; a plain HashSet, with no locking.
     */
    private final NetListener netListener = new NetListener() {
    	
        private final HashSet<String> updatedLists = new HashSet<String>();

        public void contactListElementReceived(ContactListElement cle) {
            // Remember that clist updated for this account
            String accKey = TransportManager.getAccountKey(cle.getTransport(), cle.getLgn());
            // Only elements flagged as coming from the contact list mark the account; other
            // elements never trigger a full store.
            if (cle.isFromCL() && !updatedLists.contains(accKey)) {
                updatedLists.add(accKey);
            }
        }

        // A new hash after changed elements posts a full store, which also saves the hash. Without
        // changes, only the hash is saved. The mark is cleared so the next hash starts fresh.
        public void cleHashReceived(TransportDescriptor tr) {
            String accKey = TransportManager.getAccountKey(tr.getTrID(), tr.getLogin());
            StoreScheduler currStore = getStoreScheduler(tr);
            if (currStore == null) {
            	Logger.e("cleHashReceived unable to get StoreScheduler");
            	return;
            } 
            // If this hash arrives after the end marker has already posted a store and cleared the
            // mark, the else branch only saves the hash.
            if (updatedLists.contains(accKey)) {
            	currStore.postDelayedStoreCles();
                updatedLists.remove(accKey);
            } else {
                currStore.postDelayedStoreCleHash();
            }
        }
        
        // The end of a contact-list transfer posts a full store only for accounts marked since the
        // last trigger. Unmarked accounts are ignored here.
        public void contactListElementEndReceived(TransportDescriptor tr) {
            String accKey = TransportManager.getAccountKey(tr.getTrID(), tr.getLogin());
            if (updatedLists.contains(accKey)) {
                StoreScheduler currStore = getStoreScheduler(tr);
                if (currStore == null) {
                	Logger.e("cleHashReceived unable to get StoreScheduler");
            	    return;
                } 
                currStore.postDelayedStoreCles(); 
                updatedLists.remove(accKey);
            }
        }

		@Override
		public void statusChanged(TransportDescriptor tr, String contact,
				byte status, String statusName, String statusText,
				boolean isMobile) {
			if (tr == null) Logger.e("TransportDescriptor is null");
			else if (tr.getTrID() == 'B') {
				StoreScheduler currStore = getStoreScheduler(tr);
				if (currStore == null) {
					Logger.e("cleHashReceived unable to get StoreScheduler");
					return;
				}
				currStore.postDelayedStoreCles();
			}
		}
		
		// Dropping the mark on disconnect means elements received before the disconnect do not
		// cause a full store when the next hash arrives.
		@Override
        public void transportDisconnected(char transportID, String account) {
            // Forget pending clist update for this account
            String accKey = TransportManager.getAccountKey(transportID, account);
            if (updatedLists.contains(accKey)) {
                updatedLists.remove(accKey);
            }
        }

		@Override
		public void contactDeleted(char tr_id, String cle_id, String lgn) {
			removeContactFromDB(tr_id, cle_id, lgn);
		}

    };

    /**
     * Returns single instance of the class
     * 
     * @return ContactListStore
     */
    public static ContactListStore getInstance() {
        return instance;
    }

    /**
     * Online notification changing
     * 
     * @param cle
     * @param value
     */
    public void updateContactOnlineNotifType(final ContactListElement cle, final int value) {
        // The int is stored unchanged. When the list is read back, only 1 counts as enabled.
        ContentValues args = new ContentValues();
        args.put("onlineNotif", value); // Set online notification
        // value
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), args);
    }

    /**
     * Favorite option changing
     * 
     * @param cle
     * @param value
     */
    public void updateContactIsFavorite(final ContactListElement cle, final boolean value) {
        ContentValues args = new ContentValues();
        // Booleans are kept as 1 or 0; the reader treats any value other than 1 as false.
        args.put("isFavorite", value ? 1 : 0); // Set contact is fav
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), args);
    }

    /**
     * Stores the current status of contact
     * 
     * @param cle
     */
    public void updateContactStatus(ContactListElement cle) {
        // Stores the status byte as is. On reading, -1 is turned into 6 for non-'B' transports.
        final ContentValues args = new ContentValues();
        args.put("lastStatus", cle.getStatus()); // Set contact status
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), args);
    }

    /**
     * Update mood of contact
     * 
     * @param cle
     */
    public void updateContactPSM(ContactListElement cle) {
        // Only the mood column changes; the rest of the row keeps its values until the next full
        // store.
        final ContentValues args = new ContentValues();
        args.put("psm", cle.getPsm()); // Set contact mood
        updateContact(cle.getTransport(), cle.getLgn(), cle.getID(), args);
    }

    /**
     * Updates contact.
     * 
     * @param tr
     *            - transport id
     * @param lgn
     *            - login
     * @param id
     *            - contact id
     * @param args
     *            - arguments (columns) to update. Column name and Value.
     */
    public synchronized void updateContact(final char tr, final String lgn, final String id, final ContentValues args) {
        // An empty login or id is rejected like a null one, with a NullPointerException, before
        // any thread or scheduler is involved.
        if (StringUtils.isEmpty(lgn))
            throw new NullPointerException("lgn");
        if (StringUtils.isEmpty(id))
            throw new NullPointerException("id");
        if (null == args)
            throw new NullPointerException("args");
        // When no descriptor can be found, the error is logged inside getStoreScheduler and the
        // update is dropped silently.
        StoreScheduler currStore = getStoreScheduler(tr, lgn);
        if (currStore == null) return;
        currStore.updateContact(id, args);
    }

    /**
     * Scans existing keys for a matching transport ID and login first. Only when none matches does
     * it ask the transport for a descriptor, which then gets a new scheduler.
     */
    private StoreScheduler getStoreScheduler(char trId, String lgn) {
    	for (TransportDescriptor tr : storeSchedulersMap.keySet()) {
    		if ((tr.getTrID() == trId) && (tr.getLogin().equals(lgn))) {
    			return getStoreScheduler(tr);
    		}
    	}
    	TransportDescriptor tr = IMplusApp.getTransport().getDescriptor(trId, lgn);
		if (null != tr) {
			return getStoreScheduler(tr);
		} else {
			Logger.e("Transport descriptor is null " + trId + "  " + lgn);
		}
		return null;
    }
    
    private StoreScheduler getStoreScheduler(TransportDescriptor tr) {
    	// The descriptor is the map key and the scheduler's source of ID and login, so null is
    	// refused outright.
    	if (tr == null) throw new NullPointerException();
    	
    	// The check and the put share one lock, so two threads cannot both create a scheduler (and
    	// an executor) for the same descriptor. The get below reads from Hashtable, which is
    	// synchronized itself.
    	synchronized (storeSchedulersMap) {
    		if (!storeSchedulersMap.containsKey(tr)) storeSchedulersMap.put(tr, new StoreScheduler(tr));
    	}
    	
    	return storeSchedulersMap.get(tr);
    }
    
    /**
     * Creates BeepContacts table and its index.
     */
    public void createBeepTable() {
        SQLiteDatabase dataBase = null;
        try {
            dataBase = DBManager.openWritableDB();
            // ON CONFLICT REPLACE makes an insert with an existing id replace that row. This
            // schema has no lastStatus column, which is why storeContacts tolerates its absence
            // for 'B'.
            DBManager.execSQL(dataBase, "CREATE TABLE IF NOT EXISTS BeepContacts (id VARCHAR, name VARCHAR, groupId VARCHAR, psm VARCHAR, idInDeviceCLStore INTEGER, id2 VARCHAR, PRIMARY KEY (id) ON CONFLICT REPLACE);");
            Logger.i("Creating sqlite table: BeepContacts");
            DBManager.execSQL(dataBase, "CREATE INDEX IF NOT EXISTS BeepContacts_indx ON BeepContacts (id);");
            Logger.i("Creating sqlite index: BeepContacts_indx");
            // Set update table ok
            IMplusApp.getMigrationHelper().updateDbVersion("BeepContacts", 2);
        } catch (Exception exc) {
            Logger.e("Create beep contact list table error.", exc);
        } finally {
            DBManager.safeClose(dataBase);
        }

    }

    /**
     * Creates cl table if not exists
     * 
     * @param tr
     * @param lgn
     */
    public void createCLTableIfNotExists(char tr, String lgn) {
        // The existence check and the create are separate steps; the create still uses IF NOT
        // EXISTS, so a race between them does no harm.
        if (!SQLUtils.existsTable(getTableName(tr, lgn))) {
            createCLTable(tr, lgn);
        }
    }

    /**
     * 
     * @param tr
     *            transport
     * @param lgn
     *            login
     */
    public void createCLTable(char tr, String lgn) {
        SQLiteDatabase dataBase = null;
        // Transport 'B' always maps to the shared BeepContacts table, which createBeepTable
        // creates, so no per-account table is made for it.
        if (tr != 'B') {
            String tableName = getTableName(tr, lgn);
            try {
                dataBase = DBManager.openWritableDB();
                // Table names come only from getTableName, i.e. a "CL_" prefix plus digits, never
                // raw login text. An id that already exists replaces the old row.
                DBManager.execSQL(dataBase, "CREATE TABLE IF NOT EXISTS " + tableName + "(id VARCHAR, name VARCHAR, groupId VARCHAR, onlineNotif INTEGER, isFavorite INTEGER,lastStatus INTEGER, psm VARCHAR, isAutoOTREnable INTEGER, PRIMARY KEY (id) ON CONFLICT REPLACE );");
                DBManager.execSQL(dataBase, "CREATE INDEX IF NOT EXISTS " + tableName + "_indx ON " + tableName + " (id);");
            } catch (Exception exc) {
                Logger.w("Can't create table " + tableName + ", error: " + exc.toString());
            } finally {
                DBManager.safeClose(dataBase);
            }
        } else {
            Logger.i("Creating of CL table for BEEP is skipped, it should be created by default");
        }
    }

    /**
     * Creates contact list table name from tr
     * 
     * @param tr
     * @param lgn
     * @return
     */
    public static String getTableName(char tr, String lgn) {
        // Transport 'B' shares one fixed table. Other accounts get a name from the hash of
        // "tr;lgn", with a minus sign replaced by a leading underscore: hash 456 gives CL_456,
        // hash -123 gives CL__123.
        if (tr == 'B') {
            return "BeepContacts";
        } else {
            // generate table name by hash
            int keyCode = (tr + ";" + lgn).hashCode();
            String keyStr = String.valueOf(keyCode);
            keyStr = keyCode >= 0 ? keyStr : "_" + (keyCode *= -1);

            return "CL_" + keyStr;
        }

    }

    /**
     * Updates one row inside a transaction. First it adds any of five columns that tables made
     * with an older schema lack, so the update cannot fail because a column is missing.
     */
    private void updateContactInDB(char tr, String lgn, String id, ContentValues args) {
        String tableName = getTableName(tr, lgn);

        SQLiteDatabase db = null;
        DatabaseUtils.InsertHelper ih = null;
        try {
            db = DBManager.openWritableDB();

            // If the account has no table yet, the method does nothing; it never creates the table
            // or inserts a row.
            if (SQLUtils.existsTable(tableName)) {
                ih = new DatabaseUtils.InsertHelper(db, tableName);
                db.beginTransaction();
                // add columns missing in tables created by older versions
                try {
                    // InsertHelper.getColumnIndex throws when the column is absent, and that throw
                    // is what triggers the ALTER TABLE in the catch block.
                    ih.getColumnIndex("isFavorite");
                } catch (Throwable th) {
                    Logger.d("ContactListStore, updateContactInDB, column isFavorite is not present");
                    DBManager.execSQL(db, "ALTER TABLE " + tableName + " ADD COLUMN isFavorite INTEGER");
                }
                try {
                    ih.getColumnIndex("onlineNotif");
                } catch (Throwable th) {
                    Logger.d("ContactListStore, updateContactInDB, column onlineNotif is not present");
                    DBManager.execSQL(db, "ALTER TABLE " + tableName + " ADD COLUMN onlineNotif INTEGER");
                }
                try {
                    ih.getColumnIndex("lastStatus");
                } catch (Throwable th) {
                    Logger.d("ContactListStore, updateContactInDB, column lastStatus is not present");
                    DBManager.execSQL(db, "ALTER TABLE " + tableName + " ADD COLUMN lastStatus INTEGER");
                }
                try {
                    ih.getColumnIndex("psm");
                } catch (Throwable th) {
                    Logger.d("ContactListStore, updateContactInDB, column psm is not present");
                    DBManager.execSQL(db, "ALTER TABLE " + tableName + " ADD COLUMN psm VARCHAR");
                }
                try {
                    ih.getColumnIndex("isAutoOTREnable");
                } catch (Throwable th) {
                    Logger.d("ContactListStore, updateContactInDB, column isAutoOTREnable is not present");
                    DBManager.execSQL(db, "ALTER TABLE " + tableName + " ADD COLUMN isAutoOTREnable INTEGER");
                }

                // Matches on id only. An id that is not in the table changes zero rows, and no row
                // is added.
                DBManager.update(db, tableName, args, "id=?", new String[] { id });
                db.setTransactionSuccessful();
            }
        } catch (Exception exc) {
            Logger.e("Error in updateContactsInDB()", exc);
        } finally {
            if (null != ih) {
                ih.close();
            }
            // Runs even after an exception, so an open transaction is always ended before the
            // database is closed.
            DBManager.safeEndTransaction(db);
            DBManager.safeClose(db);
        }
    }

    /**
     * Store contacts list into DB.
     * 
     * @param dataToSave
     * @param tr
     * @param lgn
     */
    public void storeContacts(ArrayList<ContactListElement> dataToSave, char tr, String lgn) {
        // A null list throws here, outside the try, so the exception reaches the caller and
        // nothing is written.
        Logger.i("storeContacts: size = " + dataToSave.size());

        DatabaseUtils.InsertHelper ih = null;
        SQLiteDatabase dataBase = null;

        try {
            dataBase = DBManager.openWritableDB();
            dataBase.beginTransaction();

            String tableName = getTableName(tr, lgn);
            // All rows are deleted and then reinserted in the same transaction, so the table is
            // replaced as a whole. Contacts missing from dataToSave disappear from the table.
            DBManager.execSQL(dataBase, "DELETE FROM " + tableName);

            // create the helper using the table name
            ih = new DatabaseUtils.InsertHelper(dataBase, tableName);
            // put cles to DB
            for (ContactListElement st : dataToSave) {
                // Skip all contacts which not presents in contact list
                // (NO FROMCL)
                if (!st.isFromCL()) {
                    // Elements not flagged as coming from the contact list are never stored, so
                    // they are lost the next time the list is loaded from the database.
                    continue;
                }
                // initialize the values to insert
                ih.prepareForInsert();

                ih.bind(ih.getColumnIndex("id"), st.getID());
                ih.bind(ih.getColumnIndex("name"), st.getName());
                ih.bind(ih.getColumnIndex("groupId"), st.getGroupID());
                ih.bind(ih.getColumnIndex("psm"), st.getPsm());
                if (tr == 'B') {
                    // These columns exist only in the BeepContacts schema; binding them for other
                    // transports would fail because getColumnIndex throws for missing columns.
                    ih.bind(ih.getColumnIndex("idInDeviceCLStore"), st.getIdInDeviceCLStore());
                    ih.bind(ih.getColumnIndex("id2"), st.getID2());
                    try {
                        ih.bind(ih.getColumnIndex("lastStatus"), st.getStatus());
                    } catch (IllegalArgumentException ignored) {
                        // BeepContacts may have no lastStatus column; Beep status is not read back.
                    }
                } else {
                    ih.bind(ih.getColumnIndex("onlineNotif"), st.hasOnlineNotification() ? 1 : 0);
                    ih.bind(ih.getColumnIndex("isFavorite"), st.getIsFavorite() ? 1 : 0);
                    ih.bind(ih.getColumnIndex("lastStatus"), st.getStatus());
                    ih.bind(ih.getColumnIndex("isAutoOTREnable"), st.isAutoOTREnable() ? 1 : 0);
                }

                // -1 means this row failed. It is logged and the loop goes on, so one bad contact
                // does not roll back the others.
                if (ih.execute() == -1) {
                    Logger.w("Error occurred while storing contact cle: " + st.getKey() + "; tr: " + st.getTransport() + "; login: " + st.getLgn());
                }
            }
            dataBase.setTransactionSuccessful();
        } catch (Exception exc) {
            Logger.e("Error in storeContacts()", exc);
        } finally {
            if (null != ih) {
                ih.close();
            }
            DBManager.safeEndTransaction(dataBase);
            DBManager.safeClose(dataBase);
        }

    }

    /**
     * 
     * @param tr
     * @param lgn
     * @return
     */
    public int cleDBCount(char tr, String lgn) {
        // An empty filter counts every row in the account's table.
        return cleDBCount(tr, lgn, "");
    }

    public int cleDBCount(char tr, String lgn, String select) {
        int count = 0;
        String tableName = getTableName(tr, lgn);

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        try {
            db = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                // The filter is appended right after the table name, so it must begin with a
                // space, for example " WHERE isFavorite=1".
                stmt = DBManager.compileStatement(db, "SELECT COUNT(*) FROM " + tableName + select);
                if (null != stmt) {
                    count = (int) stmt.simpleQueryForLong();
                    stmt.close();
                }
            }
        } catch (Exception exc) {
            Logger.w("count CLE in DB error. DB: " + tableName, exc);
        } finally {
            DBManager.safeClose(db);
        }
        // Returns 0 both when the table does not exist and when the query fails, so a zero does
        // not tell these cases apart.
        return count;
    }

    /**
     * Creates contact list elements from DB.
     * 
     * @param tr
     * @param lgn
     * @return
     */
    public ArrayList<ContactListElement> getContactListElementsFromDB(char tr, String lgn) {
        String tableName = getTableName(tr, lgn);
        // Reads every row of the account's table, built with the same name rule that the writers
        // use.
        return getContactListElementsFromDB(tr, lgn, tableName, "SELECT * FROM " + tableName);
    }

    /**
     * Creates contact list elements from DB.
     * 
     * @param tr
     * @param lgn
     * @return
     */
    public ArrayList<ContactListElement> getContactListElementsFromDB(char tr, String lgn, String tableName, String query) {
        // Returns an empty list when the table does not exist, but null when reading fails.
        // Callers must handle both results.
        ArrayList<ContactListElement> resultList = new ArrayList<ContactListElement>();

        if (!SQLUtils.existsTable(tableName)) {
            return resultList;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(db, query, null);
            if (cursor != null) {
                // Columns that are missing get index -1. Optional columns are checked below; id,
                // name, groupId and, for non-'B' transports, lastStatus are read without a check.
                int idColumnIndex = cursor.getColumnIndex("id");
                int nameColumnIndex = cursor.getColumnIndex("name");
                int groupIdColumnIndex = cursor.getColumnIndex("groupId");
                int onlineNotifIndex = cursor.getColumnIndex("onlineNotif");
                int isFavIndex = cursor.getColumnIndex("isFavorite");
                int colLastStatusIndex = cursor.getColumnIndex("lastStatus");
                int psmColIdx = cursor.getColumnIndex("psm");
                // for beep transport
                int idILColumnIndex = cursor.getColumnIndex("idInDeviceCLStore");
                int id2ndex = cursor.getColumnIndex("id2");
                int isAutoOTREnableIdx = cursor.getColumnIndex("isAutoOTREnable");
                byte status;
                while (cursor.moveToNext()) {
                    String id = cursor.getString(idColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String groupId = cursor.getString(groupIdColumnIndex);

                    ContactListElement cle = new ContactListElement(tr, id, lgn, true);
                    cle.setName(name);
                    cle.setGroupID(groupId);
                    if (psmColIdx != -1) {
                        cle.setPsm(cursor.getString(psmColIdx));

                    }

                    if (tr == 'B') {
                        // Every Beep contact loads with status 1, whatever is stored in the row.
                        status = 1; // Force status for Beep
                    } else {
                        status = (byte) cursor.getInt(colLastStatusIndex);
                        // A stored -1 becomes 6, which addCleKey treats as offline, so such
                        // contacts are not listed as non-offline.
                        if (status == -1) {// treat as offline
                            status = 6;
                        }
                    }

                    // Records the key before the status is applied, using the same adjusted status
                    // value.
                    addCleKey(cle.getKey(), status);

                    cle.setStatus(status, false);

                    if (idILColumnIndex != -1) {
                        cle.setIdInDeviceCLStore(cursor.getInt(idILColumnIndex));
                    }

                    if (id2ndex != -1) {
                        cle.setID2(cursor.getString(id2ndex));
                    }

                    if (onlineNotifIndex != -1) {
                        cle.setHasOnlineNotification(cursor.getInt(onlineNotifIndex) == 1);
                    }

                    if (isFavIndex != -1) {
                        cle.setIsFavorite(cursor.getInt(isFavIndex) == 1);
                    }

                    if (isAutoOTREnableIdx != -1) {
                        cle.setAutoOTREnable(cursor.getInt(isAutoOTREnableIdx) == 1);
                    }

                    resultList.add(cle);
                }
            }
        } catch (Exception exc) {
            Logger.w("get CLE from DB Err-94. DB: " + tableName, exc);
            // One failing row discards the whole result and returns null, not the rows read so
            // far.
            resultList = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            DBManager.safeClose(db);
        }
        return resultList;
    }

    private void removeContactFromDB(char tr, String id, String lgn) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            // Deletes by id in the account's table. A missing id or table is only logged or has no
            // effect.
            DBManager.delete(db, getTableName(tr, lgn), "id=?", new String[] { id });
        } catch (Exception exc) {
            Logger.w("Rem Contact: ", exc);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Clears CL's db by renaming its table to the "_old" one.
     * 
     * @param tr
     * @param lgn
     */
    public void clear(char tr, String lgn) {
        // The previous "_old" copy is dropped, then the live table is renamed to take its place.
        // getContactListElementFromOldDB can still read it, while the live table is absent until
        // it is created again.
        String tableName = getTableName(tr, lgn);
        // drop table
        SQLUtils.dropTable(tableName + "_old");
        SQLUtils.renameTable(tableName, tableName + "_old");
    }

    /**
     * Clears BeepContacts db.
     */
    public void clearBeepTable() {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            // Removes every row but keeps the table and its index, unlike dropBeepTable.
            DBManager.execSQL(db, "DELETE FROM BeepContacts");
        } catch (Exception exc) {
            Logger.e("Can't clear BeepContacts", exc);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Drops BeepContacts table
     */
    public void dropBeepTable() {
        SQLUtils.dropTable("BeepContacts");
    }

    /**
     * Collects keys only until ContactList reports its first end. Keys with status 6 are skipped,
     * and repeated loads can add the same key twice, since the collection is a list.
     */
    private void addCleKey(String key, byte status) {
        if (!ContactList.isReceivedFirstEnd()) {
            if (status != 6) {
                cleWithNonOfflineStatuses.add(key);
            }
        }
    }

    /**
     * Static and unsynchronized; this class only ever adds to it, and getCleWithNonOfflineStatuses
     * returns the live list itself, not a copy.
     */
    private static final List<String> cleWithNonOfflineStatuses = new ArrayList<String>();

    public static List<String> getCleWithNonOfflineStatuses() {
        return cleWithNonOfflineStatuses;
    }

    /**
     * Creates contact list element from the old DB table.
     * 
     * @param tr
     * @param lgn
     * @param cleId
     * @return
     */
    public ContactListElement getContactListElementFromOldDB(char tr, String lgn, String cleId) {
        // Looks up one contact by id in the renamed "_old" table. Returns null when that table is
        // missing, no row matches, or reading fails.
        ContactListElement cle = null;

        String tableName = getTableName(tr, lgn);
        String oldTableName = tableName + "_old";

        if (!SQLUtils.existsTable(oldTableName)) {
            return null;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DBManager.openReadableDB();
            Hashtable<String, String> columnValue = new Hashtable<String, String>();

            columnValue.put("id", cleId);

            cursor = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, oldTableName, columnValue), null);
            if (cursor != null) {
                int idColumnIndex = cursor.getColumnIndex("id");
                int nameColumnIndex = cursor.getColumnIndex("name");
                int groupIdColumnIndex = cursor.getColumnIndex("groupId");
                int onlineNotifIndex = cursor.getColumnIndex("onlineNotif");
                int isFavIndex = cursor.getColumnIndex("isFavorite");
                int colLastStatusIndex = cursor.getColumnIndex("lastStatus");
                int psmColIdx = cursor.getColumnIndex("psm");
                // for beep transport
                int idILColumnIndex = cursor.getColumnIndex("idInDeviceCLStore");
                int id2ndex = cursor.getColumnIndex("id2");
                int isAutoOTREnableIdx = cursor.getColumnIndex("isAutoOTREnable");
                byte status;
                // Only the first matching row is used; the row is mapped exactly as in
                // getContactListElementsFromDB, including the forced status for 'B' and -1
                // becoming 6.
                if (cursor.moveToNext()) {
                    String id = cursor.getString(idColumnIndex);
                    String name = cursor.getString(nameColumnIndex);
                    String groupId = cursor.getString(groupIdColumnIndex);

                    cle = new ContactListElement(tr, id, lgn, true);
                    cle.setName(name);
                    cle.setGroupID(groupId);
                    if (psmColIdx != -1) {
                        cle.setPsm(cursor.getString(psmColIdx));

                    }

                    if (tr == 'B') {
                        status = 1; // Force status for Beep
                    } else {
                        status = (byte) cursor.getInt(colLastStatusIndex);
                        if (status == -1) {// treat as offline
                            status = 6;
                        }
                    }

                    addCleKey(cle.getKey(), status);

                    cle.setStatus(status, false);

                    if (idILColumnIndex != -1) {
                        cle.setIdInDeviceCLStore(cursor.getInt(idILColumnIndex));
                    }

                    if (id2ndex != -1) {
                        cle.setID2(cursor.getString(id2ndex));
                    }

                    if (onlineNotifIndex != -1) {
                        cle.setHasOnlineNotification(cursor.getInt(onlineNotifIndex) == 1);
                    }

                    if (isFavIndex != -1) {
                        cle.setIsFavorite(cursor.getInt(isFavIndex) == 1);
                    }

                    if (isAutoOTREnableIdx != -1) {
                        cle.setAutoOTREnable(cursor.getInt(isAutoOTREnableIdx) == 1);
                    }

                }
            }
        } catch (Exception exc) {
            Logger.w("get CLE from DB Err-94. DB: " + oldTableName, exc);
            cle = null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            DBManager.safeClose(db);
        }
        return cle;
    }
}
