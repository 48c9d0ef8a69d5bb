/*
 * Finds accounts registered on the device that the app has not configured yet and lets the user
 * pick one to set up. notAddedAccountsCount scans the system AccountManager and compares it with
 * the transport's configured accounts. It fills the shared notConfiguredAccounts list.
 * getDeviceGoogleAccounts, getDeviceAccountTypes and processDeviceAccountSelection only read that
 * list, so they return null or do nothing until the count has run once. As the scan is written,
 * only Yahoo sync accounts lacking a matching configured Yahoo account go into the list; Skype,
 * ICQ, Facebook and other types are logged and left out.
 */
package de.evrizo.im.util.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceAccountType;
import de.evrizo.im.model.DeviceAccountsTypesListAdapter;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.GtalkConfActivity;
import de.evrizo.im.newvisual.SkypeConfigurationActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeviceAccountsManager {

    /**
     * Rebuilt by each notAddedAccountsCount call; the selection dialog indexes it by the clicked
     * row, so it must not change while the dialog is open.
     */
    private ArrayList<Account> notConfiguredAccounts = null;
    /**
     * Taken from the application context when the singleton is built.
     */
    private AccountManager accountManager = null;

    private static volatile DeviceAccountsManager instance;

    /**
     * The constructor registers itself as the singleton, which is how getInstance gets the
     * instance without storing the result of new.
     */
    public DeviceAccountsManager() {
        instance = this;
        accountManager = AccountManager.get(IMplusApp.getInstance().getApplicationContext());
    }

    public static DeviceAccountsManager getInstance() {
        if(instance == null) {
            synchronized (DeviceAccountsManager.class) {
                if(instance == null) {
                    new DeviceAccountsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns number of device accounts (accounts on device) that are not added to the IM+
     */
    public int notAddedAccountsCount() {

        TransportManager tm = IMplusApp.getTransport();
        // Returns 0 without touching the cached list when either manager is missing or when
        // reading the accounts throws.
        if (tm == null || accountManager == null) {
            return 0;
        }
        Account[] deviceAccounts = null;
        try {
            deviceAccounts = accountManager.getAccounts();
        } catch (Throwable e) {
            Logger.d("DeviceAccountsManager getAccounts error", e);
            return 0;
        }

        ArrayList<Account> configuredAccounts = tm.getConfiguredAccounts();
        Account tmpAccount = null;

        // The same list object is reused and cleared, so entries from an earlier scan do not
        // linger.
        if (notConfiguredAccounts == null) {
            notConfiguredAccounts = new ArrayList<Account>();
        } else {
            notConfiguredAccounts.clear();
        }

        for (int i = 0; i < deviceAccounts.length; ++i) {
            tmpAccount = deviceAccounts[i];
            if (tmpAccount != null) {

                Logger.v("Device Account type : " + tmpAccount.type + ", name: " + tmpAccount.name);

                if (StringUtils.equalsIgnoreCase(tmpAccount.type,"com.skype.contacts.sync")) {
                    // skip Skype
                    continue;

                } else if (StringUtils.equalsIgnoreCase(tmpAccount.type, "com.yahoo.mobile.client.share.sync")) {

                    // yahoo account type is Y*

                    boolean existsYahoo = false;
                    Account acc = null;
                    // A device Yahoo account counts as configured when a configured account has
                    // the same name, ignoring case, and a type starting with 'Y'.
                    for (int j = 0; j < configuredAccounts.size(); ++j) {
                        acc = configuredAccounts.get(j);
                        if (acc != null
                                && (StringUtils.equalsIgnoreCase(tmpAccount.name, acc.name))
                                && ('Y' == acc.type.charAt(0))) {
                            existsYahoo = true;
                            break;
                        }
                    }
                    if (!existsYahoo) {
                        Logger.v(" - account do not exist in application, type: " + tmpAccount.type + ", name: " + tmpAccount.name);
                        // Stores a new Account with the same name and type, so the list never
                        // holds null.
                        notConfiguredAccounts.add(new Account(tmpAccount.name, tmpAccount.type));
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(tmpAccount.type, "com.icq.mobile.client")) {
                    Logger.d(" - skip ICQ account");
                } else if(StringUtils.equalsIgnoreCase(tmpAccount.type, "com.facebook.auth.login")){
                    Logger.d(" - skip FB account");
                } else {
                    Logger.v(" - account is not supported by IM+ , name: " + tmpAccount.name);
                }
            }
        }

        // notConfiguredAccounts is non-null by now, so this is simply its size.
        return (notConfiguredAccounts != null ? notConfiguredAccounts.size() : 0);
    }

    /**
     * Returns the names of the not configured Google accounts
     */
    public List<String> getDeviceGoogleAccounts() {

        // Null means no scan has run yet; an empty list means a scan found none.
        if (notConfiguredAccounts == null) {
            return null;
        }

        List<String> googleAccounts = new ArrayList<String>();
        Account tmpAccount = null;
        for (int j = 0; j < notConfiguredAccounts.size(); ++j) {
            tmpAccount = notConfiguredAccounts.get(j);
            // Matches the type "com.google" exactly and with case, unlike the case-insensitive
            // checks in the scan.
            if (tmpAccount != null && StringUtils.equals(tmpAccount.type, "com.google")) {
                googleAccounts.add(tmpAccount.name);
            }
        }
        return googleAccounts;
    }

    /**
     * Returns a list of non configured accounts for display in configuration
     */
    public List<DeviceAccountType> getDeviceAccountTypes(Activity a) {

        if (notConfiguredAccounts == null) {
            return null;
        }

        // Entries are built in list order, one per account, with the transport letter and icon
        // chosen from the account type.
        List<DeviceAccountType> dacl = new ArrayList<DeviceAccountType>(notConfiguredAccounts.size());
        Account tmpAccount = null;
        char tmpTR = 0;
        Drawable icon = null;
        for (int j = 0; j < notConfiguredAccounts.size(); ++j) {
            tmpAccount = notConfiguredAccounts.get(j);
            if (tmpAccount != null) {
                if (StringUtils.equals(tmpAccount.type, "com.skype.contacts.sync")) {
                    tmpTR = 'K';
                    icon = a.getResources().getDrawable(R.drawable.skype_onl);
                } else if (StringUtils.equals(tmpAccount.type, "com.yahoo.mobile.client.share.sync")) {
                    tmpTR = 'Y';
                    icon = a.getResources().getDrawable(R.drawable.yahoo_onl);
                } else if (StringUtils.equals(tmpAccount.type, "com.icq.mobile.client")) {
                    tmpTR = 'I';
                    icon = a.getResources().getDrawable(R.drawable.icq_onl);
                }

                dacl.add(new DeviceAccountType(tmpTR, tmpAccount.name, icon));
            }
        }

        return dacl;
    }

    /**
     * Lets the user pick one of the not configured device accounts
     * and opens its configuration screen
     */
    public void processDeviceAccountSelection(final Activity a){

        // Does nothing until a scan has filled the list.
        if (notConfiguredAccounts == null) {
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(a.getResources().getString(de.evrizo.R.string.select_account_to_configure));

        // Adapter rows follow the order of notConfiguredAccounts, which is why the click handler
        // can index that list by row.
        DeviceAccountsTypesListAdapter adapter = new DeviceAccountsTypesListAdapter(a, getDeviceAccountTypes(a));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                // item is the clicked row position.
                Account acc = notConfiguredAccounts.get(item);
                char tmpTR = 0;
                String trnametoconfigure = "";
                // Maps the account type to a transport letter and display name: "com.google" to
                // 'G', Skype to 'K', Yahoo to 'Y', ICQ to 'I'. Any other type keeps letter 0 and
                // an empty name.
                if (StringUtils.equals(acc.type, "com.google")) {
                    tmpTR = 'G';
                    trnametoconfigure = a.getResources().getString(de.evrizo.R.string.service_detailed_name_hangouts);
                } else if (StringUtils.equals(acc.type, "com.skype.contacts.sync")) {
                    tmpTR = 'K';
                    trnametoconfigure = a.getResources().getString(de.evrizo.R.string.service_detailed_name_skype);
                } else if (StringUtils.equals(acc.type, "com.yahoo.mobile.client.share.sync")) {
                    tmpTR = 'Y';
                    trnametoconfigure = a.getResources().getString(de.evrizo.R.string.service_detailed_name_yahoo);
                } else if(StringUtils.equals(acc.type, "com.icq.mobile.client")){ // ICQ code
                    tmpTR = 'I';
                    trnametoconfigure = a.getResources().getString(de.evrizo.R.string.service_detailed_name_icq);
                }

                Intent i = null;
                // Letter 'G' opens GtalkConfActivity; every other letter, including 0, opens
                // SkypeConfigurationActivity.
                if(tmpTR == 'G'){ // Hangouts accounts have their own configuration screen
                    i = new Intent(a, GtalkConfActivity.class);
                } else {
                    i = new Intent(a, SkypeConfigurationActivity.class);
                }
                // The extras carry the transport letter as a one-character string, its display
                // name and the account name as the login, with istrconnected set to false.
                i.putExtra("istrconnected", false);
                i.putExtra("trtoconfigure", String.valueOf(tmpTR));
                i.putExtra("trnametoconfigure", trnametoconfigure);
                i.putExtra("lgntoconfigure", acc.name);
                a.startActivity(i);

            }
        });
        // The dialog is shown at once, and the choice is handled later in onClick.
        AlertDialog alert = builder.create();
        alert.show();
    }
}
