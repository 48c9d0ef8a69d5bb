package de.evrizo.im.net;

import android.accounts.Account;
import android.content.res.Resources;
import android.os.Bundle;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.utils.Base64;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Manages the configured accounts and sends the protocol commands for them to the server.
 */
public class TransportManager {
    /**
     * Static, so one queue is shared by every TransportManager instance. Queued commands are sent
     * only when sendDelayedTasks runs.
     */
    private static final Vector<String> delayedTasks = new Vector<String>();

    public enum TransportTypingMode {None, WithStop, WithoutStop}

    private Map<Character, TransportTypingMode> trSupportTypingMode = new Hashtable<>();

    private Vector<NetListener> listeners = new Vector<>();

    private boolean startedByPush;

    private boolean mBeepAccountExist;


    // contains current statuses of transports, keyed by account key
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<>();


    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<>();


    private Poster poster = null;

    private int connectionLastChange = 0;

    private synchronized void addToDelayedTasks(String command) {
        delayedTasks.add(command);
    }

    /**
     * Sends in the order the commands were queued, then empties the queue. The clear comes after
     * the loop so no entry is dropped mid-iteration. Holding the same lock as addToDelayedTasks
     * keeps new entries from slipping in between the loop and the clear.
     */
    private synchronized void sendDelayedTasks() {
        for (int i = 0; i < delayedTasks.size(); i++) {
            sendSafeRequest(delayedTasks.get(i));
        }
        delayedTasks.clear();
    }

    public void kickXMPPConferenceRoom(char tr, String lgn, String id, String dlgid) {
        final StringBuilder buff = new StringBuilder(200).append("Chat")
                .append(" action(").append("kick").append(')')
                .append(" tr(").append(tr).append(')')
                .append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')')
                .append(" id(").append(ProtocolCommand.escape(id)).append(')')
                .append(" dlgid(").append(ProtocolCommand.escape(dlgid)).append(')');
        sendSafeRequest(buff.toString());
    }

    public void discoverXMPPConferenceRooms(char tr, String lgn, String hostname, String filter, int offset) {
        final StringBuilder buff = new StringBuilder(200).append("Chat")
                .append(" action(").append("discover").append(')')
                .append(" tr(").append(tr).append(')')
                .append(" lgn(").append(ProtocolCommand.escape(lgn)).append(')');
        if (StringUtils.isNotEmpty(hostname)) {
            buff.append(" host(").append(ProtocolCommand.escape(hostname)).append(')');
        }
        // extOpts carries &-joined key=value pairs. Each optional pair ends with '&' so limit
        // always closes the list. For example, filter "chat" with offset 100 gives
        // extOpts(nameFilter=chat&offset=100&limit=200).
        buff.append(" extOpts(");
        // The filter is URL-encoded rather than protocol-escaped because it sits inside the
        // query-style extOpts value.
        if (StringUtils.isNotEmpty(filter)) {
            buff.append("nameFilter").append("=").append(URLEncoder.encode(filter)).append("&");
        }
        if (offset != 0) {
            buff.append("offset=").append(offset).append("&");
        }
        // limit is offset plus 100, an end position rather than a page size: offset 0 gives
        // limit=100, offset 300 gives limit=400. A zero offset is left out of the command
        // altogether.
        buff.append("limit=").append(offset + 100).append(")");
        sendSafeRequest(buff.toString());
    }

    public void sendDelContact(ContactListElement cle, boolean deleteFromCL) {
        try {
            // The userOnline feature is switched off before the contact is removed, and only for
            // contacts that have it on.
            if (cle != null && cle.hasOnlineNotification()) {
                sendFeaturesForContact(false, cle.getTransport(), cle.getLgn(), cle.getID());
            }
            String command = "Rem" + " tr(" + cle.getTransport() + ")"
                    + " lgn(" + ProtocolCommand.escape(cle.getLgn()) + ")"
                    + " id(" + ProtocolCommand.escape(cle.getID()) + ")" + " ";
            // remFromAddrBook is added only for transport 'Y' and only when deleteFromCL is set,
            // so the value sent there is always true.
            if (cle.getTransport() == 'Y' && deleteFromCL) {
                command += "remFromAddrBook" + "(" + deleteFromCL + ")";
            }
            sendSafeRequest(command);
        } catch (Exception e) {
            Logger.e("Error sendDelContact()", e);
        }
    }

    public void sendRenameContact(ContactListElement cle, String name) {
        if (cle != null) {

            String command = "Ren" + " tr(" + cle.getTransport() + ")" + " id(" + ProtocolCommand.escape(cle.getID()) + ")" +
                    " lgn(" + ProtocolCommand.escape(cle.getLgn()) + ")" + " nick(" + ProtocolCommand.escape(name) + ")";

            sendSafeRequest(command);
        }
    }

    /**
     * Answers an authorization request of a contact.
     *
     * @param lgn the contact who asked for authorization
     * @param id login of the own account (your ICQ number or mail, for example)
     * @param tr transport id
     * @param auth whether the authorization is granted
     */
    public void sendAuthResponse(String lgn, String id, char tr, boolean auth) {
        // Field names are crossed against the parameter names: the contact given as lgn goes out
        // in id(...), and the own login given as id goes out in lgn(...).
        String command = "ARes"
                + " tr"
                + "(" + tr + ")"
                + " id"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(id) + ")"
                + " auth"
                + "(" + auth + ")";
        sendSafeRequest(command);
    }

    public void sendFeaturesForContact(boolean on, char tr, String lgn, String id) {
        String command = "Feature"
                + " name"
                + "(" + "userOnline" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " id"
                + "(" + ProtocolCommand.escape(id) + ")"
                + (on ? " extOpts(mode=always)" : "");
        sendSafeRequest(command);
    }

    public void sendFeaturesForHistory(boolean on, char tr, String lgn) {
        String command = "Feature"
                + " name"
                + "(" + "history" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " ";
        sendSafeRequest(command);
    }

    public void sendFeatureForSkypeOauth(boolean on, char tr, String lgn) {
        String command = "Feature"
                + " name"
                + "(" + "oauth" + ")"
                + " on"
                + "(" + (on ? "true" : "false") + ")"
                + " tr"
                + "(" + tr + ")"
                + " lgn"
                + "(" + ProtocolCommand.escape(lgn) + ")"
                + " ";
        sendSafeRequest(command);
    }

    private void sendFeatureOpts() {
        // Feature options are sent in this order: SimpleAlert, typing notifications, gtalkOAuth
        // (for transport 'G' only), then otr.
        sendSafeRequest("Feature" + " name"
                + "(" + "SimpleAlert" + ")" + " on" + "(true)");
        sendTypingNotifRequest();
        sendSafeRequest("Feature" +
                " tr" + "(" + 'G' + ")" +
                " name" + "(" + "gtalkOAuth" + ")" +
                " on" + "(true)" +
                " extOpts" + "(client=true)");
        sendSafeRequest("Feature" + " name"
                + "(" + "otr" + ")" + " on" + "(true)");
    }

    private void sendTypingNotifRequest() {
        // Sends the current setting in both directions, so calling it again after the setting
        // changes also turns typing notifications off.
        sendSafeRequest("Feature" + " name" + "("
                + "typingNotif" + ")" + " on" + "("
                + SettingsManager.isTypingNotificationsEnabled() + ")");

    }

    private void sendAvatarOpts() {
        sendSafeRequest("AvatarOpt" + " " +
                "width" + "(" + AvatarManager.AVATAR_W_H_BIG
                + ") " + "height" + "(" + AvatarManager.AVATAR_W_H_BIG
                + ") " + "format" + "(" + "png"
                + ") " + "enable" + "(" + "true"
                + ")" + " " + "useBigAvatar" + "(true)");
    }

    /**
     * Send MODE command to server
     */
    public void sendModeOpts() {
        sendModeOpts(false);
    }

    public void sendModeOpts(boolean resume) {
        StringBuilder buff = new StringBuilder();
        buff.append("Mode")
                .append(" ").append("msgAck")
                .append("(").append("true")
                .append(")").append(" ").append("pltime")
                .append("(");
        buff.append(152).append(")");

        buff.append(" ").append("ignoreNonCLMsg").append("(")
                .append(SettingsManager.isBlockOutsideCLMessagesEnabled()).append(")");

        final String base64DevToken = Base64.encodeToString(SettingsManager.getDevicePushToken().getBytes(), 2);
        // A resumed session, push being disabled, or an empty encoded token all fall back to
        // onDisconnect(close) with an empty devToken. Only otherwise are the alwaysOn push options
        // sent.
        if (resume || !SettingsManager.isPushEnabled() || StringUtils.isEmpty(base64DevToken)) {
            buff.append(" ").append("onDisconnect").append("(").append("close")
                    .append(") ").append("devToken").append("()");

        } else {
            buff.append(" ").append("onDisconnect").append("(").append("alwaysOn")
                    .append(")").append(" ").append("devToken").append("(").append(base64DevToken).append(")")
                    .append(" ").append("alwaysOnTTL").append("(").append(SettingsManager.getPushTimeout()).append(")")
                    .append(" ").append("pushEndNotif").append("(").append(SettingsManager.isPushExpiryEnabled()).append(")")
                    .append(" ").append("pushIfManyLocations").append("(").append(SettingsManager.isPushOtherLocationsEnabled()).append(")");
            // autoReply is always sent in push mode. Empty parentheses are sent when the
            // auto-reply is disabled.
            String autoreplyText = "";
            if (SettingsManager.isPushAutoreplyEnabled()) {
                autoreplyText = ProtocolCommand.escape(SettingsManager.getPushAutoreplyText());
            }
            buff.append(" ").append("autoReply").append("(").append(autoreplyText).append(")");

            // Disabled auto-away sends -1 with an empty message; enabled sends 0 with the escaped
            // push auto-away text.
            String autoAwayTimeStr = "-1";
            String autoawayTextStr = "";
            if (SettingsManager.isAutoAwayEnabled()) {
                autoAwayTimeStr = "0";
                autoawayTextStr = ProtocolCommand.escape(SettingsManager.getPushAutoawayText());
            }
            buff.append(" ").append("autoAway").append("(").append(autoAwayTimeStr).append(")");
            buff.append(" ").append("autoAwayMsg").append("(").append(autoawayTextStr).append(")");
        }
        // Set locale up to server.
        Locale loc = Locale.getDefault();
        // Locale.toString gives the language and country joined by '_', for example "en_US". It
        // can be just "en" when no country is set.
        String lang = loc.toString();
        buff.append(" ").append("loc").append("(").append(lang).append(")");

        sendSafeRequest(buff.toString());
    }

    /**
     * Toggle on/off save-to-history for all accounts at once
     *
     * @param active whether history should be saved
     */
    public void enableHistoryForAllAccounts(boolean active) {
        // Enable for all accounts
        Enumeration<TransportDescriptor> enm = transports.elements();
        while (enm.hasMoreElements()) {
            TransportDescriptor desc = enm.nextElement();
            if (desc != null) {
                desc.setSaveHistory(active);
                // Only accounts in state 1 get the command. Others just keep the new flag on their
                // descriptor. The value sent is the one read back from the descriptor after
                // setSaveHistory.
                if (desc.getState() == 1) {
                    sendFeaturesForHistory(desc.getBool("savehistory"), desc.getTrID(), desc.getLogin());
                }
            }
        }
    }

    private void activatePushForConnectedAccounts() {
        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accountDescriptor = e.nextElement();
            if (accountDescriptor != null && accountDescriptor.getState() == 1) {
                // Re-applying state 1 sends the account through setTransportDescriptorState again.
                // When push is active this stores the in-push flag, and either way listeners are
                // notified.
                setTransportDescriptorState(accountDescriptor, (byte) 1);
            }
        }
    }

    public void leaveConference(char tr, String id, String confId) {

        try {
            StringBuilder buff = new StringBuilder();
            buff.append("Leave")
                    .append(" ")
                    .append("tr").append("(").append(tr).append(")")
                    .append(" ")
                    .append("dlgid").append("(").append(ProtocolCommand.escape(confId)).append(")")
                    .append(" ")
                    .append("lgn").append("(").append(ProtocolCommand.escape(id)).append(")");
            // The Leave command goes out before any local cleanup, so a failure in the cleanup
            // below never holds it back.
            sendSafeRequest(buff.toString());


            if (TransportDescriptor.isServiceSupportConference(tr)) {
                final DialogContent conferenceDialog = DialogManager.getDialogByKey(DialogContent.generateDialogKey(tr, id, confId));
                // The dialog is marked non-continuable right away, on the calling thread, before
                // its messages are cleared.
                conferenceDialog.setContinuable(false);
                final ContactListElement cle = new ContactListElement(tr, id, id, false);
                // Clearing messages and dropping the dialog run on a separate thread. Exceptions
                // thrown there are not caught by the surrounding catch.
                new Thread("leave-conference") {
                    @Override
                    public void run() {
                        MessageManager.getInstance().clearMessagesSync(cle, conferenceDialog);
                        ConferenceStore.getInstance().dropDialog(conferenceDialog);
                    }
                }.start();
            }
        } catch (Exception e) {
            Logger.e("Process Bye error: ", e);
        }
    }

    /**
     * Builds "tr;lgn=hash" pairs joined by '&', with the login part URL-encoded and the hash
     * appended as is. Accounts with no stored hash are skipped, and with none at all the result is
     * an empty string.
     */
    private String createCLHashMap() {
        StringBuilder hashMap = new StringBuilder();
        boolean firstPair = true;

        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();

            if (desc != null) {
                char tr = desc.getTrID();
                String lgn = desc.getLogin();
                String hash = SettingsManager.getCleHash(getAccountKey(tr, lgn));
                if (hash != null && !hash.equals("")) {
                    String login = tr + ";" + lgn;
                    if (!firstPair) {
                        hashMap.append('&');
                    } else {
                        firstPair = false;
                    }

                    hashMap.append(Utils.urlEncoding(login));
                    hashMap.append('=');
                    hashMap.append(hash);
                }
            }
        }

        return hashMap.toString();
    }

    public boolean isConnectingConnectedServices() {
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.isConnectedORInProgress()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The key is "tr;lgn", or just the transport char when the login is null or empty. For
     * example, ('J', "bob") gives "J;bob" and ('J', null) gives "J". Accounts of one transport
     * without a login therefore share one key.
     */
    public static String getAccountKey(char tr, String lgn) {
        if (StringUtils.isNotEmpty(lgn)) {
            return tr + ";" + lgn;
        }
        return String.valueOf(tr);
    }

    public TransportDescriptor getDescriptor(char tr, String lgn) {
        return transports.get(getAccountKey(tr, lgn));
    }

    /**
     * Fill the transports table with the saved account profiles
     */
    private void initTransportDescriptors() {
        for (Hashtable<String, String> params : TransportSettings.getInstance().loadAllAcounts()) {
            TransportDescriptor accountDescriptor = new TransportDescriptor(params);
            transports.put(getAccountKey(accountDescriptor.getTrID(), accountDescriptor.getLogin()), accountDescriptor);
            if (accountDescriptor.getTrID() == 'B') {
                mBeepAccountExist = true;
            }
        }
    }

    public void addNewTransport(Hashtable<String, String> account) {
        // The "tr" entry must be present and non-empty; only its first character is used.
        char tr = account.get("tr").charAt(0);
        String login = account.get("login");
        String key = getAccountKey(tr, login);

        // An existing entry is updated in place rather than replaced, so descriptor references
        // held elsewhere keep seeing the new settings.
        if (transports.containsKey(key)) {
            TransportDescriptor oldAd = transports.get(key);
            if (oldAd != null) {
                oldAd.setParams(account);
            }
        } else {
            TransportDescriptor newAd = new TransportDescriptor(account);
            transports.put(key, newAd);
        }
        if (tr == 'B') {
            mBeepAccountExist = true;
        }
    }

    //Hashkey is {tr} or combination {tr,lgn}

    public void removeTransport(char tr, String lgn) {
        transports.remove(getAccountKey(tr, lgn));
        // The 'B' flag is cleared whenever any 'B' account is removed, whether or not another 'B'
        // account remains.
        if (tr == 'B') {
            mBeepAccountExist = false;
        }
    }

    public Hashtable<String, TransportDescriptor> getDescriptors() {
        // Returns the live table, so changes made by callers change this manager's accounts.
        return transports;
    }

    public Vector<TransportDescriptor> getConnectedAccounts(boolean withStarup) {
        Vector<TransportDescriptor> accounts = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && !desc.isDisable()) {
                // 'B' accounts count only in beep state 9. Other accounts count when in push, on a
                // web transport, in state 1, or in state 2 when withStarup is set.
                if (desc.getTrID() == 'B') {
                    if (desc.getBeepState() == 9) {
                        accounts.addElement(desc);
                    }
                } else {
                    if (desc.getIsInPush()) {
                        accounts.addElement(desc);
                    } else {
                        if (isWebTransport(desc.getTrID()) ||
                                desc.getState() == 1 ||
                                withStarup && desc.getState() == 2) {
                            accounts.addElement(desc);
                        }
                    }
                }
            }
        }
        return accounts;
    }

    public Vector<String> getConnectedDescriptors() {
        Vector<String> names = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.getState() == 1) {
                names.addElement(desc.getTransportDescriptorName());
            }
        }
        return names;
    }

    public Vector<TransportDescriptor> getDescriptorsForTransport(char tr) {
        Vector<TransportDescriptor> desc = new Vector<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor accountDesc = transportDescriptors.nextElement();
            if (accountDesc != null && accountDesc.getTrID() == tr) {
                desc.add(accountDesc);
            }
        }
        return desc;
    }

    public int getCountDescriptorsForTransport(char tr) {
        int count = 0;
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor accountDesc = transportDescriptors.nextElement();
            if (accountDesc != null) {
                if (accountDesc.getTrID() == tr) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean hasConfiguredAccounts() {
        // Counts every entry, including disabled and 'B' accounts.
        return transports.size() > 0;
    }

    public ArrayList<Account> getConfiguredAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        Enumeration<TransportDescriptor> transportDescriptors = transports.elements();
        while (transportDescriptors.hasMoreElements()) {
            TransportDescriptor desc = transportDescriptors.nextElement();
            if (desc != null && desc.getTrID() != 'B') {
                // 'B' accounts are left out. An empty login is listed under the name "Account",
                // and the transport char becomes the account type.
                accounts.add(new Account(StringUtils.isNotEmpty(desc.getLogin()) ? desc.getLogin() : "Account", String.valueOf(desc.getTrID())));
            }
        }
        return accounts;
    }

    public boolean hasAccount(char tr, String login) {
        // An empty login always gives false, even when a bare-transport key exists.
        return StringUtils.isNotEmpty(login) && transports.containsKey(getAccountKey(tr, login));
    }

    private String getFbConnectErrorMessage(char tr, String lgn) {
        Resources r = IMplusApp.getInstance().getResources();
        TransportDescriptor desc = getDescriptor(tr, lgn);
        return r.getString(R.string.fb_conn_failed, desc.getTransportDescriptorName());
    }

    public int getConnectionLastChange() {
        return connectionLastChange;
    }

    public synchronized void setConnectionLastChange(int connectionLastChange) {
        this.connectionLastChange = connectionLastChange;
    }

    private void setTransportDescriptorState(TransportDescriptor accountDescriptor, byte state) {
        setTransportDescriptorState(accountDescriptor, state, null);
    }

    private void setTransportDescriptorState(final TransportDescriptor accountDescriptor, byte state, Bundle args) {
        if (accountDescriptor != null) {
            accountDescriptor.setState(state);
            // Every state change is both applied and stored. State 0 also records the disconnect
            // time and resets the roster, end-status and conference-join flags for the next
            // connection.
            accountDescriptor.storeState(state);
            if (state == 0) {
                accountDescriptor.setLastDisconnectTime(System.currentTimeMillis());
                accountDescriptor.setRosterReceived(false);
                accountDescriptor.setEndStatusReceived(false);
                accountDescriptor.setNeedJoinToConference(true);
            }

            // Entering state 1 while push is active marks the account as in push; every other
            // change only updates the account.
            if (state == 1 && SettingsManager.isPushActive()) {
                accountDescriptor.storeIsInPush(true, args, true);
            } else {
                accountDescriptor.updateAccount(args, false);
            }
            fireTransportStateChangedEvent(accountDescriptor);
        }
    }

    private void fireTransportStateChangedEvent(TransportDescriptor accountDescriptor) {
        // Iterates over a copy so listeners may add or remove listeners during the callback. The
        // contains check skips any listener removed by an earlier callback.
        Vector<NetListener> listenersCopy = (Vector<NetListener>) listeners.clone();
        for (NetListener listener : listenersCopy) {
            if (listeners.contains(listener)) {
                listener.transportStateChanged(accountDescriptor);
            }
        }
    }


    /**
     * Sets the given account offline, connecting to the gate first if needed
     */

    public void setTransportToOffline(char type, String lgn) {
        // With no poster, a gate connection is opened first so the status command has something to
        // go out on. Status 6 is the offline status used here.
        if (poster == null) {
            connect2Gate();
        }
        sendChangeStatusCommand(type, lgn, (byte) 6, null);
    }

    public boolean isStartedByPush() {
        return startedByPush;
    }

    public void setStartedByPush(boolean startedByPush) {
        Logger.d("Set started by push to " + startedByPush);
        this.startedByPush = startedByPush;
    }

    /**
     * Check for active account we have that do not support chosen status
     *
     * @param status - status to be set (2 away, 3 do not disturb, 5 invisible are checked)
     * @return - true if at least one of the active accounts don't support chosen status
     */
    public boolean hasAccountWithUnsupportedStatus(byte status) {
        Enumeration<TransportDescriptor> e = getDescriptors().elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accDesc = e.nextElement();
            if (accDesc != null && accDesc.isConnectedORInProgress()) {
                // Only statuses 2, 3 and 5 are checked; any other status never reports an
                // unsupported account.
                switch (status) {
                    case 2:
                        if (!accDesc.isSupportAwayStatus()) {
                            return true;
                        }
                        break;
                    case 3:
                        if (!accDesc.isSupportDNDStatus()) {
                            return true;
                        }
                        break;
                    case 5:
                        if (!accDesc.isSupportInvisibleStatus()) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * @return true if we have at least one connected account that supports XMPP conferences.
     */
    public boolean hasAccountsWithSupportXMPPconference() {
        if (transports.isEmpty()) return false;
        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor accountDescriptor = e.nextElement();
            if (accountDescriptor != null && TransportDescriptor.isServiceSupportXMPPConference(accountDescriptor.getTrID())) {
                // Only fully connected accounts count here, unlike the connected-or-in-progress
                // check used elsewhere.
                if (accountDescriptor.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int enabledAccounts(boolean withShry) {
        int total = 0;

        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor desc = e.nextElement();
            if (desc != null) {
                // With withShry false, 'B' accounts are skipped before the disabled check.
                if (!withShry && desc.getTrID() == 'B') {
                    continue;
                }
                if (!desc.isDisable()) {
                    total++;
                }
            }
        }

        return total;
    }

    public int disconnectedEnabledAccounts() {
        int total = 0;

        Enumeration<TransportDescriptor> e = transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor desc = e.nextElement();
            if (desc != null && !desc.isDisable() && desc.getState() == 0) {
                total++;
            }
        }
        return total;
    }


    public TransportTypingMode getTrTypingSupport(char transport) {
        // Transports never registered report None.
        if (!trSupportTypingMode.containsKey(transport)) {
            return TransportTypingMode.None;
        }
        return trSupportTypingMode.get(transport);
    }

    private void setTransportTypingSupport(char trType, TransportTypingMode mode) {
        trSupportTypingMode.put(trType, mode);
    }

    public void goToPushAndDisconnect() {
        stopTransport(true);
    }

    public static void setAccountsDisconnetedOnPushExpired() {
        TransportManager transport = IMplusApp.getTransport();
        if (transport == null) {
            return;
        }
        // Accounts are marked disconnected only when there is no poster or its session is not
        // established; a live session keeps their states.
        if (transport.poster == null || !transport.poster.isSessionEstablished()) {

            setAllConnectedAccountsDisconnected();
        }
    }

    private static void setAllConnectedAccountsDisconnected() {
        TransportManager transport = IMplusApp.getTransport();
        if (transport == null) {
            return;
        }
        Enumeration<TransportDescriptor> e = transport.transports.elements();
        while (e.hasMoreElements()) {
            TransportDescriptor tr_desc = e.nextElement();
            if (tr_desc == null) {
                Logger.e("setAllConnectedAccountsDisconnected tr_desc is null");
                continue;
            }
            // Only enabled, non-'B' accounts in state 1 are changed. Their current status is
            // recorded as 6 under the account key.
            if (!tr_desc.isDisable() && tr_desc.getTrID() != 'B' && tr_desc.getState() == 1) {
                setDisconnectedAndExitFromPush(transport, tr_desc);
                transport.currentStatuses.put(getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()), (byte) 6);
            }
        }
    }
}
