/*
 * Stores and routes chat messages for every profile, where each pair of transport char and login
 * gets its own SQLite table whose name getTableName derives from a hash; those rows back paging,
 * export, counting, unread restore and status updates. The single instance, made lazily by
 * getInstance, migrates the old history table, prepares the blocked table and builds a NetListener
 * that, once registered, turns network callbacks into dialog messages, counters and notifications,
 * and re-queues recent waiting outgoing rows on connect. Outgoing text goes through sendMessage
 * into OutputMessagesBuffer, and an expiry Timer marks timed-out messages and reschedules itself
 * from the buffer's next timeout. A second Timer polls every two seconds for foreground and
 * background changes and saves dialogs when the app leaves the foreground. Static helpers keep the
 * push_messages_v2 table, and the close and mark-read methods reset unread counters and tell
 * registered ChatsStateListeners.
 */
package de.evrizo.im.util.managers;

import android.app.Notification;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Recieves incoming messages from all supported networks.<br>
 * 
 * All messages stored into the database and added to dialogs
 */
public class MessageManager {
    /** Singleton */
    private static MessageManager instance;

    /** Network listener which works with messages */
    private NetListener netListener;

    /**
     * Time in milliseconds of the last toast shown by showToastNotification; it is static, so the
     * two second throttle is shared by every dialog and sender.
     */
    private static long toastTime;

    /** List of registered listeners */
    private ArrayList<ChatsStateListener> listeners = new ArrayList<ChatsStateListener>();

    // Singelton
    private MessageManager() {
        // Both table set-up steps run before the listener exists, so the message tables and the
        // blocked table are ready before any network callback can write to them.
        initMessagesDB();
        initBlockedDB();
        // The listener is only built here; it receives nothing until registerNetListener adds it
        // to the transport, and unregisterNetListener removes it again.
        netListener = new NetListener() {
            // method which is invoked by chat service when new message is
            // recieved.This method is called from thread => called Transport
            public void messageReceived(final Message message, final char tr, final String lgn, final String dlgId,
                    final boolean isPushMessage) {

                // The key is built from transport, profile login and dialog id, the same triple
                // getUnreadMsgDialog uses, so both paths find the same DialogContent.
                final String dialogKey = DialogContent.generateDialogKey(tr, lgn, dlgId);
                final DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                // For an echo of the user's own message in a known dialog, a throwaway element is
                // built from the message login instead of being looked up in the contact list; any
                // other message is looked up by its contact key.
                ContactListElement element = (dialog != null && message.isItMyEchoMessage()) ? new ContactListElement(dialog
                        .getTransport(), message.getLogin(), message.getLogin(), false) : IMplusApp.getContactList()
                        .get(message.getKey());

                // A sender missing from the contact list gets a fresh element built from the id
                // part of its key, so sender is never null below even for unknown contacts.
                if (element == null) {
                    String senderId = ContactListElement.getIdFromContactKey(message.getKey());
                    element = new ContactListElement(tr, senderId, lgn, false);
                }
                final ContactListElement sender = element;

                // The dialog must already exist in DialogManager; this callback never creates one,
                // so a message for an unknown dialog is logged and dropped with no counters or
                // notifications.
                if (dialog == null) {
                    Logger.e("dialog is null. Cannot process message " + message);
                    return;
                }

                // A message for any dialog other than the one on screen is stored as unread, which
                // is what later makes getUnreadMsgDialog restore it.
                if (!ChatFragment.isCurrentDialog(dialog.getDialogKey())) {
                    message.setRead(false);
                }

                // When the dialog refuses the message, the method stops here, so neither counters
                // nor notifications are touched for it.
                if (!dialog.addMessage(message)) {
                    Logger.e("Message was not added to dialog " + message);
                    return;
                }
                if (!ChatFragment.isCurrentDialog(dialog.getDialogKey())) {
                    // Only message types 0 and 3 raise unread counters; the type 2 notices built
                    // in elementJoined, elementLeft and chatTopicChanged never do.
                    if (message.getType() == 0 || message.getType() == 3) {
                        // In a conference the per-contact counter is left alone and only the
                        // dialog counter grows, so one sender in a group chat does not show unread
                        // marks on their own contact.
                        if (!dialog.isConference()) {
                            sender.incNewMessages(dlgId);
                        }
                        dialog.incDlgNewMessageCount(1);
                        dialog.setLastUnreadMessage(message.getText());
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().updateCounterView();
                        }
                    }
                }
                // While the chat screen is not active, a stored chat list state pointing at this
                // dialog is cleared, so a later return does not reopen this dialog from that saved
                // state.
                if (!ChatFragment.isActive()) {
                    // remove chat from chat list if present
                    ChatListState chatListState = ChatListState.getInstance();
                    if (chatListState != null && chatListState.isNotEmpty()
                            && StringUtils.equals(chatListState.getDialogKey(), dialog.getDialogKey())) {
                        chatListState.clear();
                    }
                }

                // Push first: no notification while the profile is in push state
                if (dialog.getNewMessageCount() > 1) {
                    // The count check sits above this line, so the first unread message of a
                    // dialog always reaches the notification code; from the second one on, a
                    // profile in push state with push-first enabled suppresses notifications.
                    // Example: count 1 goes on, count 2 with push state returns here.
                    TransportDescriptor descr = IMplusApp.getTransport().getDescriptor(dialog.getTransport(),
                            dialog.getLogin());
                    if (descr != null && descr.getIsInPush() && SettingsManager.isPushFirst()) {
                        Logger.e("Push first, no notification");
                        return;
                    }
                }

                // Everything below runs later on the thread behind IMplusApp.mHandler; the final
                // locals dialog, message, sender and dialogKey are captured for that.
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {

                        // Get active dialog from model;
                        boolean isActive = ChatFragment.isActiveDialog(dialog.getDialogKey());
                        Informer informer = Informer.getInformer();
                        // Push messages are handled first and only when inactive-chat
                        // notifications are on; with that setting off, a push message falls
                        // through to the active-chat branch instead.
                        if (isPushMessage && SettingsManager.isInactiveChatNotificationsEnabled()) {
                            if (SettingsManager.isNotificationsEnabled()) {
                                // Show message notification from push message
                                // with ticker and increase common notification
                                // counters.
                                // Don't play notification sound and don't
                                // vibrate
                                Notification n = Informer.createNotification(dialog, message, sender, true, false);
                                // The same number 4387 and dialogKey go to setMessageNotif and
                                // then cancelMessageNotifDelayed, so the delayed cancel removes
                                // exactly the notification just set; both calls must change
                                // together.
                                informer.setMessageNotif(4387, dialogKey, n);
                                informer.cancelMessageNotifDelayed(dialogKey, 4387);

                                // Show aggregated notification with ticker and
                                // increase common notification counters.
                                // Don't play notification sound and don't
                                // vibrate
                                informer.showCommonNewMessagesNotification(sender.getName(), message.getDate(), message
                                        .getText(), message.getType(), true, false);
                            } else {
                                // Show common notification with ticker in push
                                // state
                                Notification n = informer.notifyUser(false);
                                // Cancelling the common notification before showing the new one
                                // makes sure it is posted again instead of being left as it was.
                                informer.cancelCommonNotification();
                                informer.showCommonNotification(n);
                            }
                        } else if ((isActive && IMplusApp.isAppInForeground())
                                || (!SettingsManager.isInactiveChatNotificationsEnabled())) {
                            // Show message notification from incoming message
                            // with ticker and play sound and vibrate for active
                            // chat and when application is active.
                            if (isActive && SettingsManager.isActiveChatNotificationsEnabled()) {
                                // This branch is taken either for the open chat while the app is
                                // in front, or for any chat when inactive-chat notifications are
                                // off; only the latter case with an inactive chat does nothing at
                                // all.
                                if (message.getType() == 0) {
                                    // With notifications in the current chat enabled a full
                                    // per-message notification with sound flags is built;
                                    // otherwise notifyUser(true) supplies a plain alert, and
                                    // either one is set and cancelled under 4386.
                                    Notification n = SettingsManager.isNotificationsInCurrentEnabled() ? 
                                			Informer.createNotification(dialog, message, sender, true, true) 
                                			: informer.notifyUser(true);
                                			
                                	informer.setMessageNotif(4386, dialogKey, n);
                                	// Cancel notification with delay
                                    informer.cancelMessageNotifDelayed(dialogKey, 4386);
                                }
                            }
                        } else {
                            // Show message notification from incoming message
                            // with ticker, sound and vibration in background
                            // state
                            if (message.getType() == 0 || message.getType() == 3) {
                                // Background branch: full notifications on gives a per-message
                                // notification plus the aggregated one; off gives only the common
                                // notification.
                                if (SettingsManager.isNotificationsEnabled()) {
                                    // Show full notification with sound and
                                    // vibration if screen is not locked.
                                    if (Utils.isScreenOn() && !Utils.isScreenBlocked()) {
                                        // The per-message notification is set only when the screen
                                        // is on and not locked, but the delayed cancel below runs
                                        // in every case so no stale one stays.
                                        Notification n = Informer.createNotification(dialog, message, sender, true,
                                                false);

                                        informer.setMessageNotif(4387, dialogKey, n);
                                    }

                                    // Cancel notification in any case with
                                    // timeout
                                    informer.cancelMessageNotifDelayed(dialogKey, 4387);

                                    // Show aggregated notification with ticker
                                    // in any case. If screen is not blocked -
                                    // update existing aggregated notification.
                                    // Don't show new notification
                                    informer.showCommonNewMessagesNotification(sender.getName(), message.getDate(),
                                            message.getText(), message.getType(), true, false);
                                } else {
                                    // Show common notification with ticker
                                    Notification n = informer.notifyUser(false);
                                    informer.cancelCommonNotification();
                                    informer.showCommonNotification(n);
                                }

                                // Toasts are an extra opt-in for types 0 and 3 in this background
                                // branch only; showToastNotification still returns early while the
                                // app is active.
                                if (SettingsManager.getBooleanProperty("MSG_TOAST_NOTIF")) {
                                    showToastNotification(message, dialog, sender);
                                }
                            }
                        }
                    }
                });
            }

            // Adds a type 2 notice that a member joined, only for others joining and only when the
            // dialog already holds messages, so an empty dialog gains no joins.
            public void elementJoined(ContactListElement element, String dialogKey, boolean currentUser, long when) {
                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                if (dialog != null) {
                    if (!currentUser && dialog.hasMessages()) {
                        // show 'joinChat' string
                        String contentStr = IMplusApp.getInstance().getString(R.string.user_join_conference,
                                element.getName());

                        // The join time doubles as the notice id, so two joins in the same
                        // millisecond produce the same id.
                        Message conferenceNotif = new Message(String.valueOf(when), (byte) 2, element
                                .getKey(), element.getLgn(), element.getTransport(), element.getName(), contentStr,
                                when, true, true);
                        dialog.addMessage(conferenceNotif);
                        // todo! display inactive chat notifications
                    }
                }
            }

            // Same as elementJoined for leaving members, with the kick string chosen when kicked
            // is true; a null element is ignored.
            public void elementLeft(ContactListElement element, String dialogKey, boolean kicked, long when) {
                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                if (dialog != null && element != null && dialog.hasMessages()) {
                    // show 'partChat' string
                    int localId = kicked ? R.string.user_kick_from_conference : R.string.user_left_conference;
                    // show/update
                    String contentStr = IMplusApp.getInstance().getString(localId, element.getName());
                    // As with joins, the id is the event time in text form and the type is 2, so
                    // these notices skip unread counting in messageReceived.
                    Message conferenceNotif = new Message(String.valueOf(when), (byte) 2, element
                            .getKey(), element.getLgn(), element.getTransport(), element.getName(), contentStr, when,
                            true, true);

                    dialog.addMessage(conferenceNotif);
                    // todo! display inactive chat notifications
                }
            }

            // Adds a type 2 notice with the new topic when the dialog has messages; the sender key
            // is the dialog's owner key and the name is empty.
            public void chatTopicChanged(String topic, String dialogKey) {
                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
                if (dialog != null && dialog.hasMessages()) {
                    // show 'topicChanged' + topic string
                    String contentStr = IMplusApp.getInstance().getString(R.string.conference_topic_change, topic);
                    // The id comes from the topic's hash, so setting the same topic twice yields
                    // notices with equal ids.
                    Message topicNotif = new Message("" + topic.hashCode(), (byte) 2, dialog
                            .getCleOwnerDialog(), dialog.getLogin(), dialog.getTransport(), "", contentStr, System
                            .currentTimeMillis(), true, true);

                    dialog.addMessage(topicNotif);
                }
            }

            // Only the in-memory dialog model is updated here; the database row keeps its status
            // until setMessageStatus is called for it.
            public void messageStatusReceived(String msgID, String dlgKey, int type) {
                final DialogContent dialog = DialogManager.getDialogByKey(dlgKey);
                // set msg status in Dialog model
                if (dialog != null) {
                    dialog.setMessageStatus(msgID, type);
                }
            }

            // Work runs on a new thread so the database scan and re-queueing do not block the
            // transport thread that reports the connection.
            public void connectionSuccessful(final char tr, final String login, byte type) {
                new Thread("load-undelivered-message") {
                    @Override
                    public void run() {

                        // search in last 15 minutes
                        long time = System.currentTimeMillis() - 60000 * 15;
                        String tableName = getTableName(tr, login);

                        SQLiteDatabase db = null;
                        Cursor msgCursor = null;

                        try {
                            db = DBManager.openWritableDB();

                            if (SQLUtils.existsTable(tableName)) {
                                // Picks rows with status 2, the waiting status sendMessage gives,
                                // dated within the last 15 minutes (60000 * 15 = 900000 ms),
                                // oldest first, so re-sent messages keep their order.
                                String select = "SELECT * FROM " + tableName + " WHERE " + "msg_status" + "=" + "2"
                                        + " AND " + "date" + " > " + time + " ORDER BY " + "date";
                                msgCursor = DBManager.rawQuery(db, select, null);
                            }

                            // nothing to load - no messages
                            if (msgCursor != null && msgCursor.getCount() > 0) {

                                // Columns are looked up by name once per cursor and reused for
                                // every row.
                                int dlgIdIdx = msgCursor.getColumnIndex("dlg_id");
                                int loginIdx = msgCursor.getColumnIndex("login");
                                int typeIdx = msgCursor.getColumnIndex("msg_type");
                                int textIdx = msgCursor.getColumnIndex("msg_text");
                                int msgIDIdx = msgCursor.getColumnIndex("msg_id");
                                int keyIdx = msgCursor.getColumnIndex("contact_key");
                                int nameIdx = msgCursor.getColumnIndex("contact_name");
                                int dateIdx = msgCursor.getColumnIndex("date");
                                int readIdx = msgCursor.getColumnIndex("read");
                                int statusIdx = msgCursor.getColumnIndex("msg_status");
                                // Tables made before msg_upload_path existed lack the column; the
                                // index then stays -1 and every message keeps a null upload path.
                                int msgUploadPathIdx = -1;
                                try {
                                    msgUploadPathIdx = msgCursor.getColumnIndex("msg_upload_path");
                                } catch (IllegalArgumentException e) {
                                    // no column
                                }

                                // Each row becomes a Message so its text and id can be put back
                                // into the send buffer.
                                while (msgCursor.moveToNext()) {
                                    // Get "database" field data
                                    String dlgId = msgCursor.getString(dlgIdIdx);
                                    String cLogin = msgCursor.getString(loginIdx);
                                    String msgType = msgCursor.getString(typeIdx);
                                    String text = msgCursor.getString(textIdx);
                                    String msgID = msgCursor.getString(msgIDIdx);
                                    String msgKey = msgCursor.getString(keyIdx);
                                    String msgName = msgCursor.getString(nameIdx);
                                    long msgDate = msgCursor.getLong(dateIdx);
                                    boolean msgRead = msgCursor.getInt(readIdx) == 1;
                                    int status = msgCursor.getInt(statusIdx);
                                    String uploadPath = null;
                                    if (msgUploadPathIdx != -1) {
                                        uploadPath = msgCursor.getString(msgUploadPathIdx);
                                    }
                                    // Text "in" maps to type 0 and anything else to type 1, the
                                    // reverse of the mapping storeMessages writes.
                                    Message m = new Message(msgID, "in".equalsIgnoreCase(msgType) ? (byte) 0
                                            : (byte) 1, msgKey, cLogin, tr, msgName, text, msgDate, true,
                                            msgRead);

                                    m.setMsgId(msgID);
                                    m.setMessageStatus(status);
                                    m.setUploadSourcePath(uploadPath);

                                    // clarify message
                                    if (!"in".equalsIgnoreCase(msgType)) {
                                        Logger.d("Unsend message " + m);
                                        Logger.d("Unsend message dlg_id: " + dlgId + ", id: " + m.getMsgId());
                                        // Outgoing rows are queued again under their stored dialog
                                        // id and message id, so any receipt can still be matched
                                        // to the same row.
                                        OutputMessagesBuffer.addToSendBuffer(IMplusApp.getContactList().get(
                                                m.getKey()), m.getText(), dlgId, m.getMsgId());

                                        // Moving the row from status 2 to 1 keeps the next connect
                                        // from queueing the same message a second time.
                                        String update = "UPDATE " + tableName + " SET " + "msg_status" + "=1" + " WHERE " + "msg_id"
                                                + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(msgID));
                                        DBManager.execSQL(db, update);
                                    } else { // how it's could be happened?
                                        // Incoming rows with status 2 are only logged and left
                                        // unchanged.
                                        Logger.w("Loading undelivered message - message incoming undelivered message??? " + "msg: " + m);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure aborts the scan but not the steps after finally, so the
                            // expiry timer and sendBuffer still run.
                            Logger.w("msgCount for table - " + "Failed count records in table " + tableName, e);
                        } finally {
                            // The cursor is closed before the database handle, which is closed
                            // even when opening or querying failed.
                            if (msgCursor != null) {
                                msgCursor.close();
                            }

                            // After closing, the expiry timer is rescheduled for the newly queued
                            // messages and the buffer for this profile is sent.
                            DBManager.safeClose(db);
                        }
                        // setup shedule for checking undelivere message +
                        // DB_operations
                        sheduleExpiredMessagesTimer();

                        // start sending messages if any
                        IMplusApp.getTransport().sendBuffer(tr, login);
                    }
                }.start();
            }
        };
        // Starts the two second background watcher as the last step of construction, once
        // netListener exists.
        startBackgroundTimer();
    }

    /**
     * Last state seen by checkBackgroundState; starting at false means a first check that finds
     * the app in the background counts as a change.
     */
    private static boolean lastInBackgroundState = false;

    static {
        // Runs once when the class loads, before any instance exists, so push_messages_v2 is ready
        // even for callers that only use the static push methods.
        initPushMessagesDB();
    }

    // Timer for watching is application in background or no
    private Timer timer = null;
    // Timer for checking expired outgoing messages
    private Timer extimer = null;

    /** Get singleton instance with initialization */
    public static synchronized MessageManager getInstance() {
        // Synchronized lazy creation; the first call also runs the migrations and starts the
        // watcher timer from the constructor.
        if (instance == null)
            instance = new MessageManager();
        return instance;
    }

    public void startBackgroundTimer() {
        // A non-null timer means watching is already on, so repeated calls, such as from
        // checkBackgroundState, add no second timer.
        if (timer == null) {
            Logger.d("Start watch-bg-timer");
            timer = new Timer("watch-bg-timer");
            // First check after two seconds, then every two seconds on the Timer's own thread.
            timer.schedule(new WatchBackgroungTask(), 2000L, 2000L);
        }
    }

    /**
     * Runs checkBackgroundState on the timer thread, not on the UI thread.
     */
    private class WatchBackgroungTask extends TimerTask {
        public void run() {
            checkBackgroundState();
        }
    }

    /**
     * Show toast about new message when application is not active, not more often than every 2 seconds
     */
    private void showToastNotification(Message message, DialogContent dialog, ContactListElement cle) {
        // Toasts appear only while the application is not active.
        if (IMplusApp.getInstance().isApplicationActive()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: messages at 0, 1500 and 2600 ms give toasts at 0 and 2600 only, since 1500 - 0
        // is not above 2000 and toastTime is not moved for skipped messages.
        if (now - toastTime > 2000L) {
            toastTime = now;
            Drawable avatar;
            String title;
            String text;
            // While the master password is required the toast shows a fixed title, the default
            // avatar and no text, so no sender or content leaks.
            if (MasterPasswordActivity.isNeeded()) {
                // hide message content while master password is required
                title = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
                avatar = AvatarManager.getAvatarForContact(null);
                text = "";
            } else {
                // Conference toasts use the topic and one-to-one toasts use the contact name, cut
                // to at most 30 characters before the colon; the text is cut to at most 50.
                title = StringUtils.abbreviate(dialog.isConference() ? dialog.getTopic() : cle.getName(), 30) + ":";
                text = StringUtils.abbreviate(message.getText(), 50);
                // Conferences get the transport's conference avatar resource, contacts their own
                // avatar.
                avatar = dialog.isConference() ? IMplusApp.getInstance().getResources()
                        .getDrawable(AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()))
                        : AvatarManager.getAvatarForContact(cle);
            }
            // Built and shown on the calling thread, which in messageReceived is the handler
            // thread.
            Informer.buildIMPLUSToastNotif(title, text, avatar).show();
        }
    }

    // for not appending to already stored DB
    private void initMessagesDB() {

        // One-off migration of the old single history table into per-profile tables.
        SQLiteDatabase db = null;
        Cursor msgCursor = null;
        Cursor msgCursor2 = null;

        try {

            // Once the history table is dropped below, later starts return here and post nothing.
            if (!SQLUtils.existsTable("history")) {
                return;
            }

            db = DBManager.openWritableDB();
            // Reading one row is enough to get the column names and see whether the id column
            // exists yet.
            msgCursor2 = DBManager.rawQuery(db, "SELECT * FROM history LIMIT 1", null);

            if (msgCursor2 != null) {
                String[] columns = msgCursor2.getColumnNames();
                boolean contains = false;
                for (String column : columns) {
                    if (column.equals("id")) {
                        contains = true;
                        break;
                    }
                }
                // Without an id column the table gets one and every row's id is set to its key, so
                // separateHistory can copy id into dlg_id.
                if (!contains) {
                    // add column ID
                    String s = "ALTER TABLE history ADD id";
                    DBManager.execSQL(db, s);

                    // Set id value to key value (value of id maybe equal
                    // key)
                    s = "SELECT key FROM history";
                    // All keys are read first and gathered in a TreeSet, so each distinct key
                    // leads to one UPDATE no matter how many rows share it.
                    msgCursor = DBManager.rawQuery(db, s, null);
                    if (msgCursor != null) {
                        int keyIdx = msgCursor.getColumnIndex("key");

                        // store distinct keys
                        TreeSet<String> keys = new TreeSet<String>();
                        // Duplicates collapse in the set; null keys would reach sqlEscapeString as
                        // the text "null" through String.valueOf.
                        while (msgCursor.moveToNext()) {
                            String key = msgCursor.getString(keyIdx);
                            keys.add(key);
                        }

                        for (String key : keys) {
                            String quotedKey = DatabaseUtils.sqlEscapeString(String.valueOf(key));
                            // Both sides use the same escaped literal, so keys with quotes still
                            // match their rows.
                            s = "UPDATE history SET id = " + quotedKey + " WHERE key = " + quotedKey;
                            DBManager.execSQL(db, s);
                        }
                    }
                }
            }

            // splitting history
            IMplusApp.mHandler.post(new Runnable() {
                // The info display is shown on the handler's thread, and the split goes to a
                // separate thread so that thread is not held for the whole copy.
                public void run() {
                    // show updating message
                    IMplusApp.getInstance().displayInfoDBUpdate();
                    // im need to start new Thread!!! cause it's will be blocked
                    // this thread otherwise
                    new Thread("split-history-table") {
                        @Override
                        public void run() {
                            // separate history to different tables with msg in
                            separateHistory();

                            // delete history table
                            SQLiteDatabase dbDrop = null;
                            // Drops history after separateHistory even if the copy logged an
                            // error, which ends the migration for good.
                            try {
                                dbDrop = DBManager.openWritableDB();
                                SQLUtils.dropTable("history", dbDrop);
                            } catch (Exception ex) {
                                Logger.e("Error in dropTable initHistoryDB()", ex);
                            } finally {
                                DBManager.safeClose(dbDrop);
                            }
                            // The info display is cancelled from the worker thread after the drop,
                            // whether the drop worked or not.
                            IMplusApp.getInstance().cancelDisplayInfoDBUpdate();
                        };
                    }.start();
                }
            });

        } catch (Exception ex) {
            // Errors here are logged only; construction of the manager goes on.
            Logger.e("Error in initHistoryDB()", ex);
        } finally {
            if (msgCursor2 != null) {
                msgCursor2.close();
            }
            if (msgCursor != null) {
                msgCursor.close();
            }
            // Cursors are closed before the handle, and the handle is closed even when the early
            // return above was taken without opening it.
            DBManager.safeClose(db);
        }
    }

    /**
     * Creates the blocked table if absent; rows hold a contact key, the profile login and the time
     * of blocking.
     */
    private void initBlockedDB() {
        String query;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            // IF NOT EXISTS makes the call harmless on every start.
            query = "CREATE TABLE IF NOT EXISTS blocked (key VARCHAR, profile VARCHAR, date INTEGER);";
            DBManager.execSQL(db, query);

        } catch (Exception ex) {
            Logger.e("Error in initBlockedDB()", ex);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Register listener to network level events.
     */
    public void registerNetListener() {
        // Attaches the listener built in the constructor to the transport, so network callbacks
        // start arriving.
        Logger.i("registerNetListener() for MessageManager");
        IMplusApp.getTransport().addNetListener(netListener);
    }

    /**
     * Remove listener from network level events.
     */
    public void unregisterNetListener() {
        // Detaches the same listener instance; messages that arrive afterwards are not stored
        // through this manager.
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    /**
     * Send from current profile to specified contact the text.
     */
    public void sendMessage(final ContactListElement cle, Message msg, DialogContent dialog) {
        // set valid messageID
        String msgID = OutputMessagesBuffer.getMsgID(cle);
        // The id comes from the buffer for this contact, so the buffer entry, the dialog entry and
        // any stored row share it.
        msg.setMsgId(msgID);
        // set status in dialog - message is waiting to be sent
        msg.setMessageStatus(2);

        // Logs a usage event with the transport name as the only parameter.
        String serviceName = TransportManager.getTransportName(msg.getTr());
        Map<String, String> evenParams = new HashMap<String, String>(1);
        evenParams.put("Service", serviceName);
        Utils.logEvent("Message Sent", evenParams);

        // Check OTR
        if (dialog.isOTREnabled()) {
            // OTR messages are marked saved and shown before the OTR check, so they appear in the
            // dialog even when OTRManager takes over the sending.
            msg.setSaved(true);
            dialog.addMessage(msg);
            // Text that OTRManager does not see as an OTR message is handed to OTRManager to send
            // and never enters the plain send buffer.
            if (!OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
                OTRManager.getInstance().sendMessage(dialog, msg); // Only for
                                                                // new generate
                                                                // keys
                return;
            }
        } else {
            dialog.addMessage(msg);
        }

        // The buffer keeps the message until it is sent; if no connection exists,
        // connectionSuccessful later calls sendBuffer for this profile.
        OutputMessagesBuffer.addToSendBuffer(cle, msg.getText(), dialog.getDialogID(), msg.getMsgId());

        // start sending message if connection already opened
        if (IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
            // Sends at once only when the profile's connection is open.
            IMplusApp.getTransport().sendBuffer(cle.getTransport(), cle.getLgn());
        }
    }

    /**
     * The transport char comes from the message's contact key and the table from it plus the
     * message login.
     */
    public void setMessageStatus(Message m) {
        setMessageStatus(ContactListElement.getTrFromContactKey(m.getKey()), m.getLogin(), m.getMessageStatus(), m
                .getMsgId());
    }

    /**
     * Update messages status for contact with msgKey having specified msgID
     */
    public void setMessageStatus(char tr, String dlgLogin, int status, String msgID) {

        SQLiteDatabase db = null;
        // When the table does not exist nothing is written and no error is logged.
        String tableName = getTableName(tr, dlgLogin);

        try {
            db = DBManager.openWritableDB();

            if (SQLUtils.existsTable(tableName)) {
                ContentValues cv = new ContentValues();
                cv.put("msg_status", status);
                // Every row with this msg_id gets the status; the id is passed as an argument, not
                // pasted into the SQL.
                DBManager.update(db, tableName, cv, "msg_id" + "=?", new String[] { msgID });

                Logger.d("message status updated in DB, msgID: " + msgID + ", newStatus: " + status);
            }
        } catch (Exception ex) {
            Logger.e("(direct) Failed to update msg in table " + tableName + ", msgID: " + msgID, ex);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Store recieved message in DB
     */
    public void storeMessages(DialogContent d, ArrayList<Message> messages) {
        // space for optimization: prevent to open/close db each time;

        if (messages == null || messages.size() == 0) {
            // Null or empty lists return before any database work.
            return;
        }
        SQLiteDatabase db = null;
        DatabaseUtils.InsertHelper ih = null;
        try {
            // One open, one InsertHelper and one transaction serve the whole list.
            db = DBManager.openWritableDB();

            boolean isConf = false;
            if (d != null) {
                isConf = d.isConference();
            }
            // Conference rows all get the dialog's id; otherwise every row gets the first
            // message's contact key, so the list must belong to one contact.
            String dialogId = (d != null && isConf) ? d.getDialogID() : messages.get(0).getKey();
            // The table is chosen from the first message's key and login, so all messages must
            // share one profile.
            ih = new DatabaseUtils.InsertHelper(db, getTableName(ContactListElement.getTrFromContactKey(messages.get(0).getKey()), messages
                    .get(0).getLogin()));
            // The transaction is committed only if setTransactionSuccessful is reached; an
            // exception skips it and safeEndTransaction then ends it without commit.
            db.beginTransaction();
            {
                final int dlgIdColumn = ih.getColumnIndex("dlg_id");
                final int loginColumn = ih.getColumnIndex("login");
                final int typeColumn = ih.getColumnIndex("msg_type");
                final int textColumn = ih.getColumnIndex("msg_text");
                final int idColumn = ih.getColumnIndex("msg_id");
                final int keyColumn = ih.getColumnIndex("contact_key");
                final int nameColumn = ih.getColumnIndex("contact_name");
                final int dateColumn = ih.getColumnIndex("date");
                final int isReadColumn = ih.getColumnIndex("read");
                final int conferenceColumn = ih.getColumnIndex("is_conference");
                // The status column is bound only when a dialog is given and the table has that
                // column; otherwise its default 0 is used.
                int statusInd = -1;
                if (d != null) {
                    try {
                        statusInd = ih.getColumnIndex("msg_status");
                    } catch (IllegalArgumentException e) {
                        // table not contain column msg_status
                        statusInd = -1; // no column
                    }
                }

                int uploadPathIdx = -1;
                try {
                    uploadPathIdx = ih.getColumnIndex("msg_upload_path");
                } catch (IllegalArgumentException e) {
                    // no column
                }

                // Each message is bound and run on its own, so one failed insert does not stop the
                // others.
                Iterator<Message> mIter = messages.iterator();
                while (mIter.hasNext()) {
                    Message msg = mIter.next();
                    // prepareForReplace makes each row an INSERT OR REPLACE.
                    ih.prepareForReplace();
                    ih.bind(dlgIdColumn, dialogId);
                    ih.bind(loginColumn, msg.getLogin());
                    // Type 1 is written as "out" and every other type, 2 and 3 included, as "in".
                    ih.bind(typeColumn, msg.getType() == 1 ? "out" : "in");
                    ih.bind(textColumn, msg.getText());
                    ih.bind(idColumn, msg.getMsgId());
                    ih.bind(keyColumn, msg.getKey());
                    ih.bind(nameColumn, msg.getName());
                    ih.bind(dateColumn, msg.getDate());
                    ih.bind(isReadColumn, msg.isRead() ? "1" : "0");
                    ih.bind(conferenceColumn, isConf ? "1" : "0");
                    if (statusInd != -1) {
                        ih.bind(statusInd, msg.getMessageStatus());
                    }
                    if (uploadPathIdx != -1) {
                        ih.bind(uploadPathIdx, msg.getUploadSourcePath());
                    }
                    // Only rows the helper reports as inserted, with an id other than -1, mark
                    // their message saved; failures are just logged.
                    long id = ih.execute();
                    if (id != -1) {
                        msg.setSaved(true);
                    } else {
                        Logger.w("Error occurred while saving message with id: " + msg.getMsgId() + "; login: "
                                + msg.getLogin() + "; msgKey: " + msg.getKey());
                    }
                }
            }

            // Reached only when no exception left the loop, so partial runs are rolled back as a
            // whole.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Logger.w("error in storeMessages()", ex);
        } finally {
            if (ih != null) {
                ih.close();
            }
            // The transaction is ended before the handle is closed; the helper is closed first.
            DBManager.safeEndTransaction(db);
            DBManager.safeClose(db);
        }
    }

    /**
     * Sums outgoing rows over every profile the transport knows; profiles without a table add
     * nothing.
     */
    public static int countSendedMessagesInDB() {

        Enumeration<TransportDescriptor> eDesc = IMplusApp.getTransport().getDescriptors().elements();
        int summ = 0;

        while (eDesc.hasMoreElements()) {

            TransportDescriptor desc = eDesc.nextElement();

            SQLiteDatabase db = null;
            SQLiteStatement compileStatement = null;
            // A separate open and close is done for each profile, and one failing table only loses
            // its own share.
            String tableName = getTableName(desc.getTrID(), desc.getLogin());

            try {
                db = DBManager.openReadableDB();
                if (SQLUtils.existsTable(tableName)) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("SELECT COUNT(*) FROM ");
                    sql.append(tableName);
                    sql.append(" WHERE ");
                    sql.append("msg_type");
                    sql.append("=");
                    // appendValueToSql quotes and escapes the string, so "out" becomes a SQL
                    // literal.
                    DatabaseUtils.appendValueToSql(sql, "out");
                    compileStatement = DBManager.compileStatement(db, sql.toString());
                    if (compileStatement != null) {
                        // COUNT(*) always returns one row, so simpleQueryForLong gives 0 for no
                        // matches.
                        summ += compileStatement.simpleQueryForLong();
                    }
                }
            } catch (Exception e) {
                Logger.w("Failed count records in table " + tableName, e);
            } finally {
                if (compileStatement != null) {
                    compileStatement.close();
                }
                DBManager.safeClose(db);
            }
        }

        return summ;
    }

    /**
     * Count of messages in DB for specified contact
     */
    public int countMessagesInDB(ContactListElement cle, DialogContent dialog) {
        // A missing contact or login gives 0, as do a missing table and any error.
        if (cle == null || cle.getLgn() == null)
            return 0;

        SQLiteDatabase db = null;
        SQLiteStatement compileStatement = null;
        String tableName = getTableName(cle.getTransport(), cle.getLgn());
        try {
            db = DBManager.openReadableDB();

            if (SQLUtils.existsTable(tableName)) {
                // Same dialog id rule as the other per-contact queries: conference dialog id, else
                // the contact's short key.
                String dialogId = ((dialog != null) && dialog.isConference()) ? dialog.getDialogID() : cle
                        .getShortKey();
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT COUNT(*) FROM ");
                sql.append(tableName);
                sql.append(" WHERE ");
                sql.append("login");
                sql.append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND ");
                sql.append("dlg_id");
                sql.append("=");
                DatabaseUtils.appendValueToSql(sql, dialogId);
                compileStatement = DBManager.compileStatement(db, sql.toString());

                if (compileStatement != null) {
                    // The count is cast to int.
                    return (int) compileStatement.simpleQueryForLong();
                }
            }
        } catch (Exception e) {
            Logger.w("Failed count records in table " + tableName, e);
        } finally {
            if (compileStatement != null) {
                compileStatement.close();
            }
            DBManager.safeClose(db);
        }
        // default value
        return 0;
    }

    /**
     * Counts every row of the profile's table regardless of dialog.
     */
    public int countMessagesInDB(char tr, String lgn) {
        SQLiteDatabase db = null;
        SQLiteStatement compileStatement = null;
        String tableName = getTableName(tr, lgn);

        try {
            db = DBManager.openReadableDB();

            String select = "SELECT COUNT(*) FROM " + tableName;

            if (SQLUtils.existsTable(tableName)) {
                compileStatement = DBManager.compileStatement(db, select);
                if (compileStatement != null) {
                    return (int) compileStatement.simpleQueryForLong();
                }
            }
        } catch (Exception e) {
            Logger.w("Failed count records in table " + tableName, e);
        } finally {
            if (compileStatement != null) {
                compileStatement.close();
            }
            DBManager.safeClose(db);
        }

        // default value
        return 0;
    }

    /**
     * Load messages backward in time for specified contact from the specified time
     */
    public LinkedList<Message> getMessagesFromDB(ContactListElement cle, DialogContent dialog, long offset) {

        // Returns null for a missing contact or login, but an empty list for no rows or a database
        // error, so callers must handle both.
        if (cle == null || cle.getLgn() == null)
            return null;

        SQLiteDatabase db = null;
        Cursor msgCursor = null;

        LinkedList<Message> messages = new LinkedList<Message>();

        try {
            db = DBManager.openReadableDB();

            // Rows match the contact by login and dialog id, the dialog id being the conference id
            // or the short key as in countMessagesInDB.
            String dialogId = ((dialog != null) && dialog.isConference()) ? dialog.getDialogID() : cle.getShortKey();
            StringBuilder select = new StringBuilder();
            select.append("SELECT * FROM ");
            select.append(getTableName(cle.getTransport(), cle.getLgn()));
            select.append(" WHERE ");
            select.append("login");
            select.append("=");
            DatabaseUtils.appendValueToSql(select, cle.getLgn());
            select.append(" AND ");
            select.append("dlg_id");
            select.append("=");
            DatabaseUtils.appendValueToSql(select, dialogId);
            select.append(" AND ");
            select.append("date");
            select.append("<");
            DatabaseUtils.appendValueToSql(select, offset);
            // Pages backward: up to 30 rows strictly older than offset, newest first. Passing the
            // oldest shown date as the next offset gets the following page with no overlap.
            select.append(" ORDER BY date DESC LIMIT 30");
            msgCursor = DBManager.rawQuery(db, select.toString(), null);

            // No rows, or no cursor, leaves the list empty.
            if (msgCursor != null && msgCursor.getCount() > 0) {

                int loginIdx = msgCursor.getColumnIndex("login");
                int typeIdx = msgCursor.getColumnIndex("msg_type");
                int textIdx = msgCursor.getColumnIndex("msg_text");
                int msgIDIdx = msgCursor.getColumnIndex("msg_id");
                int keyIdx = msgCursor.getColumnIndex("contact_key");
                int nameIdx = msgCursor.getColumnIndex("contact_name");
                int dateIdx = msgCursor.getColumnIndex("date");
                int readIdx = msgCursor.getColumnIndex("read");
                int statusIdx = msgCursor.getColumnIndex("msg_status");
                int msgUploadPathIdx = -1;
                try {
                    msgUploadPathIdx = msgCursor.getColumnIndex("msg_upload_path");
                } catch (IllegalArgumentException e) {
                    // no column
                }

                while (msgCursor.moveToNext()) {
                    // Get "database" field data
                    String cLogin = msgCursor.getString(loginIdx);
                    String msgType = msgCursor.getString(typeIdx);
                    String text = msgCursor.getString(textIdx);
                    String msgID = msgCursor.getString(msgIDIdx);
                    String msgKey = msgCursor.getString(keyIdx);
                    String msgName = msgCursor.getString(nameIdx);
                    long msgDate = msgCursor.getLong(dateIdx);
                    boolean msgRead = msgCursor.getInt(readIdx) == 1;
                    // Tables without msg_status give status 0 for every message.
                    int status = 0;
                    if (statusIdx != -1) {
                        status = msgCursor.getInt(statusIdx);
                    }
                    String uploadPath = null;
                    if (msgUploadPathIdx != -1) {
                        uploadPath = msgCursor.getString(msgUploadPathIdx);
                    }
                    // As in connectionSuccessful, "in" maps to type 0 and anything else to 1; the
                    // transport comes from the contact.
                    Message m = new Message(msgID, "in".equalsIgnoreCase(msgType) ? (byte) 0
                            : (byte) 1, msgKey, cLogin, cle.getTransport(), msgName, text, msgDate, true,
                            msgRead);
                    m.setMsgId(msgID);
                    m.setMessageStatus(status);
                    m.setUploadSourcePath(uploadPath);

                    // restore message to dialog
                    messages.add(m);
                }
            }

        } catch (Exception e) {
            Logger.e("Error in getMessagesFromDB()", e);
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
            }

            DBManager.safeClose(db);
        }

        // The list is newest first, in the query's order.
        return messages;
    }

    /**
     * Return all messages for specified contact in one string
     */
    public String exportAllMessagesFromDB(ContactListElement cle, DialogContent dialog) {

        // Builds the whole export in memory: a header line, a blank line, then one line per stored
        // message.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        long time = System.currentTimeMillis();
        // With no dialog the contact's name is the topic.
        String topic = (dialog != null) ? dialog.getTopic() : cle.getName();
        String login = cle.getLgn();
        TransportDescriptor desc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), login);
        if (desc != null) {
            // The profile's outgoing author name replaces the raw login in the header when a
            // descriptor exists.
            login = desc.getOutgoingMsgAuthorName();
        }

        try {
            // One-to-one chats add the contact id in angle brackets after the topic; conferences
            // and exports without a dialog do not.
            String header = IMplusApp.getInstance().getString(
                    R.string.history_export_header,
                    topic + ((dialog == null || dialog.isConference()) ? "" : "<" + cle.getID() + ">"), login,
                    TransportManager.getTransportName(cle.getTransport()), new Date(time).toLocaleString(), time);
            bos.write(header.getBytes());
            bos.write("\n\n".getBytes());
        } catch (Throwable e) {
            Logger.e("Exception while exporting histore", e);
        }

        // Offset 0 means no date filter; the inner method closes the PrintWriter, which flushes
        // its text into bos.
        exportAllMessagesFromDB(new PrintWriter(bos), cle, dialog, 0);

        // Must run after the export above; bytes and string both use the platform default charset.
        return new String(bos.toByteArray());
    }

    /**
     * Export all messages for specified contact after specified time to PrintWriter
     */
    public void exportAllMessagesFromDB(PrintWriter pw, ContactListElement cle, DialogContent dialog, long offset) {

        // Null contact, login or writer returns without closing the writer.
        if (cle == null || cle.getLgn() == null || pw == null)
            return;

        SQLiteDatabase db = null;
        Cursor msgCursor = null;

        try {
            db = DBManager.openReadableDB();

            String dialogId = ((dialog != null) && dialog.isConference()) ? dialog.getDialogID() : cle.getShortKey();
            StringBuilder select = new StringBuilder();
            select.append("SELECT * FROM ");
            select.append(getTableName(cle.getTransport(), cle.getLgn()));
            select.append(" WHERE ");
            select.append("login");
            select.append("=");
            DatabaseUtils.appendValueToSql(select, cle.getLgn());
            select.append(" AND ");
            select.append("dlg_id");
            select.append("=");
            DatabaseUtils.appendValueToSql(select, dialogId);
            // An offset of 0 or less exports the whole dialog; a positive one only rows strictly
            // later than it.
            if (offset > 0) {
                select.append(" AND ");
                select.append("date");
                select.append(">");
                DatabaseUtils.appendValueToSql(select, offset);
            }
            select.append(" ORDER BY date");
            msgCursor = DBManager.rawQuery(db, select.toString(), null);

            if (msgCursor != null && msgCursor.getCount() > 0) {

                int loginIdx = msgCursor.getColumnIndex("login");
                int typeIdx = msgCursor.getColumnIndex("msg_type");
                int textIdx = msgCursor.getColumnIndex("msg_text");
                int nameIdx = msgCursor.getColumnIndex("contact_name");
                int dateIdx = msgCursor.getColumnIndex("date");

                // The author shown for outgoing lines is the descriptor's outgoing name or, when
                // missing, the login of the first row.
                String profileLogin = null;
                TransportDescriptor desc = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                if (desc != null) {
                    profileLogin = desc.getOutgoingMsgAuthorName();
                }

                while (msgCursor.moveToNext()) {
                    // Taken once, from the first row, and then reused for every later outgoing
                    // line.
                    if (profileLogin == null) {
                        // Get "database" field data
                        profileLogin = msgCursor.getString(loginIdx);
                    }
                    // Get "database" field data
                    String msgType = msgCursor.getString(typeIdx);
                    String text = msgCursor.getString(textIdx);
                    String msgName = msgCursor.getString(nameIdx);
                    long msgDate = msgCursor.getLong(dateIdx);

                    // Each line reads date, space, author, colon and space, text, newline;
                    // incoming lines use the stored contact name.
                    pw.print(Utils.formatStringDateTimeForHistoryExport(msgDate));
                    pw.print(" ");
                    if (msgType.equals("in")) {
                        pw.print(msgName);
                    } else {
                        pw.print(profileLogin);
                    }
                    pw.print(": ");
                    pw.print(text);
                    pw.print("\n");
                }
            }
        } catch (Exception e) {
            Logger.e("Error in exportAllMessagesFromDB()", e);
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
            }

            // The writer is flushed and closed here even when the query failed, so the caller
            // cannot write to it afterwards.
            if (pw != null) {
                pw.flush();
                pw.close();
            }

            DBManager.safeClose(db);
        }
    }

    /**
     * Clear message base for specified contact
     * 
     * @param cle
     */
    public void clearMessagesSync(ContactListElement cle, DialogContent dialog) {
        // Deletes the dialog's rows on the calling thread; null contact or login returns at once.
        if (cle == null || cle.getLgn() == null)
            return;

        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();

            // The non-conference dialog id here is the full contact key.
            String dialogId = ((dialog != null) && dialog.isConference()) ? dialog.getDialogID() : cle.getKey();
            StringBuilder delete = new StringBuilder();
            delete.append("DELETE FROM ");
            delete.append(getTableName(cle.getTransport(), cle.getLgn()));
            delete.append(" WHERE ");
            delete.append("login");
            delete.append("=");
            DatabaseUtils.appendValueToSql(delete, cle.getLgn());
            delete.append(" AND ");
            delete.append("dlg_id");
            delete.append("=");
            DatabaseUtils.appendValueToSql(delete, dialogId);
            DBManager.execSQL(db, delete.toString());
        } catch (Exception e) {
            Logger.w("Clear Messages", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Runs clearMessagesSync on a new thread and returns at once, so callers get no signal of when
     * it ends.
     */
    public void clearMessagesASync(final ContactListElement cle, final DialogContent dialog) {
        new Thread(new Runnable() {
            public void run() {
                clearMessagesSync(cle, dialog);
            }
        }, "clear-msgs-async").start();
    }

    /**
     * Runs on the expiry Timer's thread: marks expired buffered messages in their dialogs and sets
     * up the next check.
     */
    public static void checkMessagesStatus() {
        // check buffer if it is emty - set flag
        Logger.d("checkMessagesStatus - start checking");

        // An empty buffer stops the timer and returns, so no reschedule happens until something is
        // queued and sheduleExpiredMessagesTimer is called.
        if (OutputMessagesBuffer.isEmpty()) {
            MessageManager.getInstance().stopExpiredMessageTimer();
            return;
        }

        // A null result skips the marking but still reaches the reschedule at the end.
        Hashtable<String, String> msgs = OutputMessagesBuffer.getExpiredMessage();

        if (msgs != null) {
            Logger.d("checkMessagesStatus - size " + msgs.size());
            boolean isCurrentDialog = false;
            // Each entry maps message id to dialog key; entries whose dialog is gone are skipped.
            for (Map.Entry<String, String> msgInfo : msgs.entrySet()) { // < msgId, dlgKey >
                String dlgKey = msgInfo.getValue();
                Logger.d("checkMessagesStatus set for dlgKey " + dlgKey);
                DialogContent dc = DialogManager.getDialogByKey(dlgKey);
                if (dc != null) {
                    // Status 10 is set only in the dialog model, not in the database.
                    dc.setMessageStatus(msgInfo.getKey(), 10);
                    Logger.d("checkMessagesStatus set for msgId" + msgInfo.getKey());
                    if (!isCurrentDialog && ChatFragment.isCurrentDialog(dlgKey)) {
                        isCurrentDialog = true;
                    }
                }
            }
            // The chat list is redrawn once, and only when an expired message belongs to the
            // dialog on screen.
            if (isCurrentDialog) {
                IMplusApp.mHandler.post(new Runnable() {

					// Runs on the handler's thread and stops quietly if the chat screen or its
					// adapter is gone.
					public void run() {
						
						ChatFragment chatFragment = ChatFragment.getInstance();
						if (chatFragment == null) {
							return;
						}
						ChatMessageAdapter adapter = chatFragment.getMessageAdapter();
						if (adapter == null) {
							return;
						}
						adapter.notifyDataSetChanged();
					}
				});
            }
        }

        // Always reschedules from the buffer's next timeout after marking.
        getInstance().sheduleExpiredMessagesTimer();
    }

    // get min time and setup timer
    public synchronized void sheduleExpiredMessagesTimer() {
        // Any earlier timer is cancelled first, so at most one expiry timer exists; the method is
        // synchronized with stopExpiredMessageTimer.
        stopExpiredMessageTimer();

        // check buffer if it is emty
        if (OutputMessagesBuffer.isEmpty())
            return;

        // A delay of 0 or less schedules nothing, so expiry then waits for the next call to this
        // method.
        long delay = OutputMessagesBuffer.getNextTimeOut();
        if (delay > 0) {
            extimer = new Timer("expired-timer");
            extimer.schedule(new ExpiredMessagesTask(), delay);
            Logger.d("sheduleExpiredMessagesTimer - set");
        }
    }

    // Cancel expired message timer
    public synchronized void stopExpiredMessageTimer() {

        // Cancels and forgets the timer; a later schedule creates a new Timer.
        if (extimer != null) {
            Logger.d("stopExpiredMessageTimer - stop");
            extimer.cancel();
            extimer = null;
        }
    }

    /**
     * One-shot task; checkMessagesStatus itself sets up the next one.
     */
    private class ExpiredMessagesTask extends TimerTask {

        @Override
        public void run() {
            checkMessagesStatus();
        }
    }

    /**
     * Cache of blocked contact keys; null means not loaded, and isBlocked then asks the database
     * instead.
     */
    private Set<String> blockedList = null;

    /**
     * The row is written first, then the contact flag, then the cache, which is only updated when
     * it is loaded.
     */
    public void blockContact(ContactListElement cle) {
        storeBlockedContact(cle);
        cle.setIsBlocked((byte) 1);

        // When the cache is null it stays null; the next fillIsBlocked loads it from the table,
        // new row included.
        if (blockedList != null) {
            blockedList.add(cle.getKey());
        }
    }

    /**
     * Removes every blocked row for this key and profile, so duplicates from repeated blocking all
     * go.
     */
    public void unblockContact(ContactListElement cle) {
        if (cle == null || cle.getLgn() == null) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            StringBuilder blockUserQuery = new StringBuilder();
            // Key and profile are added as escaped literals.
            blockUserQuery.append("DELETE FROM blocked WHERE ").append("key");
            blockUserQuery.append("=");
            DatabaseUtils.appendValueToSql(blockUserQuery, cle.getKey());
            blockUserQuery.append(" AND ").append("profile");
            blockUserQuery.append("=");
            DatabaseUtils.appendValueToSql(blockUserQuery, cle.getLgn());
            DBManager.execSQL(db, blockUserQuery.toString());
        } catch (SQLException e) {
            Logger.w("unblock Contact Err-3", e);
        } finally {
            DBManager.safeClose(db);
        }

        // The flag and cache are cleared even when the delete failed and was only logged.
        cle.setIsBlocked((byte) 0);
        if (blockedList != null && blockedList.contains(cle.getKey())) {
            blockedList.remove(cle.getKey());
        }
    }

    /**
     * Adds one row per call without checking for an existing one, so blocking twice stores two
     * rows.
     */
    private void storeBlockedContact(ContactListElement cle) {
        if (cle == null || cle.getLgn() == null)
            return;

        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            StringBuilder blockUserQuery = new StringBuilder();
            // Key, profile login and current time go in as escaped literals.
            blockUserQuery.append("INSERT INTO blocked (key, profile, date) VALUES (");
            DatabaseUtils.appendValueToSql(blockUserQuery, cle.getKey());
            blockUserQuery.append(", ");
            DatabaseUtils.appendValueToSql(blockUserQuery, cle.getLgn());
            blockUserQuery.append(", ");
            DatabaseUtils.appendValueToSql(blockUserQuery, System.currentTimeMillis());
            blockUserQuery.append(")");
            DBManager.execSQL(db, blockUserQuery.toString());
        } catch (Exception e) {
            Logger.w("store Block contact Err-5", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Loads the cache when needed and sets each contact's blocked flag from it.
     */
    public void fillIsBlocked(Collection<ContactListElement> cles) {

        if (cles == null || cles.size() == 0)
            return;

        // load blocked items from base in cache - cache holds only keys
        if (blockedList == null) {

            SQLiteDatabase db = null;
            Cursor bCursor = null;

            try {
                Logger.d("Loading blocked contacts from DB");
                db = DBManager.openReadableDB();
                bCursor = DBManager.rawQuery(db, "SELECT * FROM blocked", null);

                if (bCursor != null) {
                    // The set is wrapped as synchronized so other threads can query it while
                    // contacts are filled.
                    blockedList = Collections.synchronizedSet(new HashSet<String>());
                    int keyIdx = bCursor.getColumnIndex("key");
                    while (bCursor.moveToNext()) {
                        String keyStr = bCursor.getString(keyIdx);
                        if (keyStr != null) {
                            blockedList.add(keyStr);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.w("DB access error", e);
            } finally {
                if (bCursor != null) {
                    bCursor.close();
                }
                DBManager.safeClose(db);
            }
        }

        // update all if any in CL
        for (ContactListElement cle : cles) {
            // Contacts without login or id keep their current flag.
            if (cle != null && cle.getLgn() != null && cle.getID() != null) {
                byte isItBlockedVal = 0;
                if (blockedList != null && blockedList.contains(cle.getKey())) {
                    isItBlockedVal = 1;
                }
                cle.setIsBlocked(isItBlockedVal);
            }
        }

        // not more than 1000 items in cache
        if (blockedList != null && blockedList.size() > 1000) {
            // After the flags are set a cache over 1000 keys is dropped, so isBlocked uses the
            // database for later lookups and the next fillIsBlocked loads it again.
            blockedList = null;
        }
    }

    /**
     * Null contacts count as not blocked; database errors also return false.
     */
    public boolean isBlocked(ContactListElement cle) {
        boolean res = false;

        if (cle == null)
            return res;

        // try cache first
        if (blockedList != null) {
            // The cache holds keys only, so this check ignores the profile, unlike the database
            // query below.
            res = blockedList.contains(cle.getKey());
        } else {
            SQLiteDatabase db = null;
            Cursor bCursor = null;

            try {
                db = DBManager.openReadableDB();
                StringBuilder sql = new StringBuilder();
                // Matches profile and key and stops after one row; any row means blocked.
                sql.append("SELECT * FROM blocked WHERE profile").append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getLgn());
                sql.append(" AND key").append("=");
                DatabaseUtils.appendValueToSql(sql, cle.getKey());
                sql.append(" LIMIT 1");
                bCursor = DBManager.rawQuery(db, sql.toString(), null);
                if (bCursor != null && bCursor.moveToNext())
                    res = true;
            } catch (Exception e) {
                Logger.w("is blocked Err-6", e);
            } finally {
                if (bCursor != null)
                    bCursor.close();
                DBManager.safeClose(db);
            }
        }

        return res;
    }

    /**
     * Duplicates are ignored so a listener is told each event once.
     */
    public void addMsListener(ChatsStateListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeMsListener(ChatsStateListener l) {
        listeners.remove(l);
    }

    /**
     * Stops background watching; startBackgroundTimer or the next foreground check can start it
     * again.
     */
    public void stopWatchBackgroundTimer(String reason) {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.i("watchBackgroundTimer was stoped from: " + reason);
        }
    }

    /**
     * Create specific message store if need exists.
     * 
     * @param tableName
     *            name of the messages table
     */
    public static void createMsgTable(String tableName) {
        // Returns early for an existing table; IF NOT EXISTS below also covers a table created in
        // between.
        if (SQLUtils.existsTable(tableName)) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            StringBuilder sql = new StringBuilder();
            // msg_status and msg_upload_path are part of new tables; older tables may lack them,
            // which is why the readers test for those columns.
            sql.append("CREATE TABLE IF NOT EXISTS ").append(tableName);
            sql.append(" (");
            sql.append("dlg_id").append(" VARCHAR, ");
            sql.append("login").append(" VARCHAR, ");
            sql.append("msg_type").append(" VARCHAR, ");
            sql.append("msg_text").append(" VARCHAR DEFAULT '', ");
            sql.append("msg_id").append(" VARCHAR, ");
            sql.append("contact_key").append(" VARCHAR, ");
            sql.append("contact_name").append(" VARCHAR, ");
            sql.append("date").append(" INTEGER, ");
            sql.append("read").append(" INTEGER DEFAULT 1, ");
            sql.append("is_conference").append(" INTEGER DEFAULT 0, ");
            sql.append("msg_status").append(" INTEGER DEFAULT 0, ");
            sql.append("msg_upload_path").append(" VARCHAR");
            sql.append(");");
            DBManager.execSQL(db, sql.toString());
        } catch (Exception e) {
            Logger.w("Can't create table " + tableName + ", error: " + e.toString());
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Same as createMsgTable(String) with the name from getTableName.
     */
    public static void createMsgTable(char tr, String lgn) {
        createMsgTable(getTableName(tr, lgn));
    }

    /**
     * Hashes transport char, ";" and login into a name. Example: code 987 gives MSG_987 and code
     * -12345 gives MSG__12345; for Integer.MIN_VALUE the negation overflows and stays negative,
     * giving MSG__-2147483648.
     */
    public static String getTableName(char protocolType, String lgn) {
        String tableName = (protocolType + ";" + lgn);
        int code = tableName.hashCode();

        String codeStr = String.valueOf(code);
        // Negative codes get a leading underscore instead of a minus sign.
        if (code < 0) {
            codeStr = "_" + (code * -1);
        }
        tableName = "MSG_" + codeStr;
        return tableName;
    }

    /**
     * Separate messages from history table and put it to different tables per contact<br>
     * Original table - history with new column id
     */
    private void separateHistory() {

        // History columns map in order: id to dlg_id, profile to login, type, text, key to
        // contact_key, name, date; the %s parts are the table name and the escaped key.
        String insertQuery = "INSERT INTO %s ("          // tableName
                + "dlg_id" + ", " + "login" + ", " + "msg_type" + ", " + "msg_text" + ", " + "contact_key" + ", "
                + "contact_name" + ", " + "date" + ") SELECT id, profile, type, text, key, name, date FROM history WHERE key=%s";

        SQLiteDatabase db = null;
        Cursor msgCursor = null;
        try {
            db = DBManager.openWritableDB();
            // One pass per distinct key; the table is created and filled for each.
            msgCursor = db.rawQuery("SELECT DISTINCT key FROM history", null);

            if (msgCursor != null && msgCursor.getCount() > 0) {
                int keyIndex = msgCursor.getColumnIndex("key");

                while (msgCursor.moveToNext()) {
                    String cKey = msgCursor.getString(keyIndex);

                    // Transport and login come from the contact key, so every key of one profile
                    // feeds the same table.
                    char cType = ContactListElement.getTrFromContactKey(cKey);
                    String login = ContactListElement.getLoginFromContactKey(cKey);
                    MessageManager.createMsgTable(cType, login);
                    String tableName = getTableName(cType, login);
                    // String.format fills only the two %s slots; the key is already an escaped SQL
                    // literal.
                    String s = String.format(insertQuery, new Object[] { tableName,
                            DatabaseUtils.sqlEscapeString(String.valueOf(cKey)) });

                    Logger.d("INSERT QUERY: " + s);
                    // Runs on the caller's handle; a failure stops the loop and is logged, and
                    // initMessagesDB still drops history afterwards.
                    db.execSQL(s);
                }
            }
        } catch (Exception e) {
            Logger.e("Can't update table to new version; " + "Error: " + e.toString());
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
            }
            DBManager.safeClose(db);
        }
    }

    /**
     * Return count of messages for specified table in DB.<br>
     * Anywhere in DB.
     * 
     * @param tableName
     *            - the goal table name
     * @return count of rows in table
     */
    public long tableRowCount(String tableName) {
        // Counts all rows of any table; an error gives 0.
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            return DatabaseUtils.queryNumEntries(db, tableName);
        } catch (Exception e) {
            Logger.w("table count error.", e);
            // default value
            return 0;
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Rebuilds dialogs from stored unread rows. For each distinct dlg_id with read=0 it loads
     * those rows oldest first and attaches them to the open dialog. If that dialog is not open and
     * the first row is a conference, it uses the dialog ConferenceStore returns, unhidden.
     * Unknown senders are added to the contact list, and counters grow by one per row. Returns an
     * empty list when the table is missing.
     */
    public List<DialogContent> getUnreadMsgDialog(char tr, String lgn) {
        String tableName = getTableName(tr, lgn);

        List<DialogContent> res = new ArrayList<DialogContent>();
        if (!SQLUtils.existsTable(tableName)) {
            return res;
        }

        SQLiteDatabase db = null;
        Cursor msgCursor = null;
        Cursor readMsgCursor = null;
        boolean force = false;

        try {
            db = DBManager.openReadableDB();
            // Distinct dlg_id values with unread rows give one pass per dialog.
            msgCursor = db.query(true, tableName, new String[] { "dlg_id" }, "read=?", new String[] { "0" }, null,
                    null, null, null);

            if (msgCursor != null && msgCursor.getCount() > 0) {

                int dlgIdIdx = msgCursor.getColumnIndex("dlg_id");

                while (msgCursor.moveToNext()) {
                    String dlgId = msgCursor.getString(dlgIdIdx);
                    // The cursor from the previous dialog is closed before a new one is opened;
                    // the last is closed in finally.
                    if (readMsgCursor != null) {
                        readMsgCursor.close();
                    }
                    // Unread rows of this dialog oldest first, so messages are added in time
                    // order.
                    readMsgCursor = db.query(tableName, null, "read=? AND dlg_id=?",
                            new String[] { "0", dlgId }, null, null, "date ASC");

                    if (readMsgCursor != null && readMsgCursor.getCount() > 0) {

                        int typeIdx = readMsgCursor.getColumnIndex("msg_type");
                        int textIdx = readMsgCursor.getColumnIndex("msg_text");
                        int msgIDIdx = readMsgCursor.getColumnIndex("msg_id");
                        int keyIdx = readMsgCursor.getColumnIndex("contact_key");
                        int nameIdx = readMsgCursor.getColumnIndex("contact_name");
                        int dateIdx = readMsgCursor.getColumnIndex("date");
                        int readIdx = readMsgCursor.getColumnIndex("read");
                        int isConferenceIdx = readMsgCursor.getColumnIndex("is_conference");

                        // Moves onto the first row so is_conference can be read before the loop;
                        // the do-while then starts from this row.
                        if (!readMsgCursor.moveToNext()) {
                            continue;
                        }

                        DialogContent dlg = null;

                        String dialogKey = DialogContent.generateDialogKey(tr, lgn, dlgId);
                        // An open dialog is reused even if its rows say conference.
                        boolean isInOpenList = DialogManager.isOpen(dialogKey);
                        if (isInOpenList) {
                            dlg = DialogManager.getDialogByKey(dialogKey);

                        } else {
                            // the stored group chat is looked up only for rows with is_conference = 1
                            boolean isConference;
                            try {
                                isConference = readMsgCursor.getInt(isConferenceIdx) != 0;
                            } catch (Exception e) {
                                // A missing or unreadable is_conference value counts as no
                                // conference, so no stored dialog is looked up.
                                isConference = false;
                            }

                            if (isConference) {
                                dlg = ConferenceStore.getInstance().getGroupChatDialog(tr, lgn, dlgId);

                                if (dlg != null) {
                                    dlg.setHidden(false);
                                }
                            }
                        }

                        // Only dialogs found here are returned; rows with no dialog are logged and
                        // skipped.
                        if (dlg != null) {
                            res.add(dlg);
                        } else {
                            // no dialog for messages
                            Logger.e("dialog is null");
                            continue;
                        }

                        do {
                            // Get "database" field data
                            String msgType = readMsgCursor.getString(typeIdx);
                            String text = readMsgCursor.getString(textIdx);
                            String msgID = readMsgCursor.getString(msgIDIdx);
                            String msgKey = readMsgCursor.getString(keyIdx);
                            String msgName = readMsgCursor.getString(nameIdx);
                            long msgDate = readMsgCursor.getLong(dateIdx);
                            boolean msgRead = readMsgCursor.getInt(readIdx) == 1;
                            boolean isContactFromCL = true;

                            ContactListElement clElement;
                            // The lookup, the add and the counter change happen under the contact
                            // list lock, so no other thread adds the same contact in between.
                            synchronized (IMplusApp.getContactList()) {
                                clElement = IMplusApp.getContactList().getElement(msgKey);
                                if (clElement == null) {
                                    isContactFromCL = false;
                                    String contactId = ContactListElement.getIdFromContactKey(msgKey);
                                    clElement = new ContactListElement(tr, contactId, lgn, false);
                                    clElement.setFromCL(isContactFromCL);
                                    IMplusApp.getContactList().addElement(clElement, true);
                                }
                                // Conferences keep their per-contact counters unchanged, as in
                                // messageReceived.
                                if (!dlg.isConference()) {
                                    clElement.incNewMessages(dlg.getDialogID());
                                }
                            }
                            // A contact is attached to the dialog once; a differing proposed id
                            // moves its counter to that id.
                            if (!dlg.hasUser(clElement)) {
                                dlg.addUser(clElement.getKey());
                                String proposedId = clElement.addDialogToList(dlgId, dlg);
                                if (!StringUtils.equals(proposedId, dlgId)) {
                                    synchronized (IMplusApp.getContactList()) {
                                        clElement.replaceMessageCount(dlg.getDialogID(), proposedId);
                                    }
                                }
                            }

                            // The message login is the profile login, not the row's login column;
                            // its read flag comes from the row.
                            Message m = new Message(msgID, msgType.equals("in") ? (byte) 0
                                    : (byte) 1, msgKey, lgn, tr, msgName, text, msgDate, true, msgRead);
                            m.setMsgId(msgID);

                            dlg.addMessage(m);
                            // Every restored row adds exactly one to the dialog counter and
                            // becomes its last unread text.
                            dlg.incDlgNewMessageCount(1);
                            dlg.setLastUnreadMessage(text);

                            // Set once any message was restored, so the counter view is refreshed
                            // below.
                            force = true;

                        } while (readMsgCursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("Error getUnreadMsgDialog(). ", e);
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
            }

            if (readMsgCursor != null) {
                readMsgCursor.close();
            }

            DBManager.safeClose(db);
        }

        // The chats screen is refreshed after every scan, even when nothing was found or an error
        // occurred.
        ChatsFragment.refreshIfActive();
        if (force && MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateCounterView();
        }

        return res;
    }

    /**
     * Returns the dialog id stored for a message id, or an empty string when the table, the row or
     * the query is missing.
     */
    public static String getDialogId(char tr, String lgn, String msgId) {
        String res = "";
        String tableName = getTableName(tr, lgn);

        SQLiteDatabase db = null;
        SQLiteStatement compileStatement = null;

        try {
            db = DBManager.openReadableDB();
            if (SQLUtils.existsTable(tableName)) {
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT ").append("dlg_id").append(" FROM ").append(tableName);
                sql.append(" WHERE ").append("msg_id").append("=");
                DatabaseUtils.appendValueToSql(sql, msgId);
                compileStatement = DBManager.compileStatement(db, sql.toString());
                if (compileStatement != null) {
                    try {
                        // simpleQueryForString takes the first row and throws SQLiteDoneException
                        // when there is none.
                        res = compileStatement.simpleQueryForString();
                    } catch (SQLiteDoneException sqLiteDoneException) {
                        // no rows found
                        Logger.d("MM.getDialogId - msgId " + msgId + " not found");
                        res = "";
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("MM.getDialogId - Failed find dialogId in table " + tableName + " for msgId " + msgId, e);
        } finally {
            if (compileStatement != null) {
                compileStatement.close();
            }

            DBManager.safeClose(db);
        }

        return res;
    }

    /**
     * Sets the read flag on every row with this dialog id in the profile's table, regardless of
     * their login.
     */
    public void updateReadState(String dialogId, char tr, String lgn, boolean status) {
        String tableName = MessageManager.getTableName(tr, lgn);
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = null;

        try {
            cv.put("read", status ? "1" : "0");
            db = DBManager.openWritableDB();
            // The dialog id is passed as an argument; a missing table just logs a warning.
            db.update(tableName, cv, "dlg_id=?", new String[] { dialogId });
        } catch (Exception e) {
            Logger.w("updateReadState(), try update rows with dlgId: " + dialogId, e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Drops the old push_messages table and makes sure push_messages_v2 exists.
     */
    private static void initPushMessagesDB() {
        SQLiteDatabase db = null;

        try {
            db = DBManager.openWritableDB();
            // delete old table
            if (SQLUtils.existsTable("push_messages")) {
                // Once dropped, later loads skip this step.
                SQLUtils.dropTable("push_messages");
            }
            // Add contactId field, make multi-field index
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ").append("push_messages_v2");
            sql.append(" (");
            sql.append("contactId").append(" VARCHAR, ");
            sql.append("badge").append(" VARCHAR, ");
            sql.append("body").append(" VARCHAR, ");
            sql.append("conference").append(" VARCHAR, ");
            sql.append("alert").append(" VARCHAR, ");
            sql.append("dialogId").append(" VARCHAR, ");
            sql.append("login").append(" VARCHAR, ");
            sql.append("nick").append(" VARCHAR, ");
            sql.append("topic").append(" VARCHAR, ");
            sql.append("tr").append(" VARCHAR, ");
            sql.append("msgId").append(" VARCHAR, ");
            sql.append("time").append(" VARCHAR, ");
            // The key covers transport, login, contact id and message id; storing a row with the
            // same four values replaces the old one instead of failing.
            sql.append(" PRIMARY KEY(").append("tr").append(", ").append("login").append(", ").append("contactId");
            sql.append(", ").append("msgId").append(") ON CONFLICT REPLACE");
            sql.append(");");
            DBManager.execSQL(db, sql.toString());
        } catch (Exception e) {
            Logger.w("Can't create table push_messages_v2" + ", error: " + e.toString());
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Deletes every push row, then asks all widgets to update their unread count.
     */
    public static void clearPushMessagesDB() {
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            Logger.d("clearing push messages table in DB");
            DBManager.delete(db, "push_messages_v2", null, null);
            // show common notification with updated count
            Bundle cntData = new Bundle();
            // The widgets are asked to refresh only when the delete did not throw.
            cntData.putBoolean("forceUpdateUnreadCount", true);
            IMplusApp.getInstance().updateAllWidgets(cntData);
        } catch (Exception e) {
            Logger.w("clearPushMessagesDB() error", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Reads push rows in ROWID order as ContentValues with string values.
     */
    public static Collection<ContentValues> readPushMessagesFromDB() {
        Cursor pushCursor = null;
        Collection<ContentValues> res = null;
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            pushCursor = DBManager.rawQuery(db, "SELECT * FROM " + "push_messages_v2" + " ORDER BY ROWID", null);
            // Returns null, not an empty list, when there are no rows or an error happens.
            if (pushCursor != null && pushCursor.getCount() > 0) {
                res = new ArrayList<ContentValues>();
                int colContactId = pushCursor.getColumnIndex("contactId");
                int colBadge = pushCursor.getColumnIndex("badge");
                int colBody = pushCursor.getColumnIndex("body");
                int colConference = pushCursor.getColumnIndex("conference");
                int colAlert = pushCursor.getColumnIndex("alert");
                int colDialogId = pushCursor.getColumnIndex("dialogId");
                int colLogin = pushCursor.getColumnIndex("login");
                int colNick = pushCursor.getColumnIndex("nick");
                int colTopic = pushCursor.getColumnIndex("topic");
                int colTr = pushCursor.getColumnIndex("tr");
                int colMsgId = pushCursor.getColumnIndex("msgId");
                int colTime = pushCursor.getColumnIndex("time");
                while (pushCursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("contactId", pushCursor.getString(colContactId));
                    cv.put("badge", pushCursor.getString(colBadge));
                    cv.put("body", pushCursor.getString(colBody));
                    cv.put("conference", pushCursor.getString(colConference));
                    cv.put("alert", pushCursor.getString(colAlert));
                    cv.put("dialogId", pushCursor.getString(colDialogId));
                    cv.put("login", pushCursor.getString(colLogin));
                    cv.put("nick", pushCursor.getString(colNick));
                    cv.put("topic", pushCursor.getString(colTopic));
                    cv.put("tr", pushCursor.getString(colTr));
                    cv.put("msgId", pushCursor.getString(colMsgId));
                    cv.put("time", pushCursor.getString(colTime));
                    res.add(cv);
                }
            }
        } catch (Exception e) {
            Logger.w("readPushMessagesFromDB; ", e);
        } finally {
            if (pushCursor != null) {
                pushCursor.close();
            }
            DBManager.safeClose(db);
        }
        return res;
    }

    /**
     * Null input stores nothing; missing keys become SQL NULL through appendValueToSql.
     */
    public static void storePushMessageToDB(ContentValues cv) {
        if (cv == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ").append("push_messages_v2");
            sql.append(" (");
            sql.append("contactId").append(", ");
            sql.append("badge").append(", ");
            sql.append("body").append(", ");
            sql.append("conference").append(", ");
            sql.append("alert").append(", ");
            sql.append("dialogId").append(", ");
            sql.append("login").append(", ");
            sql.append("nick").append(", ");
            sql.append("topic").append(", ");
            sql.append("tr").append(", ");
            sql.append("msgId").append(", ");
            sql.append("time").append(") VALUES (");
            // Values are added in the same order as the column list; a duplicate key replaces the
            // earlier row.
            DatabaseUtils.appendValueToSql(sql, cv.get("contactId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("badge"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("body"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("conference"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("alert"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("dialogId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("login"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("nick"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("topic"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("tr"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("msgId"));
            sql.append(", ");
            DatabaseUtils.appendValueToSql(sql, cv.get("time"));
            sql.append(")");
            DBManager.execSQL(db, sql.toString());
        } catch (Exception e) {
            Logger.w("storeMessages; ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Runs on the watcher thread; acts only when the state differs from the last one seen.
     */
    public static void checkBackgroundState() {
        boolean inBackground = Utils.isApplicationInBackground();
        if (!inBackground) {
            // a screen shows (its onResume calls here): watch again where a push handled with no
            // screen stopped the watch timer, or the app's leaving would never be seen
            getInstance().startBackgroundTimer();
        }
        // The state is compared before it is saved at the end, so each change is handled once.
        if (isLastInBackgroundState() != inBackground) {
            // state changed
            Logger.d("New APP Background state: " + inBackground);

            if (inBackground) {
                // On entering the background the app is told first, then every open dialog is
                // saved.
                IMplusApp.onAppToBackground();
                for (String key : DialogManager.getOpenedDialogKeys()) {
                    DialogContent dlg = DialogManager.getDialogByKey(key);
                    if (dlg != null) {
                        // Only conferences that are continuable or persistent for their service
                        // are stored; one meeting both tests is saved twice.
                        if (dlg.isConference()) {
                            if (TransportDescriptor.isServiceSupportContinousConference(dlg.getTransport())
                                    && dlg.isContinueable()) {
                                ConferenceStore.getInstance().saveDialog(dlg);
                            }
                            if (TransportDescriptor.isServiceSupportXMPPConference(dlg.getTransport())
                                    && dlg.isPersistent()) {
                                ConferenceStore.getInstance().saveDialog(dlg);
                            }
                        }
                        // Every open dialog, conference or not, saves its messages.
                        dlg.saveMessages();
                    }
                }
            } else {
                IMplusApp.onAppToForeground();
            }
        }
        // Saved on every run, changed or not.
        setLastInBackgroundState(inBackground);
    }

    public static boolean isLastInBackgroundState() {
        return lastInBackgroundState;
    }

    public static void setLastInBackgroundState(boolean lastInBackgroundState) {
        MessageManager.lastInBackgroundState = lastInBackgroundState;
    }

    /**
     * Tells each listener in order; adding or removing listeners meanwhile is not guarded.
     */
    public void callDialogClosed(String dlgKey) {
        for (ChatsStateListener l : listeners) {
            l.dialogClosed(dlgKey);
        }
    }

    /**
     * Close all dialogs of certain type (tr, lgn) in case of user process or application close.
     */
    public void closeDialog(char tr, String lgn, boolean swtichToProfileView) {
        // Closes every dialog of one profile, matched by transport char and login.
        Enumeration<DialogContent> elements = DialogManager.getDialogs().elements();
        while (elements.hasMoreElements()) {
            DialogContent dialog = elements.nextElement();
            if (dialog != null && dialog.getTransport() == tr && StringUtils.equals(dialog.getLogin(), lgn)) {
                // With swtichToProfileView set, dialogs with unread messages stay open.
                if (swtichToProfileView && dialog.getNewMessageCount() != 0) {
                    continue;
                }
                if (dialog.isConference()) {
                    closeConference(dialog, swtichToProfileView);
                } else {
                    closeDialog(dialog, swtichToProfileView);
                }
                // noOpenedDialogs is sent after each closed dialog, so listeners may hear it
                // several times while other dialogs remain.
                for (ChatsStateListener l : listeners) {
                    l.noOpenedDialogs();
                }
            }
        }
    }

    /**
     * Same as closeDialog(dialog, true).
     */
    public synchronized void closeDialog(DialogContent dialog) {
        closeDialog(dialog, true);
    }

    /**
     * Close specified Dialog. Dialog model removed from memory.
     */
    public synchronized void closeDialog(final DialogContent dialog, boolean swtichToProfileView) {
        // Null dialogs are ignored.
        if (dialog == null)
            return;
        // reset all
        if (dialog.getNewMessageCount() > 0) {
            // Counters are reset on a new thread, only when the dialog has unread messages; the
            // removal below does not wait for it.
            new Thread("close-dialog") {
                @Override
                public void run() {
                    // Synchronizing on DIALOG_SYNC_OBJECT keeps the reset apart from other code
                    // that locks the same object.
                    synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                        String dlgId = dialog.getDialogID();
                        for (String cle : dialog.getUsers()) {
                            if (IMplusApp.getContactList().containsKey(cle)) {
                                IMplusApp.getContactList().get(cle).resetNewMessagesCount(dlgId);
                            }
                        }
                        dialog.resetNewMessagesCount();
                        dialog.setLastUnreadMessage(null);

                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().updateCounterView();
                        }
                    }
                };
            }.start();
        }

        // this link removes dialog from DialogManager list - order is important!
        DialogManager.removeDialog(dialog, swtichToProfileView);

        // After removal the main activity and then the listeners are told which key was closed.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
        }

        callDialogClosed(dialog.getDialogKey());
    }

    /**
     * Same steps as closeDialog but ChatsFragment.doHideConference removes the conference.
     */
    private synchronized void closeConference(final DialogContent dialog, boolean swtichToProfileView) {

        if (dialog == null)
            return;

        // reset all
        if (dialog.getNewMessageCount() > 0) {
            new Thread("close-dialog") {
                @Override
                public void run() {
                    synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                        String dlgId = dialog.getDialogID();
                        for (String cle : dialog.getUsers()) {
                            if (IMplusApp.getContactList().containsKey(cle)) {
                                IMplusApp.getContactList().get(cle).resetNewMessagesCount(dlgId);
                            }
                        }
                        dialog.resetNewMessagesCount();
                        dialog.setLastUnreadMessage(null);

                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().updateCounterView();
                        }

                    }
                };
            }.start();
        }
        // remove from DialogManager and refresh screen
        ChatsFragment.doHideConference(dialog, swtichToProfileView);

        // As in closeDialog, the activity and listeners are told after removal.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().onChatClosed(dialog.getDialogKey());
        }

        callDialogClosed(dialog.getDialogKey());
    }

    /**
     * Close all dialogs - this method is called when user is trying to exit from application AFAIK
     */
    public synchronized void closeAllDialogsByExitApp() {

        // Removes every dialog without the unread check used by closeAllDialogs.
        DialogManager.removeAllDialogsByExitApp();
        // Listeners are walked by index and null entries skipped.
        for (int i = 0; i < listeners.size(); i++) {
            ChatsStateListener csl = listeners.get(i);
            if (csl != null) {
                csl.noOpenedDialogs();
            }
        }
    }

    public synchronized void closeAllDialogsInChats() {
        closeAllDialogs(true);
    }

    /**
     * Close all opened dialogs.
     */
    public synchronized void closeAllDialogs(boolean swtichToProfileView) {

        // Walks keys and looks each dialog up again, skipping ones gone in between.
        Enumeration<String> dialogKeyElements = DialogManager.getDialogs().keys();

        while (dialogKeyElements.hasMoreElements()) {
            String dialogKey = dialogKeyElements.nextElement();
            if (dialogKey != null) {
                DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

                if (dialog == null) {
                    continue;
                }

                // With swtichToProfileView set, unread dialogs stay open, as in the per-profile
                // close.
                if (swtichToProfileView && dialog.getNewMessageCount() > 0) {
                    continue;
                }

                if (dialog.isConference()) {
                    closeConference(dialog, swtichToProfileView);
                } else {
                    closeDialog(dialog, swtichToProfileView);
                }
            }
        }
    }

    /**
     * Marks every open dialog read in memory and tells listeners there are no unread messages.
     */
    public void markAsReadForAllDialogs() {
        // Dialogs are saved to the log before their counters are reset.
        DialogManager.saveDialogsToLog();

        // Only dialogs listed as having unread messages are reset.
        for (String dialogKey : DialogManager.getOpenedDialogsIdsWithUnread()) {

            DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

            if (dialog != null) {
                Vector<String> users = dialog.getUsers();
                ContactList cl = IMplusApp.getContactList();
                Enumeration<String> usersElements = users.elements();
                String dlgId = dialog.getDialogID();
                while (usersElements.hasMoreElements()) {
                    String userKey = usersElements.nextElement();
                    if (cl.containsKey(userKey)) {
                        cl.get(userKey).resetNewMessagesCount(dlgId);
                    }
                }
                dialog.resetNewMessagesCount();
                dialog.setLastUnreadMessage(null);
            }
        }
        // The main activity's counters are reset and redrawn after the dialogs.
        MainActivity.resetChatCounters();

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateCounterView();
        }

        for (int i = 0; i < listeners.size(); i++) {
            ChatsStateListener csl = listeners.get(i);
            if (csl != null) {
                csl.noUnreadMessages();
            }
        }
    }

    /**
     * Returns the main activity counter plus the number of push rows. Example: counter 2 and 3
     * push rows give 5.
     */
    public static int getUnreadMessagesCount() {
        SQLiteDatabase db = null;
        SQLiteStatement compileStatement = null;
        int size = 0;
        try {
            db = DBManager.openReadableDB();
            compileStatement = DBManager.compileStatement(db, "SELECT COUNT(*) FROM " + "push_messages_v2");

            if (compileStatement != null) {
                size = (int) compileStatement.simpleQueryForLong();
            }
        } catch (Exception e) {
            Logger.e("getUnreadMessagesCount error", e);
        } finally {
            if (compileStatement != null) {
                compileStatement.close();
            }
            DBManager.safeClose(db);
        }
        // The counter is added even if the push count failed and stayed 0.
        int mainCounterVal = MainActivity.getNewMessageCounter();
        Logger.d("MainActivity counter: " + mainCounterVal + ", pushCounter: " + size);
        return mainCounterVal + size;
    }

    /**
     * Clear table
     * 
     * @param tableName
     */
    public void clearTable(String tableName) {
        // Deletes every row of the named table.
        SQLiteDatabase db = null;
        try {
            db = DBManager.openReadableDB();
            DBManager.delete(db, tableName, null, null);
        } catch (Exception e) {
            Logger.w("clearMessages error: ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Moves every row of the old dialog id to the new one within the profile's table.
     */
    public void transferMessagesToDialog(char tr, String login, String oldDialogId, String newDialogId) {
        SQLiteDatabase db = DBManager.openWritableDB();
        try {
            Logger.d("Transfering messages from-to " + oldDialogId + newDialogId);
            ContentValues cv = new ContentValues();
            cv.put("dlg_id", newDialogId);
            // Both ids are bound as arguments; rows of other dialogs are untouched.
            DBManager.update(db, getTableName(tr, login), cv, "dlg_id=?", new String[] { oldDialogId });
        } catch (Exception e) {
            Logger.w("merge dialogs error: ", e);
        } finally {
            DBManager.safeClose(db);
        }
    }

    /**
     * Returns the msg_id of the newest row by date.
     */
    public static String getLastMessageId(char tr, String login) {
        String tableName = getTableName(tr, login);
        Cursor newMessageCursor = null;
        SQLiteDatabase db = null;

        // "0" is returned when the table is empty or the query fails.
        String msgId = "0";
        try {
            db = DBManager.openReadableDB();
            // Only the first row, the latest date, is read.
            newMessageCursor = DBManager.rawQuery(db, "SELECT * FROM " + tableName + " ORDER BY date DESC limit 1",
                    null);
            if (newMessageCursor != null && newMessageCursor.moveToFirst()) {
                msgId = newMessageCursor.getString(newMessageCursor.getColumnIndex("msg_id"));
            }
        } catch (Exception e) {
            Logger.e("Error in getLastMessageId()", e);
        } finally {
            if (newMessageCursor != null) {
                newMessageCursor.close();
            }

            DBManager.safeClose(db);
        }
        return msgId;
    }

    /**
     * Picks the last message of the unread dialog modified most recently.
     */
    public Message getLastUnreadMessage() {
        Message lastModifiedMsg = null;
        long lastModifiedMillis = 0;
        for (String key : DialogManager.getOpenedDialogsIdsWithUnread()) {
            DialogContent dc = DialogManager.getDialogByKey(key);
            // A strict comparison keeps the first dialog on ties, and dialogs with lastModified 0
            // are never picked, so the result can be null.
            if (dc.getLastModified() > lastModifiedMillis) {
                lastModifiedMsg = dc.getLastMessage();
                lastModifiedMillis = dc.getLastModified();
            }
        }
        return lastModifiedMsg;
    }

    /**
     * True as soon as any dialog has a positive unread count.
     */
    public boolean hasAnyUnreadMessages() {
        
    	Enumeration<DialogContent> dialogs = DialogManager.getDialogs().elements();
    	
    	while (dialogs.hasMoreElements()) {
    	
    		DialogContent dialog = dialogs.nextElement();
    		
    		if (dialog.getNewMessageCount() > 0) {
    			return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Resets counters for an opened dialog and updates notifications on a new thread; null does
     * nothing.
     */
    public void notifyDialogOpened(final DialogContent dlg) {
        if (dlg == null) {
            return;
        }

        // The work runs off the caller's thread under DIALOG_SYNC_OBJECT.
        new Thread("dialog-opened-notify") {
            @Override
            public void run() {
                synchronized (TransportManager.DIALOG_SYNC_OBJECT) {
                    String dlgId = dlg.getDialogID();
                    Vector<String> users = dlg.getUsers();
                    if (users != null) {
                        int userSize = users.size();
                        for (int i = 0; i < userSize; i++) {
                            String cle = users.get(i);
                            if (IMplusApp.getContactList().containsKey(cle)) {
                                IMplusApp.getContactList().get(cle).resetNewMessagesCount(dlgId);
                                // Counters kept under the owner dialog id are reset as well when
                                // it differs from the dialog id.
                                if (!StringUtils.equals(dlgId, dlg.getCleOwnerDialog())) {
                                    IMplusApp.getContactList().get(cle).resetNewMessagesCount(dlg.getCleOwnerDialog());
                                }
                            }
                        }

                    }
                    dlg.resetNewMessagesCount();
                    dlg.setLastUnreadMessage(null);
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().updateCounterView();
                    }

                    for (int i = 0; i < listeners.size(); i++) {
                        ChatsStateListener csl = listeners.get(i);
                        if (csl != null) {
                            csl.dialogOpened(dlg);
                        }
                    }

                    // With no unread left the common notification is removed; otherwise it is only
                    // updated when already shown.
                    if (!MessageManager.getInstance().hasAnyUnreadMessages()) {
                        Informer.getInformer().cancelCommonNotification();
                    } else {
                        // we holding common notif
                        if (Informer.displayedNotifications.containsKey(4384)) {
                            // The latest unread message fills the updated notification, shown with
                            // both flags false; nothing is shown when it is null or notifications
                            // are off.
                            Message message = MessageManager.getInstance().getLastUnreadMessage();
                            if (message != null && SettingsManager.isNotificationsEnabled()) {
                                Informer.getInformer().showCommonNewMessagesNotification(message.getName(),
                                        message.getDate(), message.getText(), message.getType(), false, false);
                            }
                        }

                    }
                }
            };
        }.start();
    }
}
