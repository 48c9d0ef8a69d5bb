/*
 * Keeps one process-wide table of open chat dialogs, keyed by dialog key, and provides the
 * operations that create, find, show, rename, close and query them. findDialog resolves a dialog
 * in steps: first the in-memory table, then ConferenceStore or DialogStore, then the contact's
 * existing one-to-one dialog (renamed if the ID differs), and finally a newly created one.
 * createDialog, createXMPPRoom and addDialog attach the shared otrListener, which turns OTR and
 * SMP events into system messages inside the affected dialog, and removeDialog detaches it. When a
 * dialog is renamed, dialogKeyMap records the old key and the new key, so Bundles that still carry
 * the old key can be rewritten later.
 */
package de.evrizo.im.util.managers;

import android.os.Bundle;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatViewPagerAdapter;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class DialogManager {

    /**
     * Each constant selects one string resource in getOTRSystemMessage. otrListener raises nine of
     * them. UnreadableMessage and UnencryptedMessage reach a dialog only when getOTRSystemMessage
     * is called directly.
     */
    public enum OTRSystemMessageType {
        OTRStarting,
        OTRStarted,
        OTRFinished,
        SMPStarting,
        SMPSucceded,
        SMPFailed,
        ContactSMPSucceded,
        FingerprintAuthenticated,
        FingerprintDeauthenticated,
        UnreadableMessage,
        UnencryptedMessage
    }

    // Hashtable<DialogKey,DialogContent>
    private static final Hashtable<String, DialogContent> dialogs = new Hashtable<String, DialogContent>();
    /**
     * Maps an old dialog key to the key that replaced it. replaceDialogKeysInPager fills it and
     * replaceDialogKeyInExtras reads it. This class never removes entries.
     */
    private static final Hashtable<String, String> dialogKeyMap = new Hashtable<String, String>();

    private Vector<Object> listeners = new Vector<Object>();

    /**
     * Returns the live table rather than a copy, so changes a caller makes are seen by every
     * method here.
     */
    public static Hashtable<String, DialogContent> getDialogs() {
        return dialogs;
    }

    /**
     * The key is expected to start with "***". A key without that prefix is only logged and is
     * still looked up. The null check is needed because Hashtable rejects null keys.
     */
    public static DialogContent getDialogByKey(String dialogKey) {
        if (dialogKey != null && !dialogKey.startsWith("***")){
            Logger.d("getDialogByKey - wrong dlgKey! "+dialogKey);
        }
        return dialogKey != null ? dialogs.get(dialogKey) : null;
    }

    /**
     * Has the same prefix check as getDialogByKey: a mismatch is only logged.
     */
    public static boolean hasDialogByKey(String dialogKey) {
        if (dialogKey != null && !dialogKey.startsWith("***")){
            Logger.d("hasDialogByKey - wrong dlgKey! "+dialogKey);
        }

        return dialogs.containsKey(dialogKey);
    }

    /**
     * Hashtable enumerates in hash order, not insertion order, so "first" is simply whichever
     * registered dialog the enumeration yields first.
     */
    public static DialogContent first() {
        if (dialogs.size() > 0) {
            Enumeration<DialogContent> en = dialogs.elements();

            if (en.hasMoreElements()) {
                return en.nextElement();
            }
        }

        return null;
    }

    /**
     * Returns "" for null input, and also for a conference that is not in the table. In every
     * other case it opens the chat tab with the resolved key and returns that key, even when no
     * MainActivity exists to show it.
     */
    public static synchronized String showDialog(DialogContent cle) {
        if (cle == null) {
            Logger.d("showDialog - try to open null dialog");
            return "";
        }

        String dialogKey = cle.getDialogKey();

        if (!dialogs.containsKey(dialogKey)) {
            Logger.d("dialog not found in list " + dialogKey);

            // we cant open conference if it not stored in RAM
            if (cle.isConference()) {
                Logger.d("can't open conference, becouse it is not found");

                return "";
            }

            // An unregistered one-to-one dialog is redirected to the first registered dialog that
            // has the same owner contact. If none matches, dialogKey keeps the caller's own key.
            Enumeration<String> dialogKeys = dialogs.keys();
            while (dialogKeys.hasMoreElements()) {
                String key = dialogKeys.nextElement();

                DialogContent dialog = dialogs.get(key);

                if (StringUtils.equals(dialog.getCleOwnerDialog(), cle.getCleOwnerDialog())) {
                    dialogKey = dialog.getDialogKey();
                    break;
                }
            }
        }

        // "DIALOG_ID" is the same extra that replaceDialogKeyInExtras rewrites after a rename.
        Bundle bundle = new Bundle();
        bundle.putString("DIALOG_ID", dialogKey);
        bundle.putBoolean("isFromSearch", cle.isFromSearch());

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().setTab("chat", bundle);
        }

        return dialogKey;
    }

    /**
     * Because the ID is null, findDialog skips the key and store lookups. It returns the contact's
     * existing one-to-one dialog or creates a non-conference dialog whose ID is cle.getKey(). The
     * from-search flag is copied before showDialog so that the Bundle carries it.
     */
    public static synchronized String showDialogFor(ContactListElement cle) {
        DialogContent dialog = DialogManager.findDialog(cle, null);
        if (dialog == null) {
            return "";
        } else {
            dialog.setFromSearch(cle.isFromSearch());

            return showDialog(dialog);
        }
    }

    /**
     * The check here is the reverse of the one used for keys: a dialog ID that starts with "***"
     * is logged as wrong but is still used. A null or empty ID falls back to the contact's key.
     * Returns null when cle is null.
     */
    public static DialogContent createDialog(ContactListElement cle, String dialogID, boolean isConference) {
        if (dialogID != null && dialogID.startsWith("***")){
            Logger.d("getDialogByTrLoginId - wrong dlgID! "+dialogID);
        }

        if (cle != null) {
            if (StringUtils.isEmpty(dialogID)){
                dialogID = cle.getKey();
            }

            // The last constructor argument is a text label built from this call's inputs.
            DialogContent dialog = new DialogContent(cle.getKey(), cle.getTransport(), cle.getLgn(), dialogID,
                    "createDialog-cle-dlgID-isConf(" + cle + "," + dialogID + "," + isConference + ")");
            // The dialog is linked into the contact's own list under the contact's monitor. The
            // block on dialogs uses the same monitor that Hashtable's own methods lock on.
            synchronized (cle) {
                cle.addDialogToList(dialogID, dialog);
            }

            synchronized (dialogs) {
                dialogs.put(dialog.getDialogKey(), dialog);
            }

            dialog.setConference(isConference);

            // Registration under the "DIALOG_SOURCE" tag is what removeDialog later undoes with
            // the same tag.
            OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "DIALOG_SOURCE");

            return dialog;
        }

        return null;
    }

    /**
     * Registers a room that has no ContactListElement, so it is added to the table only and never
     * to any contact's dialog list.
     */
    public static DialogContent createXMPPRoom(char transport, String trLgn, String dlgID, String topic,
                                               boolean isConference, boolean isPersistent) {

        if (dlgID != null && dlgID.startsWith("***")){
            Logger.d("getDialogByTrLoginId - wrong dlgID! "+dlgID);
        }

        // bypass createDialog(cle, dlgID) and ContactList class - we shouldn't add group conference as contact for service

        DialogContent dialog = new DialogContent(transport, trLgn, dlgID,
                "createRoom-dlgID-isConf(" + dlgID + "," + isConference + ")");
        dialog.setConference(isConference);
        dialog.setPersistent(isPersistent);

        // A null or empty topic leaves the topic that DialogContent starts with.
        if (StringUtils.isNotEmpty(topic)) {
            dialog.setTopic(topic);
        }

        synchronized (dialogs) {
            dialogs.put(dialog.getDialogKey(), dialog);
        }

        OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "DIALOG_SOURCE");

        return dialog;
    }

    /**
     * Passing null for isConference means the type is unknown, so the conference store is searched
     * before the one-to-one store.
     */
    public static synchronized DialogContent findDialog(ContactListElement cle, String dialogID) {
        if (dialogID != null && dialogID.startsWith("***")){
            Logger.d("getDialogByTrLoginId - wrong dlgID! "+dialogID);
        }
        return findDialog(cle, dialogID, null);
    }

    /**
     * isConference has three states. With null, ConferenceStore is tried, then DialogStore. With
     * TRUE, ConferenceStore is tried and a new conference is created if nothing is found. With
     * FALSE, only DialogStore is tried. A stored dialog that is found is put into the table and
     * returned. If dialogID is null, or nothing was found, control falls through to the contact's
     * one-to-one dialog.
     */
    public static synchronized DialogContent findDialog(ContactListElement cle, final String dialogID,
                                                        Boolean isConference) {
        if (dialogID != null && dialogID.startsWith("***")){
            Logger.d("getDialogByTrLoginId - wrong dlgID! "+dialogID);
        }

        if (dialogID != null) {
            // The key is derived from the contact together with the ID, so the same ID under a
            // different contact or account gives a different key.
            String dialogKey = DialogContent.generateDialogKey(cle, dialogID);

            if (dialogs.containsKey(dialogKey)) {
                return dialogs.get(dialogKey);
            }

            DialogContent dialog = null;
            if (!Boolean.FALSE.equals(isConference)) {
                dialog = ConferenceStore.getInstance().getGroupChatDialog(cle.getTransport(), cle.getLgn(), dialogID);
                if (dialog != null) {
                    // A conference reloaded from storage is made visible again, so that
                    // getLastDialog, which skips hidden dialogs, can return it.
                    dialog.setHidden(false);
                }
                if (dialog == null && isConference == null) {
                    isConference = false;
                    dialog = DialogStore.getInstance().getDialog(cle.getTransport(), cle.getLgn(), dialogID);
                } else if (dialog == null && Boolean.TRUE.equals(isConference)) {
                    // A requested conference that is not stored is created straight away. This
                    // skips the contact fallback below, which could only return a one-to-one
                    // dialog.
                    return createDialog(cle, dialogID, true);
                }
            } else {
                dialog = DialogStore.getInstance().getDialog(cle.getTransport(), cle.getLgn(), dialogID);
            }

            if (dialog != null) {
                dialogs.put(dialog.getDialogKey(), dialog);
                return dialog;
            }
        }

        // getDialogByCle ignores conferences, so this fallback only ever reuses the contact's
        // one-to-one dialog.
        final DialogContent cleDialog = DialogManager.getDialogByCle(cle);
        if (cleDialog != null) {
            // check dialog ID and transfer all stuff to new DialogID store if need
            if (dialogID != null && !StringUtils.equals(cleDialog.getDialogID(), dialogID)) {
                final String oldDialogID = cleDialog.getDialogID();

                cleDialog.setDialogID(dialogID);

                // Each member contact that is still in the contact list gets its dialog entry
                // renamed. Keys that no longer resolve are skipped.
                Vector<String> userKeys = cleDialog.getUsers();
                for (String userKey : userKeys) {
                    ContactListElement user = IMplusApp.getContactList().getElement(userKey);

                    if (user != null) {
                        user.updateDialogs(oldDialogID, dialogID);
                    }
                }

                // The old key is removed and the new one put under a single lock, so no reader
                // sees the dialog under both keys or under neither.
                synchronized (dialogs) {
                    String oldKey = DialogContent.generateDialogKey(cleDialog.getTransport(), cleDialog.getLogin(), oldDialogID);
                    String newKey = DialogContent.generateDialogKey(cleDialog.getTransport(), cleDialog.getLogin(), dialogID);

                    dialogs.remove(oldKey);
                    dialogs.put(newKey, cleDialog);

                    replaceDialogKeysInPager(oldKey, newKey);
                }
                // remove old dialog ID
                cle.removeDialogByID(oldDialogID);
                // add new dialog ID
                cle.addDialogToList(dialogID, cleDialog);

                // Storage is updated off the calling thread, while the in-memory state has already
                // switched. Callers therefore get the new ID before the database and message
                // transfer finish. The store is chosen by the dialog's conference flag.
                new Thread("transfer dialog") {
                    @Override
                    public void run() {
                        if (!cleDialog.isConference()) {
                            DialogStore.getInstance().replaceDialogIdInDB(cleDialog, oldDialogID, dialogID);
                        }else{
                            ConferenceStore.getInstance().replaceDialogId(cleDialog, oldDialogID, dialogID);
                        }
                        MessageManager.getInstance().transferMessagesToDialog(cleDialog.getTransport(), cleDialog.getLogin(), oldDialogID, dialogID);
                    }
                }.start();
            }

            return cleDialog;
        }

        // This is reached only when nothing matched. A null dialogID becomes the contact's key
        // inside createDialog.
        return createDialog(cle, dialogID, Boolean.TRUE.equals(isConference));
    }

    /**
     * The mapping is recorded even when no ChatFragment or adapter exists, so that Bundles built
     * later can still be corrected. The adapter receives newKey first, then oldKey.
     */
    public static void replaceDialogKeysInPager(String oldKey, String newKey) {
        dialogKeyMap.put(oldKey, newKey);
        ChatFragment fragment = ChatFragment.getInstance();
        ChatViewPagerAdapter adapter = fragment != null ? fragment.getChatPagerAdapter() : null;

        if (adapter != null) {
            adapter.replaceDialogKey(newKey, oldKey);
        }
    }

    /**
     * The dialogId argument is looked up directly as a table key, so it must already be a
     * generated key. Only when it is null is cleKey used to find the contact's one-to-one dialog.
     */
    public static DialogContent getDialog(String cleKey, String dialogId) {
        if (dialogId != null) {
            return getDialogByKey(dialogId);
        }
        // in other case try to get dialog by contact list element
        return getDialogByCle(IMplusApp.getContactList().get(cleKey));
    }

    /**
     * A linear scan in hash order. Each dialog's user key is resolved to a contact and compared
     * with equals. Conferences are skipped, and the first match is returned. Returns null for a
     * null cle, and nothing matches when the contact list is null.
     */
    public static DialogContent getDialogByCle(ContactListElement cle) {
        if (cle == null) {
            return null;
        }
        Enumeration<DialogContent> enm = dialogs.elements();
        DialogContent tmpDlg;

        ContactList cl = IMplusApp.getContactList();

        while (enm.hasMoreElements()) {
            tmpDlg = enm.nextElement();
            if (tmpDlg == null || tmpDlg.getDialogUser() == null || cl == null) {
                continue;
            }

            ContactListElement element = cl.get(tmpDlg.getDialogUser());

            if (element != null && element.equals(cle) && !tmpDlg.isConference()) {
                return tmpDlg;
            }
        }
        return null;
    }

    /**
     * Asks every registered dialog to close itself with onCloseDialog(true). This method does not
     * change the table directly.
     */
    public static void removeAllDialogsByExitApp() {
        DialogContent tmpDlg;
        Enumeration<DialogContent> enmDlg = dialogs.elements();
        while (enmDlg.hasMoreElements()) {
            tmpDlg = enmDlg.nextElement();
            if (tmpDlg != null) {
                tmpDlg.onCloseDialog(true);
            }
        }
    }

    /**
     * Ends OTR only on dialogs where it is enabled. Every dialog stays registered.
     */
    public static void finishAllOTRSessions() {
        Enumeration<DialogContent> enmDlg = dialogs.elements();
        while (enmDlg.hasMoreElements()) {
            DialogContent tmpDlg = enmDlg.nextElement();
            if (tmpDlg != null && tmpDlg.isOTREnabled()) {
                OTRManager.getInstance().finish(tmpDlg);
            }
        }
    }

    /**
     * Dialogs that still have unread messages are left open. The main screen is then told that the
     * chat closed, with no particular dialog.
     */
    public static void removeAllDialogsExceptUnreadByDisconnectAll() {
        DialogContent tmpDlg;
        Enumeration<DialogContent> enmDlg = dialogs.elements();
        while (enmDlg.hasMoreElements()) {
            tmpDlg = enmDlg.nextElement();
            if (tmpDlg != null && tmpDlg.getNewMessageCount() == 0) {
                tmpDlg.onCloseDialog(true);
            }
        }

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().onChatClosed(null);
        }
    }

    /**
     * The order matters here. OTR is finished before the listener is detached. Messages are saved
     * only when exitBylastConference is true. The dialog is unlinked from every member contact
     * before it leaves the table. Only one-to-one dialogs are dropped from DialogStore.
     */
    public static void removeDialog(DialogContent dialog, boolean exitBylastConference) {
        if (dialog != null) {
            if (dialog.isOTREnabled()) {
                OTRManager.getInstance().finish(dialog);
            }

            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "DIALOG_SOURCE");

            if (exitBylastConference) {
                dialog.saveMessages();
            }

            // cancel common notification
            Informer.getInformer().cancelCommonNotification();

            Message lastUnreadMsg = MessageManager.getInstance().getLastUnreadMessage();

            if (lastUnreadMsg != null && SettingsManager.isNotificationsEnabled()) {
                if (Informer.displayedNotifications.containsKey(4384)) {
                    Informer.getInformer().showCommonNewMessagesNotification(lastUnreadMsg.getName(), lastUnreadMsg.getDate(),
                            lastUnreadMsg.getText(), lastUnreadMsg.getType(), false, false);
                }
            }

            Vector<String> users = dialog.getUsers();

            for (String cleKey : users) {
                if (IMplusApp.getContactList().containsKey(cleKey)) {
                    IMplusApp.getContactList().get(cleKey).removeDialogByID(dialog.getDialogID());
                }
            }

            dialogs.remove(dialog.getDialogKey());

            if (!dialog.isConference()) {
                DialogStore.getInstance().dropDialog(dialog);
            }
        }
    }

    /**
     * Closes one account's dialogs, matched by transport and login, and keeps those with unread
     * messages. Unlike the disconnect-all variant, it does not notify the main screen.
     */
    public static void removeDialogExceptUnread(char transport, String trLgn) {
        DialogContent tmpDlg;
        Enumeration<DialogContent> enmDlg = dialogs.elements();
        while (enmDlg.hasMoreElements()) {
            tmpDlg = enmDlg.nextElement();
            if (tmpDlg != null) {
                if (tmpDlg.getTransport() == transport && StringUtils.equals(tmpDlg.getLogin(), trLgn)) {
                    if (tmpDlg.getNewMessageCount() == 0) {
                        tmpDlg.onCloseDialog(true);
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the key is already registered, so the OTR listener is attached only once per
     * key.
     */
    private static void addDialog(DialogContent dialog) {
        if (!dialogs.containsKey(dialog.getDialogKey())) {
            dialogs.put(dialog.getDialogKey(), dialog);

            OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "DIALOG_SOURCE");
        }
    }

    /**
     * Counts every registered dialog, hidden ones included.
     */
    public static int getOpenedDialogsCount() {
        return dialogs.size();
    }

    public static boolean isOnlyOneDialogOpenedNow() {
        return dialogs.size() == 1;
    }

    /**
     * One Calendar for the current time is shared across all the isTodayDialog checks. A dialog is
     * kept only if its owner contact is non-empty and still present in the contact list.
     */
    public static ArrayList<String> getTodayDialogs() {
        ArrayList<String> result = new ArrayList<String>();
        Calendar c = Calendar.getInstance();

        Enumeration<String> keys = dialogs.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            DialogContent dialog = dialogs.get(key);

            String id = dialog.getCleOwnerDialog();

            if (dialog.isTodayDialog(c) &&
                    StringUtils.isNotEmpty(id) && IMplusApp.getContactList().containsKey(id)) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Returns a copy of the keys, so later changes to the table do not affect the returned list.
     */
    public static ArrayList<String> getOpenedDialogKeys() {
        ArrayList<String> result = new ArrayList<String>();

        Enumeration<String> keysEnumeration = dialogs.keys();

        while (keysEnumeration.hasMoreElements()) {
            result.add(keysEnumeration.nextElement());
        }

        return result;
    }

    public static ArrayList<String> getOpenedDialogsIdsWithUnread() {
        ArrayList<String> result = new ArrayList<String>();

        Enumeration<String> keys = dialogs.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            DialogContent dialog = dialogs.get(key);

            if (dialog != null && dialog.getNewMessageCount() > 0) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * The result is ordered by DialogContent's comparator. If sorting throws, the list is returned
     * in whatever order it then holds.
     */
    public static List<DialogContent> getSortedDialogsWithUnread() {
        List<DialogContent> result = new ArrayList<DialogContent>();

        Enumeration<String> keys = dialogs.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            DialogContent dialog = dialogs.get(key);

            if (dialog != null && dialog.getNewMessageCount() > 0) {
                result.add(dialog);
            }
        }

        safeDialogsSort(result);

        return result;
    }

    /**
     * Only dialogs on the contact's transport and login are checked. The unread count is reduced
     * only when the contact really was a member, since Vector.remove returns false otherwise. A
     * dialog left with no members is closed through MessageManager.
     */
    public static void deleteContact(ContactListElement cle) {
        Enumeration<String> keys = dialogs.keys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();

            if (key != null) {
                DialogContent dialog = dialogs.get(key);
                if (dialog != null && dialog.getTransport() == cle.getTransport()
                        && StringUtils.equals(dialog.getLogin(), cle.getLgn())) {
                    if (dialog.getUsers().remove(cle.getKey())) {
                        dialog.decDlgNewMessageCount(cle.getNewMessagesCount(dialog.getDialogID()));

                        if (dialog.getUsers().size() == 0) {
                            MessageManager.getInstance().closeDialog(dialog);
                        }
                    }

                }
            }
        }

         if (MainActivity.getInstance() != null) {
             MainActivity.getInstance().updateCounterView();
         }
    }

    /**
     * Has the same meaning as hasDialogByKey, including the log for keys that lack the "***"
     * prefix.
     */
    public static boolean isOpen(String dialogKey) {
        if (dialogKey != null && !dialogKey.startsWith("***")){
            Logger.d("isOpen - wrong dlgKey! "+dialogKey);
        }
        return dialogs.containsKey(dialogKey);
    }

    /**
     * Transports without conference support return false without scanning the table.
     */
    public static boolean hasConference(char transport, String trLgn) {
        if (!TransportDescriptor.isServiceSupportConference(transport)) {
            return false;
        }

        Enumeration<String> dialogKeys = dialogs.keys();

        while (dialogKeys.hasMoreElements()) {
            DialogContent dialog = dialogs.get(dialogKeys.nextElement());
            if (dialog != null && dialog.isConference() &&
                    StringUtils.equals(dialog.getLogin(), trLgn) && dialog.getTransport() == transport) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasDialogWithUnreadMessages() {
        Enumeration<String> dialogKeys = dialogs.keys();

        while (dialogKeys.hasMoreElements()) {
            DialogContent dialog = dialogs.get(dialogKeys.nextElement());
            if (dialog != null && dialog.getNewMessageCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every conference dialog on the given transport and login is left and then closed.
     */
    public static void leaveMSNConferences(char transport, String trLgn) {
        Enumeration<String> dialogKeys = dialogs.keys();

        while (dialogKeys.hasMoreElements()) {
            DialogContent dlg = dialogs.get(dialogKeys.nextElement());
            if (dlg != null && dlg.isConference() && StringUtils.equals(dlg.getLogin(), trLgn)
                    && dlg.getTransport() == transport) {
                dlg.leaveConference();
                MessageManager.getInstance().closeDialog(dlg);
            }
        }
    }

    /**
     * Writes each dialog with its topic and modified flag to the debug log, between start and stop
     * markers.
     */
    public static void saveDialogsToLog() {
        Logger.d("**Start dump dialogs**");
        Enumeration<String> dialogKeys = dialogs.keys();

        while (dialogKeys.hasMoreElements()) {
            String dlgKey = dialogKeys.nextElement();
            DialogContent dlg = dialogs.get(dlgKey);

            Logger.d("dump: " + dlg + " Topic: " + dlg.getTopic() + " mod: " + dlg.isModifided());
        }
        Logger.d("**Stop dump dialogs**");
    }

    /**
     * Picks the unread dialog with the largest getLastModified. Example: A has 100 with 2 unread,
     * B has 200 with none, and C has 150 with 1 unread. The result is C's key, because B has no
     * unread messages. Ties keep the dialog seen first, and a dialog whose value is 0 or below is
     * never picked.
     */
    public static String getLastDialogWithUnread() {
        Enumeration<String> dialogKeys = dialogs.keys();

        long lastModified = 0;
        String dialogKey = null;

        while (dialogKeys.hasMoreElements()) {
            String key = dialogKeys.nextElement();
            DialogContent dialog = dialogs.get(key);

            if (lastModified < dialog.getLastModified() && dialog.getNewMessageCount() > 0) {
                lastModified = dialog.getLastModified();
                dialogKey = dialog.getDialogKey();
            }
        }

        return dialogKey;
    }

    /**
     * d is matched first by its key, then by its user's one-to-one dialog. If there is no match, d
     * itself is registered. If a different object matches, d's data is merged into that registered
     * dialog and d is not stored. If d is already the registered object, nothing happens.
     */
    public static void addOrMergeDialog(DialogContent d) {
        String key = d.getDialogKey();

        DialogContent dialog = key != null ? dialogs.get(key) : null;

        if (dialog == null) {
            String id = d.getDialogUser();

            ContactListElement element = id != null ? IMplusApp.getContactList().get(id) : null;

            dialog = DialogManager.getDialogByCle(element);
        }

        if (dialog == null) {
            addDialog(d);

        } else if (dialog != d) {
            dialog.mergeData(d);
        }
    }

    /**
     * Hidden dialogs are excluded. The first element after sorting with DialogContent's comparator
     * is returned, and null if no visible dialog remains.
     */
    public static DialogContent getLastDialog() {
        List<DialogContent> sortedDialogList = new ArrayList<DialogContent>();

        Enumeration<DialogContent> keys = getDialogs().elements();

        while (keys.hasMoreElements()) {
            DialogContent dialog = keys.nextElement();

            if (dialog != null && !dialog.isHidden()) {
                sortedDialogList.add(dialog);
            }

            // Gives other threads a turn after each element while the shared table is being
            // walked.
            Thread.yield();
        }

        safeDialogsSort(sortedDialogList);

        if (!sortedDialogList.isEmpty()) {
            return sortedDialogList.get(0);
        }

        return null;
    }

    /**
     * Returns the dialog ID of the first dialog on that account that holds a message with msgId,
     * or "" if none does.
     */
    public static String getDialogId(char transport, String trLgn, String msgId) {
        Enumeration<DialogContent> dialogs = DialogManager.getDialogs().elements();

        while (dialogs.hasMoreElements()) {
            DialogContent dialog = dialogs.nextElement();

            if (dialog != null && dialog.getTransport() == transport && StringUtils.equals(dialog.getLogin(), trLgn)) {
                if (dialog.hasDialogMessageWithMsgId(msgId)) {
                    return dialog.getDialogID();
                }
            }
        }

        return "";
    }

    /**
     * Returns null when the dialog has no owner, or when the owner is not in the contact list. The
     * message is stamped with the current time, and its sender fields come from the owner contact.
     */
    public static Message getOTRSystemMessage(OTRSystemMessageType type, String data, DialogContent dialog) {
        if (dialog == null || dialog.getCleOwnerDialog() == null) {
            return null;
        }

        String resultString = null;

        switch (type) {
            case OTRStarting: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_starting_system_message);
                break;
            }
            case OTRStarted: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_started_system_message);

                // OTRStarted gets a second line when the session's fingerprint has not been
                // authenticated yet.
                if (!OTRManager.getInstance().isFingerprintAuthenticated(dialog)) {
                    resultString += "\n" + IMplusApp.getInstance().getString(R.string.otr_not_authenticated_system_message);
                }
                break;
            }
            case OTRFinished: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_finished_system_message);
                break;
            }
            case SMPStarting: {
                resultString = IMplusApp.getInstance().getString(R.string.smp_starting_system_message);
                break;
            }
            case SMPSucceded: {
                resultString = IMplusApp.getInstance().getString(R.string.smp_succeeded_system_message);
                break;
            }
            case SMPFailed: {
                resultString = IMplusApp.getInstance().getString(R.string.smp_failed_system_message);
                break;
            }
            case ContactSMPSucceded: {
                resultString = IMplusApp.getInstance().getString(R.string.smp_contact_succeeded_system_message);
                break;
            }
            case FingerprintAuthenticated: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_authenticated_system_message);
                break;
            }
            case FingerprintDeauthenticated: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_deauthenticated_system_message);
                break;
            }
            case UnreadableMessage: {
                resultString = IMplusApp.getInstance().getString(R.string.otr_unreadable_message);
                break;
            }
            case UnencryptedMessage: {
                // The data text is appended directly, so null data appears as the text "null".
                resultString = IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + data;
                break;
            }
            default: {
                break;
            }
        }

        ContactListElement cle = IMplusApp.getContactList().getElement(dialog.getCleOwnerDialog());

        if (cle == null) {
            return null;
        }

        return new Message("", (byte) 2, cle.getKey(), cle.getLgn(), cle.getTransport(),
                cle.getName(), resultString, System.currentTimeMillis(), true, true);
    }

    /**
     * A null message, meaning no owner or an unknown owner, is logged as a warning and not added.
     */
    private static void addOTRSystemMessage(OTRSystemMessageType type, String data, DialogContent dialog) {
        final Message otrSystemMessage = getOTRSystemMessage(type, data, dialog);
        if (otrSystemMessage != null) {
            dialog.addMessage(otrSystemMessage);
        } else {
            Logger.w("OTR System Message is missing, dialog: " + dialog);
        }
    }

    /**
     * A single listener instance is shared by every registered dialog. Each callback writes into
     * the dialog it receives, so the listener keeps no per-dialog state.
     */
    private static OTRManager.OnOTRStateChangedListener otrListener = new OTRManager.OnOTRStateChangedListener() {
        @Override
        public void onOTRStarting(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.OTRStarting, null, contextDialog);
        }

        @Override
        public void onOTRStarted(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.OTRStarted, null, contextDialog);
        }

        @Override
        public void onOTRFinished(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.OTRFinished, null, contextDialog);
        }

        @Override
        public void onSMPRequested(DialogContent contextDialog, int question, String answer) {
        }

        @Override
        public void onSMPRequesting(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.SMPStarting, null, contextDialog);
        }

        @Override
        public void onSMPSucceeded(DialogContent contextDialog, boolean progress) {
            // progress false means the local SMP check succeeded. progress true adds the
            // contact-side success message only while the fingerprint is still unauthenticated, so
            // it does not appear once authentication has happened.
            if (!progress) {
                addOTRSystemMessage(OTRSystemMessageType.SMPSucceded, null, contextDialog);
            } else {
                if (!OTRManager.getInstance().isFingerprintAuthenticated(contextDialog)) {
                    addOTRSystemMessage(OTRSystemMessageType.ContactSMPSucceded, null, contextDialog);
                }
            }
        }

        @Override
        public void onSMPFailed(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.SMPFailed, null, contextDialog);
        }

        @Override
        public void onFingerprintAuthenticated(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.FingerprintAuthenticated, null, contextDialog);
        }

        @Override
        public void onFingerprintDeauthenticated(DialogContent contextDialog) {
            addOTRSystemMessage(OTRSystemMessageType.FingerprintDeauthenticated, null, contextDialog);
        }
    };

    /**
     * Comparator failures are logged instead of thrown, so callers always get a list back, though
     * its order may then be incomplete.
     */
    public static void safeDialogsSort(List<DialogContent> sortedDialogList) {
        try {
            Collections.sort(sortedDialogList, DialogContent.getComparator());
        } catch (Exception e) {
            Logger.w("Can't sort list of dialogs: " + sortedDialogList, e);
        }
    }

    /**
     * The key, transport and login are stored only when exactly one dialog has unread messages.
     * With zero, or with two or more, they are cleared to null. The count is always stored.
     * Example: two unread dialogs give null fields and a count of 2.
     */
    public static void storeDialogsWithUnreadInfo() {
        List<DialogContent> unreadingDialogs = new ArrayList<DialogContent>();

        List<DialogContent> sortedDialogList = new ArrayList<DialogContent>(dialogs.values());
        for (DialogContent dialog : sortedDialogList) {
            if (dialog.getNewMessageCount() > 0) {
                unreadingDialogs.add(dialog);
            }
        }

        if (unreadingDialogs.size() == 1) {
            DialogContent dialog = unreadingDialogs.get(0);

            SettingsManager.setDialogKeyWithUnread(dialog.getDialogKey());
            SettingsManager.setDialogTransportWithUnread(String.valueOf(dialog.getTransport()));
            SettingsManager.setDialogLoginWithUnread(dialog.getLogin());

        } else {
            SettingsManager.setDialogKeyWithUnread(null);
            SettingsManager.setDialogTransportWithUnread(null);
            SettingsManager.setDialogLoginWithUnread(null);
        }

        SettingsManager.setCountDialogsWithUnread(unreadingDialogs.size());
    }

    /**
     * Works from a copy of the keys, so a dialog removed meanwhile comes back as null and is
     * skipped. Only conferences marked continueable are saved.
     */
    public static void storeConferencesBeforeGoinToPush() {
        List<String> dialogKeys = getOpenedDialogKeys();

        for (String key : dialogKeys) {
            DialogContent dialog = getDialogByKey(key);

            if (dialog != null && dialog.isConference() && dialog.isContinueable()) {
                ConferenceStore.getInstance().saveDialog(dialog);
            }
        }
    }

    /**
     * Follows only one step in the map. If A was renamed to B and then B to C, a Bundle holding A
     * is set to B, not C. A blank or missing "DIALOG_ID" leaves the Bundle unchanged.
     */
    public static void replaceDialogKeyInExtras(Bundle b) {

        String dialog_key = (String) b.get("DIALOG_ID");

        if (StringUtils.isNotBlank(dialog_key)) {
            if (dialogKeyMap.containsKey(dialog_key)) {
                b.putString("DIALOG_ID", dialogKeyMap.get(dialog_key));
            }
        }
    }
}
