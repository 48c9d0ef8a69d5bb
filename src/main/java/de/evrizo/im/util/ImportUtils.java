/*
 * Imports accounts, message history, dialog and conference tables, templates, statuses and
 * settings from a separate app, read through its content provider, into this app's own database
 * and managers. isLiteVersionWithAccountsAvailable decides whether to offer the import, and
 * importFromLiteVersion picks which managed dialog the activity shows. The import dialog's Yes
 * button starts a background thread that runs the import steps in a fixed order. Each step opens
 * and closes its own provider cursor and logs, rather than throws, its own exceptions. Only the
 * "importfromlitedone" setting is shared between runs, and it stops the offer once an import has
 * finished.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class ImportUtils {

    /**
     * Every provider read goes through here: the subpath picks the provider resource, and the
     * selection argument carries a table or migration name rather than a WHERE clause. The
     * resolver may return null, which every caller checks before use.
     */
    private static Cursor createLiteCursor(Activity activity, String subpath, String selection) {
        Uri contentUri = Uri.parse("content://de.evrizo.implusliteprovider.DataContentProvider/" + subpath);
        return activity.getContentResolver().query(contentUri, null, selection, null, null);
    }

    /**
     * Called once per imported data area with the schema version this app expects; any false
     * result keeps the import from being offered.
     */
    private static boolean checkVersions(Activity activity, String subpath, int marketVersion) {
        // Version check is disabled in this build; always reports a mismatch.
        if ("lite".equals("lite")) {
            return false;
        }
        boolean rv = false;
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "migrations", subpath);
                if (lCursor != null) {
                    lCursor.moveToNext();
                    int liteVersion = lCursor.getInt(1);
                    Logger.d("lite " + subpath + " version: " + liteVersion + ", market " + subpath + " version:" + marketVersion);
                    if (liteVersion == marketVersion) {
                        rv = true;
                    }
                }
            } catch (Exception ex) {
                String warning = "Exception when using DataContentProvider: check migration Versions: " + subpath;
                Logger.w(warning, ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
        return rv;
    }

    /**
     * Reads the blob in column 2 of the first "masterpassword" row and decodes it with the
     * platform default charset. The result is true only if the text starts with "true", so "true"
     * or "true;x" gives true, while "false", a null blob, no rows or any exception give false.
     */
    private static boolean checkMasterPassword(Activity activity) {
        boolean rv = false;
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "masterpassword", null);
                if (lCursor != null) {
                    if (lCursor.moveToNext()) {
                        byte[] obj = lCursor.getBlob(2);
                        if (obj != null) {
                            String isMasterPasswordUsing = new String(obj);
                            Logger.d("liteVersion using of Master password: " + isMasterPasswordUsing);
                            if (isMasterPasswordUsing.startsWith("true")) {
                                rv = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.w("Exception when using DataContentProvider: check using of MasterPassword", ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
        return rv;
    }

    /**
     * Asks the provider for the TRANSPORT_SETTINGS row count. The result of moveToNext is ignored,
     * so an empty cursor makes getInt throw; the exception is caught and the method returns false.
     */
    public static boolean hasLiteAccounts(Activity activity) {
        boolean rv = false;
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "get_count", "TRANSPORT_SETTINGS");
                if (lCursor != null) {
                    lCursor.moveToNext();
                    int accountsCount = lCursor.getInt(0);
                    if (accountsCount != 0) {
                        rv = true;
                    }
                }
            } catch (Exception ex) {
                String warning = "Exception when using DataContentProvider: check accounts count ";
                Logger.w(warning, ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
        return rv;
    }

    public static boolean isLiteVersionWithAccountsAvailable(Activity activity) {
        // Once an import has completed, the flag suppresses the offer permanently, without
        // querying the provider.
        if (SettingsManager.getBooleanProperty("importfromlitedone", false)) {
            return false;
        }
        boolean isAccountsCountMoreThanZero = hasLiteAccounts(activity);
        // The checks short-circuit left to right, so the version checks run only when accounts
        // exist. As checkVersions stands, the whole condition is false, and the method returns
        // false in every case.
        if (isAccountsCountMoreThanZero && checkVersions(activity, "Transport", 18) && checkVersions(activity, "Preferences", 1) && checkVersions(activity, "Dialogs", 2) && checkVersions(activity, "Conferences", 2)) {
            return true;
        }
        return false;
    }

    /**
     * A master password in the other app takes precedence over firstStart, so dialog 41 is shown
     * even on a first start. Otherwise 43 is used on a first start and 42 on later calls.
     */
    public static void importFromLiteVersion(Activity activity, boolean firstStart) {
        if (activity != null) {
            try {
                boolean isEnableMasterPassword = checkMasterPassword(activity);
                if (isEnableMasterPassword) {
                    activity.showDialog(41);
                } else if (firstStart) {
                    activity.showDialog(43);
                } else {
                    activity.showDialog(42);
                }
            } catch (Exception ex) {
                Logger.w("Exception when Disable master password dialog shown", ex);
            }
        }
    }

    /**
     * Offers only an OK button, which just closes the dialog; no import is started from here.
     */
    public static AlertDialog createDisableMasterPasswordDialog(final Activity activity) {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(activity, "Disable master password");
        builder.setMessage(IMplusApp.getInstance().getResources().getString(R.string.import_masterpassword_confirm)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.safeDialogCancel(dialog);
            }
        });
        return builder.create();
    }

    /**
     * Reuses the full import dialog, including its Yes and No handlers, and only swaps the message
     * text.
     */
    public static AlertDialog createFirstImportFromLiteDialog(Activity activity) {
        AlertDialog dialog = createImportFromLiteDialog(activity);
        dialog.setMessage(activity.getString(R.string.import_accounts_message_at_first_start));
        return dialog;
    }

    public static AlertDialog createImportFromLiteDialog(final Activity activity) {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(activity, "Import from lite");
        builder.setMessage(activity.getString(R.string.import_lite_confirm)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            // Written by the worker thread and read by the progress dialog's cancel listener, so
            // the summary from the last run survives until that listener runs.
            private String importedAccountsString = null;

            public void onClick(final DialogInterface dialog, int id) {
                if (activity != null) {
                    final SafeProgressDialog progress = new SafeProgressDialog(activity);
                    progress.setMessage(activity.getString(R.string.processing));
                    progress.show();
                    // The worker cancels the progress dialog in its finally block, so the import
                    // summary toast and the restart prompt come from this listener after the
                    // import ends, whether or not it failed.
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (importedAccountsString != null) {
                                String message = activity.getString(R.string.import_lite_accounts_imported, new Object[]{importedAccountsString});
                                Informer.showNormalToast(activity, null, message, 1, 80, 0, 0);
                            }
                            AlertDialog restartDialog = UIUtils.createEnforcementUIConfirmationDialog(activity, "Import from lite restart dialog");
                            if (restartDialog != null) {
                                restartDialog.show();
                            }
                        }
                    });
                    Thread worker = new Thread("import-from-lite") {
                        @Override
                        public void run() {
                            try {
                                ArrayList<String> importedAccounts = moveAccountsFromLiteVersion(activity);
                                int importedAccountsCount = importedAccounts.size();
                                // One or two accounts are named, and any other count is given as a
                                // number. For example, ["a@x", "b@y"] gives "a@x, b@y", five
                                // accounts give "5", and none gives "0".
                                if (importedAccountsCount <= 2 && importedAccountsCount != 0) {
                                    if (importedAccounts.size() > 0) {
                                        importedAccountsString = StringUtils.join(importedAccounts, ", ");
                                    }
                                } else {
                                    importedAccountsString = String.valueOf(importedAccounts.size());
                                }
                                // The order matters: accounts are imported before the message and
                                // conversation tables. Templates and statuses are the only tables
                                // passed true, so the createQuery statement runs on them before
                                // copying. Settings are loaded last.
                                importMessagesFromLiteVersion(activity);
                                importTableFromLiteVersion(activity, "persist_dialogs", false);
                                importTableFromLiteVersion(activity, "conf_dialogs", false);
                                importTableFromLiteVersion(activity, "conf_parts", false);
                                importTableFromLiteVersion(activity, "templates", true);
                                importTableFromLiteVersion(activity, "statuses", true);
                                importSettingsFromLiteVersion(activity);
                                // Every step above catches and logs its own exceptions, so this
                                // flag is set even when some tables or accounts failed to import.
                                SettingsManager.setBooleanProperty("importfromlitedone", true);
                            } catch (Exception ex) {
                                Logger.w("Exception when import account from lite version", ex);
                            } finally {
                                // Runs even when an exception escapes, so the progress dialog is
                                // always dismissed and the cancel listener always gets a chance to
                                // run.
                                UIUtils.safeDialogCancel(progress);
                            }
                        }
                    };
                    worker.start();
                }
                // The confirmation dialog is closed right away; the import keeps running on the
                // worker thread.
                UIUtils.safeDialogCancel(dialog);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UIUtils.safeDialogCancel(dialog);
            }
        });
        return builder.create();
    }

    /**
     * Copies each provider account row into TransportSettings and registers it with the transport
     * layer. It returns the login of each account that was accepted, so the list size is the
     * number of accounts imported.
     */
    public static ArrayList<String> moveAccountsFromLiteVersion(Activity activity) {
        ArrayList<String> result = new ArrayList<String>();
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "get_table", "TRANSPORT_SETTINGS");
                if (lCursor != null) {
                    int cc = lCursor.getColumnCount();
                    while (lCursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        Hashtable<String, String> transportSettings = new Hashtable<String, String>();
                        String transport = null;
                        String login = null;
                        for (int i = 0; i < cc; i++) {
                            String columnName = lCursor.getColumnName(i);
                            // The encrypted password, state and push columns are never copied, so
                            // imported accounts take their own values for these from
                            // addOrUpdateAccount.
                            if (!"encryptedpassword".equals(columnName) && !"state".equals(columnName) && !"isinpush".equals(columnName)) {
                                String value = lCursor.getString(i);
                                cv.put(columnName, value);
                                if (value != null) {
                                    // Null values go into the ContentValues but not into the
                                    // Hashtable, which cannot hold null values.
                                    transportSettings.put(columnName, value);
                                    if (columnName.equals("login")) {
                                        login = value;
                                    } else if (columnName.equals("tr")) {
                                        transport = value;
                                    }
                                }
                            }
                        }
                        // Accounts of transports 'K' and '8' are not imported
                        if (transport.charAt(0) == 'K' || transport.charAt(0) == '8') {
                            continue;
                        }
                        // Only when TransportSettings accepts the row is the account registered as
                        // a transport and its login counted. Rejected rows are logged and skipped
                        // without stopping the loop.
                        boolean tsResult = TransportSettings.getInstance().addOrUpdateAccount(cv, null);
                        if (tsResult) {
                            IMplusApp.getTransport().addNewTransport(transportSettings);
                            result.add(login);
                            Logger.d("imported accounts. tr: " + transport + ", login: " + login);
                        } else {
                            Logger.e("not imported accounts. tr: " + transport + ", login: " + login);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.w("Exception when using DataContentProvider: import accounts ", ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
        return result;
    }

    /**
     * SettingsManager reads the provider's whole settings_tbl cursor in one call; the cursor is
     * closed here afterwards.
     */
    public static void importSettingsFromLiteVersion(Activity activity) {
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "get_table", "settings_tbl");
                if (lCursor != null) {
                    SettingsManager.initFromCursor(lCursor);
                }
            } catch (Exception ex) {
                Logger.w("Exception when using DataContentProvider: import Settings ", ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
    }

    /**
     * Failures are logged with the table name and never reach the caller, so one bad table does
     * not stop the other import steps.
     */
    public static void importTableFromLiteVersion(Activity activity, String table, boolean dropFirst) {
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "get_table", table);
                insertDataToTableFromCursor(lCursor, table, dropFirst);
            } catch (Exception ex) {
                Logger.w("Exception when using DataContentProvider: import table=" + table, ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
    }

    /**
     * Copies every cursor row into the same-named local table, one insert per row, with each
     * column value read as a string. A failing insert is counted and skipped, so the other rows
     * are still copied. For example, 10 rows with 2 failures log "imported rows: 8, failed rows:
     * 2."
     */
    private static void insertDataToTableFromCursor(Cursor cursor, String table, boolean dropFirst) {
        SQLiteDatabase db = null;
        int importedRows = 0;
        int failedRows = 0;
        try {
            db = DBManager.openWritableDB();
            if (dropFirst) {
                // When dropFirst is set, the statement built by createQuery with code 1 runs on
                // the table before any rows are inserted.
                DBManager.execSQL(db, SQLUtils.createQuery((byte) 1, table, null));
            }
            // A null cursor still lets the createQuery step run, and then only the zero counts are
            // logged.
            if (cursor != null) {
                int cc = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    for (int i = 0; i < cc; i++) {
                        cv.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    try {
                        DBManager.insert(db, table, null, cv);
                        importedRows++;
                    } catch (Exception ex) {
                        failedRows++;
                    }
                }
            }
        } finally {
            // The database is closed and the counts are logged even when opening the database or
            // the createQuery statement throws; that exception then goes to
            // importTableFromLiteVersion, which logs it.
            DBManager.safeClose(db);
            Logger.d("Imported table: " + table + ". imported rows: " + importedRows + (failedRows > 0 ? ", failed rows: " + failedRows : "") + ".");
        }
    }

    /**
     * The provider lists the message table names in column 0. Each table is first created locally,
     * then copied without clearing, each through its own cursor and database handle.
     */
    public static void importMessagesFromLiteVersion(Activity activity) {
        if (activity != null) {
            Cursor lCursor = null;
            try {
                lCursor = createLiteCursor(activity, "message_tables", null);
                while (lCursor.moveToNext()) {
                    String table = lCursor.getString(0);
                    MessageManager.createMsgTable(table);
                    importTableFromLiteVersion(activity, table, false);
                }
            } catch (Exception ex) {
                Logger.w("Exception when using DataContentProvider: import messages", ex);
            } finally {
                if (lCursor != null) {
                    lCursor.close();
                }
            }
        }
    }
}
