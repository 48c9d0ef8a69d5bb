/*
 * Shows the open conversations as swipeable pages and handles composing, sending and attaching
 * files for the current one. Events from MessageManager, MediaCache, preferences, the transport
 * and OTRManager arrive through listener fields; each checks whether the event concerns the
 * current dialog and then posts view work to IMplusApp.mHandler. The current dialog and its
 * contact cle change on page swipes, on dialogOpened and in onResume, while unsent drafts live in
 * the static msgMessage table keyed by dialog key. onActivityCreated must run first: it finds the
 * views, builds the pager and registers listeners, and onResume stops early without it.
 */
package de.evrizo.im.newvisual;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaListener;
import de.evrizo.im.model.ChatListState;
import de.evrizo.im.model.ChatViewPage;
import de.evrizo.im.model.ChatViewPagerAdapter;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.ChatPageListener;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.ads.AdsFragment;
import de.evrizo.im.newvisual.components.LinearLayoutFixed;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.RateDialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.inappbilling.items.ProductsCode;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements ISoftKeyboardListener so that, on phones, the LinearLayoutFixed root can report
 * keyboard visibility to onSoftKeyboardShown; tablets measure it themselves in checkKeyboardShown.
 * The latest created fragment is published in the static instance field, which the static
 * isCurrentDialog, isActiveDialog and getInstance read.
 */
public class ChatFragment extends AdsFragment implements LinearLayoutFixed.ISoftKeyboardListener {

    /**
     * Last keyboard state passed to onSoftKeyboardShown while a dialog was open. It is static, so
     * it survives the fragment being recreated, and onResume only forces the keyboard closed when
     * this is false.
     */
    private static boolean isKeyboardShown = false;

    /**
     * The swipe thresholds are given in density-independent units and converted to pixels once,
     * when the class loads; for example, with RESDENSITY 1.5 the minimum distance is 120 * 1.5 =
     * 180 px, truncated by the int cast.
     */
    public static final int SWIPE_MIN_DISTANCE = (int) (120 * IMplusApp.RESDENSITY);
    public static final int SWIPE_MAX_OFF_PATH = (int) (100 * IMplusApp.RESDENSITY);
    public static final int SWIPE_THRESHOLD_VELOCITY = (int) (200 * IMplusApp.RESDENSITY);

    /**
     * Set in onActivityCreated; the static helpers below go through it to reach the current dialog
     * without holding a fragment reference.
     */
    private static ChatFragment instance;
    /**
     * True only between onResume loading a dialog from the bundle and the next onPause, so
     * isCurrentDialog reports a dialog only while it is actually on screen.
     */
    private static boolean isActive = false;
    /**
     * Draft text per dialog key. It is static so drafts outlive this fragment and follow the user
     * between pages; Hashtable rejects null keys and values, so callers put only non-null keys.
     * Entries are removed on send, on close and when the dialog is closed elsewhere.
     */
    private static final Hashtable<String, String> msgMessage = new Hashtable<>();

    /**
     * Each Timer owns one background thread. A non-null taskTyping means a "typing started" was
     * sent and a delayed "typing stopped" is still pending; taskStopTyping is the pending
     * auto-hide of the peer's typing indicator.
     */
    public static final Timer timerTyping = new Timer("typing-notif-timer");
    public static TimerTask taskTyping = null;

    public static final Timer timerStopTyping = new Timer("stop-typing-notif-timer");
    public static TimerTask taskStopTyping = null;

    public static enum OTRSystemMessageType {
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

    /**
     * Text appended once to the message box by reinitChatView and then cleared; it comes from the
     * TEMPLATE_TEXT extra in onResume or from updateSendField.
     */
    private String templateText = "";
    private String quoteText = "";
    private LinearLayout shadowTop;

    /**
     * Kept so every call to Informer.showNormalToast receives the toast it returned last time, and
     * the result is stored back here.
     */
    private Toast shownToast;

    private RelativeLayout backToChats, backToContacts;
    private View topPanel;
    private ImageView statusIcon;

    /**
     * One-shot timer for the delayed user-info request of 'B' dialogs; created in dialogOpened and
     * cancelled through cancelUserInfoUpdateTimer, both under the fragment's monitor.
     */
    private Timer userInfoTimer;

    /**
     * Runs on the Timer thread; requestUserInfo does its own posting to the main handler for view
     * work.
     */
    private class RequestUserInfoTask extends TimerTask {
        @Override
        public void run() {
            requestUserInfo();
        }
    }

    private TextView textTitle, textLastSeen;
    private ImageView transportIcon;

    /**
     * Non-null while the typing animation runs, so showTypingNotification starts it only once and
     * hideTypingNotification knows there is one to stop.
     */
    private AnimationDrawable typingAnimation;
    private DialogContent dialog;
    /**
     * Contact that owns the current dialog, filled by setCLEToChat and actualizeCle. It is null
     * for a conference without an owner contact, which is why sending and typing code checks it
     * separately from dialog.
     */
    private ContactListElement cle; /*TODO use this field always instead of dialog.getCleOwnerDialog()?*/
    private EditText message_box;
    /**
     * Indicator of the current page's position among all pages; hidden when only one page exists
     * or the peer is typing.
     */
    private DialogListPosition dialogListPosition;
    private ImageView typingIcon;
    private TextView typingText;
    private LinearLayout panelBottom;
    private ImageView smileButton;
    private ViewPager chatPager;
    private ChatViewPagerAdapter chatPagerAdapter;
    /**
     * Tag of the smiley tab last chosen; it must be non-null before updateSmileButtonImage runs,
     * because that method calls equals on it.
     */
    private String currentTabTag;

    /**
     * Set by handleActionUserClosedChat just before a close; onPause then skips saving the list
     * scroll position for a chat the user closed, and resets the flag.
     */
    private boolean closeManuallyByUser;
    private boolean isCalledFromContacts;
    /**
     * Last text the watcher saw. The first change after it is null is only recorded, and an
     * unchanged text is ignored, so typing notifications react to real edits only.
     */
    private String prevTypedString;
    /**
     * Set when text is typed while OTR is on; if OTR has ended by the time of sending,
     * sendMessageText asks the user to confirm sending unencrypted.
     */
    private boolean isTypingOTRMessage;
    /**
     * Set by the page listener after it already called startOTRIfEnable, so the following onResume
     * does not call it a second time; onResume clears it at the end.
     */
    private static boolean isCallFromOnPageSelected = false;
    /**
     * While true, startOTRIfEnable returns at once; onResume resets it to false.
     */
    private static boolean isOrientationChanged = false;
    /**
     * Guards onResume: if onActivityCreated has not run, views and the pager are missing and
     * onResume logs and returns. onDestroy clears it.
     */
    private boolean isOnActivityCreated = false;

    /**
     * Formatted last-seen text for the title area; cleared when a dialog opens and filled by
     * setLastSeen.
     */
    private String lastSeen = "";

    /**
     * File URI the camera app writes to. Static so it survives this fragment being recreated while
     * the camera activity is in front; onActivityResult reads it once for request code 13 and
     * clears it.
     */
    private static Uri uploadPictureFileUri;
    /**
     * Dialog key captured when the attach chooser opens; httpUploadFile refuses to start without
     * it, and it is static for the same reason as uploadPictureFileUri.
     */
    private static String uploadFromDialog;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static int mediaPermissionReqCode = 250;

    private int currentOrientation;

    /**
     * Each call queues a task that, after 5000 ms, sends "typing stopped" and clears taskTyping.
     * The text watcher cancels and re-queues it on every edit, so the stop goes out 5 s after the
     * last keystroke: edits at 0 s and 3 s send it at 8 s. Timer.schedule throws if the timer was
     * cancelled or the task reused; that is logged and ignored.
     */
    public synchronized void scheduleTypingTimer() {
        try {
            // taskTyping is assigned as the argument is evaluated, so it points at the new task
            // even if schedule then throws.
            timerTyping.schedule(taskTyping = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the main thread.
                    stopSendTyping();
                    taskTyping = null;
                }
            }, 5000);
        } catch (Throwable e) {
            Logger.w("Error scheduling typing delay timer, probably it's already scheduled.");
        }
    }

    /**
     * Hides the peer's typing indicator 5000 ms after it was shown; showTypingNotification uses
     * this only for WithoutStop transports, which send starts but no stops. The timer thread posts
     * to the main handler because views may only be touched there.
     */
    public synchronized void scheduleStopSendTypingTimer() {
        try {
            timerStopTyping.schedule(taskStopTyping = new TimerTask() {
                @Override
                public void run() {
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideTypingNotification();
                        }
                    });
                }
            }, 5000);
        } catch (Throwable e) {
            Logger.w("Error scheduling stoptyping delay timer, probably it's already scheduled.");
        }
    }

    /**
     * Swipe handling: the draft of the page being left is saved and its outgoing typing stopped
     * before dialog is reassigned, so both go to the old dialog's key and contact. A page with new
     * messages is rebuilt, MessageManager is told the dialog was opened, and OTR may auto-start.
     */
    private final ChatPageListener chatPageListener = new ChatPageListener() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (chatPagerAdapter != null) {
                // Must run before dialog changes below; afterwards the old draft would be stored
                // under the new dialog's key.
                saveMessage();
                String dlgKey = chatPagerAdapter.getDialogKeyForPosition(position);
                if (dlgKey != null) {
                    // dialog and cle still refer to the page being left here, so the stop
                    // notification reaches that conversation.
                    stopSendTypeNotificationAndSendStop();
                    Logger.d("Swipe to dialog: " + dlgKey);
                    dialog = DialogManager.getDialogByKey(dlgKey);
                    if (dialog != null && dialog.getNewMessageCount() != 0) {
                        ChatViewPage cvpCurrent = chatPagerAdapter.getItem(position);
                        cvpCurrent.reinitList();
                        chatPagerAdapter.notifyDataSetChanged();
                    }
                    MessageManager.getInstance().notifyDialogOpened(dialog);

                    // Tells the onResume that may follow not to call startOTRIfEnable again.
                    isCallFromOnPageSelected = true;
                    startOTRIfEnable();
                }
            }
        }
    };

    /**
     * Posts to the main thread because callers come from transport threads; findOrAddDialog gives
     * a dialog that just received a message its own page if it has none yet.
     */
    private void updateDialogInChatPager(String dlgKey) {
        final String key = dlgKey;
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                chatPagerAdapter.findOrAddDialog(key);
                chatPagerAdapter.notifyDataSetChanged();
                updateBottomPanel();
            }
        });
    }

    public ChatViewPagerAdapter getChatPagerAdapter() {
        return chatPagerAdapter;
    }

    /**
     * Page for the pager's current index; expects both chatPagerAdapter and chatPager to be set by
     * initChatView.
     */
    private ChatViewPage getMessageList() {
        return chatPagerAdapter.getItem(chatPager.getCurrentItem());
    }

    /**
     * Registered with MessageManager in onActivityCreated and removed in onDestroy; callbacks may
     * arrive off the main thread, so view work is posted.
     */
    private final ChatsStateListener chatsStateListener = new ChatsStateListener() {

        // On the main thread: clears the old last-seen text, for 'B' dialogs restarts a timer that
        // requests user info 400 ms later, then reinitChatView loads the contact, draft and panels
        // for the opened dialog.
        @Override
        public void dialogOpened(final DialogContent dialog) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    lastSeen = "";

                    if (dialog.getTransport() == 'B') {
                        // Cancelling first keeps a single timer thread per fragment; each Timer
                        // keeps its thread until cancel is called.
                        cancelUserInfoUpdateTimer();
                        synchronized (ChatFragment.this) {
                            userInfoTimer = new Timer("user-info-update-timer");
                        }
                        userInfoTimer.schedule(new RequestUserInfoTask(), 400);
                    }

                    reinitChatView();
                }
            });

        }

        @Override
        public void dialogClosed(final String dialogKey) {
            // dialog is cleared on the calling thread immediately when it is the closed one. The
            // remaining cleanup runs later on the handler.
            final boolean wasCurrent = isCurrentDialog(dialogKey);
            // wasCurrent is taken before this, because once dialog is cleared isActiveDialog can
            // no longer match the closed key.
            if (dialog != null && StringUtils.equals(dialog.getDialogKey(), dialogKey)) {
                dialog = null;
            }

            // The rest runs on the main thread: drops the draft, refreshes the bottom panel,
            // returns the main activity to the chats list only if the closed dialog was on screen,
            // removes its page and stops any pending user-info request.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    msgMessage.remove(dialogKey);
                    updateBottomPanel();
                    if (MainActivity.getInstance() != null && wasCurrent) {
                        MainActivity.getInstance().setTab("chats_list", null);
                    }
                    removeDialogFromPager(dialogKey);
                    cancelUserInfoUpdateTimer();
                }
            });

        }

        @Override
        public void noOpenedDialogs() {
        }

        @Override
        public void noUnreadMessages() {
        }
    };

    /**
     * When a media file for the current dialog finishes downloading, the current page redraws rows
     * referring to that URL; the dialog key is checked on the caller thread, the redraw is posted.
     */
    private MediaListener mediaListener = new MediaListener() {
        @Override
        public void mediaDownloaded(String dialogKey, String url) {
            if (dialog != null && StringUtils.equals(dialog.getDialogKey(), dialogKey)) {
                final String link = url;
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatViewPage chatCurrentViewPage = getMessageList();
                        if (chatCurrentViewPage != null) {
                            chatCurrentViewPage.invalidate(link);
                        }
                    }
                });
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so transport events reach this fragment only
     * while it is visible.
     */
    private NetListener netListener = new NetListener() {
        @Override
        public void messageReceived(final Message msg, char protocol, String login, final String cleKey, boolean updDlgProperties) {
            if (msg == null) {
                return;
            }
            ContactListElement tmpCle;
            // An echo of the user's own message gets a temporary contact built from the message
            // login and the current dialog's transport; with no open dialog it stays null and the
            // message takes the "other dialog" path.
            if (msg.isItMyEchoMessage()) {
                tmpCle = (dialog != null) ? new ContactListElement(dialog.getTransport(), msg.getLogin(), msg.getLogin(), false) : null;
            } else {
                tmpCle = IMplusApp.getContactList().get(msg.getKey());
            }
            // Key of the dialog the message belongs to, built from the same parts DialogContent
            // uses, so it can be compared with dialog.getDialogKey().
            String generatedDialogKey = DialogContent.generateDialogKey(protocol, login, cleKey);

            // Any of these sends the message down the background path: unknown sender, no open
            // dialog, a non-type-1 message from someone not in the dialog, or a key for a
            // different dialog.
            if (tmpCle == null || (dialog == null) ||//Dialog closed
                    (msg.getType() != 1 && !dialog.hasUser(tmpCle))||//Message from not conference participant
                    !StringUtils.equals(dialog.getDialogKey(), generatedDialogKey)) {//Message from another dialog
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTopPanel();
                        updateCounterView();
                    }
                });
                updateDialogInChatPager(generatedDialogKey);
                return;
            }

            final Message newMsg = msg;
            final ContactListElement msgCle = tmpCle;
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter may be gone by the time the posted task runs, for example after
                    // the fragment was torn down.
                    if (chatPagerAdapter == null) {
                        return;
                    }
                    if (getMessageAdapter() != null) {
                        getMessageAdapter().addMessageSafe(newMsg);
                    }
                    // finally makes the list refresh and the avatar note happen even if the typing
                    // check throws.
                    try {
                        if (dialog != null) {
                            TransportManager.TransportTypingMode trType = IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport());
                            String tmpCleKey = dialog.getCleKeyOfLastTypingUser();
                            // A new message ends the peer's typing when the last typing user is
                            // unknown (empty key) or is the sender, and the transport supports
                            // typing at all; our own pending "typing" is then stopped as well.
                            if (tmpCleKey != null && (StringUtils.isEmpty(tmpCleKey) || StringUtils.equals(msgCle.getKey(), tmpCleKey)) && trType != TransportManager.TransportTypingMode.None) {
                                hideTypingNotification();
                                stopSendTypeNotificationAndSendStop();
                            }
                        }
                    } finally {
                        if (getMessageAdapter() != null) {
                            getMessageAdapter().notifyDataSetChanged();
                        }
                        showAvatarNote();
                    }
                }
            });
        }

        // Only for the contact of the open chat: for 'B' dialogs a false state triggers a new
        // user-info request, the stored contact is replaced with the contact list's current copy,
        // and an OTR start deferred by startOTRIfEnable is carried out now.
        @Override
        public void statusChanged(TransportDescriptor td, String cleKey, byte status, String message, String caps, boolean state) {
            if (cle != null && StringUtils.equals(cle.getKey(), cleKey)) {

                if (dialog != null && dialog.getTransport() == 'B') {
                    if (!state) {
                        requestUserInfo();
                    }
                }
                ContactListElement tmpCle = IMplusApp.getContactList().get(cleKey);
                actualizeCle(tmpCle);
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTopPanel();
                    }
                });

                // One-shot: set in startOTRIfEnable while the account was still connecting,
                // cleared here and in onPause.
                if (needStartOTRAfterConnection) {
                    needStartOTRAfterConnection = false;
                    startOTRIfEnable();
                }
            }
        }

        // Any connection failure refreshes the top panel while a contact chat is shown, so status
        // icons reflect the lost connection.
        @Override
        public void connectionFailed(char protocol, String login, String cleKey, boolean reason, int statusCode, String message) {
            if (cle != null) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTopPanel();
                    }
                });
            }
        }

        // The parameter cle hides the field, so the field is reached through ChatFragment.this;
        // only the current contact's avatar triggers a refresh.
        @Override
        public void avatarUpdated(ContactListElement cle, String pathToImage) {
            if (ChatFragment.this.cle != null && cle != null && StringUtils.equals(ChatFragment.this.cle.getKey(), cle.getKey())) {
                actualizeCle(cle);
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTopPanel();
                    }
                });
            }
        }

        // For the open conference only: a user who was not in it before gets a join notice, with
        // the join time as both message id and date, and the owner contact is looked up again.
        @Override
        public void elementJoined(final ContactListElement cle, String dialogKey, boolean wasInConf, final long date) {
            if (dialog != null && StringUtils.equals(dialogKey, dialog.getDialogKey())) {
                final boolean wasBefore = wasInConf;
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getMessageAdapter() == null) {
                            return;
                        }
                        if (!wasBefore) {
                            updateTopPanel();
                            String joinedSmb = getString(R.string.user_join_conference, cle.getName());
                            // The message type 2 matches the other system notices this class
                            // inserts.
                            Message joinSysMsg = new Message(String.valueOf(date), (byte) 2, cle.getKey(),
                                    cle.getLgn(), cle.getTransport(), cle.getName(), joinedSmb, date, true, true);
                            // Inserts lock the adapter, as every other system-message insert in
                            // this class does.
                            synchronized (getMessageAdapter()) {
                                getMessageAdapter().addSystemMsgSafe(joinSysMsg);
                            }
                            getMessageAdapter().notifyDataSetChanged();

                            setCLEToChat();
                        }
                    }
                });
            }
        }

        // For the open conference, adds a "kicked" or "left" notice depending on wasKicked; the
        // list is refreshed even when no contact was given.
        @Override
        public void elementLeft(final ContactListElement cle, final String dialogKey, final boolean wasKicked, final long date) {
            if (StringUtils.isNotEmpty(dialogKey) && dialog != null && StringUtils.equals(dialogKey, dialog.getDialogKey())) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getMessageAdapter() == null) {
                            return;
                        }
                        updateTopPanel();
                        if (cle != null) {
                            String showString;
                            if (wasKicked) {
                                showString = getString(R.string.user_kick_from_conference, cle.getName());
                            } else {
                                showString = getString(R.string.user_left_conference, cle.getName());
                            }
                            Message leftSysMsg = new Message(String.valueOf(date), (byte) 2, cle.getKey(),
                                    cle.getLgn(), cle.getTransport(), cle.getName(), showString, date, true, true);
                            synchronized (getMessageAdapter()) {
                                getMessageAdapter().addSystemMsgSafe(leftSysMsg);
                            }
                        }
                        getMessageAdapter().notifyDataSetChanged();
                    }
                });
            }
        }

        // Any transport avatar change redraws the rows of the current page; no dialog filter is
        // applied.
        @Override
        public void transportAvatarUpdated(char protocolID, String login) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatMessageAdapter chatMessageAdapter = getMessageAdapter();
                    if (chatMessageAdapter != null) {
                        chatMessageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // A topic change for the visible dialog updates the title (own panel on tablets, the
        // hosting ChatFragmentActivity's panel on phones) and adds a notice whose id is the
        // topic's hashCode, so the same topic text always yields the same id.
        @Override
        public void chatTopicChanged(final String newTopic, final String dialogId) {
            if (isCurrentDialog(dialogId)) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (IMplusApp.isTabletUI()) {
                            updateTopPanel();
                        } else {
                            ChatFragmentActivity chatActivity = ChatFragmentActivity.getInstance();
                            if (chatActivity != null) {
                                chatActivity.updateTopPanel();
                            }
                        }
                        String chatTopicChange = IMplusApp.getInstance().getString(R.string.conference_topic_change, newTopic);

                        // dialog is read again on the main thread; the caller thread only checked
                        // that this dialog was current.
                        Message topicChanged = new Message("" + newTopic.hashCode(), (byte) 2,
                                dialog.getCleOwnerDialog(), dialog.getLogin(), dialog.getTransport(), "", chatTopicChange,
                                System.currentTimeMillis(), true, true);
                        synchronized (getMessageAdapter()) {
                            getMessageAdapter().addSystemMsgSafe(topicChanged);
                        }
                        getMessageAdapter().notifyDataSetChanged();
                    }
                });
            }
        }

        // RateDialogManager is consulted on every successful connection. When the connected
        // account is the current contact's, the system message with empty id is removed from the
        // dialog and the current page is rebuilt so the list drops it.
        @Override
        public void connectionSuccessful(char protocol, String login, final byte status) {
            RateDialogManager.processRateDialog(getActivity());

            if (cle != null && dialog != null && cle.getTransport() == protocol && StringUtils.equals(login, cle.getLgn())) {
                if (dialog != null) {
                    dialog.removeSystemMessage("");
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChatViewPage cvp = chatPagerAdapter.getItem(chatPager.getCurrentItem());
                            if (cvp != null) {
                                cvp.reinitList();
                            }
                            chatPagerAdapter.notifyDataSetChanged();
                            updateTopPanel();
                        }
                    });
                }
            }
        }

        // Matches the current chat either by transport, account login and sender id against cle,
        // or by dialog id; cle must be non-null in both cases, so a conference without owner
        // contact never matches.
        private boolean isTypingForCurrentChat(char protocol, String login, String from, String dialogId) {
            return (dialog != null
                    && cle != null
                    && (
                    (protocol == cle.getTransport()
                            && StringUtils.equals(login, cle.getLgn())
                            && StringUtils.equals(from, cle.getID()))
                    || (StringUtils.equals(dialogId, dialog.getDialogID()))
            ));
        }

        // Ignores notifications whose sender is the account itself (login equals from), so our own
        // typing never shows as the peer's.
        @Override
        public void typingStarted(char protocol, String login, String from, String dialogId) {
            if (StringUtils.equals(login, from)) {
                return;
            }
            if (isTypingForCurrentChat(protocol, login, from, dialogId)) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTypingNotification();
                    }
                });
            }
        }

        // Unlike typingStarted there is no self-filter; hiding the indicator for an echo is
        // harmless.
        @Override
        public void typingFinished(char protocol, String login, String from, String dialogId) {
            if (isTypingForCurrentChat(protocol, login, from, dialogId)) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideTypingNotification();
                    }
                });
            }
        }

        // Redraws the current page so a message's delivery state can be shown; the dialog check
        // runs on the caller thread.
        @Override
        public void messageStatusReceived(String messageId, String dialogId, int sendResult) {
            if (ChatFragment.isCurrentDialog(dialogId)) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessageAdapter chatMessageAdapter = getMessageAdapter();
                        if (chatMessageAdapter != null) {
                            chatMessageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }

        // Only user info carrying a lastSeen entry is used, and only while a dialog is open.
        @Override
        public void userInfoReceived(UserInfo info) {
            if (dialog != null && info != null && info.getHashtable().containsKey("lastSeen")) {
                setLastSeen(info);
            }
        }
    };

    /**
     * Reacts only to the three listed keys; other preference changes are ignored.
     */
    private final PreferencesListener prefListener = new PreferencesListener() {

        private final String[] keys = new String[]{"chat_text_size", "showsmiles", "enable_rage_faces"};

        @Override
        public void settingsChanged(final String key) {

            // Text size re-applies smiley-button visibility, the rage-faces switch changes the
            // button image, and all three restyle the message box and the current page's rows.
            if (ArrayUtils.contains(keys, key)) {
                if (StringUtils.equals(key, "chat_text_size")) {
                    hideSmilesButton();
                }
                if (StringUtils.equals(key, "enable_rage_faces")) {
                    updateSmileButtonImage();
                }
                updateMessageBoxStyle();
                ChatMessageAdapter msgAdapter = getMessageAdapter();
                if (msgAdapter != null) {
                    msgAdapter.updateStyles();
                    msgAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Each OTR state change adds a system notice to the current page; start and finish also update
     * the padlock indicator in the message box.
     */
    private OTRManager.OnOTRStateChangedListener otrListener = new OTRManager.OnOTRStateChangedListener() {

        @Override
        public void onOTRStarting(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRStarting);
        }

        @Override
        public void onOTRStarted(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRStarted);
            updateOTRIndicator();
        }

        @Override
        public void onOTRFinished(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.OTRFinished);
            updateOTRIndicator();
        }

        @Override
        public void onSMPRequesting(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPStarting);
        }

        // Type and question are stored before showDialog(39) because onCreateDialog builds the SMP
        // answer dialog for id 39 from these fields.
        @Override
        public void onSMPRequested(DialogContent dc, int type, String question) {
            smpDialogType = type;
            smpDialogQuestion = question;
            Activity activity = getActivity();
            if (activity != null) {
                activity.showDialog(39);
            }
        }

        // When the contact started the check, success is shown and the indicator refreshed; when
        // this user started it, a notice appears only if the fingerprint is still unauthenticated,
        // otherwise nothing is added.
        @Override
        public void onSMPSucceeded(DialogContent dc, boolean isThisUserIniciator) {
            if (!isThisUserIniciator) {
                addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPSucceded);
                updateOTRIndicator();
            }
            else if (!OTRManager.getInstance().isFingerprintAuthenticated(dc)) {
                addOTRSystemMessage(DialogManager.OTRSystemMessageType.ContactSMPSucceded);
            }
        }

        @Override
        public void onSMPFailed(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.SMPFailed);
        }

        @Override
        public void onFingerprintAuthenticated(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.FingerprintAuthenticated);
        }

        @Override
        public void onFingerprintDeauthenticated(DialogContent dc) {
            addOTRSystemMessage(DialogManager.OTRSystemMessageType.FingerprintDeauthenticated);
        }
    };

    /**
     * True only while the fragment is resumed and showing the given dialog; isActiveDialog below
     * ignores the resumed state.
     */
    public static boolean isCurrentDialog(String dlgKey) {
        return (isActive && isActiveDialog(dlgKey));
    }

    public static boolean isActiveDialog(String dlgKey) {
        return (instance != null && instance.dialog != null && StringUtils.equals(instance.dialog.getDialogKey(), dlgKey));
    }

    public ChatFragment() {
        super("ChatFragment");
    }

    /**
     * Picks the tablet or phone layout; the page margin is 30 px between swiped pages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (IMplusApp.isTabletUI()) {
            view = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_chat_activity_tablet, container, false);
        } else {
            view = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_chat_activity_phone, container, false);
        }
        ViewPager pager = null;
        if (view != null) {
            pager = (ViewPager) view.findViewById(de.evrizo.impluslite.R.id.chatpager);
        }
        if (pager != null) {
            pager.setPageMargin(30);
        }
        return view;
    }

    /**
     * Synchronized on the fragment, the same monitor dialogOpened uses when it creates the timer.
     */
    private synchronized void cancelUserInfoUpdateTimer() {
        if (userInfoTimer != null) {
            userInfoTimer.cancel();
            userInfoTimer = null;
        }
    }

    /**
     * Restores the dialog from saved state when none is set, lets the intent's START_FROM_CONTACTS
     * override the saved flag, registers the long-lived listeners, finds every view through the
     * activity rather than the fragment view, builds the pager with initChatView, then sets up the
     * message box, smiley and send buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("+ " + this.getClass().getSimpleName() + ".onActivityCreated();");
        isOnActivityCreated = true;
        if (savedInstanceState != null) {
            if (dialog == null) {
                String dialogId = savedInstanceState.getString("DIALOG_ID");
                if (StringUtils.isNotEmpty(dialogId)) {
                    dialog = DialogManager.getDialogByKey(dialogId);
                }
            }
            // getBoolean already defaults to false; the containsKey check just makes the absent
            // case explicit.
            isCalledFromContacts = (savedInstanceState.containsKey("START_FROM_CONTACTS")
                    && savedInstanceState.getBoolean("START_FROM_CONTACTS"));
        }
        // the intent extras take precedence over the saved state
        Activity parentActivity = getActivity();
        Intent i = parentActivity.getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                if (b.containsKey("START_FROM_CONTACTS")) {
                    isCalledFromContacts = b.getBoolean("START_FROM_CONTACTS");
                }
            }
        }

        // Published before listeners are registered so the static helpers see this instance as
        // soon as events can arrive.
        instance = ChatFragment.this;
        MessageManager.getInstance().addMsListener(chatsStateListener);
        MediaCache.getInstance().addMediaListener(mediaListener);
        Preferences.addPreferencesListener(prefListener);

        // Only phones get keyboard callbacks from the layout; tablets call checkKeyboardShown in
        // onResume and onPause instead.
        if (!IMplusApp.isTabletUI()) {
            View afterResizeListenerView = parentActivity.findViewById(de.evrizo.impluslite.R.id.chatLinearLayout);
            if (afterResizeListenerView instanceof LinearLayoutFixed) {
                ((LinearLayoutFixed) afterResizeListenerView).setListener(this);
            }
        }

        statusIcon = (ImageView) parentActivity.findViewById(de.evrizo.impluslite.R.id.statusIcon);

        textTitle = (TextView) parentActivity.findViewById(de.evrizo.impluslite.R.id.txtTitle);
        textLastSeen = (TextView) parentActivity.findViewById(de.evrizo.impluslite.R.id.txtLastSeen);
        transportIcon = (ImageView) parentActivity.findViewById(de.evrizo.impluslite.R.id.transportIcon);

        // For Arabic the title and last-seen texts are right-aligned; the cast assumes both views
        // sit inside a LinearLayout.
        if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
            setGravityToRightForArabic(textTitle);
            setGravityToRightForArabic(textLastSeen);
        }

        backToChats = (RelativeLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.backToChats);
        backToContacts = (RelativeLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.backToContacts);
        topPanel = parentActivity.findViewById(de.evrizo.impluslite.R.id.panelTop);
        shadowTop = (LinearLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.shadowTop);

        initChatView();

        message_box = (EditText) parentActivity.findViewById(de.evrizo.impluslite.R.id.message_box);

        // OR-ing TYPE_TEXT_VARIATION_SHORT_MESSAGE into the existing type keeps the current class
        // and flags and only adds the short-message variation.
        if (SettingsManager.isSmileKeyEnabled()) {
            int prevInputType = message_box.getInputType();
            message_box.setInputType(prevInputType | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        }

        if (message_box != null) {
            // Enter on key down sends when send-on-enter is on, and returning true consumes it; on
            // tablets Shift+Enter or Ctrl+Enter is excluded and returning false lets the EditText
            // insert the line break.
            message_box.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean shiftEnter = false;

                    boolean tablet = IMplusApp.isTabletUI();
                    if (tablet) {
                        shiftEnter = event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event);
                    }
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && !shiftEnter) {
                        if (SettingsManager.shouldSendOnEnter()) {
                            try {
                                sendMessageFromTextField(true);
                                return true;
                            } catch (Exception e) {
                                Logger.w("Some exception in ChatActivity.message_box.onKey()", e);
                                return false;
                            }
                        }
                    }
                    return false;
                }

                // Wraps isCtrlPressed, which needs API 11, and treats any exception as not
                // pressed.
                @TargetApi(value = 11)
                private boolean safeCheckIsCtrlPressedAPI11(KeyEvent event) {
                    boolean res = false;
                    try {
                        res = event.isCtrlPressed();
                    } catch (Exception ignored) {
                    }
                    return res;
                }
            });

            try {
                message_box.requestFocus();
            } catch (Exception e) {
                Logger.e("Error while requesting focus in ChatFragment.onActivityCreated()", e);
            }
        }
        updateMessageBoxStyle();
        dialogListPosition = (DialogListPosition) parentActivity.findViewById(de.evrizo.impluslite.R.id.dialogListPosition);

        // The theme supplies an animation drawable as background; showTypingNotification later
        // casts this background to AnimationDrawable.
        typingIcon = (ImageView) parentActivity.findViewById(de.evrizo.impluslite.R.id.imageViewTyping);
        if (typingIcon != null) {
            try {
                typingIcon.setBackgroundResource(ThemeUtils.getTypingAnimation());
            } catch (Throwable e) {
                Logger.e("Set BG for the Typing image", e);
            }
        }
        typingText = (TextView) parentActivity.findViewById(de.evrizo.impluslite.R.id.typingTextView);
        panelBottom = (LinearLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.panelBottom);

        smileButton = (ImageView) parentActivity.findViewById(de.evrizo.impluslite.R.id.message_smile_btn);
        if (smileButton != null) {
            // Enlarges the tappable area of the smiley button within its parent, passing 70 as the
            // extent.
            UIUtils.touchDelegate(smileButton, (View) smileButton.getParent(), 70);
        }

        // Restored before updateSmileButtonImage, which needs a non-null tag.
        currentTabTag = SettingsManager.getSelectedSmileTabTag();
        updateSmileButtonImage();

        View sendButton = parentActivity.findViewById(de.evrizo.impluslite.R.id.message_send_btn);
        if (sendButton != null) {
            UIUtils.touchDelegate(sendButton, (View) sendButton.getParent(), 70);
        }

        hideKeyboard();

        // One-time OTR hint: one second later, by which time onResume has normally set cle, dialog
        // 46 is shown with the contact key in the shared extras. If cle is still null the shown
        // flag stays unset, so the hint is tried again next time.
        if (OTRManager.getInstance().isOTRPurchased() && !SettingsManager.isShownCleOTREnableDialog()){
            IMplusApp.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cle != null) {
                        if (SettingsManager.showDialogExtras == null) {
                            SettingsManager.showDialogExtras = new Bundle();
                        }
                        SettingsManager.showDialogExtras.putString("cleKeyToShowOTREnableInfo", cle.getKey());
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.showDialog(46);
                        }
                        SettingsManager.setShownCleOTREnableDialog(true);
                    }
                }
            }, 1000);

        }

        // Screen orientation captured when the views are set up.
        currentOrientation = getScreenOrientation();
    }

    private void setGravityToRightForArabic(TextView txt) {
        LinearLayout.LayoutParams txtLayoutParams = (LinearLayout.LayoutParams) txt.getLayoutParams();
        txtLayoutParams.gravity = Gravity.RIGHT;
        txt.setLayoutParams(txtLayoutParams);
    }

    private TextWatcher textWatcher;

    /**
     * Attaches one watcher. reinitChatView removes the old one and nulls the field before filling
     * the box, then calls this, so loading a draft or template never triggers typing
     * notifications; it needs both message_box and cle.
     */
    public void initMessageBoxHandler() {
        if (message_box != null && cle != null && textWatcher == null) {
            textWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (cle == null) {
                        return;
                    }
                    char protocol = cle.getTransport();
                    String newText = String.valueOf(s);
                    if (dialog != null && StringUtils.isNotEmpty(newText)) {
                        TransportManager.TransportTypingMode typingType = IMplusApp.getTransport().getTrTypingSupport(protocol);
                        if (typingType == TransportManager.TransportTypingMode.WithoutStop) {
                            if (System.currentTimeMillis() - dialog.getLastSendTyping() > 5000) {
                                startSendTyping();
                            }
                        }
                        dialog.updateLastModified();
                        if (dialog.isOTREnabled()) {
                            isTypingOTRMessage = true;
                        }
                    }

                    // Transports without typing support stop here; the dialog's last-modified time
                    // and the OTR typing flag are still updated above.
                    if (IMplusApp.getTransport().getTrTypingSupport(protocol) == TransportManager.TransportTypingMode.None) {
                        return;
                    }

                    if (prevTypedString == null) {
                        prevTypedString = newText;
                        return;
                    }

                    if (StringUtils.equals(prevTypedString, newText)) {
                        return;
                    }

                    // A pending task means a start was already sent; cancelling without resending
                    // avoids a start per keystroke.
                    if (taskTyping != null) {
                        taskTyping.cancel();
                        taskTyping = null;
                    } else {
                        if (StringUtils.isNotEmpty(newText)) {
                            startSendTyping();
                        }
                    }
                    if (StringUtils.isNotEmpty(newText)) {
                        scheduleTypingTimer();
                    } else {
                        stopSendTyping();
                    }

                    prevTypedString = newText;
                }
            };

            message_box.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Applies the input text style from settings; called on creation and when text-size or smiley
     * preferences change.
     */
    private void updateMessageBoxStyle() {
        FragmentActivity parentActivity = getActivity();
        if (message_box != null && parentActivity != null) {
            message_box.setTextAppearance(parentActivity, SettingsManager.getInputStyle());
        }
    }

    /**
     * Picks the bundle, with MainActivity's saved bundle (from onSaveInstanceState) taking
     * precedence over intent extras. Without DIALOG_ID phones finish and tablets show the empty
     * view or keep the current dialog; with it the page is selected and the dialog loaded. Then
     * keyboard, focus, ads, the net listener, OTR and the conference invite screen are handled.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity parentActivity = getActivity();
        Bundle data = null;
        if (parentActivity != null) {
            Intent i = parentActivity.getIntent();
            if (i != null) {
                Bundle b = i.getExtras();
                if (b != null) {
                    data = b;
                    // Read before the isOnActivityCreated check, so the flag is updated even when
                    // resuming stops early.
                    isCalledFromContacts = (b.containsKey("START_FROM_CONTACTS")
                            && b.getBoolean("START_FROM_CONTACTS"));
                }
            }
        }

        if (!isOnActivityCreated){
            Logger.e("Can not Resume ChatFragment - onActivityCreated was not call");
            return;
        }

        MainActivity ma = MainActivity.getInstance();
        Bundle orientationChangedData = null;
        if (ma != null){
            orientationChangedData = ma.getBundle();
        }
        data = (orientationChangedData != null) ? orientationChangedData : data;

        if (data == null || StringUtils.isEmpty(data.getString("DIALOG_ID"))) {
            if (!IMplusApp.isTabletUI()) {
                Logger.d("ChatFragment.onResume() bundle is null -> finish");
                if (parentActivity != null) {
                    parentActivity.finish();
                }
                return;
            } else {
                if (dialog == null) {
                    Logger.d("ChatFragment.onResume() no active dialog");
                    setEmptyChatView_TabletUI();
                    return;
                } else {
                    setNotEmptyChatView_TabletUI();
                }
            }
        } else {
            if (IMplusApp.isTabletUI()) {
                setNotEmptyChatView_TabletUI();
            }
            if (data.containsKey("START_FROM_CONTACTS")) {
                isCalledFromContacts = data.getBoolean("START_FROM_CONTACTS");
            }
            String dialog_id = data.getString("DIALOG_ID");
            Logger.d("Searching dialog obj by DLG_ID from bundle: " + dialog_id);
            DialogContent dialogContent = DialogManager.getDialogByKey(dialog_id);
            if (chatPagerAdapter != null) {
                if (dialogContent != null) {
                    if (StringUtils.isNotEmpty(dialogContent.getDialogKey())) {
                        // Only a dialog that already has a page is selected and rebuilt; an
                        // unknown key leaves the pager as it is.
                        int index = chatPagerAdapter.getPositionForDialogKey(dialogContent.getDialogKey());
                        if (index >= 0) {
                            ChatViewPage cvp = chatPagerAdapter.getItem(index);
                            cvp.reinitList();
                            chatPagerAdapter.notifyDataSetChanged();
                            if (chatPager != null) {
                                chatPager.setCurrentItem(index);
                            }
                        }
                    }
                }
            }
            // Assigned even when the lookup failed; the checks below handle a null dialog.
            dialog = dialogContent;

            if (ma != null) {
                // A non-conference dialog needs an owner contact; without one tablets show the
                // empty view and phones go back to the best tab.
                if (dialog == null || (dialog.getCleOwnerDialog() == null && !dialog.isConference())) {
                    Logger.d("ChatFragment.onResume() dialog or cleOwner is null, set empty view");
                    if (IMplusApp.isTabletUI()) {
                        setEmptyChatView_TabletUI();
                        ma.onChatClosed(null);
                    } else {
                        ma.setBestTab();
                        getActivity().finish();
                    }
                    return;
                }
            } else {
                // Without a MainActivity the dialog may not be loaded yet, so the user is sent
                // back to the launch activity.
                if (dialog == null) {
                    Logger.d("Dialog with bundleID " + dialog_id + " still not loaded, so returning to main activity");
                    backToChatsButtonClick();
                    return;
                }
            }


            if (data.containsKey("TEMPLATE_TEXT")) {
                templateText = data.getString("TEMPLATE_TEXT");
            }

            // isActive is set only on this path, where a dialog came from the bundle; the tablet
            // path that keeps an existing dialog does not set it.
            isActive = true;
            MessageManager.getInstance().notifyDialogOpened(dialog);
        }
        String logStr = (dialog != null) ? dialog.getDialogKey() : "";
        Logger.d("+ " + this.getClass().getSimpleName() + ".onResume(); dlgKey: " + logStr);

        // Tablets have no LinearLayoutFixed callback, so the keyboard state is measured here.
        if (IMplusApp.isTabletUI()) {
            checkKeyboardShown();
        }

        try {
            message_box.requestFocus();
        } catch (Exception ignored) {
            Logger.w("Error requesting focus", ignored);
        }

        // The keyboard stays open only if it was open when last reported, for example before a
        // rotation.
        if (!ChatFragment.isKeyboardShown) {
            hideKeyboard();
        }

        hideSmilesButton();
        super.showAds();

        // Paired with removeNetListener in onPause.
        IMplusApp.getTransport().addNetListener(netListener);

        updateOTRIndicator();
        // Skipped when the page listener already tried to start OTR for this switch.
        if (!isCallFromOnPageSelected) {
            startOTRIfEnable();
        }

        // Registered under the "CHAT_SOURCE" tag; onDestroy, onCloseChatFragment and doCloseChat
        // remove it with the same tag.
        OTRManager.getInstance().addOnOTRStateChangedListener(dialog, otrListener, "CHAT_SOURCE");

        isCallFromOnPageSelected = false;
        isOrientationChanged = false;
        MainActivity.finishIfNeeded = false;

        // An empty conference on a service supporting XMPP conferences opens the invite screen
        // once; it is marked as shown before starting so the next onResume does not open it again.
        if (dialog != null && dialog.isConference() && TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport()) && dialog.getUsers().size() == 0 && !dialog.wasInviteScreenShown()) {
            dialog.inviteScreenWasShown();
            Intent inviteUser = new Intent(getActivity(), InviteUserActivity.class);
            inviteUser.putExtra("DIALOG_ID", dialog.getDialogKey());
            startActivity(inviteUser);
        }
    }
    /**
     * Set when OTR auto-start had to wait for a connecting account; statusChanged starts OTR when
     * the contact's status arrives, onPause cancels the wait.
     */
    private boolean needStartOTRAfterConnection = false;

    /**
     * Auto-starts OTR when it is purchased and the owner contact has auto-OTR on. Connected: start
     * is posted unless OTR is already on or the contact's status is 6. Still connecting: wait for
     * statusChanged. Disconnected: a toast asks to connect the account.
     */
    public void startOTRIfEnable() {
        if (isOrientationChanged) {
            return;
        }

        if (OTRManager.getInstance().isOTRPurchased() && dialog != null && StringUtils.isNotEmpty(dialog.getCleOwnerDialog())) {
            ContactListElement cleElement = IMplusApp.getContactList().getElement(dialog.getCleOwnerDialog());
            if (cleElement != null && cleElement.isAutoOTREnable()) {
                if (IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin())) {
                    if (!dialog.isOTREnabled() && cleElement.getStatus() != 6) {
                        IMplusApp.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                OTRManager.getInstance().start(dialog);
                            }
                        });
                    }
                } else if (IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin())) {
                    needStartOTRAfterConnection = true;
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.force_otr_connect_account_notification), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Tablet only: swaps the empty placeholder for the chat view and restarts ads in the chat
     * view's container; any failure is logged.
     */
    private void setNotEmptyChatView_TabletUI() {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            if (parentActivity.findViewById(de.evrizo.impluslite.R.id.chatviewinchatfragment) != null) {
                if (parentActivity.findViewById(de.evrizo.impluslite.R.id.emptychatviewinchatfragment) != null) {
                    try {
                        parentActivity.findViewById(de.evrizo.impluslite.R.id.emptychatviewinchatfragment).setVisibility(View.INVISIBLE);
                        parentActivity.findViewById(de.evrizo.impluslite.R.id.chatviewinchatfragment).setVisibility(View.VISIBLE);
                        LinearLayout ll = (LinearLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.nestedview);
                        restartAds(ll);
                    } catch (Throwable e) {
                        Logger.e("Error when try to set to 'chatviewinchatfragment' visibility to VISIBLE at ChatFragment -> onResume", new Exception(e));
                    }
                }
            }
        }
    }

    /**
     * Tablet only: the reverse of setNotEmptyChatView_TabletUI, with ads moved to the empty view's
     * container.
     */
    private void setEmptyChatView_TabletUI() {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            if (parentActivity.findViewById(de.evrizo.impluslite.R.id.chatviewinchatfragment) != null) {
                if (parentActivity.findViewById(de.evrizo.impluslite.R.id.emptychatviewinchatfragment) != null) {
                    try {
                        parentActivity.findViewById(de.evrizo.impluslite.R.id.chatviewinchatfragment).setVisibility(View.INVISIBLE);
                        parentActivity.findViewById(de.evrizo.impluslite.R.id.emptychatviewinchatfragment).setVisibility(View.VISIBLE);
                        LinearLayout ll = (LinearLayout) parentActivity.findViewById(de.evrizo.impluslite.R.id.nestedview2);
                        restartAds(ll);
                    } catch (Throwable e) {
                        Logger.e("Error when try to set to 'emptychatviewinchatfragment' visibility to VISIBLE at ChatFragment -> onResume", new Exception(e));
                    }
                }
            }
        }
    }

    /**
     * Phones only: shows the unread-chat count in place of the conversations icon, or the icon
     * when the count is 0, then refreshes the top panel.
     */
    private void updateCounterView() {
        if (IMplusApp.isTabletUI()) {
            return;
        }

        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity parentActivity = getActivity();
                if (parentActivity != null) {
                    int unreadChatCounter = MainActivity.getUnreadChatCounter();

                    TextView counter = (TextView) parentActivity.findViewById(de.evrizo.impluslite.R.id.tab_counter);
                    View conv = parentActivity.findViewById(de.evrizo.impluslite.R.id.conversations);
                    if (counter != null && conv != null) {
                        if (unreadChatCounter > 0) {
                            counter.setVisibility(View.VISIBLE);
                            counter.setText(Integer.toString(unreadChatCounter));
                            conv.setVisibility(View.INVISIBLE);
                        } else {
                            counter.setVisibility(View.GONE);
                            conv.setVisibility(View.VISIBLE);
                        }
                    }

                    updateTopPanel();
                }
            }

        });
    }

    /**
     * Marks the fragment inactive, drops any deferred OTR start and saves the list scroll position
     * unless the user closed the chat. The draft is saved including blanks, the dialog is told it
     * paused, the keyboard hidden and the net listener removed.
     */
    @Override
    public void onPause() {
        super.onPause();

        String logStr = (dialog != null) ? dialog.getDialogID() : null;
        Logger.d("+ " + this.getClass().getSimpleName() + ".onPause(); dlgID: " + logStr);

        isActive = false;
        needStartOTRAfterConnection = false;
        updateTopPanel();
        if (dialog != null) {
            ListView chatMessagesListView = getListView();
            if (chatMessagesListView != null && !closeManuallyByUser) {
                ChatListState.getInstance().setFirstElement(chatMessagesListView.getFirstVisiblePosition());
                View firstRow = chatMessagesListView.getChildAt(0);
                // The offset is the first row's top minus list padding: top -30 px with padding 8
                // px stores -38, which restores the row partly scrolled out.
                ChatListState.getInstance().setTop(firstRow == null ? 0 : firstRow.getTop() - chatMessagesListView.getPaddingTop());
                ChatListState.getInstance().setDialogKey(dialog.getDialogKey());
            }
            closeManuallyByUser = false;
            // Storing blanks lets an emptied box overwrite an older non-blank draft, which
            // saveMessage would leave in place.
            saveMessageIncludeBlank();
            dialog.onPauseDialog(true);
        }

        hideKeyboard();

        cancelUserInfoUpdateTimer();

        if (IMplusApp.isTabletUI()) {
            checkKeyboardShown();
        }

        IMplusApp.getTransport().removeNetListener(netListener);
    }

    /**
     * Treats the keyboard as shown when the display height minus the visible frame top minus the
     * chat view height exceeds 128 px; for example 1200 - 50 - 700 = 450 counts as shown.
     * MeasureSpec.getSize returns ordinary heights unchanged.
     */
    private void checkKeyboardShown() {
        Activity parentActivity = getActivity();
        if (parentActivity == null) {
            return;
        }
        View activityRootView = parentActivity.findViewById(de.evrizo.impluslite.R.id.chatviewinchatfragment);
        int actRootH = activityRootView.getMeasuredHeight();
        int heightRootView = View.MeasureSpec.getSize(actRootH);
        Rect r = new Rect();
        parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int topOfWindow = r.top;
        int heightWindow = parentActivity.getWindowManager().getDefaultDisplay().getHeight();
        boolean isKeyboardShown = (heightWindow - topOfWindow - heightRootView) > 128;
        onSoftKeyboardShown(isKeyboardShown);
    }

    /**
     * Removes the OTR listener while dialog is still set, then clears state and unregisters the
     * preference, message and media listeners added in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");
        }

        isOnActivityCreated = false;
        dialog = null;

        Preferences.removePreferencesListener(prefListener);

        MessageManager mm = MessageManager.getInstance();
        if (mm != null) {
            mm.removeMsListener(chatsStateListener);
        }
        MediaCache.getInstance().removeMediaListener(mediaListener);
    }

    /**
     * Saves the dialog key and origin flag and also hands the bundle to MainActivity.setBundle,
     * which onResume reads back with precedence over intent extras.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        if (dialog != null) {
            outState.putString("DIALOG_ID", dialog.getDialogKey());
            outState.putBoolean("START_FROM_CONTACTS", isCalledFromContacts);
            MainActivity.setBundle(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Surrounds the smiley text with spaces so it does not merge with adjacent words; nothing is
     * inserted without a contact, since the smiley text depends on its transport.
     */
    public void setSmile(SmileExtendedItem smile) {
        if (cle == null || smile == null) {
            return;
        } else if (smile.getSmileItem() == null) {
            return;
        }

        insertTextIntoMessageBox(" " + SmileysManager.getString(cle.getTransport(), smile.getSmileItem()) + " ");
    }

    /**
     * Dispatches the chat buttons by view id. Close marks the close as manual, hides the keyboard
     * only when this is the last open dialog, then closeChat; any error is logged instead of
     * propagating.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        try {
            switch (v.getId()) {
                case de.evrizo.impluslite.R.id.message_smile_btn:
                    Activity activity = getActivity();
                    if (activity != null) {
                        Bundle bundle = new Bundle();
                        if (cle != null) {
                            bundle.putChar("tr", cle.getTransport());
                        }
                        bundle.putString("currentSmileTabTag", currentTabTag);
                        SmilesTabsFragmentActivity.show(activity, bundle);
                    }
                    break;
                case de.evrizo.impluslite.R.id.message_send_btn:
                    sendMessageFromTextField(false);
                    break;
                case de.evrizo.impluslite.R.id.chatButtonClose:
                    handleActionUserClosedChat();
                    FragmentActivity parentActivity = getActivity();
                    if (parentActivity != null) {
                        if (DialogManager.isOnlyOneDialogOpenedNow()) {
                            KeyboardManager.hideKeyboardForView(parentActivity, message_box);
                        }
                    }
                    closeChat();
                    break;
                case de.evrizo.impluslite.R.id.chatButtonInfo:
                    showChatInfo();
                    break;
                case de.evrizo.impluslite.R.id.chatButtonInvite:
                    FragmentActivity myActivity = getActivity();
                    if (!myActivity.isFinishing()) {
                        InviteUserActivity.show(myActivity, dialog);
                    }
                    break;
                case de.evrizo.impluslite.R.id.chatButtonMore:
                    if (IMplusApp.isTabletUI()) {
                        showMoreCommands();
                    } else {
                        Logger.w("Strange! chatButtonMore called not from TabletUI, ignoring.");
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Logger.e("Can't perform click in chat", e);
        }
    }

    public void handleActionUserClosedChat() {
        closeManuallyByUser = true;
    }

    private void removeDialogFromPager(String dlgKey) {
        if (chatPagerAdapter != null) {
            chatPagerAdapter.removeDialog(dlgKey);
            chatPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * FragmentActivity puts a fragment index in the upper 16 bits of codes started from a
     * fragment, so the mask recovers the code passed to startActivityForResult: 12 picture, 13
     * camera, 5 audio, 6 recording.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        int requestCode = reqCode & 0xFFFF;
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 12
                || requestCode == 13
                || requestCode == 5
                || requestCode == 6)) {
            Logger.d("Selected file for upload, code " + requestCode);
            String mediaFilePath = null;
            // The camera returns no data here; the path comes from the file URI stored before
            // launch, which is cleared so it is used once.
            if (requestCode == 13) {
                if (uploadPictureFileUri != null) {
                    String segment = uploadPictureFileUri.getPath();
                    uploadPictureFileUri = null;
                    mediaFilePath = segment;
                }
            } else {
                if (data == null) {
                    Logger.e("Attached data is NULL");
                    return;
                }

                Uri selectedImageUri = data.getData();

                if (selectedImageUri == null) {
                    Logger.e("Impossible to continue further, selectedImageUri is NULL");
                    return;
                }
                String uriPath = selectedImageUri.getPath();
                // A resolved file path is preferred; if resolution fails the URI's raw path is
                // used instead.
                mediaFilePath = Utils.getPathFromURI(getActivity(), selectedImageUri);
                if (mediaFilePath == null) {
                    mediaFilePath = uriPath;
                }
            }
            if (!StringUtils.isEmpty(mediaFilePath)) {
                // the picture or audio is uploaded to the file upload server
                httpUploadFile(mediaFilePath, requestCode);
            } else {
                Logger.e("Can't call httpUploadFile, mediaFilePath is empty");
            }
        }
        else if (requestCode == 14 && data != null) {
            currentTabTag = data.getStringExtra("selectedSmileTabTag");
            SettingsManager.setSelectedSmileTabTag(currentTabTag);
            updateSmileButtonImage();
        }
    }

    /**
     * Builds the upload descriptor: the name is the last path segment ("/sdcard/files/a.jpg" gives
     * "a.jpg", "unknown" if none), the size comes from File.length, which is 0 for a missing file.
     * Empty picked pictures are rejected with a toast, images get the resize setting, and the
     * upload runs on the single-thread queue, so uploads happen one after another.
     */
    private void httpUploadFile(String mediaFilePath, int requestCode) {
        if (uploadFromDialog == null) {
            Logger.d("Can't start upload without dialogId");
            return;
        }
        HttpFileDescriptor hfd = new HttpFileDescriptor();
        hfd.filePath = mediaFilePath;
        Uri uri = new Uri.Builder().scheme("file").encodedPath(mediaFilePath).build();
        hfd.fileName = uri.getLastPathSegment();
        if (hfd.fileName == null) {
            hfd.fileName = "unknown";
        }
        File mediaFile = new File(mediaFilePath);
        hfd.fileSize = mediaFile.length();
        if (hfd.fileSize == 0 && requestCode == 12 && IMplusApp.getActiveActivity() != null) {
            Logger.d("Stop attach image with 0 size: " + mediaFilePath);
            shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.unsupported_media_file), Toast.LENGTH_LONG, 0, 0, 0);
            return;
        }
        hfd.dialogKey = uploadFromDialog;
        if (requestCode == 13
                || requestCode == 12) {
            hfd.convertion = SettingsManager.getResizeImages();
        }
        Logger.d("Starting upload file: " + mediaFilePath + ", size: " + hfd.fileSize);
        queue.execute(new HttpFileUploader(queue, hfd, UploadDetailsActivity.getListener(queue), 0));
    }

    /**
     * Looks up the DATA column of the media store for a content URI; returns null without an
     * activity, without rows or when the column is missing.
     */
    private String getPathFromURI(Uri contentUri) {
        String res = null;
        Activity mainActivity = getActivity();
        if (mainActivity != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = mainActivity.managedQuery(contentUri, proj, null, null, null);
            if (cursor != null) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        res = cursor.getString(column_index);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return res;
    }

    /**
     * Single worker thread, so queued uploads run strictly in submission order.
     */
    private ExecutorService queue = Executors.newSingleThreadExecutor();

    /**
     * Remembers the dialog key for the upload, then offers four choices mapped to request codes 12
     * (picture), 13 (camera), 5 (audio file) and 6 (recorder); a missing handling app shows an
     * alert instead.
     */
    private void sendMediaFile() {
        hideKeyboard();
        final Activity parentActivity = getActivity();
        if (dialog != null && parentActivity != null) {
            uploadFromDialog = dialog.getDialogKey();
            final Resources res = IMplusApp.getInstance().getResources();
            final CharSequence[] items = {
                    res.getString(R.string.upload_select_picture),
                    res.getString(R.string.upload_select_photo),
                    res.getString(R.string.upload_select_audio),
                    res.getString(R.string.upload_select_record)};
            SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(parentActivity, "Select upload media");
            builder.setTitle(res.getString(R.string.upload_select_media))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0: // select_picture
                                    try {
                                        Intent selectPhotoIntent = new Intent();
                                        selectPhotoIntent.setType("image/*");
                                        selectPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        IMplusApp.intentCall = true;
                                        startActivityForResult(Intent.createChooser(selectPhotoIntent, "Select Picture"), 12);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                                        Logger.d("Activity not found: get image content");
                                    }
                                    break;
                                case 1: // take_photo
                                {
                                    if (MainActivity.getInstance() == null) {
                                        return;
                                    }
                                    try {
                                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera needs mounted external storage; the empty
                                        // target file is created first in a "files" folder and
                                        // named with Time.format2445 of the current time.
                                        if (StringUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
                                            Time now = new Time();
                                            now.setToNow();
                                            String tempPhotoPath = Utils.combinePath(Utils.getExternalStorageDir(), "files", now.format2445() + ".jpg");
                                            File tempPhotoFile = new File(tempPhotoPath);
                                            try {
                                                if (!tempPhotoFile.exists()) {
                                                    tempPhotoFile.getParentFile().mkdirs();
                                                    tempPhotoFile.createNewFile();
                                                }
                                            } catch (IOException e) {
                                                Logger.e("Take picture file creation error", e);
                                            }
                                            // Stored before launching because onActivityResult for
                                            // code 13 reads the path from here.
                                            uploadPictureFileUri = Uri.fromFile(tempPhotoFile);
                                            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uploadPictureFileUri);
                                            IMplusApp.intentCall = true;
                                            startActivityForResult(takePhotoIntent, 13);
                                        } else {
                                            if (!parentActivity.isFinishing()) {
                                                new SafeAlertDialog.Builder(parentActivity, "SD card required")
                                                        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                UIUtils.safeDialogCancel(dialog);
                                                            }
                                                        })
                                                        .setMessage(R.string.sdcard_required)
                                                        .setCancelable(true)
                                                        .show();
                                            }
                                        }
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        IMplusApp.intentCall = false;
                                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                                        Logger.d("Activity not found: take photo");
                                    }
                                }
                                break;
                                case 2: //audio content
                                    try {
                                        Intent wavActivityIntent = new Intent();
                                        wavActivityIntent.setType("audio/*");
                                        wavActivityIntent.setAction(Intent.ACTION_GET_CONTENT);
                                        IMplusApp.intentCall = true;
                                        startActivityForResult(Intent.createChooser(wavActivityIntent, "Select Audio"), 5);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        IMplusApp.intentCall = false;
                                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                                        Logger.d("Activity not found: get audio content");
                                    }
                                    break;
                                case 3: //recorder
                                    try {
                                        //default voice recorder
                                        Intent voiceRecorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                                        IMplusApp.intentCall = true;
                                        startActivityForResult(voiceRecorderIntent, 6);
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        IMplusApp.intentCall = false;
                                        IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
                                        Logger.d("Activity not found: android.provider.MediaStore.RECORD_SOUND");
                                    }
                                    break;
                            }
                        }
                    });
            builder.show();
        } else {
            Logger.e("Can't start upload without dialog");
        }
    }

    /**
     * Limits the permission prompt to one per fragment instance; later attempts without permission
     * do nothing.
     */
    private boolean askedPermission = false;

    /**
     * With storage permission the chooser opens at once; otherwise the request result arrives in
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    private void checkMediaPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            sendMediaFile();
        } else if (!askedPermission) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaPermissionReqCode);
            askedPermission = true;
        }
    }

    /**
     * Only the first result is checked, matching the single permission requested; a denial shows
     * the "can't start" alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mediaPermissionReqCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendMediaFile();
            } else {
                IMplusApp.getInstance().displayInfoAlert(getString(R.string.cant_start_activity), null);
            }
        }
    }

    /**
     * Builds the dialogs for ids 4 (small-screen note with a link to UI settings), 10 (topic
     * editor), 39 (SMP answer) and 46 (OTR description); other ids and a missing activity give
     * null. The local variable dialog hides the field, so the field is used as this.dialog.
     */
    protected Dialog onCreateDialog(final int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        final Dialog dialog;
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        switch (id) {
            case 4:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.small_screens_more_space_note)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UIUtils.safeDialogCancel(dialog);
                            }
                        })
                        .setNegativeButton(R.string.suggest_enable_compact_mode_alert_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent startUISettings = new Intent(activity, Preferences.class);
                                startUISettings.putExtra("SHOW_PREFERENCES_SCREEN", "ui_screen");
                                startActivity(startUISettings);
                            }
                        });
                dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                return dialog;
            case 10:
                // The topic editor needs the current dialog to prefill its text.
                if (this.dialog == null) {
                    return null;
                }
                AlertDialog.Builder topicBuilder = new AlertDialog.Builder(activity);
                LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.VERTICAL);
                final EditText newTopic = new EditText(activity);
                newTopic.setMaxLines(2);
                newTopic.setMinLines(1);
                newTopic.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                newTopic.setText(this.dialog.getTopic());
                newTopic.setSelection(newTopic.length());
                ll.addView(newTopic, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout ll2 = new LinearLayout(activity);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                p.weight = 0.5f;
                ll2.setOrientation(LinearLayout.HORIZONTAL);
                Button submit = new Button(activity);
                submit.setText(R.string.set_topic_button);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cle == null || ChatFragment.this.dialog == null) {
                            return;
                        }
                        String topic = newTopic.getText().toString();
                        IMplusApp.getTransport().setCurrentTopicForSkype(cle.getTransport(),
                                cle.getLgn(), ChatFragment.this.dialog.getDialogID(), topic);
                        ChatFragment.this.dialog.setTopic(topic);
                        updateTopPanel();
                        // removeDialog drops the cached dialog so the next showDialog(10) rebuilds
                        // it with the current topic.
                        activity.removeDialog(10);
                    }
                });
                ll2.addView(submit, p);

                Button cancel = new Button(activity);
                cancel.setText(R.string.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.removeDialog(10);
                    }
                });
                ll2.addView(cancel, p);
                ll.addView(ll2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                AlertDialog topicDialog = topicBuilder
                        .setMessage(R.string.set_topic_for_skype)
                        .setView(ll)
                        .create();
                // show the keyboard together with the dialog
                topicDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return topicDialog;
            case 39:
                return new SMPAnswerDialog(activity, this.dialog, smpDialogType, smpDialogQuestion);
            case 46:
                return UIUtils.createOTREnableDescAlert(activity);
            default:
                return null;
        }
    }

    /**
     * Releases the OTR listener and draft for the current dialog and asks MessageManager to close
     * it.
     */
    public void onCloseChatFragment() {
        if (dialog != null) {
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");

            msgMessage.remove(dialog.getDialogKey());
            MessageManager.getInstance().closeDialog(dialog);
        }
    }

    /**
     * The given text becomes the template appended to the draft during reinitChatView.
     */
    public void updateSendField(String newDate) {
        templateText = newDate;
        reinitChatView();
    }

    /**
     * Refreshes the chat for the current dialog: loads the contact, returns to the chats list if
     * there is no dialog or a non-conference has no contact, refills the box from the draft plus
     * template plus shared data, reattaches the watcher and refreshes panels. A
     * NullPointerException anywhere is logged and swallowed.
     */
    public void reinitChatView() {
        try {
            if (dialog == null) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().setTab("chats_list", null);
                }
                return;
            }

            setCLEToChat();

            if (cle == null && !dialog.isConference()) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().setTab("chats_list", null);
                }
                return;
            }


            updateTopPanel();

            // remove old text handler
            message_box.removeTextChangedListener(textWatcher);
            textWatcher = null;

            String strMsg = msgMessage.get(dialog.getDialogKey());
            if (strMsg != null) {
                if (StringUtils.isNotEmpty(strMsg)) {
                    message_box.setText(strMsg);
                } else {
                    message_box.setText("");
                }
            } else {
                message_box.setText("");
            }
            message_box.append(templateText);

            MainActivity ma = MainActivity.getInstance();
            if (ma != null) {
                // Shared data is appended only when the box does not already hold exactly that
                // text, then cleared and saved as a draft so it is not appended twice.
                if (!(StringUtils.equals(message_box.getText().toString().trim(), ma.getSharedData()))
                        && StringUtils.isNotEmpty(ma.getSharedData())) {
                    message_box.append(ma.getSharedData());
                    ma.clearSharedData();
                    saveMessage();
                }
            }
            message_box.setSelection(message_box.length());

            templateText = "";
            quoteText = "";
            initMessageBoxHandler();
            updateBottomPanel();
            updateCounterView();

            if (IMplusApp.isTabletUI()) {
                Activity activity = getActivity();
                if (activity != null) {
                    View addUsers = activity.findViewById(de.evrizo.impluslite.R.id.chatButtonInvite);
                    if (addUsers != null) {
                        if (TransportDescriptor.isServiceSupportAddContactsToConference(dialog, dialog.getTransport()) && !dialog.isOTREnabled()) {
                            addUsers.setVisibility(View.VISIBLE);
                        } else {
                            addUsers.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            Logger.w("npe in reinit list", e);
        }
    }

    /**
     * Looks up the owner contact by key; cle becomes null when the dialog has no owner or the
     * contact list no longer has it.
     */
    private void setCLEToChat() {
        if (dialog.getCleOwnerDialog() != null && IMplusApp.getContactList().containsKey(dialog.getCleOwnerDialog())) {
            cle = IMplusApp.getContactList().get(dialog.getCleOwnerDialog());
        } else {
            cle = null;
        }
    }

    /**
     * Blank text is not stored, so erasing the box and swiping away leaves any earlier draft for
     * that key in place; onPause uses saveMessageIncludeBlank instead.
     */
    public void saveMessage() {
        if (dialog != null && message_box != null) {
            String mbMessage = message_box.getText().toString();
            if (StringUtils.isNotBlank(mbMessage)) {
                msgMessage.put(dialog.getDialogKey(), mbMessage);
            }
        }
    }

    public void saveMessageIncludeBlank() {
        if (dialog != null && message_box != null) {
            String mbMessage = message_box.getText().toString();
            msgMessage.put(dialog.getDialogKey(), mbMessage);
        }
    }

    /**
     * Sets the panel height in pixels, rounded: 48 dp at density 1.5 gives (int)(72 + 0.5) = 72.
     * Phones add 14 dp of margin while the connection animation runs. Then wires the back and info
     * buttons and shows either conference or contact icons, title and last-seen text.
     */
    public void updateTopPanel() {
        float dpHeight = getTopPanelHeight();
        int padding = 0;
        int scale = (int) (dpHeight * IMplusApp.RESDENSITY + 0.5f);

        if (!IMplusApp.isTabletUI()) {
            if (IMplusApp.getConnectionToGateManager().isAnimation()) {
                padding = (int) (14 * IMplusApp.RESDENSITY);
            }
            UIUtils.setTopMarginToView(shadowTop, padding + scale);
            Activity parentActivity = getActivity();
            if (parentActivity != null) {
                parentActivity.findViewById(de.evrizo.impluslite.R.id.topPanelLayout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scale));
            }
        }

        if (backToChats != null) {
            backToChats.setVisibility(View.VISIBLE);
            if (!IMplusApp.isTabletUI()) {
                backToChats.setBackgroundResource(ThemeUtils.getThirdTabSelector());
            }

            backToChats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToChatsButtonClick();
                }
            });
        }

        if (!IMplusApp.isTabletUI()) {
            topPanel.setBackgroundResource(ThemeUtils.getTabSelector());
        }
        if (topPanel != null) {
            topPanel.setPadding(5, 0, 5, 0);
            topPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChatInfo();
                }
            });
        }

        if (backToContacts != null) {
            if (needShowContacts()) {
                backToContacts.setVisibility(View.VISIBLE);
                if (!IMplusApp.isTabletUI()) {
                    backToContacts.setBackgroundResource(ThemeUtils.getFirstTabSelector());
                }

                backToContacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatMessageAdapter chatMessageAdapter = getMessageAdapter();

                        // Going to contacts closes an empty one-to-one dialog that has no messages
                        // and no typed text, so it does not linger in the chats list.
                        if (dialog != null && !dialog.isConference() && chatMessageAdapter != null
                                && chatMessageAdapter.isEmpty() && StringUtils.equals(message_box.getText().toString().trim(), "")) {
                            MessageManager.getInstance().closeDialog(dialog);
                        }
                        setMainActivityTab("contacts");
                    }
                });
            }
        }

        if (transportIcon != null && dialog != null) {
            if (cle != null && cle.isConnectedToBeep()) {
                textLastSeen.setText(getString(R.string.beep_user_online));
                textLastSeen.setVisibility(View.VISIBLE);
            } else if (textLastSeen != null) {
                if (StringUtils.isNotEmpty(lastSeen)) {
                    textLastSeen.setText(lastSeen);
                    textLastSeen.setVisibility(View.VISIBLE);
                } else {
                    textLastSeen.setVisibility(View.GONE);
                }
            }
            // Conferences get a 40x40 px avatar, contacts a 12x12 px status icon on phones; both
            // sizes are raw pixels, not scaled by density.
            if (dialog.isConference()) {
                statusIcon.destroyDrawingCache();
                transportIcon.setBackgroundResource(ResourceManager.getConferenceIconByTransport(dialog.getTransport()));
                textTitle.setText(dialog.getTopic());
                statusIcon.setBackgroundResource(AvatarManager.getConferenceAvatarByTransport(dialog.getTransport()));
                if (!IMplusApp.isTabletUI()) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);

                    params.rightMargin = 10;
                    params.leftMargin = 10;
                    statusIcon.setLayoutParams(params);

                }
            } else if (cle != null) {
                transportIcon.destroyDrawingCache();
                byte status = cle.getStatus();
                transportIcon.setBackgroundResource(ResourceManager.getTransportIconByStatus(cle.getTransport(), status));
                textTitle.setText(dialog.getTopic());
                // Transport 'B' shows no status icon; its presence is reflected by the last-seen
                // text instead.
                if (cle.getTransport() != 'B') {
                    statusIcon.setBackgroundDrawable(ResourceManager.getImageByGlobalStatus(status));
                    statusIcon.setVisibility(View.VISIBLE);
                } else {
                    statusIcon.setVisibility(View.GONE);
                }

                if (!IMplusApp.isTabletUI()) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(12, 12);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);

                    params.rightMargin = 10;
                    params.leftMargin = 10;
                    statusIcon.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * With exactly one open dialog having unread messages, the main activity is told to open that
     * chat; otherwise an empty one-to-one dialog is closed and the chats list is requested.
     */
    private void backToChatsButtonClick() {
        Activity myActivity = getActivity();
        ContextWrapper myContext = myActivity != null ? myActivity : IMplusApp.getInstance();
        Intent intent = new Intent(myContext, IMplusApp.getLaunchActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ArrayList<String> unreadDialogs = DialogManager.getOpenedDialogsIdsWithUnread();
        if (unreadDialogs.size() == 1) {
            intent.putExtra("open_tab", "chat");
            intent.putExtra("DIALOG_ID", unreadDialogs.get(0));
            setMainActivityTab("chat", intent);
        }
        else {
            ChatMessageAdapter chatMessageAdapter = getMessageAdapter();

            if (dialog != null && !dialog.isConference() && chatMessageAdapter != null
                    && chatMessageAdapter.isEmpty() && StringUtils.equals(message_box.getText().toString().trim(), "")) {
                MessageManager.getInstance().closeDialog(dialog);
            }
            setMainActivityTab("chats_list");
        }
    }

    private void setMainActivityTab(String tag) {
        setMainActivityTab(tag, null);
    }

    /**
     * Finishes the hosting activity and records the tab (plus extras) for MainActivity to open.
     */
    private void setMainActivityTab(String tag, Intent intent) {
        Activity mainActivity = getActivity();
        if (mainActivity != null) {
            mainActivity.finish();
        } else {
            Logger.w("ChatFragment setMainActivityTab MainActivity null");
        }
        MainActivity.setForcedTab(tag, intent == null ? null : intent.getExtras());
    }

    /**
     * Shows the page position unless there is one page, the peer is typing or the dialog has no
     * page: with 3 pages and the current one at index 1 it calls setNumberOfDialogs(3, 2). The
     * typing indicator is shown or hidden to match the dialog's state.
     */
    public void updateBottomPanel() {
        if (dialog != null) {
            boolean isNeedTypeNotification = dialog.isPeerTyping();

            int dialogCount = chatPagerAdapter.getCount();

            if (chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) >= 0) {
                int dlgNumber = chatPagerAdapter.getPositionForDialogKey(dialog.getDialogKey()) + 1;

                if (dialogCount == 1 || isNeedTypeNotification) {
                    dialogListPosition.setVisibility(View.GONE);
                } else {
                    dialogListPosition.setNumberOfDialogs(dialogCount, dlgNumber);
                    dialogListPosition.setVisibility(View.VISIBLE);
                }
            } else {
                dialogListPosition.setVisibility(View.GONE);
            }

            if (isNeedTypeNotification) {
                showTypingNotification();
            } else {
                hideTypingNotification(dialogCount);
            }
        }
    }

    /**
     * Creates a fresh adapter each time and attaches the page listener; needs the activity's
     * chatpager view.
     */
    private void initChatView() {
        Activity activity = getActivity();
        if (activity != null) {
            chatPagerAdapter = new ChatViewPagerAdapter(activity);
            chatPager = (ViewPager) activity.findViewById(de.evrizo.impluslite.R.id.chatpager);
            chatPager.setAdapter(chatPagerAdapter);
            chatPager.setOnPageChangeListener(chatPageListener);
            chatPagerAdapter.notifyDataSetChanged();
        }
    }

    private void sendMessageFromTextField(boolean clickFromUIBtn) {
        sendMessageText(message_box.getText().toString(), clickFromUIBtn, false);
    }

    /**
     * Checks in order: contact and dialog present, conference not empty, text not blank,
     * conference not left, length, transport enabled, offline support, contact still listed, OTR
     * confirmation. Then the message is sent, or the user is asked to connect first; the draft is
     * removed afterwards.
     */
    private void sendMessageText(String text, boolean clickFromUIBtn, boolean isAutoGeneratedMsg) {
        // A conference without its contact goes on only to the no-users notice below; sending needs the contact.
        if (dialog == null || (cle == null && (!dialog.isConference() || dialog.getUsers().size() > 0))) {
            Logger.d("Strange situation dialog or cle is null");
            return;
        }

        // A conference with no users stops here with a notice instead of sending.
        if (dialog != null && dialog.isConference() && dialog.getUsers().size() == 0) {
            shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_message_conference_has_no_users), Toast.LENGTH_SHORT, 0, 0, 0);
            return;
        }

        Logger.d("Start send message in dialog " + dialog.getDialogKey());

        String body = text.trim();
        if (StringUtils.isNotEmpty(body)) {
            stopSendTypeNotificationAndSendStop();

            if (dialog.isConference() && !dialog.isContinueable()) {
                shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, 0, 0, 0);
                return;
            }

            // Length is measured in bytes of the untrimmed text in the platform charset, so with
            // UTF-8 each "ä" counts twice against the transport maximum. Each rejection keeps the
            // text as a draft.
            if ((text.getBytes().length > TransportManager.getMaximumLengthForMessage(cle.getTransport()))) {
                saveMessage();
                shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.long_message_for_sending), Toast.LENGTH_SHORT, 0, 0, 0);
                return;
            }
            if (IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isDisable()) {
                saveMessage();
                shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, 0, 0, 0);
                return;
            }
            // A contact with status 6 can be written to only on transports that support offline
            // messages.
            if (!IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn()).isSupportOfflineMessages() && cle.getStatus() == 6) {
                saveMessage();
                shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_message, getString(TransportManager.getDisplayableTransportNameRes(cle.getTransport()))), Toast.LENGTH_SHORT, 0, 0, 0);
                return;
            }
            if (IMplusApp.getContactList().getElement(cle.getKey()) == null) {
                Logger.e("Somehow ContactList class doesn't contain this cle, anymore");
                shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.contactlist_not_contain_cle), Toast.LENGTH_SHORT, 0, 0, 0);
                return;
            }

            Message msg;
            final String innerText = text;

            // Text typed under OTR but sent after OTR ended needs confirmation; "yes" clears the
            // flag and calls this method again with the same text.
            if (isTypingOTRMessage && !dialog.isOTREnabled()) {
                SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getActivity(), "Confirm OTR message sending");
                builder
                        .setMessage(R.string.confirm_otr_message_sending)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isTypingOTRMessage = false;
                                sendMessageText(innerText, clickFromUIBtn, isAutoGeneratedMsg);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return;
            } else {
                isTypingOTRMessage = false;
            }

            // Outgoing messages are built with an empty id and type 1.
            msg = new Message("", (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(),
                    cle.getName(), text, System.currentTimeMillis(), false, true);

            // Neither connected nor connecting: the message is held in the confirmation dialog,
            // and only a "yes" sends it.
            if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())
                    && !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn())) {

                final Message msgToSend = msg;
                askForStartConnection(cle.getTransport(), cle.getLgn(), msgToSend, isAutoGeneratedMsg);
            } else {
                MessageManager.getInstance().sendMessage(cle, msg, dialog);
                addMessage(msg, isAutoGeneratedMsg);
            }

            showAvatarNote();

            // With the hide-keyboard setting on, the keyboard closes after sending only in
            // landscape.
            if (SettingsManager.isHideKeyboardEnabled()) {
                int currentOrientation = getScreenOrientation();
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hideKeyboard();
                }
            }

            if (dialog.getDialogKey() != null) {
                msgMessage.remove(dialog.getDialogKey());
            }
        }
    }

    private void addMessage(Message msg, boolean isAutoGeneratedMsg) {
        if (getMessageAdapter() != null) {
            synchronized (getMessageAdapter()) {
                getMessageAdapter().addMessageSafe(msg);
            }
            getMessageAdapter().notifyDataSetChanged();
        }

        if (!isAutoGeneratedMsg) {
            message_box.setText("");
        }
    }

    /**
     * Built on the app's active activity rather than this fragment's. "Yes" starts connecting and
     * immediately sends and shows the message, without waiting for the connection to finish.
     */
    public void askForStartConnection(final char trID, final String userLgn, final Message msg, final boolean isAutoGeneratedMsg) {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
        builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport))
                .setPositiveButton(IMplusApp.getActiveActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UIUtils.safeDialogCancel(dialog);
                        IMplusApp.getTransport().startConnecting(trID, userLgn);
                        Logger.i("The user has confirmed connection to the transport");
                        MessageManager.getInstance().sendMessage(cle, msg, ChatFragment.this.dialog);
                        addMessage(msg, isAutoGeneratedMsg);
                    }
                })
                .setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                }).show();
    }

    /**
     * Used by the attach path: after "yes" an ongoing upload opens its details screen, otherwise
     * the permission check and chooser follow.
     */
    public void askForStartConnection(final char trID, final String userLgn) {
        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Connect to disconnected transport");
        builder.setMessage(IMplusApp.getActiveActivity().getString(R.string.ask_connect_to_disconnected_transport))
                .setPositiveButton(IMplusApp.getActiveActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UIUtils.safeDialogCancel(dialog);
                        IMplusApp.getTransport().startConnecting(trID, userLgn);
                        Logger.i("The user has confirmed connection to the transport");
                        if (HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled()) {
                            Intent intent = new Intent(getActivity(), UploadDetailsActivity.class);
                            intent.putExtra("DIALOG_ID", ChatFragment.this.dialog.getDialogKey());
                            startActivity(intent);
                        } else {
                            checkMediaPermissions();
                        }
                    }
                })
                .setNegativeButton(IMplusApp.getActiveActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                }).show();
    }

    /**
     * Sends a stop only when a start was sent and its timer is still pending, so the peer never
     * gets an unmatched stop.
     */
    private void stopSendTypeNotificationAndSendStop() {
        if (taskTyping != null) {
            taskTyping.cancel();
            taskTyping = null;
            stopSendTyping();
        }
    }

    /**
     * The 100 ms delay lets the view be attached and focused before the input method is asked to
     * show.
     */
    public void showKeyboard() {
        IMplusApp.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity parentActivity = getActivity();
                if (parentActivity != null) {
                    message_box.requestFocus();
                    InputMethodManager mgr = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mgr != null) {
                        mgr.showSoftInput(message_box, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }, 100);
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly; failures are logged and
     * ignored.
     */
    public void hideKeyboard() {
        Activity parentActivity = getActivity();
        if (message_box != null && parentActivity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(message_box.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Throwable t) {
                Logger.w("Can't hide keyboard, ignoring");
            }
        } else {
            Logger.w("Trying to hideKeyboard while message_box is null");
        }
    }

    public void notifyInvalidateDataForMessageAdapter() {
        ChatMessageAdapter chatMessageAdapter = getMessageAdapter();
        if (chatMessageAdapter != null) {
            chatMessageAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Context items: 0 copy message, 1 copy block, 2 copy whole chat, 3 quote into the box with
     * the cursor at the end, 4 show the sender's contact info if the position is within the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return false;
        }
        switch (item.getItemId()) {
            case 0:
                UIUtils.copyMessageFromChatToClipboard(info.position, getMessageAdapter(), getActivity());
                return true;
            case 1:
                UIUtils.copyBlockFromChatToClipboard(info.position, getMessageAdapter(), getActivity());
                return true;
            case 2:
                UIUtils.copyAllChatToClipboard(getMessageAdapter(), getActivity());
                return true;
            case 3:
                quoteText = UIUtils.quoteMessageFromChat(info.position, getMessageAdapter());
                message_box.append(quoteText);
                message_box.setSelection(message_box.length());
                return true;
            case 4:
                ChatMessageAdapter chatMessageAdapter = getMessageAdapter();
                if (chatMessageAdapter != null && info.position >= 0 && info.position < chatMessageAdapter.getCount()) {
                    Message message = chatMessageAdapter.getItem(info.position);
                    ContactListElement messageCle = IMplusApp.getContactList().get(message.getKey());
                    IMplusActivity.showContactInfo(getActivity(), messageCle);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Keeps the dialog's owner contact in step with the field, so later lookups through the dialog
     * see the same object.
     */
    private void actualizeCle(ContactListElement newCle) {
        cle = newCle;
        if (dialog != null) {
            dialog.setCleOwnerDialog(newCle);
        }
    }

    /**
     * On small screens only, shows note dialog 4 once the current page has more than 5 messages;
     * the flag is stored only when the note was actually shown, so it appears once.
     */
    private void showAvatarNote() {
        if (IMplusApp.isSmallScreen()) {
            ChatMessageAdapter msgAdapter = getMessageAdapter();
            final boolean isShown = SettingsManager.getBooleanProperty("SHOWAVATARINFO", false);
            if (!isShown) {
                // Show one time notification for avatars on tiny screens
                if (msgAdapter != null && msgAdapter.getCount() > 5) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.showDialog(4);
                        SettingsManager.setBooleanProperty("SHOWAVATARINFO", true);
                    }
                }
            }
        }
    }

    /**
     * Ignored without an open dialog; otherwise the state is stored for onResume, passed to the
     * ads base class and the top panel is refreshed.
     */
    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        Logger.v("ChatFragment: isShowing: " + isShowing);
        if (dialog != null) {
            isKeyboardShown = isShowing;
            super.onSoftKeyboardShown(isShowing);
            updateTopPanel();
        }
    }

    /**
     * Shows or hides the smiley button according to settings, then redraws the message panel.
     */
    public void hideSmilesButton() {
        if (!SettingsManager.needShowSmiles()) {
            smileButton.setVisibility(View.GONE);
        } else {
            smileButton.setVisibility(View.VISIBLE);
        }
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            parentActivity.findViewById(de.evrizo.impluslite.R.id.panelMsg).invalidate();
        }
    }

    public DialogContent getDialogContent() {
        return dialog;
    }

    public EditText getMessageBox() {
        return message_box;
    }

    /**
     * Adapter of the pager's current page, or null when there is no pager or no page.
     */
    public ChatMessageAdapter getMessageAdapter() {
        if (chatPagerAdapter != null && chatPager != null && chatPagerAdapter.getCount() != 0) {
            ChatViewPage cvp = (chatPagerAdapter.getItem(chatPager.getCurrentItem()));
            return (cvp != null) ? cvp.getAdapter() : null;
        }
        return null;
    }

    private ListView getListView() {
        if (chatPagerAdapter != null && chatPager != null && chatPagerAdapter.getCount() != 0) {
            ChatViewPage cvp = chatPagerAdapter.getItem(chatPager.getCurrentItem());
            return (cvp != null) ? cvp.getListView() : null;
        }
        return null;
    }

    /**
     * Returns the shared static draft table itself, so changes through it affect every instance.
     */
    public Hashtable<String, String> getMessageBuffer() {
        return msgMessage;
    }

    public ContactListElement getContactOfChat() {
        return cle;
    }

    /**
     * Conferences show their participants (a dialog on tablets, an activity on phones); other
     * chats show the contact's info.
     */
    private void showChatInfo() {
        if (dialog != null && dialog.isConference()) {
            if (IMplusApp.isTabletUI()) {
                ConferenceUsersActivity.showDialog(getActivity(), dialog);
            } else {
                Intent intent = new Intent(getActivity(), ConferenceUsersActivity.class);
                intent.putExtra("DIALOG_ID", dialog.getDialogKey());
                intent.putExtra("startfromvcl", false);
                startActivity(intent);
            }
        } else {
            IMplusActivity.showContactInfo(getActivity(), cle);
        }
    }

    /**
     * With unread messages the user must confirm; otherwise the chat closes at once.
     */
    private void closeChat() {
        FragmentActivity parentActivity = getActivity();
        if (dialog != null && parentActivity != null && dialog.getNewMessageCount() > 0) {
            SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(parentActivity, "Dialog not read");
            builder.setMessage(R.string.warning_close_dialog_not_read)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doCloseChat();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            UIUtils.safeDialogCancel(dialog);
                        }
                    }).show();
        } else {
            doCloseChat();
        }
    }

    /**
     * A conference that requires leaving shows dialog 13 when its confirmation setting is on and
     * returns without closing here; otherwise it leaves first. Continuable conferences are hidden
     * rather than closed, everything else is closed through MessageManager, and dialog is cleared
     * at the end.
     */
    private void doCloseChat() {
        if (dialog != null) {
            String dlgUID = dialog.getDialogKey();
            if (dialog.needToLeaveConference()) {
                if (SettingsManager.getBooleanProperty("closeconferencedialogshow", true)) {
                    SettingsManager.showDialogExtras = new Bundle();
                    SettingsManager.showDialogExtras.putString("DIALOG_ID", dlgUID);
                    Activity parentActivity = getActivity();
                    if (parentActivity != null && !parentActivity.isFinishing()) {
                        parentActivity.showDialog(13);
                    }
                    return;
                } else {
                    if (dialog != null) {
                        dialog.leaveConference();
                    }
                }
            }
            OTRManager.getInstance().removeOnOTRStateChangedListener(dialog, "CHAT_SOURCE");

            if (dialog != null) {
                Logger.d("Close Chat, id: " + dialog.getDialogID() + " lgn: " + dialog.getLogin() + ", tr: " + dialog.getTransport() + "- topic: " + dialog.getTopic());
                if (dialog != null && dialog.getMessages() != null) {
                    Logger.d(" - chat msg's: " + (dialog.getMessages() != null ? dialog.getMessages().size() : -1) + ", chat new msg's: " + (dialog.getNewMessageCount()));
                }
            }

            if (StringUtils.isNotEmpty(dlgUID) && msgMessage != null) {
                msgMessage.remove(dlgUID);
            }


            if (dialog != null && dialog.isConference() && dialog.isContinueable()) {
                ChatsFragment.doHideConference(dialog);
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().onChatClosed(dlgUID);
                }
                MessageManager.getInstance().callDialogClosed(dlgUID);
                ChatsFragment.refreshIfActive();
            } else {
                MessageManager.getInstance().closeDialog(dialog);
            }
            dialog = null;
        } else {
            Logger.e("NULL Dialog at ChatFragment -> doCloseChat");
        }
    }

    /**
     * Tablet overflow menu built from the current dialog: conference items, call and shortcut
     * items for contacts, OTR items by state, attach and add-to-contacts by connection, block or
     * unblock by contact state. Clicks go to handleOptionsItemSelected.
     */
    @TargetApi(value = 11)
    private void showMoreCommands() {
        Activity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }

        View chatMenuButton = mainActivity.findViewById(de.evrizo.impluslite.R.id.chatButtonMore);
        PopupMenu popupMenu = new PopupMenu(mainActivity, chatMenuButton);
        Menu menu = popupMenu.getMenu();
        if (menu != null) {
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(de.evrizo.impluslite.R.menu.chat_tablet, menu);

            if (dialog != null && dialog.isConference()) {
                if (menu.findItem(de.evrizo.impluslite.R.id.menuSetTopic) != null) {
                    // Setting a topic is offered only for transport 'K' conferences.
                    if (dialog.getTransport() == 'K') {
                        menu.findItem(de.evrizo.impluslite.R.id.menuSetTopic).setVisible(true);
                    }
                }

                if (menu.findItem(de.evrizo.impluslite.R.id.menuParticipants) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuParticipants).setVisible(true);
                }

                if (dialog.isContinueable() && menu.findItem(de.evrizo.impluslite.R.id.menuLeaveConference) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuLeaveConference).setVisible(true);
                } else {
                    menu.findItem(de.evrizo.impluslite.R.id.menuLeaveConference).setVisible(false);
                }

                if (menu.findItem(de.evrizo.impluslite.R.id.menuDestroyRoom) != null) {
                    TransportDescriptor trDescr = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                    // Destroying a room needs a persistent room on a connected account supporting
                    // XMPP conferences whose login matches the dialog's, ignoring case.
                    if (dialog.isPersistent() && (trDescr != null) && trDescr.isConnected() && TransportDescriptor.isServiceSupportXMPPConference(trDescr.getTrID())
                            && (StringUtils.equalsIgnoreCase(dialog.getLogin(), trDescr.getLogin()))) {
                        menu.findItem(de.evrizo.impluslite.R.id.menuDestroyRoom).setVisible(true);
                    } else {
                        menu.findItem(de.evrizo.impluslite.R.id.menuDestroyRoom).setVisible(false);
                    }
                }

                if (TransportDescriptor.isServiceSupportContinousConference(dialog.getTransport()) || dialog.isPersistent()) {
                    if (menu.findItem(de.evrizo.impluslite.R.id.menuContextHide) != null) {
                        menu.findItem(de.evrizo.impluslite.R.id.menuContextHide).setVisible(true);
                    }
                }

                if (menu.findItem(de.evrizo.impluslite.R.id.menuSkypeCall) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuSkypeCall).setVisible(false);
                }
                if (menu.findItem(de.evrizo.impluslite.R.id.chatMenuCreateShortcut) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuCreateShortcut).setVisible(false);
                }
            } else {
                if (menu.findItem(de.evrizo.impluslite.R.id.menuContextHide) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuContextHide).setVisible(false);
                }

                if (cle != null && cle.getTransport() == 'K' && menu.findItem(de.evrizo.impluslite.R.id.menuSkypeCall) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuSkypeCall).setVisible(true);
                } else {
                    menu.findItem(de.evrizo.impluslite.R.id.menuSkypeCall).setVisible(false);
                }

                if (menu.findItem(de.evrizo.impluslite.R.id.chatMenuCreateShortcut) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuCreateShortcut).setVisible(true);
                }
            }

            // All OTR items start hidden; the block below shows at most the one or two that fit
            // the current OTR state.
            menu.findItem(de.evrizo.impluslite.R.id.chatMenuStartOTR).setVisible(false);
            menu.findItem(de.evrizo.impluslite.R.id.chatMenuFinishOTR).setVisible(false);
            menu.findItem(de.evrizo.impluslite.R.id.chatMenuAuthenticateContact).setVisible(false);
            menu.findItem(de.evrizo.impluslite.R.id.chatMenuDeauthenticateContact).setVisible(false);

            if (IMplusApp.getTransport() != null && dialog != null) {
                TransportDescriptor trDescr = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                boolean isConnected = true;
                if (trDescr != null && !trDescr.isConnected()) {
                    if (menu.findItem(de.evrizo.impluslite.R.id.menuAttach) != null) {
                        menu.findItem(de.evrizo.impluslite.R.id.menuAttach).setVisible(false);
                        isConnected = false;
                    }
                }
                // Adding contacts counts as supported when the descriptor is missing, for
                // transport 'B', or when the descriptor allows it.
                boolean isSupportContactAdding = (trDescr == null || trDescr.getTrID() == 'B' || trDescr.isSupportContactAdd());

                if (isConnected && isSupportContactAdding && cle != null && !cle.isFromCL() && !dialog.isConference()
                        && menu.findItem(de.evrizo.impluslite.R.id.menuAddToContacts) != null) {
                    menu.findItem(de.evrizo.impluslite.R.id.menuAddToContacts).setVisible(true);
                } else {
                    menu.findItem(de.evrizo.impluslite.R.id.menuAddToContacts).setVisible(false);
                }

                if (trDescr != null) {
                    trDescr.isSupportContactBlocking();
                }

                // OTR items appear only for a connected one-to-one chat with OTR purchased: finish
                // plus authenticate or deauthenticate while on, start while off.
                if (trDescr != null
                        && trDescr.isConnected()
                        && dialog != null
                        && !dialog.isConference()
                        && OTRManager.getInstance().isOTRPurchased()) {

                    if (this.getDialogContent().isOTREnabled()) {
                        menu.findItem(de.evrizo.impluslite.R.id.chatMenuFinishOTR).setVisible(true);
                        if (OTRManager.getInstance().isFingerprintAuthenticated(dialog)) {
                            // deauthenticate
                            menu.findItem(de.evrizo.impluslite.R.id.chatMenuDeauthenticateContact).setVisible(true);
                        } else {
                            // authenticate
                            menu.findItem(de.evrizo.impluslite.R.id.chatMenuAuthenticateContact).setVisible(true);
                        }
                    } else {
                        // start OTR
                        menu.findItem(de.evrizo.impluslite.R.id.chatMenuStartOTR).setVisible(true);
                    }
                }
            }
        }

        BaseFragmentActivity.setBuyOTRMenuItemVisibility(menu);

        if (IMplusApp.getTransport() != null && dialog != null) {
            TransportDescriptor trDescr = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
            if (trDescr != null && !trDescr.isConnected()) {
                menu.findItem(de.evrizo.impluslite.R.id.menuAttach).setVisible(false);
            }

            if (cle != null && !cle.isFromCL() && !dialog.isConference()
                    && menu.findItem(de.evrizo.impluslite.R.id.chatMenuBlockContact) != null
                    && menu.findItem(de.evrizo.impluslite.R.id.chatMenuUnblockContact) != null) {
                if (cle.isBlocked()) {
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuBlockContact).setVisible(false);
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuUnblockContact).setVisible(true);
                } else {
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuBlockContact).setVisible(true);
                    menu.findItem(de.evrizo.impluslite.R.id.chatMenuUnblockContact).setVisible(false);
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ChatFragment.this.handleOptionsItemSelected(item);
                    return true;
                }
            });

            // Attaching is hidden on TV devices, overriding the earlier connection-based setting.
            if (menu.findItem(de.evrizo.impluslite.R.id.menuAttach) != null) {
                menu.findItem(de.evrizo.impluslite.R.id.menuAttach).setVisible(!IMplusApp.isGoogleTV);
            }

            popupMenu.show();
        }
    }

    /**
     * Handles menu choices for the current chat. Topic and leave check a disabled transport
     * (toast), then a disconnected one (ask to connect), before acting; attach additionally
     * refuses left conferences and OTR chats, and shows an ongoing upload instead of starting a
     * new one.
     */
    public void handleOptionsItemSelected(MenuItem item) {
        if (item == null || Integer.valueOf(item.getItemId()) == null) {
            return;
        }
        switch (item.getItemId()) {
            case de.evrizo.impluslite.R.id.menuBuyOTR:
                IAPShopActivity.showBuyItemScreen(getActivity(), ProductsCode.OTR);
                break;
            case de.evrizo.impluslite.R.id.menuSetTopic:
                if (dialog != null) {
                    if (IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin())) {
                        saveMessage();
                        shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cant_perfom_action_ransport_is_disabled, getString(R.string.set_topic_for_skype), dialog.getLogin()), Toast.LENGTH_SHORT, 0, 0, 0);
                    } else {
                        if (!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()) && !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin())) {
                            MainActivity.askForStartConnection(dialog.getTransport(), dialog.getLogin());
                        } else {
                            Activity mainActivity = getActivity();
                            if (mainActivity != null && !mainActivity.isFinishing()) {
                                mainActivity.showDialog(10);
                            }
                        }
                    }
                }
                break;
            case de.evrizo.impluslite.R.id.menuLeaveConference:
                if (dialog != null) {
                    if (IMplusApp.getTransport().isDisabled(dialog.getTransport(), dialog.getLogin())) {
                        saveMessage();
                        shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cant_perfom_action_ransport_is_disabled, getString(R.string.leave_conference), dialog.getLogin()), Toast.LENGTH_SHORT, 0, 0, 0);
                    } else {
                        if (!IMplusApp.getTransport().isConnected(dialog.getTransport(), dialog.getLogin()) && !IMplusApp.getTransport().isConnecting(dialog.getTransport(), dialog.getLogin())) {
                            MainActivity.askForStartConnection(dialog.getTransport(), dialog.getLogin());
                        } else {
                            closeConference();
                        }
                    }
                }
                break;
            case de.evrizo.impluslite.R.id.menuHistory:
                if (dialog != null) {
                    dialog.saveMessages();
                    Intent intent = new Intent(getActivity(), HistoryActivity.class);
                    intent.putExtra("DIALOG_ID", dialog.getDialogKey());
                    intent.putExtra("startfromvcl", false);
                    startActivity(intent);
                }
                break;
            case de.evrizo.impluslite.R.id.menuParticipants:
                showChatInfo();
                break;
            case de.evrizo.impluslite.R.id.menuDestroyRoom:
                destroyRoom();
                break;
            case de.evrizo.impluslite.R.id.menuAddToContacts:
                // For 'B' contacts the system contacts app is opened with the contact id as phone
                // number; other transports open AddContactActivity with login, service, id and
                // nickname.
                if (cle != null) {
                    if (cle.getTransport() == 'B') {
                        try {
                            Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                            addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cle.getID());
                            startActivityForResult(addContactIntent, 100);
                        } catch (ActivityNotFoundException e) {
                            Logger.i("can't add contact to device CL. ignore");
                        }
                    } else {
                        Intent addContactIntet = new Intent(getActivity(), AddContactActivity.class);
                        addContactIntet.putExtra("login", cle.getLgn());
                        addContactIntet.putExtra("service", TransportManager.getTransportName(cle.getTransport()));
                        addContactIntet.putExtra("contactid", cle.getID());
                        addContactIntet.putExtra("nickname", cle.getID());
                        startActivity(addContactIntet);
                    }
                }
                break;
            // Hiding closes the dialog's view for the main activity and listeners without
            // MessageManager.closeDialog; conferences are also hidden in the chats list.
            case de.evrizo.impluslite.R.id.menuContextHide:
                if (dialog != null) {
                    String dialogKey = dialog.getDialogKey();
                    if (dialog.isConference()) {
                        ChatsFragment.doHideConference(dialog);
                    }
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().onChatClosed(dialogKey);
                    }
                    MessageManager.getInstance().callDialogClosed(dialogKey);
                }
                ChatsFragment.refreshIfActive();
                break;
            case de.evrizo.impluslite.R.id.menuTemplates:
                if (dialog != null) {
                    TemplatesActivity.show(getActivity(), dialog.getDialogKey());
                }
                break;
            case de.evrizo.impluslite.R.id.menuAttach:
                if (dialog != null) {
                    if (dialog.isConference() && !dialog.isContinueable()) {
                        shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.cannot_send_msg_you_leave_conf), Toast.LENGTH_SHORT, 0, 0, 0);
                        break;
                    }
                    if (dialog.isOTREnabled()) {
                        shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.otr_file_transfer_error), Toast.LENGTH_SHORT, 0, 0, 0);
                        break;
                    }
                    if (cle != null) {
                        if (IMplusApp.getTransport().isDisabled(cle.getTransport(), cle.getLgn())) {
                            saveMessage();
                            shownToast = Informer.showNormalToast(getActivity(), shownToast, getString(R.string.transport_is_disabled, cle.getLgn()), Toast.LENGTH_SHORT, 0, 0, 0);
                        } else {
                            if (!IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()) && !IMplusApp.getTransport().isConnecting(cle.getTransport(), cle.getLgn())) {
                                askForStartConnection(cle.getTransport(), cle.getLgn());
                            } else {
                                if (HttpFileUploader.isUploading() && !HttpFileUploader.isCancelled()) {
                                    Intent intent = new Intent(getActivity(), UploadDetailsActivity.class);
                                    intent.putExtra("DIALOG_ID", dialog.getDialogKey());
                                    startActivity(intent);
                                } else {
                                    checkMediaPermissions();
                                }
                            }
                        }
                    }
                }
                break;
            case de.evrizo.impluslite.R.id.chatMenuStartOTR:
                OTRManager.getInstance().start(getDialogContent());
                break;
            case de.evrizo.impluslite.R.id.chatMenuFinishOTR:
                isTypingOTRMessage = false;
                OTRManager.getInstance().finish(getDialogContent());
                break;
            case de.evrizo.impluslite.R.id.chatMenuAuthenticateContact:
                OTRAuthenticationActivity.show(getActivity(), dialog);
                break;
            case de.evrizo.impluslite.R.id.chatMenuDeauthenticateContact:
                OTRManager.getInstance().deauthenticateFingerprint(dialog);
                updateOTRIndicator();
                break;
            case de.evrizo.impluslite.R.id.chatMenuBlockContact:
                if (cle != null) {
                    DialogInterface.OnClickListener blockContactAction = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MessageManager.getInstance().blockContact(cle);
                            notifyInvalidateDataForMessageAdapter();
                            if (IMplusApp.isTabletUI()) {
                                ContactsFragment.notifyInvalidateDataForContactsAdapter();
                                ChatsFragment.notifyInvalidateDataForChatsAdapter();
                            }
                        }
                    };
                    ContactsFragment.showBlockContactDialog(cle, getActivity(), blockContactAction);
                }
                break;
            case de.evrizo.impluslite.R.id.chatMenuUnblockContact:
                if (cle != null) {
                    ContactsFragment.unBlockContact(cle);
                    notifyInvalidateDataForMessageAdapter();
                    if (IMplusApp.isTabletUI()) {
                        ContactsFragment.notifyInvalidateDataForContactsAdapter();
                        ChatsFragment.notifyInvalidateDataForChatsAdapter();
                    }
                }
                break;
            case de.evrizo.impluslite.R.id.chatMenuCreateShortcut:
                addShortcutForDialog();
                break;
        }
    }

    /**
     * Latest fragment that ran onActivityCreated.
     */
    public static ChatFragment getInstance(){
        return instance;
    }

    /**
     * With the confirmation setting on (the default) a leave dialog is shown; otherwise the
     * conference is left directly.
     */
    public void closeConference() {
        if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
            Activity activity = getActivity();
            if (activity != null) {
                Dialog leaveConferenceDialog = IMplusActivity.createLeaveConferenceDialog(activity, dialog);
                if (!activity.isFinishing()) {
                    leaveConferenceDialog.show();
                }
            }
        } else {
            dialog.leaveConference();
        }
    }

    /**
     * Uses the same "leaveconferencedialogshow" setting as closeConference to decide whether to
     * confirm.
     */
    public void destroyRoom() {
        if (SettingsManager.getBooleanProperty("leaveconferencedialogshow", true)) {
            Activity activity = getActivity();
            if (activity != null) {
                Dialog destroyRoomDialog = IMplusActivity.createDestroyRoomDialog(activity, dialog);
                if (!activity.isFinishing()) {
                    destroyRoomDialog.show();
                }
            }
        } else {
            dialog.destroyRoom();
        }
    }

    public boolean isCalledFromContacts() {
        return isCalledFromContacts;
    }

    /**
     * Uses the current page count so the position indicator can come back when more than one page
     * exists.
     */
    private void hideTypingNotification() {
        hideTypingNotification(chatPagerAdapter.getCount());
    }

    /**
     * Clears the dialog's peer-typing state, cancels the auto-hide timer, stops the animation and
     * hides the text; with 2 or more pages the position indicator returns.
     */
    private void hideTypingNotification(int dialogCount) {
        if (dialog != null) {
            dialog.stopAllTyping();
        }

        stopTimerForHideTypingNotification();
        if (typingIcon != null) {
            typingIcon.setVisibility(View.GONE);
        }
        if (typingAnimation != null) {
            typingAnimation.stop();
            typingAnimation = null;
        }
        typingText.setVisibility(View.GONE);
        typingText.setText(StringUtils.EMPTY);
        if (dialogCount > 1) {
            dialogListPosition.setVisibility(View.VISIBLE);
        }
        panelBottom.invalidate();
    }

    private void stopTimerForHideTypingNotification() {
        if (taskStopTyping != null) {
            taskStopTyping.cancel();
            taskStopTyping = null;
        }
    }

    /**
     * Starts the animation only once, fills the typing text with the typing user's name when that
     * user is a dialog participant (an empty name otherwise), hides the position indicator, and
     * for WithoutStop transports queues the 5 s auto-hide.
     */
    private void showTypingNotification() {
        if (dialog == null) {
            return;
        }
        if (typingIcon != null) {
            typingIcon.setVisibility(View.VISIBLE);
            if (typingAnimation == null) {
                typingAnimation = (AnimationDrawable) typingIcon.getBackground();
                typingAnimation.start();
            }
        }
        typingText.setVisibility(View.VISIBLE);
        Vector<String> dialogUsers = dialog.getUsers();
        String cleNameTyping = StringUtils.EMPTY;
        String peerTypingKey = dialog.getCleKeyOfLastTypingUser();
        if (dialogUsers.contains(peerTypingKey)) {
            ContactListElement cle = IMplusApp.getContactList().get(peerTypingKey);
            if (cle != null) {
                cleNameTyping = cle.getName();
            }
        }
        typingText.setText(" " + IMplusApp.getInstance().getResources().getString(R.string.peer_is_typing, cleNameTyping));

        dialogListPosition.setVisibility(View.GONE);
        panelBottom.invalidate();
        if (IMplusApp.getTransport().getTrTypingSupport(dialog.getTransport()) == TransportManager.TransportTypingMode.WithoutStop) {
            scheduleStopSendTypingTimer();
        }
    }

    /**
     * The final true marks the notification as a stop; nothing is sent with typing notifications
     * off or the account disconnected.
     */
    private void stopSendTyping() {
        if (cle != null && dialog != null && SettingsManager.isTypingNotificationsEnabled()
                && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
            DialogContent dc = dialog;
            ContactListElement cleForTyping = cle;

            IMplusApp.getTransport().sendTyping(cleForTyping.getTransport(), cleForTyping.getLgn(), cleForTyping.getID(), dc.getDialogID(), true);
            dc.resetLastSendTyping();
        }
    }

    /**
     * Records the send time so the WithoutStop path in the text watcher can resend after 5 s.
     */
    private void startSendTyping() {
        if (cle != null && dialog != null && SettingsManager.isTypingNotificationsEnabled()
                && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
            DialogContent dc = dialog;
            ContactListElement cleForTyping = cle;

            IMplusApp.getTransport().sendTyping(cleForTyping.getTransport(), cleForTyping.getLgn(), cleForTyping.getID(), dc.getDialogID(), false);
            dc.updateLastSendTyping();
        }
    }

    /**
     * For 'B' dialogs the first participant is used: when isConnectedToBeep is false its user info
     * is requested; otherwise the top panel is refreshed directly.
     */
    private void requestUserInfo() {
        if (dialog != null && dialog.getTransport() == 'B') {
            Vector<String> users = dialog.getUsers();
            if (users != null && users.size() > 0) {
                String key = users.get(0);
                ContactListElement cle = IMplusApp.getContactList().getElement(key);
                if (cle != null && !cle.isConnectedToBeep()) {
                    TransportManager.getUserInfo(dialog.getTransport(), cle.getID(), cle.getLgn(), true);
                } else {
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChatFragment.this.updateTopPanel();
                        }
                    });
                }
            }
        }
    }

    /**
     * Can run on a transport thread, so only the string is set here and the panel refresh is
     * posted.
     */
    private void setLastSeen(UserInfo info) {

        if (info != null && info.getHashtable().containsKey("lastSeen")) {
            lastSeen = parseLastSeen(info.getHashtable().get("lastSeen"));
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatFragment.this.updateTopPanel();
                }
            });
        }
    }

    /**
     * The value is read as milliseconds and shifted by Utils.getGateDiff, then shown as long date
     * plus time in the device's formats; a non-numeric value is returned unchanged.
     */
    private String parseLastSeen(String lastSeenStr) {
        try {
            long lastSeenCurrGMT = Long.parseLong(lastSeenStr) - Utils.getGateDiff();
            DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());

            return getString(R.string.beep_user_last_seen) + " " + dateFormat.format(lastSeenCurrGMT) + ", " + timeFormat.format(lastSeenCurrGMT);
        } catch (NumberFormatException ex) {
            Logger.d("lastSeen parse error", ex);
            return lastSeenStr;
        }
    }

    /**
     * Replaces the current selection, or inserts at the cursor when start equals end; min and max
     * handle a backwards selection. Only when there is no selection (-1) is the text appended. The
     * draft is saved afterwards.
     */
    public void insertTextIntoMessageBox(String messageToInsert) {
        if (message_box == null) {
            return;
        }
        int selectionStart = message_box.getSelectionStart();
        int selectionEnd = message_box.getSelectionEnd();
        if ((selectionStart != -1) && (selectionEnd != -1)) {
            Editable editable = message_box.getText();
            editable.replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), messageToInsert, 0, messageToInsert.length());
        } else {
            message_box.append(messageToInsert);
            message_box.setSelection(message_box.length());
        }
        saveMessage();
        message_box.requestFocus();
    }

    public void addOTRSystemMessage(DialogManager.OTRSystemMessageType type) {
        addOTRSystemMessage(type, null);
    }

    /**
     * Posted to the main thread; DialogManager may return no message for a type, in which case
     * nothing is added.
     */
    public void addOTRSystemMessage(final DialogManager.OTRSystemMessageType type, final String msgId) {
        if (dialog != null) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getMessageAdapter() != null) {
                        Message systemMsg = DialogManager.getOTRSystemMessage(type, msgId, dialog);
                        if (systemMsg != null) {
                            synchronized (getMessageAdapter()) {
                                getMessageAdapter().add(systemMsg);
                            }
                            getMessageAdapter().notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * The OTR indicator is the right compound drawable of the message box; a 0 id removes it.
     */
    public void updateOTRIndicator() {
        if (dialog != null && dialog.isOTREnabled()) {
            message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, ThemeUtils.getOTRTextfieldIndicatorIcon(), 0);
        } else {
            message_box.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    /**
     * Filled by onSMPRequested and read when the SMP answer dialog is built.
     */
    private int smpDialogType;

    public int getSMPDialogType() {
        return smpDialogType;
    }

    private String smpDialogQuestion;

    public String getSMPDialogQuestion() {
        return smpDialogQuestion;
    }

    public void setCurrentTabTag(String currentTabTag) {
        this.currentTabTag = currentTabTag;
    }

    /**
     * The rage-faces image is used only when the rage tab is selected and rage faces are enabled;
     * otherwise the normal smiley image.
     */
    public void updateSmileButtonImage() {
        if (smileButton != null) {
            if (currentTabTag.equals(SmilesTabsFragmentActivity.RAGE_FACES_TAB_TAG) && SettingsManager.isRageFacesEnabled()) {
                smileButton.setBackgroundResource(ThemeUtils.getRageButton());
            } else {
                smileButton.setBackgroundResource(ThemeUtils.getSmileButton());
            }
        }
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Broadcasts the launcher's install-shortcut action with a launch intent that reopens this
     * chat (DIALOG_ID, CLE_ID, open_tab "chat"), the topic as name, the avatar with transport
     * icon, and "duplicate" set to false.
     */
    private void addShortcutForDialog() {
        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), IMplusApp.getLaunchActivity());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra("DIALOG_ID", dialog.getDialogKey());
        shortcutIntent.putExtra("CLE_ID", dialog.getCleOwnerDialog());
        shortcutIntent.putExtra("open_tab", "chat");

        Intent intentShortcut = new Intent();
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, dialog.getTopic());
        intentShortcut.putExtra("duplicate", false);
        intentShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, AvatarManager.getAvatarWithTransportIconForShortcut(dialog));
        intentShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getActivity().getApplicationContext().sendBroadcast(intentShortcut);
    }
}
