/*
 * Keeps OTR private keys in the OTR_USERSTATE_KEYS table so they outlast the process. The single
 * instance is built when the class is first loaded: it runs a migration step, then reads each
 * stored DSA key pair into the inherited privkeys map. When getPrivKey misses that map, the
 * superclass lookup runs, and any key it returns is written back by inserting or updating the row
 * for that account name and protocol. Database and key-decoding errors are logged, not thrown.
 */
package de.evrizo.im.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ca.uwaterloo.crysp.otr.Account;
import ca.uwaterloo.crysp.otr.OTRException;
import ca.uwaterloo.crysp.otr.PrivKey;
import ca.uwaterloo.crysp.otr.UserState;
import ca.uwaterloo.crysp.otr.crypt.KeyPair;
import ca.uwaterloo.crysp.otr.crypt.Provider;
import ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPrivateKey;
import ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPublicKey;
import ca.uwaterloo.crysp.otr.crypt.jca.JCAProvider;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

/**
 * Subclass of UserState that loads and stores its privkeys in DB, available as a singleton instance.
 */
public class StoreableOTRUserState extends UserState {

    /**
     * Eager initialization: the constructor's database work runs at class load, on whichever
     * thread first uses the class.
     */
    private static final StoreableOTRUserState instance = new StoreableOTRUserState(
        new JCAProvider());

    /**
     * Runs the migration step and loads private keys from database.
     */
    private StoreableOTRUserState(Provider p) {
        super(p);
        // The migration step is executed before loadKeys reads the table.
        IMplusApp.getMigrationHelper().execute(null, "StoreableOTRUserState", 1);
        loadKeys();
    }

    public static StoreableOTRUserState getInstance() {
        return instance;
    }

    @Override
    public PrivKey getPrivKey(Account account, boolean createIfNecessary) throws OTRException {
        // A key already in the map is returned without touching the database; only a miss goes on
        // to the superclass and then to the database write.
        PrivKey key = (PrivKey) privkeys.get(account);
        if (key == null) {
            key = super.getPrivKey(account, createIfNecessary);
            // Only a non-null key is written. The boolean result of updateKeyInDB is not checked,
            // so the key is returned even if the write failed.
            if (key != null) {
                updateKeyInDB(account, key);
            }
        }
        return key;
    }

    /**
     * Loads all stored private keys from the database.
     */
    private void loadKeys() {
        SQLiteDatabase readableDB = DBManager.openReadableDB();
        Cursor cursor = DBManager.rawQuery(readableDB, "SELECT * FROM OTR_USERSTATE_KEYS", null);
        // moveToFirst is false for an empty table, so nothing is loaded and the cursor is simply
        // closed.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // Keys are decoded as DSA: the public key from X.509 bytes and the private key
                // from PKCS#8 bytes, the formats updateKeyInDB writes.
                KeyFactory keyFactory = KeyFactory.getInstance("DSA");

                int accountNameColIndex = cursor.getColumnIndex("account_name");
                int protocolColIndex = cursor.getColumnIndex("protocol");
                int privKeyColIndex = cursor
                    .getColumnIndex("private_key");
                int pubKeyColIndex = cursor.getColumnIndex("public_key");

                do {
                    String accountName = cursor.getString(accountNameColIndex);
                    String protocol = cursor.getString(protocolColIndex);
                    byte[] pubEnc = cursor.getBlob(pubKeyColIndex);
                    PublicKey loadedPublic = keyFactory.generatePublic(new X509EncodedKeySpec(
                        pubEnc));
                    byte[] privEnc = cursor.getBlob(privKeyColIndex);
                    PrivateKey loadedPrivate = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(
                        privEnc));
                    KeyPair keyPair = new KeyPair(new JCADSAPrivateKey(
                        (DSAPrivateKey) loadedPrivate),
                        new JCADSAPublicKey((DSAPublicKey) loadedPublic));

                    // The map key is the account name and protocol pair, the same two columns
                    // updateKeyInDB matches on.
                    privkeys.put(new Account(accountName, protocol), new PrivKey(keyPair));
                } while (cursor.moveToNext());
            } catch (Exception e) {
                Logger.e("Error loading OTR private keys", e);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        DBManager.safeClose(readableDB);
    }

    /**
     * Updates keypair for given account and protocol.
     * 
     * @return <code>true</code> if information has been successfully updated
     *         in DB, <code>false</code> otherwise.
     */
    private boolean updateKeyInDB(Account account, PrivKey privKey) {
        boolean success = true;
        SQLiteDatabase writableDB = null;
        Cursor cursor = null;
        try {
            String accountName = account.getAccountName();
            String protocol = account.getProtocol();
            KeyPair keyPair = privKey.getKeyPair();
            // If the key pair does not hold the JCA key classes, the ClassCastException lands in
            // the catch and the method returns false.
            PrivateKey privateKey = ((JCADSAPrivateKey) keyPair.getPrivateKey()).getDSAPrivateKey();
            PublicKey publicKey = ((JCADSAPublicKey) keyPair.getPublicKey()).getDSAPublicKey();

            // For Java keys, getEncoded already yields X.509 bytes for public keys and PKCS#8
            // bytes for private keys; the spec wrappers return those same bytes, the form loadKeys
            // decodes.
            byte[] pubEnc = (new X509EncodedKeySpec(publicKey.getEncoded())).getEncoded();
            byte[] privEnc = (new PKCS8EncodedKeySpec(privateKey.getEncoded())).getEncoded();

            writableDB = DBManager.openWritableDB();
            // values carries only the two lookup columns for SQLUtils.createQuery, while fields
            // carries the whole row for the insert or update.
            Hashtable<String, String> values = new Hashtable<String, String>();
            values.put("account_name", accountName);
            values.put("protocol", protocol);
            ContentValues fields = new ContentValues();
            fields.put("account_name", accountName);
            fields.put("protocol", protocol);
            fields.put("private_key", privEnc);
            fields.put("public_key", pubEnc);

            String query = SQLUtils.createQuery((byte) 0, "OTR_USERSTATE_KEYS",
                values);
            cursor = DBManager.rawQuery(writableDB, query, null);
            // A null cursor or no matching row means insert; otherwise the existing row for this
            // account and protocol is overwritten.
            if (cursor == null || cursor.getCount() == 0) {
                DBManager.insertOrThrow(writableDB, "OTR_USERSTATE_KEYS", "", fields);
                Logger.d("New OTR private key added for: " + accountName + ", protocol: "
                    + protocol);
            } else {
                DBManager.update(writableDB, "OTR_USERSTATE_KEYS", fields,
                    "account_name=? AND protocol=?", new String[] { accountName, protocol });
                Logger.d("OTR private key updated for: " + accountName + ", protocol: "
                    + protocol);
            }
        } catch (Exception e) {
            success = false;
            Logger.e("Error updating OTR private key", e);
        } finally {
            // The cursor and database are closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
            DBManager.safeClose(writableDB);
        }
        return success;
    }
}
