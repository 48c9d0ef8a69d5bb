/*
 * Keeps typed settings (int, long, boolean, String) in a SQLite table with key, type and value
 * text columns, and mirrors them in four in-memory caches, one per type. The constructor builds
 * one SingleTypeStorage per type, each with its own parser, and init must run before the getters
 * return stored values: it creates the table if missing and loads every row into the caches.
 * Getters read only the caches; putters update a cache first and then write the row, either
 * directly or through one static single-thread queue, depending on the constructor flag. Database
 * writes from every instance share one static lock, so each update-then-insert step runs alone.
 */
package de.evrizo.im.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.im.util.managers.DBManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * This class increasing system Preferences class for saving any information 
 * in application database and managing it.
 * 
 */
public class SqlLitePersistentDictionary {
    
    /**
     * The types which could be stored in this class.
     * For internal use only
     */
    private static final String INT_TYPE = int.class.getSimpleName();
    /**
     * These simple names ("int", "boolean", "String", "long") are written to the type column and
     * compared on load, so changing them leaves existing rows unmatched by any storage.
     */
    private static final String BOOLEAN_TYPE = boolean.class.getSimpleName();
    private static final String STRING_TYPE = String.class.getSimpleName();
    private static final String LONG_TYPE = long.class.getSimpleName();
    
    /**
     * Each storage holds only its own type, so a key put with putInt is not visible to getLong or
     * getString.
     */
    private SingleTypeStorage<Integer> intStorage;
    private SingleTypeStorage<Long> longStorage;
    private SingleTypeStorage<Boolean> booleanStorage;
    private SingleTypeStorage<String> stringStorage;
    private final String tableName;
    /**
     * Chosen once per instance; true sends every write of this instance to the shared queue
     * instead of the calling thread.
     */
    private final boolean asynchSave;
    
    /**
     * Static, so dictionaries on different tables also serialize their writes against each other.
     */
    private static final Object databaseWriteLocker = new Object();
    /** Asynchronous writes run one at a time, in the order they were made. */
    private static final ExecutorService asynchStoreQueue = Executors.newSingleThreadExecutor();

    /**
     * @param table in application database which should be used to store records
     * @param asyncStore is all wright operations in this instance should be asynchronous
     */
    public SqlLitePersistentDictionary(String table, boolean asyncStore) {
        // The name is concatenated into CREATE TABLE SQL, so an empty or null name is rejected
        // here.
        if (StringUtils.isEmpty(table)) {
            throw new NullPointerException();
        }
        tableName = table;
        asynchSave = asyncStore;
        // parseInt throws NumberFormatException on malformed text; both loaders catch it per row,
        // log it and skip the row.
        intStorage = new SingleTypeStorage<Integer>(new Serializer<Integer>() {
            public Integer parse(String strVal) throws NumberFormatException {
                return Integer.parseInt(strVal);
            }
        }, INT_TYPE);
        longStorage = new SingleTypeStorage<Long>(new Serializer<Long>() {
            public Long parse(String strVal) throws NumberFormatException {
                return Long.parseLong(strVal);
            }
        }, LONG_TYPE);
        // parseBoolean never throws: any text other than "true" in any case, including null,
        // becomes false.
        booleanStorage = new SingleTypeStorage<Boolean>(new Serializer<Boolean>() {
            public Boolean parse(String strVal) {
                return Boolean.parseBoolean(strVal);
            }
            
        }, BOOLEAN_TYPE);
        stringStorage = new SingleTypeStorage<String>(new Serializer<String>() {
            public String parse(String strVal) {
                return strVal;
            }
        }, STRING_TYPE);
    }

    /**
     * Initialisation after the object created
     * 1. Create table in data base for necessary (if not defined)
     * 2. read all the records in it and write them in storage
     */
    public synchronized void init() {
        if (!SQLUtils.existsTable(tableName)) {
            createTable(tableName);
        }
        // Runs even when the table was just created, which then leaves all caches empty.
        reInitCaches();
    }
    
    public void printAllDataToLog () {
        Logger.i("Printing all loaded (cached) values of SettingsManager");
        
        intStorage.logAllValues();
        longStorage.logAllValues();
        booleanStorage.logAllValues();
        stringStorage.logAllValues();
    }

    /**
     * serialize keeps null as null, so a null put stores a NULL value column rather than the text
     * "null".
     */
    private abstract class Serializer<T> {
        public abstract T parse(String strVal) throws NumberFormatException;
        
        public String serialize(T val) {
            if (val == null) {
                return null;
            }
            return val.toString();
        }
    }

    private class SingleTypeStorage<T> {
        private Map<String, T> cache;
        private Serializer<T> serializer;
        private String typeName;

        public SingleTypeStorage(Serializer<T> serializer, String strType) {
            this.cache = new HashMap<String, T>();
            if (serializer == null) {
                throw new IllegalArgumentException("parser");
            }
            if (StringUtils.isEmpty(strType)) {
                throw new IllegalArgumentException("strType");
            }
            // Only the four type names above are accepted, so every storage matches exactly one
            // type column value.
            if (!INT_TYPE.equals(strType)
                    && !BOOLEAN_TYPE.equals(strType)
                    && !STRING_TYPE.equals(strType)
                    && !LONG_TYPE.equals(strType)) {
                throw new IllegalArgumentException(
                        "strType should be one of defined in SqlLitePersistentDictionary types");
            }
            this.serializer = serializer;
            this.typeName = strType;
        }

        public void clear() {
            cache.clear();
        }

        /**
         * Check - this value had the right type for this storage,
         * if it is, add it to the cache
         *
         * @param strKey    key in the storage
         * @param strType   type of the value
         * @param strValue  String representation of the value
         * @throws NumberFormatException 
         */
        public void checkTypeAndAdd(String strKey, String strType, String strValue) throws NumberFormatException  {
            if (StringUtils.isEmpty(strKey)) {
                throw new IllegalArgumentException(strKey);
            }
            if (StringUtils.isEmpty(strType)) {
                throw new IllegalArgumentException(strKey);
            }
            // Rows of another type are ignored without error, which lets fillStorages offer each
            // row to all four storages and have just one keep it.
            if (typeName.equals(strType)) {
                cache.put(strKey, serializer.parse(strValue));
            }
        }

        /**
         * This method returns value for the input key from typed storage.
         * IMPORTANT: it will return null if the value is not found in storage!!!
         * @param strKey
         * @return 
         */
        public T getValue(String strKey) {
            if (StringUtils.isEmpty(strKey)) {
                throw new IllegalArgumentException("empty key");
            }

            // Null comes back both for a missing key and for a key whose stored value is null;
            // callers cannot tell them apart here.
            if (!cache.containsKey(strKey)) {
                return null;
            }
            return cache.get(strKey);
        }

        /**
         * Puts the value into the cache and stores it in the database
         * @param strKey
         * @param value
         */
        public void putValue(String strKey, T value) {
            if (StringUtils.isEmpty(strKey)) {
                throw new IllegalArgumentException("empty key");
            }
            // The cache changes before the write, so reads see the new value even if the database
            // write later fails and is only logged.
            cache.put(strKey, value);
            if (asynchSave) {
                storeValueInBaseAsynch(strKey, this.typeName, this.serializer.serialize(value));
            } else {
                storeValueInBase(strKey, this.typeName, this.serializer.serialize(value));
            }
        }

        public boolean containsKey(String strKey) {
            return cache.containsKey(strKey);
        }

        public void logAllValues() {
            for (Map.Entry<String, T> item : cache.entrySet()) {
                Logger.i("t: " + typeName + ", key: " + item.getKey() + ", val: " + item.getValue()); 
            }
        }
    }
    
    /**
     * Replaces all caches with the table's current rows; a failed open or query is only logged and
     * leaves the caches as they were.
     */
    public synchronized void reInitCaches() {
        Logger.d("reInitCaches()");
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, tableName, null), null);
            if (cursor != null) {
                fillStorages(cursor);
            } else {
                Logger.e("Unable to read IM+ settings from database");
            }
        } catch (Exception e) {
            Logger.w("Error get IM+ settings from database", e);
        } finally {
            // The finally block runs on every path, so both the database and the cursor are closed
            // after the caches are filled or the failure is logged.
            DBManager.safeClose(db);

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For certain set of keys
     * @param settingsCursor
     * @param keysSet
     */
    public synchronized void reInitCaches(Cursor settingsCursor, HashSet<String> keysSet) {
        // Imports selected rows from another cursor without clearing the caches, and each imported
        // value goes through putValue, so it is also written to this instance's table. keysSet
        // must not be null when the cursor has rows. Rows with an unknown type are skipped, and
        // the cursor is left open for the caller to close.
        String strKey, strType, strValue;
        if (settingsCursor != null) {
            int indexKey = settingsCursor.getColumnIndex("key");
            int indexType = settingsCursor.getColumnIndex("type");
            int indexValue = settingsCursor.getColumnIndex("value");
            while (settingsCursor.moveToNext()) {
                strKey = settingsCursor.getString(indexKey);
                strType = settingsCursor.getString(indexType);
                strValue = settingsCursor.getString(indexValue);
                // Token keys pass by prefix even when not listed: a row keyed "vk_accestoken_main"
                // is imported with an empty keysSet.
                if (keysSet.contains(strKey) || isTransportTokenKey(strKey)) {
                    Logger.d("Import settings. key: " + strKey);
                    try {
                        if (strType.equals(INT_TYPE)) {
                            intStorage.putValue(strKey, intStorage.serializer.parse(strValue));
                        } else if (strType.equals(BOOLEAN_TYPE)) {
                            booleanStorage.putValue(strKey, booleanStorage.serializer.parse(strValue));
                        } else if (strType.equals(LONG_TYPE)) {
                            longStorage.putValue(strKey, longStorage.serializer.parse(strValue));
                        } else if (strType.equals(STRING_TYPE)) {
                            // Strings need no parsing, so the raw column text is stored as is.
                            stringStorage.putValue(strKey, strValue);
                        }
                    } catch (NumberFormatException ex) {
                        Logger.w("Stored bad values: key=" + strKey + " type=" + strType + " value=" + strValue, ex);
                    }
                }
            }

        } else {
            Logger.e("Unable to read IM+ settings from cursor: " + settingsCursor);
        }
    }
    
    /**
     * Prefix match only; a null key throws NullPointerException, since the caller reached it
     * through keysSet.contains returning false.
     */
    private boolean isTransportTokenKey(String strKey) {
        return strKey.startsWith("FB_APPLICATION_KEY") ||
               strKey.startsWith("vk_accestoken") || 
               strKey.startsWith("gtalk_accestoken") ||
               strKey.startsWith("gtalk_refreshtoken") ||
               strKey.startsWith("skype_accestoken") ||
               strKey.startsWith("skype_refreshtoken");
    }

    /**
     * Clearing first means rows deleted from the table also disappear from the caches. A malformed
     * number, such as ("volume", "int", "abc"), throws inside intStorage; that one row is logged
     * and skipped while the loop goes on.
     */
    private void fillStorages(Cursor settingsCursor) {
        String strKey, strType, strValue;
        intStorage.clear();
        booleanStorage.clear();
        stringStorage.clear();
        longStorage.clear();
        int indexKey = settingsCursor.getColumnIndex("key");
        int indexType = settingsCursor.getColumnIndex("type");
        int indexValue = settingsCursor.getColumnIndex("value");
        while (settingsCursor.moveToNext()) {
            strKey = settingsCursor.getString(indexKey);
            strType = settingsCursor.getString(indexType);
            strValue = settingsCursor.getString(indexValue);
            try{
                intStorage.checkTypeAndAdd(strKey, strType, strValue);
                booleanStorage.checkTypeAndAdd(strKey, strType, strValue);
                stringStorage.checkTypeAndAdd(strKey, strType, strValue);
                longStorage.checkTypeAndAdd(strKey, strType, strValue);
            } catch (NumberFormatException ex) {
                Logger.w("Stored bad values: key=" + strKey + " type=" + strType + " value=" + strValue, ex);
            }
        }
    }

    /**
     * Reads only the cache, so before init, or after a failed load, the default comes back even
     * when the table has the key.
     */
    public int getInt(String key, int defaultValue) {
        Integer value = intStorage.getValue(key);
        if (value != null) {
            return value.intValue();
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Long value = longStorage.getValue(key);
        if (value != null) {
            return value.longValue();
        }
        return defaultValue;
    }
    
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = booleanStorage.getValue(key);
        if (value != null) {
            return value.booleanValue();
        }
        return defaultValue;
    }
    
    /**
     * An empty stored string counts as missing: a stored "" with default "x" returns "x".
     */
    public String getString(String key, String defaultValue) {
        String strValue = stringStorage.getValue(key);
        if (StringUtils.isEmpty(strValue)) {
            strValue = defaultValue;
        }
        return strValue;
    }
    
    /**
     * True for a key in any type storage, including a key whose cached value is null.
     */
    public boolean containsKey(String key) {
        return intStorage.containsKey(key)
                || longStorage.containsKey(key)
                || booleanStorage.containsKey(key)
                || stringStorage.containsKey(key);
    }
    
    /**
     * Puts are synchronized on the instance, but getters are not.
     */
    public synchronized void putInt(String key, int value) {
        intStorage.putValue(key, value);
    }
    
    public synchronized void putLong(String key, long value) {
        longStorage.putValue(key, value);
    }
    
    public synchronized void putBoolean(String key, boolean value) {
        booleanStorage.putValue(key, value);
    }
    
    public synchronized void putString(String key, String value) {
        stringStorage.putValue(key, value);
    }

    /**
     * The value is serialized before queuing, and the single thread runs writes one at a time in
     * call order, so the last put of a key is the last one written.
     */
    private void storeValueInBaseAsynch(final String key, final String type, final String value) {
        asynchStoreQueue.execute(new Runnable() {
           
            public void run() {
                storeValueInBase(key, type, value);
            }
        });
    }

    /**
     * Runs on the caller's thread or on the queue thread. The argument check sits outside the try,
     * so it throws rather than logging; putValue has already rejected empty keys, and type names
     * are never empty.
     */
    private void storeValueInBase(String key, String type, String value) {
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("unable to store empty values " +
                                                "key=" + key + " type=" + type + " value=" + value); 
        }
        
        ContentValues params = new ContentValues();
        params.put("type", type);
        params.put("value", value);
        
        SQLiteDatabase db = null;
        
        try {
            db = DBManager.openWritableDB();

            // Update and insert must happen under one lock; otherwise two writers of a new key
            // could both see zero updated rows and insert two rows.
            synchronized (SqlLitePersistentDictionary.databaseWriteLocker) {
                // try update
                int isUpdate = DBManager.update(db, tableName, params, "key=?", new String[] {key});
                // The table has no unique key, so duplicates can exist. If an update touches 2
                // rows, both are deleted, the count is reset to 0 and one fresh row is inserted
                // below.
                if (isUpdate > 1) {
                    // more then 1 records with key
                    DBManager.delete(db, tableName, "key=?", new String[] {key});
                    Logger.w("more then 1 record with key " + key);
                    isUpdate = 0;
                }
                // if failed, insert
                if (isUpdate == 0) {
                    // The key is only needed for insert; the update above matched on it through
                    // the where clause.
                    params.put("key", key);
                    DBManager.insert(db, tableName, null, params);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so the cache keeps the new value while the table may still
            // hold the old one.
            Logger.w("storing values error: ", ex);
        } finally {
            DBManager.safeClose(db);
        }
    }
    
    /**
     * Returns a cursor over the rows with this key, or null if the query failed. The database
     * handle is closed before returning, and the caller must close the cursor.
     */
    public Cursor getValueFromBaseCursor(String strKey) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("key", strKey);
        try {
            db = DBManager.openReadableDB();
            cursor = DBManager.rawQuery(db, SQLUtils.createQuery((byte) 0, tableName, params), null);    
        } catch (Exception ex) {
            Logger.w("getValueFromBase error: ", ex);
        } finally {
            DBManager.safeClose(db);
        }
        return cursor;
    }
    
    /**
     * All three columns are VARCHAR with no uniqueness constraint, which is why storeValueInBase
     * handles duplicate keys. Errors are logged, not thrown, so init goes on to load from a
     * possibly missing table.
     */
    private static void createTable(String tName) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            String tableQuery = "CREATE TABLE IF NOT EXISTS "
                    + tName + "(key VARCHAR, type VARCHAR, value VARCHAR)";
            Logger.i("Creating sqlite table: " + tName);
            DBManager.execSQL(db, tableQuery);
        } catch (Exception ex) {
            Logger.w("Create SqlLitePersistenDictionary table error: " + tName, ex);
        } finally {
            DBManager.safeClose(db);
        }
    }
}
