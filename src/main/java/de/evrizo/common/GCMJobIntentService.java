/*
 * Handles push messages delivered through the GCM job-intent base class and turns them into app
 * state, notifications and gateway callbacks. onMessage first notes whether an activity is
 * visible, copies the intent extras into a ContentValues map, and runs any protocol command found
 * in the "cmd" extra. A push with "alert" becomes a status-bar notification, while one with "body"
 * becomes a Message that is either passed to the transport's listeners (app in foreground) or
 * stored and announced through notifications (app in background); a receipt is then sent to the
 * gateway over HTTP. Registration callbacks store or clear the device token in SettingsManager,
 * and the static dialogHash carries dialogs across pushes so the combined new-message notification
 * can list all of them.
 */
package de.evrizo.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseJobIntentService;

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
import de.evrizo.im.util.OreoPushUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class GCMJobIntentService extends GCMBaseJobIntentService
{

    public GCMJobIntentService()
    {
        // The sender id string is handed unchanged to the GCM base class constructor.
        super("push-sender@messenger.example");
    }

    /**
     * Formats the content title of system notifications; it is only used inside a runnable posted
     * to IMplusApp.mHandler.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Lookup order for the chat title in getTopicForChat: the first key present with a non-empty
     * value wins.
     */
    public static final String[] TOPIC_FIELDS = { "topic", "nick", "display", "contactId" };
    /**
     * Maps a contact or dialog id to the DialogContent that last received a background
     * notification; its values feed the combined new-message notification, and an existing entry
     * also silences later pushes when push-first mode is on.
     */
    private static Hashtable<String, DialogContent> dialogHash = new Hashtable<String, DialogContent>();

    @Override
    protected void onMessage(final Context context, Intent intent)
    {
        Logger.i("GCM >>> ", "GCM service onMessage called");
        // Decides the main branch below: true sends body messages to the open view, false stores
        // them and raises notifications.
        boolean appInForeground = false;
        TransportManager transportManager = IMplusApp.getTransport();
        // Failures in this bookkeeping are only logged, so the push itself is still processed.
        try {
            //if app is in background cancel pending reconnect delay task if any
            if(IMplusApp.getActiveActivity() != null) {
                appInForeground = true;
            } else {
                IMplusApp.cancelTaskReconnect("GCMReceiver->onMessage");
                if(MessageManager.getInstance() != null) {
                    MessageManager.getInstance().stopWatchBackgroundTimer("GCM.onMessage()");
                }
                // Marks the transport as started by push, but only when the app is in the
                // background and the flag is not yet set.
                if(transportManager != null && !transportManager.isStartedByPush()) {
                    transportManager.setStartedByPush(true);
                }
            }
        } catch (Throwable t) {
            Logger.e("Error canceling reconnect delay timer at GCMReceiver", t);
        }
        // A push without extras is dropped here, after the reconnect task and background timer
        // have already been cancelled above.
        Bundle dataBundle = intent.getExtras();
        if(dataBundle == null) {
            //GCM service sent push message with incorrect params
            Logger.w("GCM >>> ", "received push message with empty extras in intent, skipping");
            return;
        }
        ContentValues pushParams = new ContentValues();
        // dump the push parameters
        final StringBuilder sb = new StringBuilder(512);
        sb.append("GCM >>> ");
        // Every extra is copied as a string; getSafeString turns non-String values into an empty
        // string rather than null.
        Set<String> keyset = dataBundle.keySet();
        for(String key: keyset) {
            String value = getSafeString(dataBundle, key);
            if(value != null) {
                pushParams.put(key, value);
            } else {
                pushParams.putNull(key);
            }
            // When private-data logging is off, the body text is replaced in the log by the hash
            // code of its string, so equal bodies can be matched without being shown.
            if(!IMplusApp.loggingWithPrivateDataEnabled) {
                sb.append(key);
                if(StringUtils.equals("body", key)) {
                    sb.append(":*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
                } else {
                    sb.append(": ");
                    sb.append(value);
                }
                sb.append(", ");
            }
        }
        // With private-data logging on, the whole map is logged and the hidden-body line built
        // above is discarded.
        if(IMplusApp.loggingWithPrivateDataEnabled) {
            Logger.i("GCM >>> ", pushParams.toString());
        } else {
            Logger.i(sb.toString());
        }
        ProtocolCommand parsedCmd = null;
        // The command string is read from the Bundle itself; only its presence is checked in
        // pushParams.
        if(pushParams.containsKey("cmd")) {
            parsedCmd = new ProtocolCommand(dataBundle.getString("cmd"));
        }
        if(parsedCmd != null) {
            String cmdName = parsedCmd.getName();
            // Command names are compared case-sensitively; any other name is ignored, but the
            // alert/body handling below still runs.
            if(StringUtils.equals("Err", cmdName)) {
                processErr(parsedCmd);
            } else if(StringUtils.equals("Fail", cmdName)) {
                processFail(parsedCmd);
            } else if(StringUtils.equals("UpdAvail", cmdName)) {
                if(transportManager != null) {
                    transportManager.processUpdateAvailable(parsedCmd, true);
                }
            } else if(StringUtils.equals("Nop", cmdName)) {
                // The no-op is echoed only when "back" is exactly the string "true"; "msgId" is
                // optional and omitted from the feedback URL when absent.
                boolean isNopBack = parsedCmd.hasParam("back") && StringUtils.equals(parsedCmd.getStringParam("back"), "true");
                if(isNopBack) {
                    String msgId = parsedCmd.hasParam("msgId") ? parsedCmd.getStringParam("msgId") : null;
                    //push-nop
                    sendPushNopBackToGate(SettingsManager.getInstID(), msgId);
                }
            }
        }
        // An alert takes priority over a body: a push carrying both only produces the system
        // notification, and no message is stored or acknowledged.
        if(pushParams.containsKey("alert")) {
            //system notification from server, display in status bar
            createSystemNotif(pushParams.getAsString("alert"), parsedCmd);
            return;
        } else {
            if(pushParams.containsKey("body")) {
                //user message
                String trParam = pushParams.getAsString("tr");
                String loginParam = pushParams.getAsString("login");
                // The account check runs only when both "tr" and "login" are non-empty; with an
                // empty login the push continues without the check.
                if(StringUtils.isNotEmpty(trParam) && StringUtils.isNotEmpty(loginParam)) {
                    if(transportManager != null && !transportManager.hasAccount(trParam.charAt(0), loginParam)) {
                        //received message for account that does not exist, skipping
                        Logger.w("A message received for a nonexistent account tr:" + trParam + ", lgn: " + loginParam + ", msgID: " + pushParams.getAsString("msgId"));
                        return;
                    }
                }
                // Past this point "tr" is known to be non-empty, which every later
                // trParam.charAt(0) and the tr lookup in createNotif rely on.
                if(StringUtils.isEmpty(trParam)) {
                    Logger.w("GCM >>> ", "received message push without transport, msgID: " + pushParams.getAsString("msgId"));
                    return;
                }
                // The transport is identified by the first character of "tr" only; for example "B"
                // and "Bxyz" select the same transport.
                final ContactListElement cle = new ContactListElement(trParam.charAt(0),
                                                                      pushParams.getAsString("contactId"),
                                                                      loginParam, false);
                if(cle.isBlocked()) {
                    Logger.d("Skipping PUSH Message from blocked contact " + cle.getKey());
                    return;
                }
                final String cleKey = cle.getKey();
                // A dialog counts as a conference only when the "conference" extra is exactly "1".
                boolean conference = "1".equals(pushParams.get("conference"));
                // The message is stamped with the device's receive time, not a time from the push,
                // and its sender name comes from extractContactPushName.
                final Message m = new Message("", (byte)0, cleKey, loginParam, cle.getTransport(), extractContactPushName(pushParams), pushParams.getAsString("body"), System.currentTimeMillis(), false, false);
                m.setMsgId(pushParams.getAsString("msgId"));
                //lookup for an appropriate dialog
                final DialogContent dc = TransportManager.findAndUpdateDialogProperties(cle, pushParams.getAsString("dialogId"), Boolean.valueOf(conference));
                //plain message without any OTR handling, not marked as saved
                boolean plainMessage = true;
                boolean processMsgByTransport = true;
                // An OTR message is always flagged encrypted, but it is only decrypted when OTR is
                // purchased; otherwise the raw text stays in the message.
                if(OTRManager.getInstance().isOTRMessage(dc, m.getText())) {
                    //OTR message
                    m.setEncrypted(true);
                    if(OTRManager.getInstance().isOTRPurchased()) {
                        String result = OTRManager.getInstance().receiveMessage(dc, m);
                        if(result != null)
                            m.setText(result);
                    }
                    // An OTR query ends handling here: nothing is stored, no notification is shown
                    // and no receipt is sent to the gateway.
                    if(OTRManager.getInstance().isOTRQuery(m.getText())) {
                        return;
                    }
                    plainMessage = false;
                    // OTR messages skip the listener loop below, presumably because receiveMessage
                    // already dealt with them.
                    processMsgByTransport = false;
                } else if(dc != null && dc.isOTREnabled()) {
                    //prefix plain-text messages if OTR is enabled for this dialog
                    m.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + m.getText());
                    // A prefixed plain message still goes to the listeners but is no longer plain,
                    // so it is marked saved in the foreground branch.
                    plainMessage = false;
                }
                if(appInForeground) {
                    // user is watching app now, should display message in current view
                    m.setSaved(!plainMessage);
                    if(dc != null) {
                        final String dialogId = dc.getDialogID();
                        // Listeners are notified only when a dialog was found, a transport exists
                        // and the message was not an OTR message.
                        if(transportManager != null && processMsgByTransport) {
                            Vector<?> netListeners = transportManager.getListeners();
                            // Every non-null listener gets the message with its dialog id and a
                            // trailing true flag.
                            for(int i = 0; i < netListeners.size(); i++) {
                                NetListener netListener = (NetListener)netListeners.elementAt(i);
                                if(netListener != null) {
                                    netListener.messageReceived(m, trParam.charAt(0), loginParam, dialogId, true);
                                }
                            }
                        }
                        // The dialog view is refreshed even for OTR messages that skipped the
                        // listeners.
                        TransportManager.updateDialogView(dc);
                    } else {
                        // Without a dialog the raw push map is still written to the database, but
                        // no view, sound or notification follows.
                        Logger.d("Strange case with dialog = null, store data and no sound and notification");
                        //should still store incoming message to DB
                        MessageManager.storePushMessageToDB(pushParams);
                    }
                } else {
                    //store message to DB
                    MessageManager.storePushMessageToDB(pushParams);
                    // In the background the push is always stored first; the notification and
                    // unread counter then need a dialog.
                    if(dc != null) {
                        // When inactive-chat notifications are disabled the unread counter is
                        // still updated below.
                        boolean chatNotifEnabled = SettingsManager.isInactiveChatNotificationsEnabled();
                        if(chatNotifEnabled) {
                            createNotif(pushParams, dc, m);
                        }
                        //update unread messages info for this dialog at system tray
                        updateDialogUnreadInfo(dc.getTransport(), dc.getLogin(), dc.getDialogKey());
                    }
                }
                //sending ACK to gateway
                sendMsgAckToGate(cle.getTransport(), cle.getLgn(), cle.getID(), m.getMsgId());

                // forceUpdateUnreadCount asks every home-screen widget to recount unread messages
                // after each body push.
                Bundle bundle = new Bundle();
                bundle.putBoolean("forceUpdateUnreadCount", true);
                IMplusApp.getInstance().updateAllWidgets(bundle);
            }
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        // Any registration or service error is treated as loss of the token, so push is reported
        // as disabled.
        Logger.e("GCM >>> ", "Service error: " + errorId);
        clearDevicePushToken();
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Logger.i("GCM >>> ", "Registered with GCM service, key: " + regId);
        // Stores the new registration id; a settings event fires only if it differs from the saved
        // one.
        setDevicePushToken(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Logger.i("GCM >>> ", "Unregistered with GCM service! " + regId);
        // The token is cleared before the callback runs, so the callback sees push as disabled.
        clearDevicePushToken();
        callBack.unregistered();
    }

    /**
     * One shared callback instance of a nested class of GCMIntentService, used only when
     * unregistering.
     */
    private static GCMIntentService.TokenDropCallBack callBack = new GCMIntentService.TokenDropCallBack();

    /**
     * Returns the value only when it is a String; for a missing key, a non-String value or an
     * exception it returns the empty string, never null.
     */
    private String getSafeString(Bundle extras, String key) {
        String result = "";
        try{
            Object object = extras.get(key);
            if(object instanceof String) {
                result = object.toString();
            }
        } catch(Throwable t) {
            //unreadable value, fall back to empty string
        }
        return result;
    }

    /**
     * Keeps a "smart" unread counter in SettingsManager: it remembers one dialog while all unread
     * pushes come from it. Trace: count 0 and dialog A saves A and gives 1; another A push changes
     * nothing; a push from B clears the saved dialog and gives 2; while the saved key stays empty
     * each further push adds one, so a later C gives 3.
     */
    private void updateDialogUnreadInfo(char transport, String lgn, String dialogKey) {
        int oldCount = SettingsManager.getCountDialogsWithUnread();
        String lgnWithUnread = SettingsManager.getDialogKeyWithUnread();
        // A stored key means exactly one dialog currently holds unread pushes.
        if(StringUtils.isNotEmpty(lgnWithUnread)) {
            //there are other unread messages in system notification
            if(!StringUtils.equals(lgnWithUnread, dialogKey)) {
                //disable smart unread counter, now we have unread messages in more than one dialog
                SettingsManager.setDialogKeyWithUnread(null);
                SettingsManager.setDialogTransportWithUnread(null);
                SettingsManager.setDialogLoginWithUnread(null);
                SettingsManager.setCountDialogsWithUnread(++oldCount);
            }
        } else {
            // The dialog is saved only when nothing is counted yet; with a count above zero and no
            // key the dialog stays anonymous.
            if(oldCount == 0) {
                //save dialog properties for smart unread counter
                SettingsManager.setDialogKeyWithUnread(dialogKey);
                SettingsManager.setDialogTransportWithUnread(String.valueOf(transport));
                SettingsManager.setDialogLoginWithUnread(lgn);
            }
            SettingsManager.setCountDialogsWithUnread(++oldCount);
        }
    }

    /**
     * Error codes are arranged in three groups: account-level disconnect, all accounts
     * disconnected, and disconnect followed by app exit; unlisted codes are only logged.
     */
    private void processErr(ProtocolCommand parsedCmd) {
        try {
            // getCode returns a byte, so every case label in the switch must lie in -128..127.
            final byte errorCode = parsedCmd.getCode();
            Logger.w("GCM >>> ", "Gate ERROR received. Code " + errorCode + " Description: " + parsedCmd.getDesc());
            switch(errorCode) {
                case 1:
                case 12:
                case 23:
                case 28:
                case 30:
                case 31:
                case 102:
                    onProcessErr(parsedCmd);
                    break;
                case 33:
                case 34:
                case 37:
                case 41:
                case 48:
                    TransportManager.setAllAccountsDisconnected();
                    break;
                case 32:
                case 117:
                    // For codes 32 and 117 the accounts are marked disconnected first, then the
                    // app exits with reason "push_session_expired".
                    TransportManager.setAccountsDisconnetedOnPushExpired();
                    ExitApplicationProcessor.getInstance().exit("push_session_expired", false);
                    break;
            }
        } catch (Exception e) {
            Logger.e("Process Err command: ", e);
        }
    }

    /**
     * Failure codes are handled the same way: one group fails a single account through
     * onProcessFail, 5 to 7 disconnect all accounts, and other codes are only logged.
     */
    private void processFail(ProtocolCommand parsedCmd) {
        try {
            final byte errorCode = parsedCmd.getCode();
            Logger.w("GCM >>> ", "Gate FAIL received. Code " + errorCode + " Description: " + parsedCmd.getRsn());
            switch(errorCode) {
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
     * Only the account named in the command is disconnected; a command without a login does
     * nothing.
     */
    private void onProcessErr(ProtocolCommand parsedCmd){
        try {
            final char transport = parsedCmd.getTr();
            final String lgn = parsedCmd.getLgn();
            if(StringUtils.isNotEmpty(lgn)){
                TransportManager transportManager = IMplusApp.getTransport();
                // The transport manager is assumed present here; any exception, including a
                // missing manager, is caught and logged below.
                transportManager.disconnect(transport, lgn, false);
            }
        } catch (Exception e){
            Logger.e("Error processing connection error cmd in push", e);
        }
    }

    private void onProcessFail(ProtocolCommand parsedCmd){
        try {
            final char tr = parsedCmd.getTr();
            final String lgn = parsedCmd.getLgn();
            // Missing optional fields fall back to code 0, an empty reason and a null url before
            // they are passed to the listeners.
            final byte code = parsedCmd.hasParam("code") ? parsedCmd.getCode() : 0;

            String rsn = parsedCmd.hasParam("rsn") ? parsedCmd.getStringParam("rsn") : StringUtils.EMPTY;
            String url = parsedCmd.hasParam("url") ? parsedCmd.getStringParam("url") : null;
            // Without a login neither the account is disconnected nor are the listeners told.
            if(StringUtils.isNotEmpty(lgn)){
                TransportManager transportManager = IMplusApp.getTransport();
                try {
                    // errors here must not prevent connectionFailed() from being called below
                    transportManager.disconnect(tr, lgn, false);
                    DialogManager.removeDialogExceptUnread(tr, lgn);
                    // Hides the failed account in the contact list after its dialogs without
                    // unread messages are removed.
                    IMplusApp.getContactList().setVisible(tr, lgn, false, true, false, true);
                } catch (Throwable t) {
                    Logger.d("Can't perform actions for account" + lgn, t);
                }
                // Every listener is told of the failure with the reason, code and url from the
                // command.
                Vector<?> netListeners = transportManager.getListeners();
                for(int i = 0; i < netListeners.size(); i++){
                    NetListener netListener = (NetListener)netListeners.elementAt(i);
                    netListener.connectionFailed(tr, lgn, rsn, false, code, url);
                }
            }
        } catch (Exception e){
            Logger.e("Error processing connection failed cmd in push", e);
        }
    }

    /**
     * Builds and shows a status-bar notification for a gateway alert on the handler thread;
     * parsedCmd may be null when the push has no command.
     */
    public void createSystemNotif(final String text, final ProtocolCommand parsedCmd){
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Intent notificationIntent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                long when = System.currentTimeMillis();
                // A random request code gives each notification its own PendingIntent, so an
                // earlier one is not reused for this launch intent.
                PendingIntent appIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), notificationIntent, 0);
                Notification notification;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(),
                                                        OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
                builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_icon);
                builder.setTicker(text);
                builder.setWhen(when);
                // The title is the post time, for example "05.03.2024 14:07" with the pattern
                // above.
                builder.setContentTitle(timeFormat.format(new Date(when)));
                builder.setContentText(text);
                builder.setContentIntent(appIntent);
                notification = builder.build();
                // user's preferences
                if(text.indexOf("is online") > 0){
                    //use custom vibration pattern, led light and sound for "user is online" notification
                    //overrides default notification settings
                    if(!SettingsManager.isOnlineNotificationsStatusBarEnabled()){
                        //disable sound, vibration and led light for status bar notification
                        notification = new Notification();
                    }
                    Informer.setOnlineNotificationProperties(notification);
                    Informer.notify(4384, notification);
                    if(SettingsManager.getBooleanProperty("onlinenotificationstoast")) {
                        //notification of user online status in popup toast
                        Informer.buildIMPLUSToastNotif(null, text, null).show();
                    }
                } else {
                    //set sound and status bar icon for custom notifications from gateway
                    Informer.setSystemNotificationProperties(notification);
                    // Code 117 alerts use their own id and empty text, and are shown only when
                    // push-expiry notices are enabled; all other alerts share id 4384 with their
                    // text.
                    if(parsedCmd != null && 117 == parsedCmd.getCode()){
                        //push session expired
                        if(SettingsManager.isPushExpiryEnabled()) {
                            Informer.getInformer().setMessageNotif(4385, StringUtils.EMPTY, notification);
                        }
                    } else {
                        Informer.getInformer().setMessageNotif(4384, text, notification);
                    }
                }
            }
        });
    }

    /**
     * Shows background notifications for a stored message on the handler thread; callers pass a
     * non-null dialog, and pushData always has a non-empty "tr".
     */
    private void createNotif(final ContentValues pushData, final DialogContent dc, final Message m)
    {
        IMplusApp.mHandler.post(new Runnable()
        {
            public void run()
            {
                Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Launching opens SplashActivity with a "pushIntent" marker so the app can tell it
                // was started from a push.
                notificationIntent.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(), SplashActivity.class.getName()));
                notificationIntent.putExtra("pushIntent", "pushIntent");
                boolean shouldNotify = true;
                String login = pushData.getAsString("login");
                char tr = pushData.getAsString("tr").charAt(0);
                String contactId = null;
                // With "dialogId" the raw dialog id becomes the hash key and the intent carries
                // the full dialog key; otherwise the contact-list key is used as the id.
                if(pushData.containsKey("dialogId")) {
                    contactId = pushData.getAsString("dialogId");
                    notificationIntent.putExtra("DIALOG_ID", DialogContent.generateDialogKey(tr, login, contactId));
                } else {
                    contactId = ContactListElement.getCLEKey(tr, pushData.getAsString("contactId"), login);
                }

                // This check runs before the put below, so with push-first on the first push for
                // an id notifies normally and later pushes for that id stay silent.
                if(SettingsManager.isPushFirst() && dialogHash.containsKey(contactId)){
                    //push first - no notification to the taskbar and no sound should be used
                    shouldNotify = false;
                    Logger.e("Push first, no notification");
                }
                //adding new message
                dc.addMessage(m);
                dc.updateLastModified();
                // Replacing the entry keeps the newest DialogContent for each id, so the combined
                // notification lists each dialog once.
                dialogHash.put(contactId, dc);
                notificationIntent.putExtra("open_tab", "chat");
                //put data to the notification intent
                notificationIntent.putExtra("data", pushData);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //Normal message
                String ticker = pushData.getAsString("body");
                String sender = getTopicForChat(pushData);
                // When a master password is required the sender and ticker are replaced, so no
                // name or message text appears in the notification.
                if (MasterPasswordActivity.isNeeded()) {
                    sender = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
                    notificationIntent.putExtra("TIKER", sender);
                    ticker = "";
                } else {
                    notificationIntent.putExtra("TIKER", sender + ": " + ticker);
                }
                notificationIntent.putExtra("SENDER", sender);
                notificationIntent.putExtra("TRANSPORT", tr);
                notificationIntent.putExtra("NOTIFICATION", ticker);
                // date
                notificationIntent.putExtra("DATE", m.getDate());
                // When "dialogId" is absent contactId is already a contact-list key, so this
                // dialog key is built from that key, not the raw contact id.
                String dcKey = DialogContent.generateDialogKey(tr, login, contactId);

                Informer informer = Informer.getInformer();
                if (informer != null) {
                    if (SettingsManager.isNotificationsEnabled()) {
                        // The floating notification appears only when the screen is on and
                        // unlocked and the push is not silenced by push-first.
                        if (Utils.isScreenOn() && !Utils.isScreenBlocked() && shouldNotify) {
                            //display floating notification
                            Notification floatingNotification = Informer.createNotificationView(notificationIntent, m.getType(), true, false);
                            informer.setMessageNotif(4387, dcKey, floatingNotification);
                        }
                        //remove floating notification if there are no unread messages in thread
                        informer.cancelMessageNotifDelayed(dcKey, 4387);
                        //display status bar notification
                        ArrayList<DialogContent> dialogsWithNewMessages = new ArrayList<DialogContent>(dialogHash.values());
                        //sort dialogs with unread messages for ticker text
                        DialogManager.safeDialogsSort(dialogsWithNewMessages);
                        informer.showCommonNewMessagesNotification(notificationIntent, dialogsWithNewMessages, ticker, sender, m.getDate(), m.getType(), shouldNotify, false);
                    } else {
                        // With notifications disabled a plain user notification is built and the
                        // combined one is replaced by it.
                        Notification notification = informer.notifyUser(false);
                        informer.setMessageNotif(4384, dcKey, notification);
                        informer.cancelCommonNotification();
                        informer.showCommonNotification(notification);
                    }
                }

            }

            // Returns the first non-empty value among topic, nick, display and contactId, or null
            // when none has one, for example nick "Ann" when topic is absent.
            private String getTopicForChat(ContentValues pushData) {
                for(int i = 0; i < TOPIC_FIELDS.length; i++) {
                    if(pushData.containsKey(TOPIC_FIELDS[i])) {
                        String topic = pushData.getAsString(TOPIC_FIELDS[i]);
                        if(StringUtils.isNotEmpty(topic))
                            return topic;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Tracks whether the last token callback was a registration (true) or an error or
     * unregistration (false).
     */
    private static boolean isRegistered = false;

    private static void setDevicePushToken(String token) {
        isRegistered = true;
        String currToken = SettingsManager.getDevicePushToken();
        // Writing and notifying only on change keeps repeated registrations with the same token
        // from firing "push_enabled" again.
        if(!StringUtils.equals(currToken, token)) {
            SettingsManager.setStringProperty("gcm_device_token", token);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    private static void clearDevicePushToken() {
        isRegistered = false;
        // Clearing an already empty token leaves settings untouched and fires no event.
        if(StringUtils.isNotEmpty(SettingsManager.getDevicePushToken())) {
            SettingsManager.setStringProperty("gcm_device_token", StringUtils.EMPTY);
            Preferences.fireSettingsChanged("push_enabled");
        }
    }

    /**
     * Picks the sender name: "nick" beats "display", which beats "contactId"; for example display
     * "A" and nick "B" give "B". A null or empty map gives null, and a key present with an empty
     * value still wins.
     */
    public static String extractContactPushName(ContentValues pushData) {
        String contactPushName = null;
        if(pushData == null || pushData.size() == 0) {
            return contactPushName;
        }
        String contactPushID = "";
        if(pushData.containsKey("display")) {
            contactPushID = pushData.getAsString("display");
        } else {
            contactPushID = pushData.getAsString("contactId");
        }
        contactPushName = contactPushID;
        if(pushData.containsKey("nick")) {
            contactPushName = pushData.getAsString("nick");
        }
        return contactPushName;
    }

    private static void sendMsgAckToGate(final char tr, final String lgn, final String cleId, final String msgId) {
        // Receipts are sent only for transport 'B'; every other transport returns at once.
        if(tr != 'B')
            return;
        String lastGate = SettingsManager.getLastGateConnected();
        if(StringUtils.isEmpty(lastGate)) {
            lastGate = URLProvider.getConnectAddress(false);
        }
        if(StringUtils.isEmpty(lastGate)) {
            Logger.w("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgId);
            return;
        }
        // Strips a port so only the host remains, for example "host:8080" becomes "host"; a colon
        // at position 0 is left in place.
        int pos = lastGate.indexOf(":");
        if(pos > 0) {
            lastGate = lastGate.substring(0, pos);
        }
        // Any missing part skips the receipt, since each is URL-encoded into the query string.
        if(lgn == null || cleId == null || msgId == null) {
            Logger.w("GCM >>> ", "Missing login, contact id or msgID, will not send msgAck for msgID: " + msgId);
            return;
        }
        StringBuilder url = new StringBuilder(150);
        url.append("http://");
        url.append(lastGate);
        url.append("/gate/msgAck");
        url.append("?tr=");
        url.append(tr);
        url.append("&lgn=");
        url.append(URLEncoder.encode(lgn));
        url.append("&id=");
        url.append(URLEncoder.encode(cleId));
        url.append("&msgId=");
        url.append(URLEncoder.encode(msgId));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Reading one byte makes the request go out; the response code is then checked and
            // anything but 200 is only logged.
            InputStream in = new BufferedInputStream(connection.getInputStream());
            in.read();
            int responseCode = connection.getResponseCode();
            if(responseCode == 200) {
                Logger.d("GCM >>> ", "MsgAck sent for msgID: " + msgId + " to gate: " + lastGate);
            } else {
                Logger.w("GCM >>> ", "strange msgAck response code: " + responseCode + ", url: " + url.toString());
            }
        } catch(Exception e) {
            Logger.w("GCM >>> ", "Can't post msgAck, URL: " + url.toString());
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception e) {
                    Logger.e("GCM >>> Can't close HTTP connection for msgAck", e);
                }
            }
        }
    }


    /**
     * Answers a no-op push that asked for a reply with a GET carrying the installation id and,
     * when present, the message id.
     */
    private static void sendPushNopBackToGate(String instId, String msgId) {
        StringBuilder url = new StringBuilder(100);
        url.append("http://");
        url.append("feedback.messenger.example/feedback/android/");
        url.append("?instId=");
        url.append(URLEncoder.encode(instId));
        if(StringUtils.isNotEmpty(msgId)) {
            url.append("&msgId=");
            url.append(URLEncoder.encode(msgId));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            // As in sendMsgAckToGate, a one-byte read sends the request, and errors are logged
            // with the exception but not rethrown.
            in.read();
            int responseCode = connection.getResponseCode();
            if(responseCode == 200) {
                Logger.d("GCM >>> ", "push-nop-back are sent for msgID: " + msgId);
            } else {
                Logger.w("GCM >>> ", "strange push-nop-back response code: " + responseCode + ", url: " + url.toString());
            }
        } catch(Exception e) {
            Logger.w("GCM >>> ", "Can't post push-nop-back, URL: " + url.toString());
            Logger.w("GCM >>> ", e);
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception e) {
                    Logger.e("GCM >>> Can't close HTTP connection for push-nop-back", e);
                }
            }
        }
    }

}
