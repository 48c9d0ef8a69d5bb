/*
 * Handles Google Cloud Messaging callbacks for the app, keeping the device push token in settings
 * and a static in-memory registered flag in step with registration results. Each incoming push has
 * its extras copied into ContentValues. An optional "cmd" extra is parsed and dispatched to Err,
 * Fail, UpdAvail or Nop handling. An "alert" extra then yields a plain system notification, while
 * a "body" extra becomes a chat Message, which goes to the live NetListeners when an activity is
 * showing or is stored and notified otherwise. Received chat messages are acknowledged to the gate
 * over HTTP. After each unregistration, registerOrUnregisterPush runs again, so a dropped token is
 * replaced while push stays enabled.
 */
package de.evrizo.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * This service is needed to register for Google's PUSH notification service
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Shared and not thread-safe, but it is only used inside runnables posted to
     * IMplusApp.mHandler, and a Handler runs its posted runnables one at a time.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Priority order for the chat notification title: getTopicForChat returns the first non-empty
     * value among these keys.
     */
    public static final String[] TOPIC_FIELDS = new String[]{"topic", "nick", "display", "contactId"};
    /**
     * Dialogs that got a message while the app was in the background, keyed by dialogId or,
     * failing that, by contact key. It feeds the combined new-messages notification and the
     * push-first suppression check. It is emptied only by clearPushData.
     */
    private static Hashtable<String, DialogContent> dialogHash = new Hashtable<String, DialogContent>();
    /**
     * Held only in memory, so it is false at every process start. setDevicePushToken sets it and
     * clearDevicePushToken resets it.
     */
    private static boolean isRegistered = false;
    /**
     * Invoked from onUnregistered to rerun the register/unregister decision.
     */
    private static TokenDropCallBack callBack = new TokenDropCallBack();

    public GCMIntentService() {
        // Hands the sender identifier to the GCM base service.
        super("push-sender@mail.example");
    }

    /**
     * Reconciles the in-memory flag with the push setting: not registered and enabled registers,
     * registered and disabled unregisters, and the two matching cases only log. Because
     * isRegistered starts false, the first call after a process start with push enabled always
     * goes through registerInGCMService, which reuses a stored registration id if there is one.
     */
    public static void registerOrUnregisterPush() {
        boolean pushEnabled = SettingsManager.isPushEnabled();
        try {
            if (!isRegistered && pushEnabled) {
                registerInGCMService(IMplusApp.getInstance());
            } else if (isRegistered && !pushEnabled) {
                GCMRegistrar.unregister(IMplusApp.getInstance());
            } else {
                Logger.d("GCM >>> ", "Ignoring call of registerOrUnregisterPush(), isRegistered: " + isRegistered + ", " +
                        " isPushEnabled: " + pushEnabled);
            }
        } catch (Throwable e) {
            // Throwable is caught so registration problems never reach the caller; the flag is
            // left as it was.
            Logger.e("Can't register/unregister in GCM Push service, pushEnabled: " + pushEnabled + ", " +
                    "isRegistered: " + isRegistered, e);
        }
    }

    @Override
    public void onRegistered(Context context, String regId) {
        Logger.i("GCM >>> ", "Registered with GCM service, key: " + regId);
        // Marks the service registered and persists the id only if it differs from the stored
        // token.
        setDevicePushToken(regId);
    }

    @Override
    public void onUnregistered(Context context, String regId) {
        Logger.i("GCM >>> ", "Unregistered with GCM service! " + regId);
        // The token must be cleared before the callback runs. That sets isRegistered to false, so
        // registerOrUnregisterPush registers again when push is still enabled.
        // dropInvalidTokenAndRegisterNew relies on this to obtain a fresh token.
        clearDevicePushToken();
        callBack.unregistered();
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.e("GCM >>> ", "Service error: " + errorId);
        // With the flag now false, the next registerOrUnregisterPush call retries registration.
        clearDevicePushToken();
    }

    /**
     * Runs for each push, on the base service's worker thread, so the blocking HTTP calls below do
     * not touch the UI thread. The steps are: foreground detection, copying and logging the
     * extras, command dispatch, an optional Nop echo, and then either alert or chat message
     * handling.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.i("GCM >>> ", "GCM service onMessage called");
        TransportManager transport = IMplusApp.getTransport();

        // Is some activity of the app currently active?
        boolean enterInApp = false;
        try {
            // With no visible activity the app is in the background. The pending reconnect is
            // cancelled, the background watch timer is stopped, and the transport is marked as
            // started by push.
            if (IMplusApp.getActiveActivity() != null) {
                enterInApp = true;
            } else {
                IMplusApp.cancelTaskReconnect("GCMReceiver->onMessage");
                if (MessageManager.getInstance() != null) {
                    MessageManager.getInstance().stopWatchBackgroundTimer("GCM.onMessage()");
                }
                if (transport != null && !transport.isStartedByPush()) {
                    transport.setStartedByPush(true);
                }
            }
        } catch (Throwable ignored) {
            // Failures here are only logged, so the push payload is still parsed.
            Logger.e("Error canceling reconnect delay timer at GCMReceiver", ignored);
        }
        // Parse GCM/push data now
        String msgId = null;
        Bundle msg = intent.getExtras();
        // A push without extras carries nothing to parse.
        if (msg == null) {
            Logger.w("GCM >>> ", "received push message with empty extras in intent, skipping");
            return;
        }
        ContentValues values = new ContentValues();
        StringBuilder logSb = new StringBuilder(512);
        logSb.append("GCM >>> ");
        for (String key : msg.keySet()) {
            String val = getSafeString(msg, key);
            if (val != null) {
                values.put(key, val);
            } else {
                values.putNull(key);
            }
            // Without private-data logging, the log line is built key by key. The body is replaced
            // by "*hidden:<hashCode>*", so message text is never written while equal texts can
            // still be matched across logs.
            if (!IMplusApp.loggingWithPrivateDataEnabled) {
                logSb.append(key);
                if (StringUtils.equals("body", key)) {
                    logSb.append(":*hidden:" + (val == null ? 0 : val.toString().intern().hashCode()) + "*");
                } else {
                    logSb.append(": ");
                    logSb.append(val);
                }
                logSb.append(", ");
            }
        }
        // With private-data logging on, the whole ContentValues, body included, is logged instead
        // of the built line.
        if (IMplusApp.loggingWithPrivateDataEnabled) {
            Logger.i("GCM >>> ", values.toString());
        } else {
            Logger.i(logSb.toString());
        }
        ProtocolCommand parsedCmd = null;
        boolean sendBackNop = false;
        // The command text is read from the Bundle itself; ContentValues is only used to test for
        // the key.
        if (values.containsKey("cmd")) {
            String cmdString = msg.getString("cmd");
            parsedCmd = new ProtocolCommand(cmdString);
        }
        // Command names other than these four are ignored. A "cmd" does not stop the alert or body
        // handling that follows.
        if (parsedCmd != null) {
            String cmdName = parsedCmd.getName();
            if (StringUtils.equals("Err", cmdName)) {
                processErr(parsedCmd);
            } else if (StringUtils.equals("Fail", cmdName)) {
                processFail(parsedCmd);
            } else if (StringUtils.equals("UpdAvail", cmdName)) {
                if (transport != null) {
                    transport.processUpdateAvailable(parsedCmd, true);
                }
            } else if (StringUtils.equals("Nop", cmdName)) {
                // An echo is requested only when "back" is exactly the string "true"; msgId is
                // optional and stays null if absent.
                sendBackNop = parsedCmd.hasParam("back") && StringUtils.equals(parsedCmd.getStringParam("back"), "true");
                if (sendBackNop) {
                    if (parsedCmd.hasParam("msgId")) {
                        msgId = parsedCmd.getStringParam("msgId");
                    }
                }
            }
        }
        if (sendBackNop) {
            // The echo is sent synchronously before any notification work. It carries the
            // installation id from settings, not the GCM registration id.
            sendPushNopBackToGate(SettingsManager.getInstID(), msgId);
        }
        // Finished parsing GCM/push data
        if (values.containsKey("alert")) {
            //simple notification without message
            createSystemNotif(values.getAsString("alert"), parsedCmd);
        } else if (values.containsKey("body")) {
            //message notification
            String tr = values.getAsString("tr");
            String lgn = values.getAsString("login");

            // Requires a non-empty transport code, plus one of: an empty login, no transport
            // manager, or an account that transport knows. For example, tr "B" with an empty login
            // is accepted, while tr "B" with login "user1" and no such account falls through to
            // the warning below.
            if (StringUtils.isNotEmpty(tr) && (!StringUtils.isNotEmpty(lgn) || transport == null || transport.hasAccount(tr.charAt(0), lgn))) {

                // Only the first character of tr is used as the transport code here and below.
                ContactListElement cle = new ContactListElement(tr.charAt(0), values.getAsString("contactId"), lgn, false);
                if (cle.isBlocked()) {
                    Logger.d("Skipping PUSH Message from blocked contact " + cle.getKey());
                    return;
                }
                String cleKey = cle.getKey();
                //selecting alert message type
                boolean showNotification = false;
                boolean notifyListeners = true;
                // The sender name comes from extractContactPushName, and the timestamp is the time
                // the push arrived, not a value from the payload.
                Message mess = new Message("", (byte) 0, cleKey, lgn, cle.getTransport(), extractContactPushName(values), values.getAsString("body"), System.currentTimeMillis(), false, false);
                mess.setMsgId(values.getAsString("msgId"));
                // The dialog is treated as a conference only when the "conference" extra equals
                // "1".
                DialogContent d = TransportManager.findAndUpdateDialogProperties(cle, values.getAsString("dialogId"), "1".equals(values.get("conference")));
                // OTR messages are marked encrypted. They are decoded only when OTR is purchased
                // and decoding returns non-null; otherwise the raw text stays. OTR query messages
                // end processing here, with no storage, notification or ack. For other OTR
                // messages, listeners are not told and showNotification stays false.
                if (OTRManager.getInstance().isOTRMessage(d, mess.getText())) {
                    mess.setEncrypted(true);
                    if (OTRManager.getInstance().isOTRPurchased()) {
                        String decodedMessage = OTRManager.getInstance().receiveMessage(d, mess);
                        if (decodedMessage != null) {
                            mess.setText(decodedMessage);
                        }
                    }
                    if (OTRManager.getInstance().isOTRQuery(mess.getText())) {
                        return;
                    }
                    notifyListeners = false;
                } else {
                    // A plain message in an OTR-enabled dialog gets a localized warning prefix and
                    // does not set showNotification. Only plain messages in non-OTR dialogs set
                    // it.
                    if (d != null && d.isOTREnabled()) {
                        mess.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + mess.getText());
                    } else {
                        showNotification = true;
                    }
                }
                if (enterInApp) {
                    // In the foreground, the saved flag is the inverse of showNotification: plain
                    // messages go to listeners as unsaved, prefixed or OTR messages as saved.
                    mess.setSaved(!showNotification);
                    // notify all end listeners!
                    if (d != null) {
                        String id = d.getDialogID();
                        if (transport != null && notifyListeners) {
                            Vector<NetListener> l = transport.getListeners();
                            // Null slots in the listener vector are skipped; each other listener
                            // receives the message with the dialog id.
                            for (int i = 0; i < l.size(); i++) {
                                if (l.elementAt(i) != null) {
                                    l.elementAt(i).messageReceived(mess, tr.charAt(0), lgn, id, true);
                                }
                            }
                        }
                        TransportManager.updateDialogView(d);
                    } else {
                        Logger.d("Strange case with dialog = null, store data and no sound and notification");
                        // With no dialog, the raw push values are persisted and listeners and the
                        // dialog view are not touched.
                        MessageManager.storePushMessageToDB(values);
                    }
                } else {
                    // store message to db
                    MessageManager.storePushMessageToDB(values);
                    // In the background the message is always stored. A notification and the
                    // unread counters are updated only when a dialog was found.
                    if (d != null) {
                        // show notif
                        if (SettingsManager.isInactiveChatNotificationsEnabled()) {
                            createNotif(values, d, mess);
                        }
                        updateDialogUnreadInfo(d.getTransport(), d.getLogin(), d.getDialogKey());
                    }
                }
                // confirm reception by sending request to the gate
                sendMsgAckToGate(cle.getTransport(), cle.getLgn(), cle.getID(), mess.getMsgId());
                // We received message and saved it, so update UI through widget
                Bundle info = new Bundle();
                // Tells the widgets to recount unread messages, since the stored message is not
                // yet reflected in them.
                info.putBoolean("forceUpdateUnreadCount", true);
                IMplusApp.getInstance().updateAllWidgets(info);
            } else {
                // Pushes for unknown accounts are neither stored nor acknowledged.
                Logger.w("A message received for a nonexistent account tr:" + tr + ", lgn: " + lgn + ", msgID: " + values.getAsString("msgId"));
            }
        }
    }

    /**
     * Returns the value only when it is a String; a non-String value or any exception while
     * reading yields "". The result is never null.
     */
    private String getSafeString(Bundle msg, String key) {
        try {
            Object obj = msg.get(key);
            return obj instanceof String ? obj.toString() : "";
        } catch (Throwable eat) {
            return "";
        }
    }

    /**
     * Keeps either the one dialog that has unread messages or, once a second dialog appears, only
     * a count. Trace from count 0 with no key: dialog A stores key A and gives count 1. Another
     * message for A changes nothing. A message for B clears the key and gives count 2. From then
     * on the key stays empty and the count is non-zero, so every further message adds one,
     * whatever its dialog.
     */
    private void updateDialogUnreadInfo(char tr, String lgn, String dialogKey) {
        int count = SettingsManager.getCountDialogsWithUnread();
        String lastUnreadDialog = SettingsManager.getDialogKeyWithUnread();
        if (StringUtils.isNotEmpty(lastUnreadDialog)) {
            if (!StringUtils.equals(lastUnreadDialog, dialogKey)) {
                SettingsManager.setDialogKeyWithUnread(null);
                SettingsManager.setDialogTransportWithUnread(null);
                SettingsManager.setDialogLoginWithUnread(null);
                count++;
                SettingsManager.setCountDialogsWithUnread(count);
            }
        } else {
            // The key is only recorded when nothing was counted before; otherwise the count just
            // grows.
            if (count == 0) {
                SettingsManager.setDialogKeyWithUnread(dialogKey);
                SettingsManager.setDialogTransportWithUnread(String.valueOf(tr));
                SettingsManager.setDialogLoginWithUnread(lgn);
            }
            count++;
            SettingsManager.setCountDialogsWithUnread(count);
        }
    }

    /**
     * Groups gate Err codes: the first group disconnects the named account, codes 117 and 32 mark
     * accounts disconnected for push expiry and exit the app with the same reason, and the last
     * group marks every account disconnected. Any other code is only logged. Exceptions, including
     * failures reading the code, are logged and swallowed.
     */
    private void processErr(ProtocolCommand parsedCmd) {
        try {
            byte code = parsedCmd.getCode();
            String desc = parsedCmd.getDesc();
            Logger.w("GCM >>> ", "Gate ERROR received. Code " + code + " Description: " + desc);

            switch (code) {
                case 1:
                case 12:
                case 23:
                case 28:
                case 30:
                case 31:
                case 102:
                    onProcessErr(parsedCmd);
                    break;

                case 117:
                    TransportManager.setAccountsDisconnetedOnPushExpired();
                    ExitApplicationProcessor.getInstance().exit("push_session_expired", false);
                    break;

                case 32:
                    TransportManager.setAccountsDisconnetedOnPushExpired();
                    ExitApplicationProcessor.getInstance().exit("push_session_expired", false);
                    break;

                case 33:
                case 34:
                case 37:
                case 41:
                case 48:
                    TransportManager.setAllAccountsDisconnected();
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Same pattern for Fail: the first group runs per-account failure handling, codes 5 to 7
     * disconnect all accounts, and other codes are only logged.
     */
    private void processFail(ProtocolCommand parsedCmd) {
        try {
            byte code = parsedCmd.getCode();
            String rsn = parsedCmd.getRsn();
            Logger.w("GCM >>> ", "Gate FAIL received. Code " + code + " Description: " + rsn);
            switch (code) {
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 17:
                case 18:
                case 19:
                case 41:
                case 42:
                    onProcessFail(parsedCmd);
                    break;
                case 5:
                case 6:
                case 7:
                    TransportManager.setAllAccountsDisconnected();
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Handling the Err commands
     *
     * @param parsedCmd parsed command
     */
    private void onProcessErr(ProtocolCommand parsedCmd) {
        try {
            // Acts only when the command names a login. The transport character is passed on as
            // parsed, without a check.
            char tr = parsedCmd.getTr();
            String lgn = parsedCmd.getLgn();

            if (StringUtils.isNotEmpty(lgn)) {
                IMplusApp.getTransport().disconnect(tr, lgn, false);
            }
        } catch (Exception e) {
            Logger.e("Error processing connection error cmd in push", e);
        }
    }

    /**
     * Handling the Fail commands
     *
     * @param parsedCmd parsed command
     */
    private void onProcessFail(ProtocolCommand parsedCmd) {
        try {
            char tr = parsedCmd.getTr();
            String lgn = parsedCmd.getLgn();
            // Defaults when parameters are absent: reason "", url null, and code 0.
            String rsn = "";

            if (parsedCmd.hasParam("rsn")) {
                rsn = parsedCmd.getStringParam("rsn");
            }
            String url = null;
            if (parsedCmd.hasParam("url")) {
                url = parsedCmd.getStringParam("url");
            }
            byte code = 0;
            if (parsedCmd.hasParam("code")) {
                code = parsedCmd.getCode();
            }

            if (StringUtils.isNotEmpty(lgn)) {
                // Disconnecting, removing the account's dialogs except unread ones, and hiding the
                // account in the contact list are grouped so that a failure in any of them is
                // logged and listeners are still told below.
                try {
                    IMplusApp.getTransport().disconnect(tr, lgn, false);
                    DialogManager.removeDialogExceptUnread(tr, lgn);
                    IMplusApp.getContactList().setVisible(tr, lgn, false, true, false, true);
                } catch (Throwable ex) {
                    Logger.d("Can't perform actions for account" + lgn, ex);
                }
                // Every listener is told of the failure. A null transport or a null listener
                // throws here and is only logged by the outer catch.
                Vector<NetListener> l = IMplusApp.getTransport().getListeners();
                for (int i = 0; i < l.size(); i++) {
                    l.elementAt(i).connectionFailed(tr, lgn, rsn, false, code, url);
                }
            }

        } catch (Exception e) {
            Logger.e("Error processing connection failed cmd in push", e);
        }
    }

    /**
     * Work is posted to the app handler; the base service calls this off the main thread. The
     * notification opens the launch activity in a new task, and its title is the arrival time as
     * day.month.year hours:minutes.
     */
    public void createSystemNotif(final String message, final ProtocolCommand parsedCmd) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Intent notifyIntent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                long when = System.currentTimeMillis();
                PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), notifyIntent, 0);
                Notification.Builder builder = new Notification.Builder(IMplusApp.getInstance().getApplicationContext());
                builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_icon);
                builder.setTicker(message);
                builder.setWhen(when);
                builder.setContentTitle(timeFormat.format(new Date(when)));
                builder.setContentText(message);
                builder.setContentIntent(contentIntent);
                Notification notification = builder.build();
                // Text containing "is online" after its first character counts as an online alert.
                // If status-bar online notifications are off, the built notification is swapped
                // for an empty Notification before online properties are applied, and it is still
                // posted under id 4384. A toast follows only when its own setting is on.
                if (message.indexOf("is online") > 0) {
                    //contact is online
                    if (!SettingsManager.isOnlineNotificationsStatusBarEnabled())
                        notification = new Notification();

                    Informer.setOnlineNotificationProperties(notification);

                    Informer.notify(4384, notification);
                    if (SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
                        Informer.buildIMPLUSToastNotif(null, message, null).show();
                    }
                } else {
                    Informer.setSystemNotificationProperties(notification);
                    // An alert whose command has code 117 is shown only when the push expiry
                    // setting is on, under id 4385 with empty text. Every other alert goes out
                    // under id 4384 with its message.
                    if (parsedCmd != null && 117 == parsedCmd.getCode()) {
                        // If push expiry notification is enabled in settings, just show notification to user
                        if (SettingsManager.isPushExpiryEnabled()) {
                            Informer.getInformer().setMessageNotif(4385, "", notification);
                        }
                    } else {
                        Informer.getInformer().setMessageNotif(4384, message, notification);
                    }
                }
            }
        });
    }

    /**
     * Builds the background chat notification on the app handler. The dialog is recorded in
     * dialogHash first, so the combined notification lists every dialog that got a push since the
     * last clearPushData.
     */
    private void createNotif(final ContentValues customData, final DialogContent dialog, final Message message) {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Intent notifyIntent = new Intent(Intent.ACTION_MAIN, null);
                notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notifyIntent.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(), SplashActivity.class.getName()));
                notifyIntent.putExtra("pushIntent", "pushIntent");
                String senderId = customData.getAsString("login");
                String transport = customData.getAsString("tr");
                String senderClientId;
                // The map key is the dialogId when the push has one, and the contact key
                // otherwise. Only the dialogId case puts DIALOG_ID into the intent.
                if (customData.containsKey("dialogId")) {
                    senderClientId = customData.getAsString("dialogId");
                    notifyIntent.putExtra("DIALOG_ID", DialogContent.generateDialogKey(transport.charAt(0), senderId, senderClientId));
                } else {
                    senderClientId = ContactListElement.getCLEKey(transport.charAt(0), customData.getAsString("contactId"), senderId);
                }
                boolean needsNotifyUser = true;
                // In push-first mode, later pushes from a sender already in the map update the
                // dialog but skip the per-message alert. The combined notification below receives
                // needsNotifyUser as false.
                if (SettingsManager.isPushFirst() && dialogHash.containsKey(senderClientId)) {
                    needsNotifyUser = false;
                    Logger.e("Push first, no notification");
                }
                dialog.addMessage(message);
                dialog.updateLastModified();
                dialogHash.put(senderClientId, dialog);
                notifyIntent.putExtra("open_tab", "chat");
                notifyIntent.putExtra("data", customData);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //if master password is needed, hide the message text
                String notificationText = customData.getAsString("body");
                String contact = getTopicForChat(customData);
                // While the master password is required, the ticker and sender show a localized
                // placeholder and the message text is emptied, so no content appears in the
                // notification.
                if (MasterPasswordActivity.isNeeded()) {
                    Resources res = IMplusApp.getInstance().getResources();
                    contact = res.getString(R.string.mp_new_message_notification_text);
                    notificationText = "";
                    notifyIntent.putExtra("TIKER", contact);
                } else {
                    notifyIntent.putExtra("TIKER", contact + ": " + notificationText);
                }
                notifyIntent.putExtra("SENDER", contact);
                notifyIntent.putExtra("TRANSPORT", transport.charAt(0));
                notifyIntent.putExtra("NOTIFICATION", notificationText);
                notifyIntent.putExtra("DATE", message.getDate());
                // Built from senderClientId, so the key matches DIALOG_ID only when the push
                // carried a dialogId.
                String key = DialogContent.generateDialogKey(transport.charAt(0), senderId, senderClientId);
                Informer informer = Informer.getInformer();
                if (informer != null) {
                    // With notifications on, a per-message notification is posted only when the
                    // screen is on and unlocked and the user should be notified. A delayed cancel
                    // is still scheduled for that key, and the combined notification is rebuilt
                    // from all map entries after sorting. With notifications off, a generic
                    // notification replaces the combined one.
                    if (SettingsManager.isNotificationsEnabled()) {
                        if (Utils.isScreenOn() && !Utils.isScreenBlocked() && needsNotifyUser) {
                            Notification ntf = Informer.createNotificationView(notifyIntent, message.getType(), true, false);
                            informer.setMessageNotif(4387, key, ntf);
                        }
                        informer.cancelMessageNotifDelayed(key, 4387);
                        ArrayList<DialogContent> dialogs = new ArrayList<DialogContent>(dialogHash.values());
                        DialogManager.safeDialogsSort(dialogs);
                        informer.showCommonNewMessagesNotification(notifyIntent, dialogs, notificationText, contact, message.getDate(), message.getType(),
                                needsNotifyUser, false);
                    } else {
                        Notification notification = informer.notifyUser(false);
                        informer.setMessageNotif(4384, key, notification);
                        informer.cancelCommonNotification();
                        informer.showCommonNotification(notification);
                    }


                }
            }

            // Returns the first non-empty value in TOPIC_FIELDS order, or null. For example, an
            // empty topic and a nick "N" give "N".
            private String getTopicForChat(ContentValues data) {
                for (int i = 0; i < TOPIC_FIELDS.length; i++) {
                    if (data.containsKey(TOPIC_FIELDS[i])) {
                        String res = data.getAsString(TOPIC_FIELDS[i]);
                        if (StringUtils.isNotEmpty(res)) {
                            return res;
                        }
                    }
                }
                return null;
            }
        });

    }

    /**
     * With no stored registration id, registration starts asynchronously and its result arrives in
     * onRegistered or onError; a failure to start clears the token. An existing id is stored
     * straight away.
     */
    public static void registerInGCMService(Context context) {
        if (!checkIsGCMServiceAvailable(context)) {
            Logger.w("GCM service is not available on this device");
            return;
        }
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            // Registration is not present, register now with GCM
            Logger.i("GCM >>> ", "No existing registrationId. Registering...");
            try {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } catch (Exception e) {
                Logger.e("Error while registering in GCM service: ", e);
                clearDevicePushToken();
            }
        } else {
            Logger.i("GCM >>> ", "Already registered. registrationId is " + regId);
            setDevicePushToken(regId);
        }
    }

    public static boolean checkIsGCMServiceAvailable(Context context) {
        try {
            // Both checks throw when the device or manifest does not support GCM; any Throwable is
            // reported as unavailable.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void setDevicePushToken(String key) {
        // The flag is set even when the token is unchanged; settings listeners fire only on a real
        // change.
        isRegistered = true;
        if (!StringUtils.equals(SettingsManager.getDevicePushToken(), key)) {
            SettingsManager.setStringProperty("gcm_device_token", key);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    private static void clearDevicePushToken() {
        isRegistered = false;
        // Settings are written and listeners fired only when a non-empty token was stored.
        if (StringUtils.isNotEmpty(SettingsManager.getDevicePushToken())) {
            SettingsManager.setStringProperty("gcm_device_token", "");
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * The name comes from nick, then display, then contactId. For example, {display "D", nick "N"}
     * gives "N", and {contactId "c1"} gives "c1". A present but empty nick still wins over the
     * other two. Null or empty input gives null.
     */
    public static String extractContactPushName(ContentValues data) {
        String postRes = null;
        if (data == null || data.size() == 0) {
            return postRes;
        }
        postRes = data.getAsString(data.containsKey("display") ? "display" : "contactId");
        //if NICK is not empty - replace string by it
        postRes = data.containsKey("nick") ? data.getAsString("nick") : postRes;
        return postRes;
    }

    /**
     * Method to clear data related to push outside this service
     */
    public static void clearPushData() {
        // Resets the dialog map that createNotif fills, so the next background push starts a new
        // combined notification.
        dialogHash.clear();
    }


    /**
     * Method to send a simple GET request to GATE
     */
    private static final void sendMsgAckToGate(char tr, String lgn, String contactId, String msgId) {
        // Acks are sent only for transport 'B'. The gate address is the last gate connected, or
        // the connect address from URLProvider when none is stored. Any port is stripped, so
        // "h:443" becomes "h". The request is a blocking GET, and every failure is only logged.
        if (tr == 'B') {
            String gateAddress = SettingsManager.getLastGateConnected();
            if (StringUtils.isEmpty(gateAddress)) {
                gateAddress = URLProvider.getConnectAddress(false);
            }
            if (StringUtils.isNotEmpty(gateAddress)) {
                int colonIdx = gateAddress.indexOf(":");
                if (colonIdx > 0) gateAddress = gateAddress.substring(0, colonIdx);
                // All three query values are needed to build the ack URL; without them nothing is
                // sent.
                if (lgn == null || contactId == null || msgId == null) {
                    Logger.w("GCM >>> ", "Missing login, contact id or msgID, will not send msgAck for msgID: " + msgId);
                    return;
                }
                StringBuilder urlSb = new StringBuilder(150);
                urlSb.append("http://");
                urlSb.append(gateAddress);
                urlSb.append("/gate/msgAck");
                urlSb.append("?tr=");
                urlSb.append(tr);
                urlSb.append("&lgn=");
                urlSb.append(URLEncoder.encode(lgn));
                urlSb.append("&id=");
                urlSb.append(URLEncoder.encode(contactId));
                urlSb.append("&msgId=");
                urlSb.append(URLEncoder.encode(msgId));
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlSb.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    //reading data from stream is all that matters here...
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    // Reading one byte makes the connection send the request and receive the
                    // response before the status code is checked. HttpURLConnection throws from
                    // getInputStream for error statuses, so those end up in the catch block rather
                    // than the status branch.
                    bis.read();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Logger.d("GCM >>> ", "MsgAck sent for msgID: " + msgId + " to gate: " + gateAddress);
                    } else {
                        Logger.w("GCM >>> ", "strange msgAck response code: " + responseCode + ", url: " + urlSb.toString());
                    }
                } catch (Exception e) {
                    Logger.w("GCM >>> ", "Can't post msgAck, URL: " + urlSb.toString());
                } finally {
                    // The connection is released on every path, including failures.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            Logger.e("GCM >>> Can't close HTTP connection for msgAck", e);
                        }
                    }
                }
            } else {
                Logger.w("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgId);
            }
        }
    }

    /**
     * Method to send a simple GET request to 'Nop' URL
     */
    private static final void sendPushNopBackToGate(String pushToken, String msgId) {
        // Blocking GET to the feedback URL with the encoded installation id, plus msgId only when
        // it is non-empty. Errors are logged with their exception.
        StringBuilder urlSb = new StringBuilder(100);
        urlSb.append("http://feedback.push.example/feedback/android/");
        urlSb.append("?instId=");
        urlSb.append(URLEncoder.encode(pushToken));
        if (StringUtils.isNotEmpty(msgId)) {
            urlSb.append("&msgId=");
            urlSb.append(URLEncoder.encode(msgId));
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlSb.toString());
            conn = (HttpURLConnection) url.openConnection();
            //reading data from stream is all that matters here...
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bis.read();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.d("GCM >>> ", "push-nop-back are sent for msgID: " + msgId);
            } else {
                Logger.w("GCM >>> ", "strange push-nop-back response code: " + responseCode + ", url: " + urlSb.toString());
            }
        } catch (Exception e) {
            Logger.w("GCM >>> ", "Can't post push-nop-back, URL: " + urlSb.toString());
            Logger.w("GCM >>> ", e);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.e("GCM >>> Can't close HTTP connection for push-nop-back", e);
                }
            }
        }
    }

    /**
     * Only unregisters, and only when registered. The new token comes from onUnregistered, whose
     * callback re-registers if push is still enabled.
     */
    public static void dropInvalidTokenAndRegisterNew() {
        try {
            if (isRegistered) {
                GCMRegistrar.unregister(IMplusApp.getInstance());
            }
        } catch (Exception e) {
            Logger.e("Exception occured while droping GCM token", e);
        }
    }

    /**
     * Indirection that lets onUnregistered rerun the static register/unregister decision.
     */
    static class TokenDropCallBack {
        public void unregistered() {
            registerOrUnregisterPush();
        }
    }

}
