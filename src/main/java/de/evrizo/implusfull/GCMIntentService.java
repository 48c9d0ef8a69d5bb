/*
 * Receives Google Cloud Messaging pushes and turns them into app actions. onMessage first
 * reconnects when no activity is in front, copies the intent extras into ContentValues, runs any
 * "cmd" gate command, and then either shows an "alert" notification or processes a "body" chat
 * message. A chat message passes through a Contact, ChatMessage and Dialog and the keyword filter,
 * then goes either to live connection listeners or to offline storage plus a notification.
 * Registration state lives in the static isRegistered flag and the stored device token, which the
 * GCM callbacks update through saveRegistrationId and clearRegistration. The static dialogsByKey
 * table collects dialogs across pushes so chat notifications can be grouped and repeated ones
 * silenced.
 */
package de.evrizo.implusfull;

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
import de.evrizo.im.model.Contact;
import de.evrizo.im.model.ChatMessage;
import de.evrizo.im.protocol.Command;
import de.evrizo.im.net.ConnectionListener;
import de.evrizo.im.net.ConnectionManager;
import de.evrizo.im.net.GateAddress;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.chat.Dialog;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.NotificationHelper;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.common.ChatUtils;
import de.evrizo.im.util.common.Counters;
import de.evrizo.im.util.common.MessageFilter;
import de.evrizo.im.util.common.Preferences2;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.a.b.e;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Pattern for the title of alert notifications in showPushNotification: two-digit day, month,
     * four-digit year, then hours and minutes.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Order matters: getFirstNonEmpty returns the value of the first key here that is present and
     * passes e.en, so "topic" wins over "nick", which wins over "display", which wins over
     * "contactId".
     */
    public static final String[] contactKeys = new String[] { "topic", "nick", "display",
        "contactId" };

    /**
     * Key is a dialogId (group pushes) or a contact key (personal pushes), as chosen in
     * showChatNotification. This class only adds entries and never removes them, so a key that was
     * seen once stays for the life of the process.
     */
    static Hashtable dialogsByKey = new Hashtable(); // String key -> Dialog

    /**
     * Set true by saveRegistrationId and false by clearRegistration. updatePushRegistration
     * compares it with the push preference. Because it is static and starts false, every new
     * process treats itself as unregistered until register or a GCM callback runs.
     */
    private static boolean isRegistered = false;
    /**
     * Reset only when GCM reports a completed unregistration; onError leaves it untouched.
     */
    private static PushState pushState = new PushState();

    public GCMIntentService() {
        super("sender@push.example");
    }

    // Interface to the service:

    /**
     * Registers in or unregisters from the GCM service, depending on the push setting.
     */
    public static void updatePushRegistration() {
        // Four cases: not registered and enabled registers; registered and disabled unregisters;
        // the two cases where state already matches the setting are only logged. The unregister
        // result arrives asynchronously through onUnregistered, which is what clears isRegistered.
        boolean isPushEnabled = Preferences2.isPushEnabled();

        try {
            if (!isRegistered && isPushEnabled) {
                GCMIntentService.register(IMplusApp.getContext());

            } else if (isRegistered && !isPushEnabled) {
                GCMRegistrar.unregister(IMplusApp.getContext());
            } else {
                Logger.d(
                        "GCM >>> ",
                        "Ignoring call of registerOrUnregisterPush(), isRegistered: "
                                + isRegistered + ",  isPushEnabled: " + isPushEnabled);
            }
        } catch (Throwable t) {
            // Throwable is caught so that neither a device without GCM support nor a library
            // failure reaches the caller of this static helper.
            Logger.e(
                    "Can't register/unregister in GCM Push service, pushEnabled: "
                            + isPushEnabled + ", isRegistered: " + isRegistered, t);
        }
    }

    @Override
    public void onRegistered(Context context, String key) {
        Logger.i("GCM >>> ", "Registered with GCM service");
        // Delegates to saveRegistrationId, which sets isRegistered and notifies settings listeners
        // only if the token actually changed.
        saveRegistrationId(key);
    }

    @Override
    public void onUnregistered(Context context, String key) {
        Logger.i("GCM >>> ", "Unregistered with GCM service!");
        // Unlike onError, a completed unregistration also resets pushState.
        clearRegistration();
        pushState.reset();
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.e("GCM >>> ", "Service error: " + errorId);
        // Any service error drops the stored token and marks the app unregistered, so the next
        // updatePushRegistration call with push enabled will try to register again.
        clearRegistration();
    }

    /**
     * Handles an incoming push: gate commands, system alerts and chat messages.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.i("GCM >>> ", "GCM service onMessage called");

        // Decides the delivery path later on: true means the chat message goes straight to
        // connection listeners; false means offline storage and a system notification.
        boolean isAppActive = false;
        ConnectionManager manager = IMplusApp.getConnectionManager();
        try {
            // With no foreground activity, the pending reconnect delay and reconnect timer are
            // cancelled so the connect triggered by this push is not postponed. A connect is
            // started only if the manager exists and is not already connected. Failures here are
            // logged and do not stop handling of the push.
            if (null == IMplusApp.getActiveActivity()) {
                IMplusApp.cancelReconnectDelay("GCMReceiver->onMessage");
                if (Counters.getReconnectTimer() != null) {
                    Counters.getReconnectTimer().cancel("GCM.onMessage()");
                }
                if (null != manager) {
                    if (!manager.isConnected()) {
                        manager.connect(true);
                    }
                }
            } else {
                isAppActive = true;
            }
        } catch (Throwable t) {
            Logger.e("Error canceling reconnect delay timer at GCMReceiver", t);
        }

        // The reconnect above has already happened by this point, even when the push carries no
        // extras.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.w("GCM >>> ",
                    "received push message with empty extras in intent, skipping");
            return;
        }

        ContentValues vals = new ContentValues();
        StringBuilder sb = new StringBuilder(512);
        sb.append("GCM >>> ");
        // Every extra is read as a String. Bundle.getString yields null for non-String values, so
        // those are stored as explicit nulls rather than skipped.
        for (String key : extras.keySet()) {
            String oneVal = extras.getString(key);
            if (oneVal != null) {
                vals.put(key, oneVal);
            } else {
                vals.putNull(key);
            }

            // The log line is built only when sensitive logging is allowed. The branch keyed on
            // "body" writes a hash code of the value (0 for null) instead of the message text.
            if (!IMplusApp.hideSensitiveLogs) {
                sb.append(key);
                if (e.equals("body", key)) {
                    sb.append(":*hidden:").append(
                            oneVal == null ? 0 : oneVal.toString().intern().hashCode())
                            .append("*");
                } else {
                    sb.append(": ").append(oneVal);
                }
                sb.append(", ");
            }
        }
        if (IMplusApp.hideSensitiveLogs) {
            Logger.i("GCM >>> ", vals.toString());
        } else {
            Logger.i(sb.toString());
        }

        // Stays null when the push has no "cmd". showPushNotification treats a null command as a
        // non-call alert.
        Command oneCommand = null;
        if (vals.containsKey("cmd")) {
            oneCommand = new Command(extras.getString("cmd"));
        }

        // handling gate commands delivered by push
        if (null != oneCommand) {
            // Unknown command names are ignored. No branch returns, so alert and body handling
            // below still run for the same push.
            String cmdName = oneCommand.getName();

            if (e.equals("Err", cmdName)) {
                handleGateError(oneCommand);

            } else if (e.equals("Fail", cmdName)) {
                handleGateFail(oneCommand);

            } else if (e.equals("UpdAvail", cmdName)) {
                if (null != manager) {
                    manager.applyUpdate(oneCommand, true);

                }
            } else if (e.equals("Nop", cmdName)) {
                // The echo is sent only when the "back" parameter is exactly "true"; "msgId" is
                // optional and is passed along when present.
                boolean toSendBack = false;
                if (oneCommand.hasParam("back")) {
                    String backB = oneCommand.getParam("back");
                    toSendBack = (null != backB && backB.equals("true")) ? true
                            : false;
                }
                if (toSendBack) {
                    String msgId = null;
                    if (oneCommand.hasParam("msgId")) {
                        msgId = oneCommand.getParam("msgId");
                    }
                    sendPushNopBack(Preferences2.getInstallId(), msgId);
                }
            }
        }

        // processing server-side push messages

        if (vals.containsKey("alert")) {
            // An alert ends processing, so a push carrying both "alert" and "body" never reaches
            // chat handling.
            showPushNotification(vals.getAsString("alert"), oneCommand);
            return;
        }

        if (vals.containsKey("body")) {

            // Only the first character of "tr" is used as the transport code from here on.
            String transp = vals.getAsString("tr");
            String login = vals.getAsString("login");

            // Pushes without a transport are dropped before any acknowledgement is sent.
            if (e.isEmpty(transp)) {
                Logger.w("A message received without transport, lgn: " + login + ", msgID: "
                        + vals.getAsString("msgId"));
                return;
            }

            // Without a connection manager the account-existence check is skipped, and the message
            // is still processed.
            if (e.en(transp) && e.en(login) && null != manager
                    && !manager.isAccountExisting(transp.charAt(0), login)) {
                Logger.w("A message received for a nonexistent account tr:" + transp
                        + ", lgn: " + login + ", msgID: "
                        + vals.getAsString("msgId"));
                return;
            }

            // Creating contact
            Contact cnt = new Contact(transp.charAt(0), vals
                    .getAsString("contactId"), login, false);
            if (cnt.isBlocked()) {
                Logger.d("Skipping PUSH Message from blocked contact " + cnt.getKey());
                return;
            }

            // creating message
            ChatMessage message = new ChatMessage("", (byte) 0, cnt.getKey(),
                    login, cnt.getTransport(), getSenderName(vals), vals
                            .getAsString("body"), System.currentTimeMillis(),
                    false, false);
            // This id is what sendMsgAck later reports back to the gate.
            message.setMsgId(vals.getAsString("msgId"));

            // dialog processing
            Dialog dialog = ConnectionManager.getDialog(cnt,
                    vals.getAsString("dialogId"),
                    Boolean.valueOf("1".equals(vals.get("conference"))));
            // playSound and itIsPersonalMessage start true and are cleared for keyword matches,
            // and playSound also for conference messages.
            boolean playSound = true;

            boolean itIsPersonalMessage = true;

            // A keyword match marks the message important and may rewrite its text. The drop test
            // runs on the rewritten text and returns before storage or ack. Matched messages are
            // never forwarded to listeners, because itIsPersonalMessage becomes false.
            if (MessageFilter.getInstance().matchesKeyword(dialog, message.getText())) {
                message.setImportant(true);
                if (MessageFilter.getInstance().isReplaceEnabled()) {
                    String replacementString = MessageFilter.getInstance().filterText(dialog, message);
                    if (replacementString != null) {
                        message.setText(replacementString);
                    }
                }
                if (MessageFilter.getInstance().isDropped(message.getText())) {
                    return;
                }
                playSound = false;
                itIsPersonalMessage = false;
            } else {
                // regular message processing
                if (null != dialog && dialog.isConference()) {
                    // conference messages get a prefix
                    playSound = false;

                    // Conference text becomes the localized prefix, then ": ", then the original
                    // text, for example "<prefix>: hello".
                    message.setText(IMplusApp.getContext().getString(
                            R.string.msg_conference_autonotify)
                            + ": " + message.getText());
                }
            }

            // Foreground path: listeners receive the message directly and the dialog is stored.
            // Null listener entries are skipped.
            if (isAppActive) {
                // activity is started
                message.setPlaySound(!playSound);

                if (null != dialog) {
                    // now showing data in UI:

                    final String strContactDisplay = dialog.getDisplayName();
                    if (null != manager && itIsPersonalMessage) {
                        Vector listeners = manager.getListeners();
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.elementAt(i) != null) {
                                ((ConnectionListener) listeners.elementAt(i)).onNewMessage(message,
                                        transp.charAt(0), login, strContactDisplay, true);
                            }
                        }
                    }

                    ConnectionManager.storeDialog(dialog);
                } else {
                    // strange case, but real life
                    Logger.d("Strange case with dialog = null, store data and no sound and notification");
                    // Without a dialog nothing can be shown, so the raw push values are kept for
                    // later, as in the background path.
                    Counters.storeOfflinePush(vals);
                }
            } else {
                // Background path: the raw push is always stored first. A notification and the
                // pending counter update follow only when a dialog exists.
                Counters.storeOfflinePush(vals);

                if (null != dialog) {

                    if (Preferences2.isMessageNotificationEnabled()) {
                        showChatNotification(vals, dialog, message);
                    }

                    updatePendingCount(dialog.getTransport(), dialog.getLogin(), dialog
                            .getDialogId());
                }
            }

            // Sent on both paths once delivery is done. sendMsgAck itself does nothing unless the
            // transport is 'B'.
            sendMsgAck(cnt.getTransport(), cnt.getLogin(), cnt.getID(), message.getMessageId());

            // updating count in unread contacts
            Bundle params = new Bundle();
            params.putBoolean("forceUpdateUnreadCount", true);
            // The flag asks the app to recount unread items even if it would otherwise skip the
            // update.
            IMplusApp.getContext().updateUnreadCount(params);
        }

    }

    /**
     * Keeps a count of pushes that arrived while the app was in the background, plus the single
     * dialog they belong to. If a pending dialog id is set (e.en passes), a push for a different
     * dialog clears the stored dialog, transport and login and increments the count, while a push
     * for the same dialog changes nothing. Otherwise the dialog is stored only when the count is
     * 0, and the count is always incremented.
     */
    private void updatePendingCount(char transp, String login, String dialogId) {

        int pendingCount = Preferences2.getPendingCount();
        String pendingDialogId = Preferences2.getPendingDialogId();

        if (e.en(pendingDialogId)) {
           if (!e.equals(pendingDialogId, dialogId)) {
               Preferences2.setPendingDialogId(null);
               Preferences2.setPendingTransport(null);
               Preferences2.setPendingLogin(null);
               pendingCount++;
               Preferences2.setPendingCount(pendingCount);
           }
        } else {
            if (0 == pendingCount) {
                Preferences2.setPendingDialogId(dialogId);
                Preferences2.setPendingTransport(String.valueOf(transp));
                Preferences2.setPendingLogin(login);
            }
            pendingCount++;
            Preferences2.setPendingCount(pendingCount);
        }
    }

    /**
     * Groups gate error codes: the first group disconnects the account named in the command; 32
     * and 117 clear the session and store false under "push_session_expired"; the third group
     * forces a reconnect. Any other code is only logged. Exceptions from reading the command are
     * caught and logged.
     */
    private void handleGateError(Command oneCommand) {
        try {
            byte code = oneCommand.getCode();
            Logger.w("GCM >>> ", "Gate ERROR received. Code " + code
                    + " Description: " + oneCommand.getErrorDescription());
            switch (code) {
                case 1:
                case 12:
                case 23:
                case 28:
                case 30:
                case 31:
                case 102:
                    handleConnectionError(oneCommand);
                    break;
                case 32:
                case 117:
                    ConnectionManager.clearSession();
                    AppCache.getInstance().setBoolean("push_session_expired", false);
                    break;
                case 33:
                case 34:
                case 37:
                case 41:
                case 48:
                    ConnectionManager.reconnect();
                    break;

            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Same scheme for failures: the first group of codes removes the affected account through
     * handleConnectionFailed, codes 5 to 7 reconnect, and all other codes are only logged.
     */
    private void handleGateFail(Command oneCommand) {
        try {
            byte code = oneCommand.getCode();
            Logger.w("GCM >>> ", "Gate FAIL received. Code " + code
                    + " Description: " + oneCommand.getFailDescription());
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
                    handleConnectionFailed(oneCommand);
                    break;
                case 5:
                case 6:
                case 7:
                    ConnectionManager.reconnect();
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Acts only when the command names a login; the account is disconnected with the flag false,
     * and any exception is logged.
     */
    private void handleConnectionError(Command oneCommand) {
        try {
            final char transport = oneCommand.getTransport();
            final String login = oneCommand.getLogin();

            if (e.en(login)) {
                IMplusApp.getConnectionManager().disconnectAccount(transport, login, false);
            }
        } catch (Exception ex) {
            Logger.e("Error processing connection error cmd in push", ex);
        }
    }

    /**
     * Reads the optional "rsn", "url" and "code" parameters, which default to "", null and 0. For
     * a command naming a login, it disconnects, resets and removes that account, then tells every
     * listener the connection failed. Errors in the account steps are logged at debug level and do
     * not stop the listeners from being told.
     */
    private void handleConnectionFailed(Command oneCommand) {
        try {
            final char transport = oneCommand.getTransport();

            final String login = oneCommand.getLogin();
            String strFailCode = "";
            if (oneCommand.hasParam("rsn")) {
                strFailCode = oneCommand.getParam("rsn");
            }
            String urlToProcess = null;
            byte errorCode = 0;
            if (oneCommand.hasParam("url")) {
                urlToProcess = oneCommand.getParam("url");
            }
            if (oneCommand.hasParam("code")) {
                // The code is read only when a "code" parameter exists, so listeners receive 0
                // otherwise.
                errorCode = oneCommand.getCode();
            }

            if (e.en(login)) {
                // Means, this message relates to some account

                try {
                    IMplusApp.getConnectionManager().disconnectAccount(transport, login, false);

                    ChatUtils.resetAccount(transport, login);

                    IMplusApp.getAccountManager().removeAccount(transport, login, false, true,
                                                                false, true);

                } catch (Throwable t) {
                    Logger.d("Can't perform actions for account" + login, t);
                }
                Vector listeners = IMplusApp.getConnectionManager().getListeners();
                for (int i = 0; i < listeners.size(); i++) {
                    ((ConnectionListener) listeners.elementAt(i)).onConnectionFailed(transport,
                                                                                     login,
                                                                                     strFailCode,
                                                                                     false,
                                                                                     errorCode,
                                                                                     urlToProcess);
                }

            }

        } catch (Exception ex) {
            Logger.e("Error processing connection failed cmd in push", ex);
        }
    }

    public void showPushNotification(final String message, final Command command) {
        // The notification is built later on IMplusApp.mHandler's thread, so onMessage returns
        // before it appears.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(IMplusApp.getContext(), MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                final long now = System.currentTimeMillis();
                Notification notification = new Notification(R.drawable.notification_icon,
                        message, now);

                // Flags 0; the request code is supplied by NotificationHelper.getRequestCode().
                PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getContext(),
                        NotificationHelper.getRequestCode(), notificationIntent, 0);

                notification.setLatestEventInfo(IMplusApp.getContext(),
                        dateFormat.format(new Date(now)), message, contentIntent);

                // The "is online" text must start after the first character. A message beginning
                // with it takes the regular message branch.
                if (message.indexOf("is online") > 0) {

                    // online notifications are suppressed when disabled in settings
                    if (!Preferences2.isOnlineNotificationsEnabled()) {
                        // With online notifications disabled, an empty Notification replaces the
                        // built one but is still shown under the same id, so the earlier content
                        // is discarded.
                        notification = new Notification();
                    }

                    // Online
                    NotificationHelper.applyOnlineFlags(notification);

                    NotificationHelper.show(4384, notification);

                    // Toast and push message
                    if (Preferences2.getBoolean("onlinenotificationstoast")) {
                        // The toast depends on its own preference and is shown even when the
                        // status bar notification was emptied.
                        NotificationHelper.makeToast(null, message, null).show();
                    }
                } else {
                    NotificationHelper.applyMessageFlags(notification);

                    // A command code of 117 is treated separately: it notifies under id 4385 with
                    // empty alert text, and only when call notifications are enabled; otherwise
                    // nothing is shown. All other alerts use id 4384 with the message text.
                    if (null != command && 117 == command.getCode()) {

                        if (Preferences2.isCallNotify()) {
                            String notificationAlert = "";

                            NotificationHelper.getInstance().notify(4385, notificationAlert,
                                    notification);
                        }

                    } else {
                        NotificationHelper.getInstance().notify(4384, message, notification);
                    }
                }
            }
        });
    }

    /**
     * Builds a launcher intent for MainActivity carrying the push data, works out a dialog key,
     * silences repeats in push-first mode, adds the message to the dialog and records it in
     * dialogsByKey. It then shows either the new grouped notification style or the older summary
     * style.
     */
    private void showChatNotification(final ContentValues vals, final Dialog d, final ChatMessage m) {
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(IMplusApp.getContext().getPackageName(),
                        MainActivity.class.getName());
                intent.setComponent(cn);

                // marks the intent as launched from push
                intent.putExtra("pushIntent", "pushIntent");

                boolean mustNotify = true;

                final String login = vals.getAsString("login");
                // onMessage calls this only after its check on "tr", so the first character is
                // taken directly.
                final char transport = vals.getAsString("tr").charAt(0);

                String dialogKey = null;

                // processing dialog display
                if (vals.containsKey("dialogId")) {
                    // Group pushes are keyed by dialogId and the intent gets the full dialog key.
                    // Personal pushes are keyed by the contact key built from transport, contactId
                    // and login.
                    String dialogId = vals.getAsString("dialogId");
                    dialogKey = dialogId;
                    intent.putExtra("DIALOG_ID", Dialog.makeKey(transport, login, dialogId));
                } else {
                    // means personal message
                    final String contactId = vals.getAsString("contactId");
                    dialogKey = Contact.makeKey(transport, contactId, login);
                }

                if (Preferences2.isPushFirst()) {
                    // The check runs before the put below, so the first push for a key notifies
                    // and every later one for that key in this process is silent.
                    boolean isContained = dialogsByKey.containsKey(dialogKey);

                    if (isContained) {
                        mustNotify = false;
                        Logger.e("Push first, no notification");
                    }
                }

                d.addMessage(m);
                d.resetUnread();
                dialogsByKey.put(dialogKey, d);
                intent.putExtra("open_tab", "chat");
                // ContentValues is Parcelable, so the whole set of push values travels with the
                // intent under "data".
                intent.putExtra("data", vals);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String notification = vals.getAsString("body");
                // May be null when no contact key has a usable value; the ticker then starts with
                // "null" because StringBuilder appends it that way.
                String name = getFirstNonEmpty(vals);

                // While the master password lock is active, the sender is replaced by the lock
                // text and the message body is blanked. Otherwise the ticker is "name: body", for
                // example "nick: hello".
                if (MasterPasswordActivity.isNeeded()) {
                    name = IMplusApp.getContext().getResources().getString(
                            R.string.masterpwd_locknotification);
                    intent.putExtra("TIKER", name);
                    notification = "";

                } else {
                    StringBuilder tiker = new StringBuilder();
                    tiker.append(name).append(": ").append(notification);
                    intent.putExtra("TIKER", tiker.toString());
                }

                intent.putExtra("SENDER", name);
                intent.putExtra("TRANSPORT", transport);
                intent.putExtra("NOTIFICATION", notification);
                intent.putExtra("DATE", m.getDate());

                // For personal messages dialogKey is already a contact key, so it is wrapped again
                // together with transport and login.
                final String notificationKey = Dialog.makeKey(transport, login, dialogKey);

                NotificationHelper helper = NotificationHelper.getInstance();

                // Without a helper nothing is shown, though the message was already added to the
                // dialog and dialogsByKey.
                if (null == helper) {
                    return;
                }

                // New style: a per-message notification under id 4387 only while the screen is on,
                // unlocked and mustNotify is true, then a grouped notification built from all
                // dialogs in dialogsByKey after sorting. Old style: a built notification under id
                // 4384 followed by a summary.
                if (Preferences2.isUseNewNotification()) {
                    if (AppUtils.isScreenOn() && !AppUtils.isKeyguardLocked() && mustNotify) {
                        helper.notify(4387, notificationKey, NotificationHelper
                                .createNotification(intent, m.isHighlighted(), true, false));
                    }

                    helper.cancel(notificationKey, 4387);

                    ArrayList ald = new ArrayList(dialogsByKey.values());
                    ChatUtils.sortDialogs(ald);

                    helper.showDialogNotification(intent, ald, notification, name,
                            m.getDate(), m.isHighlighted(), mustNotify, false);

                }else{
                    Notification notificationObject = helper.buildNotification(false);
                    helper.notify(4384, notificationKey, notificationObject);

                    helper.clearPendingNotifications();
                    helper.showSummary(notificationObject);
                }
            }

            // Walks contactKeys in order and returns the first present value passing e.en, or null
            // when none does. For example, with only "display" and "contactId" present, "display"
            // is checked first.
            private String getFirstNonEmpty(ContentValues vals) {

                String retVal;
                for (int i = 0; i < contactKeys.length; i++) {
                    if (vals.containsKey(contactKeys[i])) {
                        retVal = vals.getAsString(contactKeys[i]);
                        if (e.en(retVal)) {
                            return retVal;
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * An existing registration id is reused without contacting GCM and is saved again. An empty id
     * starts an asynchronous registration whose outcome arrives through onRegistered or onError.
     */
    public static void register(Context context) {
        if (!isGcmAvailable(context)) {
            Logger.w("GCM service is not available on this device");
            return;
        }

        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            Logger.i("GCM >>> ", "No existing registrationId. Registering...");
            try {
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } catch (Exception e) {
                Logger.e("Error while registering in GCM service: ", e);
                clearRegistration();
            }
        } else {
            Logger.i("GCM >>> ", "Already registered.");
            saveRegistrationId(regId);
        }
    }

    /**
     * checkDevice and checkManifest throw when the device or manifest cannot support GCM; any
     * Throwable results in false.
     */
    public static boolean isGcmAvailable(Context context) {
        boolean retVal = false;
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            retVal = true;
        } catch (Throwable t) {}

        return retVal;
    }

    /**
     * The flag is always set, but the stored token is written and the "push_enabled" settings
     * event is fired only when the token differs, so repeated registrations do not notify
     * listeners.
     */
    private static void saveRegistrationId(String regId) {
        isRegistered = true;

        if (!e.equals(Preferences2.getDeviceToken(), regId)) {
            Preferences2.setString("gcm_device_token", regId);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Mirrors saveRegistrationId: the flag is always cleared, while the token write and the
     * settings event happen only when a stored token passes e.en.
     */
    private static void clearRegistration() {
        isRegistered = false;

        if (e.en(Preferences2.getDeviceToken())) {
            Preferences2.setString("gcm_device_token", "");
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Priority is nick, then display, then contactId. With display "D" and nick "N" the result is
     * "N"; with only display it is "D"; with neither it is contactId, which may be null. A present
     * nick key with a null value also yields null. Null or empty input returns null.
     */
    public static String getSenderName(ContentValues vals) {
        String name = null;
        if (null == vals || vals.size() == 0) {
            return name;
        }
        if (vals.containsKey("display")) {
            name = vals.getAsString("display");
        } else {
            name = vals.getAsString("contactId");
        }

        if (vals.containsKey("nick")) {
            name = vals.getAsString("nick");
        }

        return name;
    }

    /**
     * Confirms receipt to the gate with a blocking HTTP GET on the service's worker thread, and
     * only for transport 'B'. The host is the last gate, or GateAddress's host when none is
     * stored. All failures are logged and nothing is thrown to onMessage.
     */
    private static void sendMsgAck(char transport, String login, String contactId, String msgId) {
        // now sending confirmation
        if (transport != 'B') {
            return;
        }

        String gateHost = Preferences2.getLastGate();
        if (e.isEmpty(gateHost)) {
            gateHost = GateAddress.getGateHost(false);
        }

        if (e.isEmpty(gateHost)) {
            Logger.w("GCM >>> ",
                    "Strange - can't determine lastGate URL, will not send msgAck for msgID: "
                            + msgId);
            return;
        }

        // Drops a port suffix, so "host:443" becomes "host". A colon at the first position is left
        // in place.
        int p = gateHost.indexOf(":");
        if (p > 0) {
            gateHost = gateHost.substring(0, p);
        }

        // This check comes after the host lookup, so a missing gate is reported even when the ids
        // are also missing.
        if (login == null || contactId == null || msgId == null) {
            Logger.w("GCM >>> ", "Missing login, contact id or msgID, will not send msgAck for msgID: "
                    + msgId);
            return;
        }

        StringBuilder sb = new StringBuilder(150);
        sb.append("http://").append(gateHost).append("/gate/msgAck");
        sb.append("?tr=").append(transport);
        sb.append("&lgn=").append(
                URLEncoder.encode(login));
        sb.append("&id=").append(
                URLEncoder.encode(contactId));
        sb.append("&msgId=").append(
                URLEncoder.encode(msgId));
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(sb.toString()).openConnection();
            // Reading one byte makes the request go out and the response begin before the status
            // code is checked.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            in.read();

            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                Logger.d("GCM >>> ", "MsgAck sent for msgID: " + msgId
                        + " to gate: " + gateHost);
            } else {
                Logger.w("GCM >>> ", "strange msgAck response code: "
                        + responseCode + ", url: " + sb.toString());
            }

        } catch (Exception e) {
            Logger.w("GCM >>> ", "Can't post msgAck, URL: " + sb.toString());
        } finally {
            try {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Logger.e("GCM >>> Can't close HTTP connection for msgAck", e);
            }
        }

    }

    // Sending push-nop-back into feedback server

    private static void sendPushNopBack(String instId, String msgId) {
        // Echoes a "Nop" push to the feedback endpoint as a GET with the install id and, when
        // present, the message id. It uses the same read-one-byte request and log-only error
        // handling as sendMsgAck.
        HttpURLConnection urlConnection = null;

        StringBuilder sb = new StringBuilder(100);
        sb.append("http://feedback.example/feedback/android/");
        sb.append("?instId=").append(
                URLEncoder.encode(instId));
        // The msgId parameter is added only when the value passes e.en; otherwise the URL carries
        // the install id alone.
        if (e.en(msgId)) {
            sb.append("&msgId=").append(
                URLEncoder.encode(msgId));
        }

        try {
            urlConnection = (HttpURLConnection) new URL(sb.toString()).openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            in.read();
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                Logger
                        .d("GCM >>> ", "push-nop-back are sent for msgID: "
                                + msgId);
            } else {
                Logger.w("GCM >>> ", "strange push-nop-back response code: "
                        + responseCode + ", url: " + sb.toString());
            }

        } catch (Exception e) {
            Logger.w("GCM >>> ", "Can't post push-nop-back, URL: "
                    + sb.toString());
            Logger.w("GCM >>> ", e);
        } finally {
            try {
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Logger.e("GCM >>> Can't close HTTP connection for push-nop-back", e);
            }
        }
    }
}
