/*
 * Turns Google Cloud Messaging push deliveries into app actions and keeps the device's push
 * registration in step with the push preference. onMessage copies the intent extras into a
 * ContentValues and parses an optional "cmd" extra into a Command. That command is then dispatched
 * as a gate error, gate failure, update notice or feedback ping. The payload next becomes either a
 * plain alert notification or a ChatMessage added to its sender's dialog. With no activity in
 * front, chat messages are stored, shown as status-bar notifications and counted as pending;
 * otherwise they go to the connection manager's listeners. The static isRegistered flag, the token
 * kept in Preferences2 and the notifiedDialogs cache are shared by every instance and updated by
 * the registration callbacks and showChatNotification.
 */
package de.evrizo.impluslite;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.base.AppCache;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatMessage;
import de.evrizo.im.model.Contact;
import de.evrizo.im.protocol.Command;
import de.evrizo.im.net.ConnectionListener;
import de.evrizo.im.net.ConnectionManager;
import de.evrizo.im.net.GateAddress;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.dialogs.Dialog;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.NotificationHelper;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.core.ChatUtils;
import de.evrizo.im.util.core.Counters;
import de.evrizo.im.util.core.MessageFilter;
import de.evrizo.im.util.core.Preferences2;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Formats the send time used as the title of alert notifications in postNotification:
     * day.month.year, then hours and minutes on a 24-hour clock.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Order is priority: getSenderKey returns the value of the first key here that is present and
     * passes the en check, so a topic wins over a nick, and a nick over a display name.
     */
    public static final String[] senderKeys = new String[] { "topic", "nick", "display", "contactId" };
    /**<"dialogKey", Dialog> **/
    static Hashtable<String, Dialog> notifiedDialogs = new Hashtable<String, Dialog>();

    /**
     * Process-wide registration state: set by saveDeviceToken, cleared by clearDeviceToken, read
     * by registerOrUnregisterPush2 and dropToken. It starts false, so after a restart an enabled
     * preference leads to registerPush being called again.
     */
    private static boolean isRegistered = false;


    /**
     * Used here only by onUnregistered.
     */
    private static PushHelper pushHelper = new PushHelper();

    /**
     * Passes a fixed sender identifier to the GCMBaseIntentService constructor.
     */
    public GCMIntentService() {
        super("push-sender@mail.example");
    }

    /**
     * Registers in GCM if push is enabled and not registered yet, unregisters
     * if push is disabled and registered.
     * */
    public static void registerOrUnregisterPush2() {

        // The preference is read once, so the log lines below report the same value the branch
        // decision used.
        boolean pushEnabled = Preferences2.isPushEnabled();

        try {
            // Four combinations: not registered but enabled registers; registered but disabled
            // unregisters; the two matching states only log.
            if (!isRegistered && pushEnabled) {
                // Registration completes asynchronously; isRegistered only becomes true when
                // onRegistered or registerPush reaches saveDeviceToken.
                registerPush(IMplusApp.getInstance());
            } else if (isRegistered && !pushEnabled) {
                // Unregistration is also asynchronous; the flag stays true until onUnregistered
                // calls clearDeviceToken.
                GCMRegistrar.unregister(IMplusApp.getInstance());
            } else {
                Logger.d(LOG_TAG, "Ignoring call of registerOrUnregisterPush(), isRegistered: " + isRegistered + ",  isPushEnabled: " + pushEnabled);
            }
        } catch (Throwable e) {
            // Any Throwable from the GCM library is logged and swallowed, leaving isRegistered
            // unchanged so a later call can try again.
            Logger.e("Can't register/unregister in GCM Push service, pushEnabled: " + pushEnabled + ", isRegistered: " + isRegistered, e);
        }
    }

    @Override
    public void onRegistered(Context context, String regId) {
        Logger.i(LOG_TAG, "Registered with GCM service, key: " + regId);
        // Stores the new token and sets isRegistered, which stops registerOrUnregisterPush2 from
        // registering a second time.
        saveDeviceToken(regId);
    }

    @Override
    public void onUnregistered(Context context, String regId) {
        Logger.i(LOG_TAG, "Unregistered with GCM service! " + regId);
        // Clearing the token also resets isRegistered, so enabling push again leads to a fresh
        // registration.
        clearDeviceToken();
        pushHelper.handleUnregistered();
    }

    @Override
    public void onError(Context context, String error) {
        Logger.e(LOG_TAG, "Service error: " + error);
        // Any service error drops the stored token and the flag, so the next
        // registerOrUnregisterPush2 with push enabled retries registration.
        clearDeviceToken();

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.i(LOG_TAG, "GCM service onMessage called");

        // check whether there is an active UI activity
        boolean noActiveActivities = false;
        // Fetched once and reused below; every use checks it for null.
        ConnectionManager cm = IMplusApp.getConnectionManager();
        try {
            // A null active activity means the app has no UI in front, which selects the
            // store-and-notify path further down instead of the listener path.
            if (IMplusApp.getActiveActivity() == null) {
                //we are in background !!!
                noActiveActivities = true;

                //check - if connection is not connected - start connecting process - to update offline status asap !!!
                IMplusApp.handleBackgroundEvent("GCMReceiver->onMessage");
                if(Counters.getInstance()!=null){
                    // Cancelling the reconnect delay lets the connect attempt below start at once
                    // instead of waiting for the back-off timer.
                    Counters.getInstance().cancelReconnectDelay("GCM.onMessage()");
                }
                if (cm != null && !cm.isConnected()) {
                    // Connects only when not already connected, so repeated pushes do not start
                    // parallel connection attempts.
                    cm.startConnecting(true);
                }
            }
        } catch (Throwable t) {
            Logger.e("Error canceling reconnect delay timer at GCMReceiver", t);
            // On failure the code assumes no UI is showing, so chat messages are stored and
            // notified rather than sent only to listeners.
            noActiveActivities = true;
        }
        // end of activity and reconnect state check routine

        // do the processing
        Bundle extras = intent.getExtras();
        // The background reconnect above has already been triggered even when the push carries no
        // extras.
        if (extras == null) {
            Logger.w(LOG_TAG, "received push message with empty extras in intent, skipping");
            return;
        }

        // Every extra is copied with getString, so keys whose values are not strings end up as
        // null entries.
        ContentValues message = new ContentValues();
        StringBuilder sb = new StringBuilder(512);
        sb.append(LOG_TAG);
        // Outside debug mode a log line is built in the same pass; in debug mode the full
        // ContentValues is logged instead and sb is left unused.
        for (String key : extras.keySet()) {
            String val = extras.getString(key);
            if (val != null) {
                message.put(key, val);
            } else {
                message.putNull(key);
            }
            if (!IMplusApp.debugMode) {
                sb.append(key);
                if (StringUtils.equals("body", key)) {
                    // The message body is never written to the normal log; only the hash of its
                    // text appears, or 0 when it is null, so equal bodies can still be matched in
                    // logs.
                    sb.append(":").append("*hidden:").append((val == null ? 0 : val.toString().intern().hashCode())).append("*");
                } else {
                    sb.append(": ").append(val);
                }
                sb.append(", ");
            }
        }
        if (IMplusApp.debugMode) {
            Logger.i(LOG_TAG, message.toString());
        } else {
            Logger.i(sb.toString());
        }

        Command cmd = null;
        if (message.containsKey("cmd")) {
            // Parsed from the raw extra; containsKey on the copy is true even when the extra held
            // a non-string value, in which case a null string reaches the Command constructor.
            cmd = new Command(extras.getString("cmd"));
        }

        // start processing of the command
        if (cmd != null) {
            final String cmdName = cmd.getName();
            // Commands are matched by exact name; any other name is ignored and processing
            // continues with the alert or body handling below.
            if (StringUtils.equals("Err", cmdName)) {
                handleGateError(cmd);
            } else if (StringUtils.equals("Fail", cmdName)) {
                handleGateFail(cmd);
            } else if (StringUtils.equals("UpdAvail", cmdName)) {
                if (cm != null) {
                    // The second argument is passed as true on this push path.
                    cm.handleUpdateAvailable(cmd, true);
                }
            } else if (StringUtils.equals("Nop", cmdName)) {
                // A back-post is needed only when a "back" argument exists and equals exactly
                // "true"; "TRUE" or "1" do not count.
                boolean needBackPost = (cmd.hasArg("back") ? StringUtils.equals(cmd.getArg("back"), "true") : false);
                if (needBackPost) {
                    String msgId = (cmd.hasArg("msgId") ? cmd.getArg("msgId") : null);
                    // Runs a blocking HTTP request; onMessage is called from the worker thread
                    // that GCMBaseIntentService uses to handle intents.
                    sendPushNopBack(Preferences2.getInstallId(), msgId);
                }
            }
        }

        // now checking for some data that can be shown in alert etc
        if (message.containsKey("alert")) {

            // Post notification of received message.
            String alertMessage = message.getAsString("alert");
            // An "alert" key takes precedence: a push with both alert and body only produces the
            // alert notification.
            postNotification(alertMessage, cmd);

        } else if (message.containsKey("body")) {

            String transport = message.getAsString("tr");
            String loginStr = message.getAsString("login");

            // The transport is required because its first character is used as the transport code
            // below; an empty value would make charAt(0) throw.
            if (StringUtils.isEmpty(transport)) {
                Logger.w("A message received without transport, lgn: "+loginStr+", msgID: "+message.getAsString("msgId"));
                return;
            }

            /*check for nonexistent account */
            if (StringUtils.en(transport) && StringUtils.en(loginStr) && cm != null && !cm.hasAccount(transport.charAt(0), loginStr)) {
                // Messages for accounts the connection manager does not know are dropped before
                // any dialog is created or acknowledgement sent.
                Logger.w("A message received for a nonexistent account tr:"+transport+", lgn: "+loginStr+", msgID: "+message.getAsString("msgId"));
                return;
            }

            // The Contact is keyed by the transport's first character, the contactId extra and the
            // login.
            final Contact contact = new Contact(transport.charAt(0), message.getAsString("contactId"), loginStr, false);

            // Blocked contacts are skipped entirely, with no notification, no storage and no
            // acknowledgement.
            if (contact.isBlocked()) {
                Logger.d("Skipping PUSH Message from blocked contact " + contact.getKey());
                return;
            }

            // The contact key becomes the message's sender and the contact's transport its
            // subject.
            String fromNick = contact.getKey();
            String subject = contact.getTransport();

            String messageData = message.getAsString("body");
            // The timestamp is the local receive time, not a time from the push.
            ChatMessage msg = new ChatMessage("", (byte) 0, fromNick, loginStr, subject, extractSenderName(message), messageData, System.currentTimeMillis(), false, false);
            msg.setMessageId(message.getAsString("msgId"));
            // dialog of the message
            Dialog d = ConnectionManager.getOrCreateDialog(contact, message.getAsString("dialogId"), Boolean.valueOf("1".equals(message.get("conference"))));

            // Both flags start on and are only turned off by the filter and mute checks below.
            boolean playSound = true;
            boolean displayNotification = true;
            // Message text filtration
            if (MessageFilter.getInstance().isFiltered(d, msg.getText())) {
                // Replacement is applied before shouldDrop, so the drop decision sees the replaced
                // text when replacement is enabled.
                msg.setFiltered(true);
                if (MessageFilter.getInstance().isReplaceEnabled()) {
                    String replacedText = MessageFilter.getInstance().replaceText(d, msg);
                    if (replacedText != null) {
                        msg.setText(replacedText);
                    }
                }
                if (MessageFilter.getInstance().shouldDrop(msg.getText())) {
                    // A dropped message returns before acknowledgement, unread-count update or
                    // dialog notification.
                    return;
                } else {
                    // Filtered but kept messages are delivered silently and not passed to
                    // listeners.
                    playSound = false;
                    displayNotification = false;
                }
            } else // muted dialog: prefix the text and play no sound
            {
                // Muting only prefixes the text and turns sound off; displayNotification stays
                // true, so listeners still receive the message.
                if (d != null && d.isMuted()) {
                    msg.setText(IMplusApp.getInstance().getString(R.string.gc_dialog_muted) + ": " + msg.getText());
                    playSound = false;
                }
            }
            // Background path: the raw push is stored first, then a status-bar notification is
            // shown if chat notifications are enabled, and the sender is recorded as pending.
            if (noActiveActivities) {
                Counters.storePushMessage(message);
                // showing notification to user ...
                if (d != null) {
                    if (Preferences2.isChatNotificationEnabled())
                        showChatNotification(message, d, msg);

                    // Recorded even when chat notifications are disabled, so the pending count
                    // still advances.
                    storePendingSender(d.getTransport(), d.getLogin(), d.getDialogKey());
                }
            } else {
                // Foreground path: listeners learn through the silent flag whether to play a
                // sound.
                msg.setSilent(!playSound);
                if (d != null) {
                    // showing notification to user try to parse nick from the dialog name ...
                    String syntDlgName = d.getDisplayName();
                    // Listeners are called only when displayNotification is still true; null
                    // entries in the vector are skipped.
                    if (cm != null && displayNotification) {
                        final Vector<ConnectionListener> conLs = cm.getListeners();
                        for (int i = 0; i < conLs.size(); i++) {
                            if (conLs.elementAt(i) != null) {
                                conLs.elementAt(i).onMessageReceived(msg, transport.charAt(0), loginStr, syntDlgName, true);
                            }
                        }
                    }

                    // The dialog-changed notification is sent even for filtered messages, so open
                    // views refresh.
                    ConnectionManager.notifyDialogChanged(d);

                } else {
                    // Without a dialog the message is only stored, with no sound or notification.
                    Logger.d("Strange case with dialog = null, store data and no sound and notification");
                    Counters.storePushMessage(message);
                }
            }
            // Each message reaching this point is acknowledged, filtered or not; sendMsgAck only
            // acts for transport 'B'.
            sendMsgAck(contact.getTransport(), contact.getLogin(), contact.getID(), msg.getMessageId());
            // update talker list
            Bundle updParams = new Bundle();
            // Asks the app to refresh the talker list with a forced unread-count update.
            updParams.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().postUpdate(updParams);
        }
    }

    /**
     * Keeps a pending message count and at most one pending sender. Trace from a count of 0: a
     * message from dialog A stores A's key, transport and login and sets the count to 1. Another
     * message from A changes nothing, since equal keys skip both branches. A message from dialog B
     * clears the sender fields and sets the count to 2. Later messages, with the stored key now
     * null and the count nonzero, only increment the count.
     */
    private void storePendingSender(char transport, String login, String dlgKey) {
        int count = Preferences2.getPendingCount();
        String senderDlgKey = Preferences2.getPendingSenderDialogKey();
        // already know sender of unread messages
        if (StringUtils.en(senderDlgKey)) {
            // if sender from push is private message from other contact -- we should to clean senderDialogKey, fromGate and senderLogin
            if (!StringUtils.equals(senderDlgKey, dlgKey)) {
                senderDlgKey = null;
                Preferences2.setPendingSenderDialogKey(senderDlgKey);
                String fromGate = null;
                Preferences2.setPendingSenderTransport(fromGate);
                String senderLogin = null;
                Preferences2.setPendingSenderLogin(senderLogin);
                // Counts the message from the differing sender; when the keys are equal the count
                // is left as it was.
                count++;
                Preferences2.setPendingCount(count);
            }
        } else {
            // A sender is stored only for the first pending message; with a nonzero count and no
            // stored key the count rises without a sender.
            if (count == 0) {
                Preferences2.setPendingSenderDialogKey(dlgKey);
                String fromGate = String.valueOf(transport);
                Preferences2.setPendingSenderTransport(fromGate);
                String senderLogin = login;
                Preferences2.setPendingSenderLogin(senderLogin);
            }
            count++;
            Preferences2.setPendingCount(count);
        }
    }

    /**
     * Will process Err command.
     *
     * @param command
     *            to process
     */
    @SuppressWarnings("fallthrough")
    private void handleGateError(Command command) {
        // Codes are grouped by stacked case labels, which is why fallthrough warnings are
        // suppressed. Unlisted codes are only logged, and any exception is caught so onMessage
        // continues.
        try {
            byte errCode = command.getCode();
            String txt = command.getErrorText();
            Logger.w(LOG_TAG, "Gate ERROR received. Code " + errCode + " Description: " + txt);
            switch (errCode) {
                case 1:
                case 12:
                case 23:
                case 28:
                case 30:
                case 31:
                case 102:
                    handleConnectionError(command);
                    break;
                case 32:
                case 117:
                    // Codes 32 and 117 go to session-expiry handling, after which the
                    // "push_session_expired" flag in AppCache is set to false.
                    ConnectionManager.handleSessionExpired();
                    AppCache.getInstance().putBoolean("push_session_expired", false);
                    break;

                case 33:
                case 34:
                case 37:
                case 41:
                case 48:
                    // Authorization errors go to the same handler that handleGateFail uses for
                    // codes 5 to 7.
                    ConnectionManager.handleAuthorizationError();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Will process Fail command.
     *
     * @param command
     *            to process
     */
    @SuppressWarnings("fallthrough")
    private void handleGateFail(Command command) {
        // Same layout as handleGateError but with its own code table and the failure text; codes
        // not listed are only logged.
        try {
            byte errCode = command.getCode();
            String txt = command.getFailText();
            Logger.w(LOG_TAG, "Gate FAIL received. Code " + errCode + " Description: " + txt);
            switch (errCode) {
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
                    handleConnectionFailed(command);
                    break;

                case 5:
                case 6:
                case 7:
                    ConnectionManager.handleAuthorizationError();
                    break;
                default:
                    break;

            }

        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Disconnects the account named by the command only when its login passes the en check;
     * failures are logged and not rethrown.
     */
    private void handleConnectionError(Command command) {
        try {
            char transport = command.getTransport();
            String loginStr = command.getLogin();

            if (StringUtils.en(loginStr)) {
                IMplusApp.getConnectionManager().disconnectAccount(transport, loginStr, false);
            }
        } catch (Exception e) {
            Logger.e("Error processing connection error cmd in push", e);
        }
    }

    /**
     * Fallbacks when arguments are absent: reason "", url null and status 0. The account is
     * disconnected, its chats closed and its stored state updated inside an inner try, so a
     * failure there still lets the listeners be told.
     */
    @SuppressWarnings("unchecked")
    private void handleConnectionFailed(Command command) {
        try {
            char transport = command.getTransport();
            String loginStr = command.getLogin();

            String reason = command.hasArg("rsn") ? command.getArg("rsn") : "";
            String url = command.hasArg("url") ? command.getArg("url") : null;

            // getCode is read only when a "code" argument is present, so commands without one
            // report status 0.
            byte status = command.hasArg("code") ? command.getCode() : (byte) 0;

            if (StringUtils.en(loginStr)) {
                try {
                    IMplusApp.getConnectionManager().disconnectAccount(transport, loginStr, false);
                    ChatUtils.closeAccountChats(transport, loginStr);
                    IMplusApp.getAccountStore().updateAccountState(transport, loginStr, false, true, false, true);
                } catch (Throwable t) {
                    Logger.d("Can't perform actions for account" + loginStr, t);
                }

                // Listeners are called only when the login passes the en check, the same condition
                // that guards the account actions.
                final Vector<ConnectionListener> conLs = IMplusApp.getConnectionManager().getListeners();
                for (int i = 0; i < conLs.size(); i++) {
                    conLs.elementAt(i).onConnectionFailed(transport, loginStr, reason, false, status, url);
                }
            }
        } catch (Exception e) {
            Logger.e("Error processing connection failed cmd in push", e);
        }
    }

    /**
     * Prefix for this class's log lines; as a static final it is set before any method above can
     * use it.
     */
    private static final String LOG_TAG = "GCM >>> ";

    /**
     * Work is posted to IMplusApp.mHandler and runs there, not on the thread that called this
     * method. A tap opens MainActivity in a new task.
     */
    public void postNotification(final String newMessage, final Command command) {
        IMplusApp.mHandler.post(new Runnable() {

            @Override
            public void run() {
                Intent notificationIntent = new Intent(IMplusApp.getInstance(), MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                long when = System.currentTimeMillis();
                Notification notification = new Notification(R.drawable.ic_stat_notification, newMessage, when);
                // PendingIntents whose intents are equal differ only by request code, so a code
                // from nextRequestCode is used instead of a fixed value.
                PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), NotificationHelper.nextRequestCode(), notificationIntent, 0);

                // java.sql.Date extends java.util.Date, so DATE_FORMAT accepts it; the formatted
                // time becomes the notification title.
                java.sql.Date date = new java.sql.Date(when);
                notification.setLatestEventInfo(IMplusApp.getInstance(), DATE_FORMAT.format(date), newMessage, contentIntent);

                // indexOf > 0 requires text before the phrase: "x is online" matches at index 2,
                // while text starting with "is online" gives 0 and takes the else branch.
                if (newMessage.indexOf("is online") > 0) {
                    if (!Preferences2.isOnlineNotificationEnabled()) {
                        // With online notifications off, a blank Notification replaces the built
                        // one; it is still set up and posted under id 4384.
                        notification = new Notification();
                    }

                    NotificationHelper.setupOnlineNotification(notification);

                    NotificationHelper.notifyDirect(4384, notification);

                    // The toast is shown independently of the status-bar notification setting.
                    if (Preferences2.getBoolean("onlinenotificationstoast")) {
                        NotificationHelper.makeToast(null, newMessage, null).show();
                    }
                } else {
                    // Code 117, one of the codes handleGateError treats as session expiry, goes
                    // under id 4385 with an empty tag and only when error notifications are
                    // enabled. Other alerts use id 4384 tagged with their own text, so an
                    // identical text replaces its earlier notification while different texts
                    // stack.
                    NotificationHelper.applyDefaults(notification);

                    if (command != null && 117 == command.getCode()) {
                        if (Preferences2.isErrorNotificationEnabled())
                            NotificationHelper.getInstance().notifyWithTag(4385, "", notification);
                    } else {
                        NotificationHelper.getInstance().notifyWithTag(4384, newMessage, notification);
                    }
                }
            }
        });
    }

    /**
     * Runs on IMplusApp.mHandler. It records the dialog in notifiedDialogs and builds a launcher
     * intent carrying the raw push and display fields. It then shows either grouped or individual
     * chat notifications according to the preference.
     */
    private void showChatNotification(final ContentValues message, final Dialog d, final ChatMessage msg) {
        IMplusApp.mHandler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // try to show notification in a status bar
                Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
                // saying to catch the activity to thie category
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // saying the class to call
                notificationIntent.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(), MainActivity.class.getName()));
                // Marker extra that lets MainActivity tell a push-started launch apart.
                notificationIntent.putExtra("pushIntent", "pushIntent");

                String loginStr = message.getAsString("login");
                String dialogKey;
                // Safe here because onMessage returned earlier for pushes with an empty "tr".
                char tr = message.getAsString("tr").charAt(0);
                // With a dialogId, the raw dialogId is the cache key and the DIALOG_ID extra holds
                // the composite key from Dialog.makeKey. Without one, the key is derived from the
                // contact.
                if (message.containsKey("dialogId")) {
                    String dialogId = message.getAsString("dialogId");
                    dialogKey = dialogId;
                    notificationIntent.putExtra("DIALOG_ID", Dialog.makeKey(tr, loginStr, dialogId));

                } else {
                    dialogKey = Contact.makeDialogKey(tr, message.getAsString("contactId"), loginStr);
                }

                // When push-first is on, a dialog already in the cache is not new; it still gets
                // the message and an unread increment below, but the grouped path suppresses its
                // individual notification.
                boolean dialogIsNew = true;
                // we have a push about the dialog key - if push first svc is on - we should filter pushes for dialogkey that ware already reported to user
                if (Preferences2.isPushFirst()) {
                    if (notifiedDialogs.containsKey(dialogKey)) {
                        dialogIsNew = false;
                        Logger.e("Push first, no notification");
                    }
                }

                // save notified dialog in CACHE
                d.addMessage(msg);
                d.increaseUnreadCount();
                // Overwrites any earlier entry for the key, so the cache holds the latest Dialog
                // instance.
                notifiedDialogs.put(dialogKey, d);

                notificationIntent.putExtra("open_tab", "chat");
                // put raw message data inside
                notificationIntent.putExtra("data", message);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // composing notification parameters
                String notification = message.getAsString("body");
                String tiker = getSenderKey(message);

                // While a master password is required, the ticker becomes the "need password" text
                // and the body is emptied, so no message text reaches the notification.
                if (MasterPasswordActivity.isNeeded()) {
                    tiker = IMplusApp.getInstance().getResources().getString(R.string.status_message_needpassword);
                    notificationIntent.putExtra("TIKER", tiker);
                    notification = "";
                } else
                    notificationIntent.putExtra("TIKER", tiker + ": " + notification);

                notificationIntent.putExtra("SENDER", tiker);
                notificationIntent.putExtra("TRANSPORT", tr);
                notificationIntent.putExtra("NOTIFICATION", notification);
                notificationIntent.putExtra("DATE", msg.getDate());

                // For dialogId pushes this equals the DIALOG_ID extra, and it tags the
                // notifications so each dialog has its own slot.
                String notificationKey = Dialog.makeKey(tr, loginStr, dialogKey);

                NotificationHelper ntflHlpr = NotificationHelper.getInstance();
                if (ntflHlpr != null) {
                    // approach with collecting all chat notifications in it
                    if (Preferences2.isGroupedNotifications()) {
                        // The single-chat notification under id 4387 is posted only when the
                        // screen is on, the keyguard is not locked and the dialog is new.
                        if (AppUtils.isScreenOn() && !AppUtils.isKeyguardLocked() && dialogIsNew) {
                            Notification noti = NotificationHelper.buildChatNotification(notificationIntent, msg.getNotificationData(), true, false);
                            ntflHlpr.notifyWithTag(4387, notificationKey, noti);
                        }

                        // Cancelled right after with the same tag and id, whether or not it was
                        // posted above.
                        ntflHlpr.cancel(notificationKey, 4387);

                        // we also need to concatenate the text of all the messages in different chats
                        ArrayList<Dialog> dialogCollection = new ArrayList<Dialog>(notifiedDialogs.values());
                        ChatUtils.sortDialogs(dialogCollection);

                        ntflHlpr.showChatNotifications(notificationIntent, dialogCollection, notification, tiker, msg.getDate(), msg.getNotificationData(), dialogIsNew, false);
                    } else {
                        // old approach when all chat notifications appeared as indivudual ones
                        Notification noti = ntflHlpr.createChatNotification(false);

                        // Individual mode: one notification per dialog, replaced on each new
                        // message because tag and id 4384 stay the same.
                        ntflHlpr.notifyWithTag(4384, notificationKey, noti);
                        //cancel the header notification
                        ntflHlpr.cancelHeader();
                        ntflHlpr.playNotification(noti);
                    }
                }
            }

            // first non-empty value of the sender keys
            private String getSenderKey(ContentValues message) {
                // Keys without a value passing the en check are skipped; null is returned when
                // none qualifies.
                for (int i = 0; i < senderKeys.length; i++) {
                    if (message.containsKey(senderKeys[i])) {
                        String value = message.getAsString(senderKeys[i]);
                        if (StringUtils.en(value)) {
                            return value;
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Registers only when the device and manifest pass GCM's checks. An existing registration id
     * is saved immediately so isRegistered becomes true without a new round trip; otherwise
     * registration is requested and finishes later in onRegistered or onError.
     */
    public static void registerPush(Context ctx) {
        // Make sure the device has the proper dependencies.
        if (!isGcmAvailable(ctx)) {
            Logger.w("GCM service is not available on this device");
        } else {
            // Get GCM registration id
            final String regId = GCMRegistrar.getRegistrationId((Context) ctx);
            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                Logger.i(LOG_TAG, "No existing registrationId. Registering...");
                try {
                    GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
                } catch (Exception e) {
                    Logger.e("Error while registering in GCM service: ", e);
                    // A failed registration request clears the stored token and the flag.
                    clearDeviceToken();
                }
            } else {
                Logger.i(LOG_TAG, "Already registered. registrationId is " + regId);
                saveDeviceToken(regId);
            }
        }
    }

    /**
     * checkDevice and checkManifest throw when GCM cannot be used; any Throwable is swallowed and
     * reported as unavailable.
     */
    public static boolean isGcmAvailable(Context ctx) {
        boolean available = false;
        try {
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);
            available = true;
        } catch (Throwable t) {
        }
        return available;
    }

    /**
     * Always sets isRegistered, but writes the preference and fires "push_enabled" only when the
     * token changed, so repeated saves of one token raise no settings event.
     */
    private static void saveDeviceToken(String token) {
        isRegistered = true;

        final String currentToken = Preferences2.getDeviceToken();
        if (!StringUtils.equals(currentToken, token)) {
            Preferences2.putString("gcm_device_token", token);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Always clears the flag; the preference is blanked and the change fired only when a stored
     * token passes the en check.
     */
    private static void clearDeviceToken() {
        isRegistered = false;
        if (StringUtils.en(Preferences2.getDeviceToken())) {
            Preferences2.putString("gcm_device_token", "");
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Priority is nick, then display, then contactId. {display:"Ann", contactId:"42"} gives "Ann";
     * adding nick:"ann1" gives "ann1". A present but null "nick" yields null, and a null or empty
     * message returns null.
     */
    public static String extractSenderName(ContentValues message) {
        String sender = null;
        if (message != null && message.size() != 0) {
            // should be used to pick up the name of the sender
            sender = message.containsKey("display") ? message.getAsString("display") : message.getAsString("contactId");
            sender = message.containsKey("nick") ? message.getAsString("nick") : sender;
        }
        return sender;
    }

    /**
     * Clears all notified push dialogs data
     */
    public static void clearNotifiedDialogs() {
        // Afterwards every dialog counts as new again for the push-first check, and grouped
        // notifications start from an empty list.
        notifiedDialogs.clear();
    }

    /**
     * Path appended to the gate host for message acknowledgements.
     */
    private static final String METHOD_MSGACK = "/gate/msgAck";

    /**
     * Only transport 'B' is acknowledged. The gate comes from the last used gate, falling back to
     * GateAddress.getGate(false); its port is stripped, so "host:5222" becomes "host". The login,
     * contact id and message id are URL-encoded into a GET request.
     */
    private static void sendMsgAck(char transport, String fromLogin, String sessID, String msgID) {
        if (transport == 'B') {
            String lastGate = Preferences2.getLastGate();
            if (StringUtils.isEmpty(lastGate)) {
                lastGate = GateAddress.getGate(false);
            }

            if (StringUtils.isEmpty(lastGate)) {
                Logger.w(LOG_TAG, "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgID);
            } else {
                int idx = lastGate.indexOf(":");
                lastGate = (idx > 0 ? lastGate.substring(0, idx) : lastGate); // lastGate without port number
                // The gate is resolved before this check, so a missing id is logged with the gate
                // already known but no request is made.
                if (fromLogin == null || sessID == null || msgID == null) {
                    Logger.w(LOG_TAG, "Missing login, contact id or msgID, will not send msgAck for msgID: " + msgID);
                    return;
                }
                StringBuilder requestSB = new StringBuilder(150);
                requestSB.append("http://").append(lastGate).append(METHOD_MSGACK);
                requestSB.append("?tr=").append(transport);
                requestSB.append("&lgn=").append(URLEncoder.encode(fromLogin));
                requestSB.append("&id=").append(URLEncoder.encode(sessID));
                requestSB.append("&msgId=").append(URLEncoder.encode(msgID));

                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(requestSB.toString()).openConnection();
                    // Reading one byte makes the connection send the request and receive the
                    // response before the status code is checked.
                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    in.read();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        Logger.d(LOG_TAG, "MsgAck sent for msgID: " + msgID + " to gate: " + lastGate);
                    } else {
                        Logger.w(LOG_TAG, "strange msgAck response code: " + responseCode + ", url: " + requestSB.toString());
                    }
                } catch (Exception e) {
                    // Failures are logged without the exception; the connection is released in the
                    // finally block either way.
                    Logger.w(LOG_TAG, "Can't post msgAck, URL: " + requestSB.toString());
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception e) {
                            Logger.e(LOG_TAG + "Can't close HTTP connection for msgAck", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a GET to the feedback endpoint with the install id and, when it passes the en check,
     * the message id. It uses the same read-one-byte, check-status and disconnect pattern as
     * sendMsgAck, but also logs the exception on failure.
     */
    private static void sendPushNopBack(String instID, String msgID) {
        StringBuilder requestSB = new StringBuilder(100);
        requestSB.append("http://feedback.vendor.example/feedback/android/");
        requestSB.append("?instId=").append(URLEncoder.encode(instID));
        if (StringUtils.en(msgID)) {
            requestSB.append("&msgId=").append(URLEncoder.encode(msgID));
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestSB.toString()).openConnection();
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            in.read();
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                Logger.d(LOG_TAG, "push-nop-back are sent for msgID: " + msgID);
            } else {
                Logger.w(LOG_TAG, "strange push-nop-back response code: " + responseCode + ", url: " + requestSB.toString());
            }
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Can't post push-nop-back, URL: " + requestSB.toString());
            Logger.w(LOG_TAG, e);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.e(LOG_TAG + "Can't close HTTP connection for push-nop-back", e);
                }
            }
        }
    }

    /**
     * Unregisters only while isRegistered is true; the stored token is cleared later when
     * onUnregistered arrives, and exceptions are logged.
     */
    public static void dropToken() {
        try {
            if (isRegistered) {
                GCMRegistrar.unregister(IMplusApp.getInstance());
            }
        } catch (Exception e) {
            Logger.e("Exception occured while droping GCM token", e);
        }
    }
}
