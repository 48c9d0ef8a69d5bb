package de.evrizo.im.net;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.app.NotificationCompat;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.BeepInfoActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.OreoPushUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

    /**
     * Shared by every instance and keyed by contact key; each info command replaces the entry for
     * that contact.
     */
    private static final Hashtable<String, UserInfo> usersInfo = new Hashtable<String, UserInfo>();
    private Vector<NetListener> listeners = new Vector<NetListener>();
    /**
     * processDlgSync holds this lock while it rewrites dialog ids.
     */
    public static final Object DIALOG_SYNC_OBJECT = new Object();
    private boolean mBeepAccountExist;

    /**
     * Turns incoming ProtocolCommands into model updates and NetListener callbacks.
     */
    private class GateListener implements PosterListener {

        private void processAlert(ProtocolCommand command) {
            String event = command.getStringParam("event");
            final String lgn = command.getLgn();
            final char tr = command.getTr();

            if (event != null && event.equals("userOnline")) {
                final String id = command.getId();
                final String eventLogin = lgn;
                // The lookup and the notification work are posted to the main handler; a contact
                // missing by then produces nothing.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        final ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, eventLogin));
                        if (cle != null) {
                            String notifyText = IMplusApp.getInstance().getResources().getString(R.string.contact_is_online, cle.getName());
                            BitmapDrawable avatarForContact = AvatarManager.getAvatarForContact(cle);
                            final Notification notification;
                            if (SettingsManager.isOnlineNotificationsStatusBarEnabled()) {
                                Intent notificationIntent = new Intent(IMplusApp.getInstance(), IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class);
                                if (!IMplusApp.isTabletUI()) {
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }

                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // A random request code keeps each PendingIntent distinct, so
                                // Android does not match it to, and reuse, an earlier one with an
                                // equal intent.
                                PendingIntent intent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(),
                                        notificationIntent, 0);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(),
                                        OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance()))
                                        .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)
                                        .setTicker(notifyText)
                                        .setWhen(System.currentTimeMillis())
                                        .setContentIntent(intent)
                                        .setContentTitle(getDescriptor(tr, eventLogin).getTransportDescriptorName())
                                        .setContentText(notifyText);
                                notification = builder.build();
                            } else {
                                // With status-bar alerts off, a bare Notification still goes
                                // through setOnlineNotificationProperties and notify.
                                notification = new Notification();
                            }
                            Informer.setOnlineNotificationProperties(notification);
                            // Every online alert uses the same id 4384, while mail uses 4388, so
                            // the two kinds are posted under separate ids.
                            Informer.notify(4384, notification);
                            //Show toast notification if it enabled
                            if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
                                Informer.buildIMPLUSToastNotif(cle.getName(), IMplusApp.getInstance().getResources().getString(R.string.st_online), avatarForContact).show();
                            }
                        }
                    }
                });
            } else if (event != null && event.equals("pushMail")) {
                String from = null;
                String fromName = null;
                final String text;

                Intent in = new Intent(Intent.ACTION_MAIN, null);
                in.addCategory(Intent.CATEGORY_LAUNCHER);

                String receiver;

                in.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(),
                        (IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class).getName()));

                // from is decoded with Utils.decode, fromName with URLDecoder. Empty values become
                // null.
                if (command.getExtOpts() != null) {
                    Hashtable<String, String> table = parseExtOpts(command.getExtOpts());
                    from = StringUtils.isNotEmpty(table.get("from"))
                            ? Utils.decode(table.get("from")) : null;
                    fromName = StringUtils.isNotEmpty(table.get("fromName"))
                            ? URLDecoder.decode(table.get("fromName")) : null;
                }
                // The receiver shown is the account's screen name when one is set, otherwise the
                // login.
                if (hasAccount(tr, lgn)) {
                    TransportDescriptor td = getDescriptor(tr, lgn);
                    if (td != null && StringUtils.isNotEmpty(td.getScreen())) {
                        receiver = td.getScreen();
                    } else {
                        receiver = lgn;
                    }
                } else {
                    receiver = lgn;
                }

                PendingIntent intent = PendingIntent.getActivity(IMplusApp.getInstance(),
                        Informer.generateRandomRequestCode(), in, 0);

// email notification
                String title = IMplusApp.getInstance().getResources().getString(R.string.email_notifications_new_email, receiver != null ? receiver : "");
                if (command.hasParam("msg")) {
                    text = command.getStringParam("msg");
                } else {
                    text = "";
                }
                // Without a sender only the message text is shown. With one, fromName is preferred
                // over the raw address.
                String description = from != null ? IMplusApp.getInstance().getResources().getString(R.string.email_notifications_from_and_topic, fromName != null ? fromName : from, text) : text;

                final Notification notification;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(),
                        OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()))
                        .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setContentText(description);
                notification = builder.build();

                Informer.setSystemNotificationProperties(notification);
                Informer.notify(4388, notification);
            }
        }

        private void processReqSyncCL(ProtocolCommand command) {
            Logger.d("ReqSyncCL->" + command.toString());
            String login = command.getLgn();
            sendBeepContactList(login, false, "processReqSyncCL");
        }

        private void processMsgAck(ProtocolCommand command) {
            Logger.d("MsgAck->" + command.toString());

            String msgID = command.getMsgId();

            if (command.hasParam("lgn") && command.hasParam("tr")) {
                String msgLGN = command.getLgn();
                char msgTR = command.getTr();
                String dialogId = OutputMessagesBuffer.getDialogId(msgID);
                int status;

                if (command.hasParam("st")) {
                    String msgState = command.getMsgSt();
                    status = Message.messageStatusFromString(msgState);

                    // Whatever state st carries, the buffered copy is always marked with 3; the
                    // parsed status only goes to the listeners.
                    if (StringUtils.isNotEmpty(dialogId)) {
                        // message is held in the buffer
                        OutputMessagesBuffer.processMessageState(msgID, 3);
                    } else {
                        // not in the buffer: look in the dialogs
                        dialogId = DialogManager.getDialogId(msgTR, msgLGN, msgID);
                        if (StringUtils.isEmpty(dialogId)) {
                            // not in a dialog: look in the stored messages
                            dialogId = MessageManager.getDialogId(msgTR, msgLGN, msgID);
                            if (StringUtils.isEmpty(dialogId)) {
                                Logger.d("MsgAck - message with id " + msgID + " not found");
                                return;
                            }
                        }
                    }
                } else {
                    // no status given: the message is taken as sent
                    status = 3;
                    OutputMessagesBuffer.processMessageState(msgID, 3);
                }

                // This branch runs only when no st param came and the buffer knows no dialog for
                // the id. With st present, an empty dialogId has already returned above.
                if (StringUtils.isEmpty(dialogId)) {
                    Logger.d("Can't find dialogID for msgAck, so will direct update msg in DB, msgID: " + msgID + ", msgStatus: " + status);
                    MessageManager.getInstance().setMessageStatus(msgTR, msgLGN, status, msgID);
                } else {
                    String dialogKey = DialogContent.generateDialogKey(msgTR, msgLGN, dialogId);

                    for (int i = 0; i < listeners.size(); i++) {
                        // Notify about message status update
                        NetListener listener = listeners.elementAt(i);
                        listener.messageStatusReceived(msgID, dialogKey, status);
                    }
                }

            } else {
                // no login or transport given: the message is taken as sent
                OutputMessagesBuffer.processMessageState(msgID, 3);
            }
        }

        private void processMsgStatus(ProtocolCommand command){
            Logger.d(command.toString());
        }

        private void processBeepUnreg(ProtocolCommand command) {
            char tr = command.getTr();
            String lgn = command.getLgn();
            unregackBeepAccount(tr, lgn);
            // The Beep configuration screen takes precedence; only one showing screen is told
            // about the unregister.
            if (BeepConfActivity.isDisplayed()) {
                BeepConfActivity.getLastVisualInstance().unregisterBeepAccount();
            } else if (BeepInfoActivity.isDisplayed()) {
                BeepInfoActivity.getLastVisualInstance().unregisterBeepAccount();
            }
            AccountsFragment fr = AccountsFragment.getInstance();
            if (fr != null) {
                fr.invalidateBeepAccountInfo();
            }
            mBeepAccountExist = false;
        }

        private void processBeepReg(ProtocolCommand command) {
            // The whole option string goes through Utils.decode before splitting, and realLogin
            // goes through it once more on its own.
            String extOpts = Utils.decode(command.getExtOpts());
            Hashtable<String, String> extOptsTable = parseExtOpts(extOpts);
            String realLogin = extOptsTable.get("realLogin");
            if(null != BeepConfActivity.getLastVisualInstance()) {
                BeepConfActivity.getLastVisualInstance().setRealLogin(Utils.decode(realLogin), extOptsTable.containsKey("activated"));
            }
            DeviceContactsManager.getInstance().register();
        }

        private void processCleHash(final ProtocolCommand command) {
            String newCleHash = command.getStringParam("clehash");

            char tr = command.getTr();
            String login = command.getLgn();
            TransportDescriptor oldTd = getDescriptor(tr, login);
            String oldClehash = oldTd != null ? oldTd.getCleHash() : null;
            // Only a non-empty hash that differs from the stored one counts. Listeners are told
            // even when no descriptor exists, and then receive null.
            if (newCleHash != null && !newCleHash.equals(oldClehash) && StringUtils.isNotEmpty(newCleHash)) {
                if (oldTd != null) {
                    oldTd.setCleHash(newCleHash);
                }
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.cleHashReceived(oldTd);
                }
            }
        }

        private void processTyping(ProtocolCommand command) {
            char tr = command.getTr();
            String contactID = command.getId();
            String myLgn = command.getLgn();
            String gateDialogId = null;
            // dlgid and stop are optional. Their getters throw IllegalArgumentException when the
            // param is absent, which is read here as no dialog and as typing started.
            try {
                gateDialogId = command.getDlgID();
            } catch (IllegalArgumentException e) {
                gateDialogId = null;
            }
            boolean dialogEnd = false;
            try {
                dialogEnd = command.getStop();
            } catch (IllegalArgumentException e) {
                dialogEnd = false;
            }

            String elementKey = ContactListElement.getCLEKey(tr, contactID, myLgn);
            // Without a gate dialog id the dialog is looked up by the contact key alone.
            String dialogKey = gateDialogId != null ? DialogContent.generateDialogKey(tr, myLgn, gateDialogId) : null;
            DialogContent dialog = DialogManager.getDialog(elementKey, dialogKey);
            if (dialog != null) {
                if (dialogEnd) {
                    dialog.userStopTyping(elementKey);
                } else {
                    dialog.userStartTyping(elementKey);
                }
            }

            // Listeners are notified even when no dialog was found.
            if (dialogEnd) {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.typingFinished(tr, myLgn, contactID, gateDialogId);
                }
            } else {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.typingStarted(tr, myLgn, contactID, gateDialogId);
                }
            }
        }

        private void processJoin(ProtocolCommand command) {
            try {
                char tr = command.getTr();
                if (command.hasParam("dlgid")) {
                    if (TransportDescriptor.isServiceSupportConference(tr)) {
                        String id = command.getId();
                        String myLgn = command.getLgn();
                        String nick = command.getNick();
                        // Our own join is ignored, compared without case. processBye, by contrast,
                        // compares with equals.
                        if (StringUtils.equalsIgnoreCase(id, myLgn)) {
                            return;
                        }
                        String elementKey = ContactListElement.getCLEKey(tr, id, myLgn);
                        ContactListElement cle = IMplusApp.getContactList().getElement(elementKey);
                        boolean userPresent = true;
                        // A contact unknown to the list is still added, with status 6, its nick as
                        // name and marked as not from the contact list, so the dialog has an
                        // element to point to.
                        if (cle == null) {
                            cle = new ContactListElement(tr, id, myLgn, true);
                            cle.setStatus((byte) 6, true);
                            cle.setName(nick);
                            cle.setFromCL(false);
                            IMplusApp.getContactList().addElement(cle, true);
                        }
                        String conferenceDialogId = command.getDlgID();
                        String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
                        DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                        if (dc != null) {
                            // Read before addUser, so it tells listeners whether the contact was
                            // already in the conference.
                            userPresent = dc.hasUser(cle);
                            dc.addUser(cle.getKey());
                            dc.setConference(true);
                            cle.addDialogToList(dc.getDialogID(), dc);
                        } else {
                            DialogManager.createDialog(cle, conferenceDialogId, true);
                        }

                        long joinTime = command.getTime();
                        // A time of 0 means the gate sent none, so local now is used. Otherwise
                        // the gate's clock offset is taken off; for example, gate time 1000500
                        // with a diff of 500 gives 1000000.
                        joinTime = (joinTime == 0L) ? System.currentTimeMillis() : joinTime - Utils.getGateDiff();
                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener ln = listeners.elementAt(i);
                            ln.elementJoined(cle, dialogKey, userPresent, joinTime);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("TransportManager Process Join error: ", e);
            }
        }

        private void processBye(ProtocolCommand command) throws Exception {
            try {
                char tr = command.getTr();
                String id = command.getId();
                if (command.hasParam("dlgid")) {
                    if (TransportDescriptor.isServiceSupportConference(tr)) {
                        String myLgn = command.getLgn();
                        // Leaving uses a case-sensitive compare of our login with the id.
                        boolean thisAccount = myLgn.equals(id);
                        String elementKey = ContactListElement.getCLEKey(tr, id, myLgn);
                        final ContactListElement cle = IMplusApp.getContactList().getElement(elementKey);
                        String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
                        DialogContent dc = DialogManager.getDialogByKey(dialogKey);
                        // Another user leaving removes them from the dialog. Our own leave keeps
                        // the dialog but makes it not continuable. Listeners are told in both
                        // cases, and cle may be null.
                        if (cle != null && !thisAccount && dc != null) {
                            dc.userLeftConversation(cle);
                        } else if (thisAccount && dc != null) {
                            dc.setContinuable(false);
                        }

                        long leaveTime = command.getTime();
                        // Same conversion as for joins: 0 becomes local now, and any other value
                        // is corrected by the gate offset.
                        leaveTime = (leaveTime == 0L) ? System.currentTimeMillis() : leaveTime - Utils.getGateDiff();
                        for (int i = 0; i < listeners.size(); i++) {
                            NetListener ln = listeners.elementAt(i);
                            ln.elementLeft(cle, dialogKey, thisAccount, leaveTime);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("Process Bye error: ", e);
            }
        }

        private void processSrvInfo(ProtocolCommand command) {
            // Join and leave times are corrected by Utils.getGateDiff; here the gate's UTC time is
            // handed to Utils.
            long timeUTC = command.getTimeUTC();
            Utils.setGateTime(timeUTC);
        }

        private void processDlgSync(ProtocolCommand command) {
            // Holding this lock, the global table and every participant's own table are remapped
            // from the client dialog id to the gate one. Other code that takes the same lock never
            // sees the two half-updated.
            synchronized (DIALOG_SYNC_OBJECT) {
                String extOpts = command.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> table = parseExtOpts(extOpts);
                String clientDlgId = table.get("clientDlgId");
                String gateDlgId = table.get("gateDlgId");

                Hashtable<String, DialogContent> dialogs = DialogManager.getDialogs();
                char tr = command.getTr();
                String lgn = command.getLgn();
                String oldKey = DialogContent.generateDialogKey(tr, lgn, clientDlgId);
                // The global table is remapped first, then each dialog's users are walked. Users
                // missing from the contact list are skipped.
                mapDlgIdsByOldKey(dialogs, oldKey, clientDlgId, gateDlgId);
                for (Enumeration<DialogContent> e = dialogs.elements(); e.hasMoreElements(); ) {
                    DialogContent dialog = e.nextElement();
                    Vector users = dialog.getUsers();
                    int size = users.size();
                    for (int i = 0; i < size; i++) {
                        Object userKey = users.get(i);
                        if (IMplusApp.getContactList().containsKey(userKey)) {
                            ContactListElement user = (ContactListElement) IMplusApp.getContactList().get(userKey);
                            Hashtable<String, DialogContent> userDialogs = user.getDialogs();
                            mapDlgIds(userDialogs, clientDlgId, gateDlgId);
                        }
                    }
                }
            }
        }

        private void processUserInfo(ProtocolCommand command) {
            try {
                final String infoMap = command.getInfoMap();
                if (infoMap != null) {
                    final char tr = command.getTr();
                    final String id = command.getId();
                    final String lgn = command.getLgn();
                    final String key = ContactListElement.getCLEKey(tr, id, lgn);
                    if (StringUtils.isNotEmpty(infoMap)) {
                        final UserInfo user = new UserInfo(key);
                        final String[] params = infoMap.split("&");
                        // Parameters are walked from last to first. For example
                        // "nick=Bo%20B&age=&x" stores nick "Bo B", age "" and x "". A piece
                        // starting with '=' is stored whole, as its raw text, with an empty value.
                        for (int i = params.length - 1; i >= 0; i--) {
                            final String param = params[i];
                            final int startValue = param.indexOf("=");
                            if (startValue > 0) {
                                final String paramName = param.substring(0, startValue);
                                String paramValue;
                                if (startValue + 1 < param.length()) {
                                    final String strValue = param.substring(startValue + 1, param.length());
                                    try {
                                        // A value that fails to decode is stored as empty instead
                                        // of dropping the whole map.
                                        paramValue = URLDecoder.decode(strValue);
                                    } catch (Exception e) {
                                        Logger.w("Exception while decode str: " + strValue);
                                        paramValue = "";
                                    }
                                } else {
                                    Logger.w("Value of the parameter: " + paramName + " is empty");
                                    paramValue = "";
                                }
                                user.putData(paramName, paramValue);
                            } else {
                                Logger.w("Invalid parameter of the infoMap: " + param);
                                user.putData(param, "");
                            }
                        }
                        usersInfo.put(user.getKey(), user);
                        dispatchUserInfoReceived(user);
                    } else {
                        // An empty map still records an empty entry for the contact, but listeners
                        // receive null instead of it.
                        usersInfo.put(key, new UserInfo(key));
                        dispatchUserInfoReceived(null);
                    }
                } else {
                    Logger.w("InfoMap is NULL");
                }
            } catch (Throwable e) {
                Logger.e("Error while processing infoMap", e);
            }
        }

        private void dispatchUserInfoReceived(UserInfo user) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    NetListener ln = listeners.elementAt(i);
                    ln.userInfoReceived(user);
                }
            }
        }

        /**
         * The per-contact tables are keyed by the bare dialog id, not the full dialog key. If
         * clientId is absent, nothing changes.
         */
        private void mapDlgIds(Hashtable<String, DialogContent> dialogs, String clientId, String gateId) {
            DialogContent dialogContent = dialogs.get(clientId);
            if (dialogContent != null) {
                dialogContent.setDialogID(gateId);

                // Holding the table's monitor makes the remove and put one step for other code
                // that locks the same table, so it never finds the dialog under neither id.
                synchronized (dialogs) {
                    dialogs.remove(clientId);
                    dialogs.put(gateId, dialogContent);
                }
            }
        }

        /**
         * Rekeys a dialog in the global table, whose keys are built from transport, login and
         * dialog id. The dialog is re-put under the key it reports after setDialogID, and the
         * pager gets the same old and new pair, so both stay in step.
         */
        private void mapDlgIdsByOldKey(Hashtable<String, DialogContent> dialogs, String oldKey, String clientId, String gateId) {
            DialogContent dialogContent = dialogs.get(oldKey);
            if (dialogContent != null) {
                dialogContent.setDialogID(gateId);

                synchronized (dialogs) {
                    dialogs.remove(oldKey);
                    dialogs.put(dialogContent.getDialogKey(), dialogContent);
                    DialogManager.replaceDialogKeysInPager(oldKey, dialogContent.getDialogKey());
                }
            }
        }

        /**
         * Splits "k1=v1&k2=v2" at each '&' and each piece at its first '='; for example
         * "from=a%40b&x=1=2" gives from -> "a%40b" and x -> "1=2". Values stay encoded, so callers
         * decode them, and a later duplicate key overwrites an earlier one. Null or empty input
         * gives an empty table.
         */
        private Hashtable<String, String> parseExtOpts(String extOpts) {
            Hashtable<String, String> table = new Hashtable<String, String>();

            // Returning early keeps the loop below from reading a token out of an empty string.
            if (extOpts == null || "".equals(extOpts)) {
                return table;
            }

            int index = -1;
            int prevIndex = 0;
            index = extOpts.indexOf('&', prevIndex);
            while (true) {
                String token = extOpts.substring(prevIndex, index == -1 ? extOpts.length() : index);
                final int equalsIdx = token.indexOf('=');
                String key = token.substring(0, equalsIdx);
                String val = token.substring(equalsIdx + 1);
                table.put(key, val);
                // When index is -1 the last token has just been stored, so the reset of prevIndex
                // here is never used before the break.
                prevIndex = index + 1;
                if (index == -1) {
                    break;
                }
                index = extOpts.indexOf('&', prevIndex);
            }

            return table;
        }

        private void processInvite(ProtocolCommand command) {
            char tr = command.getTr();
            // Invites count only with a dialog id and on services that support conferences. Our
            // own id is ignored, compared without case.
            if (command.hasParam("dlgid")) {
                if (TransportDescriptor.isServiceSupportConference(tr)) {
                    String contactId = command.getId();
                    String myLgnID = command.getLgn();
                    String dialogID = command.getDlgID();
                    if (StringUtils.equalsIgnoreCase(contactId, myLgnID)) {
                        return;
                    }
                    String key = ContactListElement.getCLEKey(tr, contactId, myLgnID);
                    ContactListElement cle = IMplusApp.getContactList().getElement(key);
                    // An unknown inviter is added with status 6 and not from the contact list,
                    // like in processJoin but without a nick.
                    if (cle == null) {
                        cle = new ContactListElement(tr, contactId, myLgnID, true);
                        cle.setStatus((byte) 6, true);
                        cle.setFromCL(false);
                        IMplusApp.getContactList().addElement(cle, true);
                    }
                    Logger.i("processInvite dialogID = " + dialogID + " cle = " + cle.getID());
                    for (int i = 0; i < listeners.size(); i++) {
                        NetListener ln = listeners.elementAt(i);
                        ln.invitationtToXMPPConferenceReceived(cle, dialogID);
                    }
                }
            }
        }
    }

}
