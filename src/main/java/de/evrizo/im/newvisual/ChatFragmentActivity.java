/*
 * Hosts the chat screen and passes most of its work to the ChatFragment found in its layout. It
 * shows or hides options-menu items from the state of the current dialog, its contact and the
 * transport connection, and hands most menu clicks, dialogs and activity results to that fragment.
 * A listener on the connection-to-gate manager starts or stops a connection animation; when the
 * window has no focus, the start is put off until onWindowFocusChanged. Closing the chat through
 * Back or the menu goes through closeActivity, which either finishes or starts the launch activity
 * on a new task when no MainActivity instance exists.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.IConnectionToGate;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.ProductsCode;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * This activity is intended to display chat.
 */
public class ChatFragmentActivity extends BaseFragmentActivity {

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this object, so a
     * newer instance created before an older one is destroyed is not wiped out.
     */
    private static ChatFragmentActivity onInstance;

    /**
     * The chat fragment taken from the layout in onCreate; nearly every method below assumes it is
     * non-null.
     */
    private ChatFragment fchat;

    /**
     * Contact of the open chat, read again from the fragment in onPostResume and
     * onPrepareOptionsMenu; the user-info menu item uses the last value read.
     */
    private ContactListElement cle;

    /**
     * True while the connection animation has been started for this window;
     * stopConnectionToGateAnimation resets it so the next start request can run again.
     */
    private boolean isConn2GateInit;

    /**
     * Set when a start request arrives while the window has no focus, so onWindowFocusChanged can
     * start the animation later.
     */
    private boolean doConn2GateInFocus;

    /**
     * Shows if instance of this class has been created
     *
     * @return this instance or null
     */
    public static ChatFragmentActivity getInstance() {
        return onInstance;
    }

    /**
     * Finish this activity if exists
     */
    public static void finishInstance() {
        if (onInstance != null) {
            onInstance.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Registered before anything else so getInstance and finishInstance can reach this
        // activity.
        onInstance = this;
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_chat_activity_layout);
        final Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        fchat = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);

        // The listener is removed in onDestroy, so each created instance adds and removes it
        // exactly once.
        IMplusApp.getConnectionToGateManager().addConnectionToGateListener(iConnectionToGate);
        processConnectionToGate();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume, so a connection animation already in progress is shown on
        // this screen as well.
        processConnectionToGate();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When StatusWidgetActivity is the top activity on restart, the chat window is hidden
        // instead of shown.
        ComponentName topActivity = Utils.getTopActivity(this);
        if (topActivity != null) {

            if (topActivity.getClassName().equals(StatusWidgetActivity.class.getName())) {
                setVisible(false);
                return;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMplusApp.getConnectionToGateManager().removeConnectionToGateListener(iConnectionToGate);
        if (onInstance == this) {
            onInstance = null;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Logger.d("+ " + getClass().getSimpleName() + ".onNewIntent();");
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Starts a put-off animation only once: the flag set here stops repeat starts until the
        // listener's stop resets it.
        if (hasFocus && doConn2GateInFocus && !isConn2GateInit) {
            isConn2GateInit = true;
            IMplusApp.getConnectionToGateManager().startAnimation(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes the cached contact before the focus and keyboard choice below.
        cle = fchat.getContactOfChat();

        DialogContent dc = fchat.getDialogContent();
        View currentFocusedView = getCurrentFocus();
        // Clears any leftover focus so the keyboard choice below starts from a known state; a
        // failure is only logged.
        if (currentFocusedView != null) {
            try {
                currentFocusedView.clearFocus();
            } catch (Exception e) {
                Logger.w("Error in v.clearFocus(): " + e);
            }
        }
        // On tablets the keyboard is always shown; on phones an empty chat opens the keyboard
        // unless the screen is landscape, and a chat with a last message focuses the message box
        // but hides the keyboard.
        if (IMplusApp.isTabletUI()) {
            fchat.showKeyboard();
        } else {
            Message lastMessage = null;
            if (dc != null) lastMessage = dc.getLastMessage();
            if (lastMessage == null) {
                if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE)
                    fchat.showKeyboard();
            }

            if (lastMessage != null) {
                fchat.getMessageBox().requestFocus();
                fchat.hideKeyboard();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DialogContent content = null;
        Bundle bundle = null;

        // The dialog key and the from-contacts flag go to MainActivity in a static bundle instead
        // of outState; with no dialog content, null is passed.
        content = fchat.getDialogContent();
        if (content != null) {
            bundle = new Bundle();
            bundle.putString("DIALOG_ID", content.getDialogKey());
            bundle.putBoolean("START_FROM_CONTACTS", fchat.isCalledFromContacts());
        }

        MainActivity.setBundle(bundle);
        super.onSaveInstanceState(outState);
    }

    public void onClick(View v) {
        fchat.onClick(v);
    }

    public void updateTopPanel() {
        fchat.updateTopPanel();
    }

    public void updateBottomPanel() {
        fchat.updateBottomPanel();
    }

    public void setSmile(SmileExtendedItem se) {
        fchat.setSmile(se);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat, menu);
        return true;
    }

    /**
     * Each item's visibility is set from the dialog content, the chat contact and the transport
     * manager; later steps may overwrite earlier ones, so the order of the blocks matters.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        TransportManager tmanager = IMplusApp.getTransport();
        DialogContent dc = fchat.getDialogContent();
        cle = fchat.getContactOfChat();
        // With no contact or no dialog, only an XMPP-style conference gets its items adjusted; any
        // other case returns with the menu left as inflated.
        if (cle == null || dc == null) {
            if (dc != null && dc.isConference()) {
                if (TransportDescriptor.isServiceSupportXMPPConference(dc.getTransport())) {
                    menu.findItem(R.id.menuAttach).setVisible(false);
                    menu.findItem(R.id.menuHistory).setVisible(false);
                    menu.findItem(R.id.menuTemplates).setVisible(false);
                    menu.findItem(R.id.menuUserInfo).setVisible(false);
                    menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);

                    // Invite is shown only for a continuable conference that supports adding
                    // contacts, whose transport and login are connected and which has OTR off; a
                    // missing transport manager hides it.
                    if (TransportDescriptor.isServiceSupportAddContactsToConference(dc, dc.getTransport())
                            && dc.isContinueable()) {
                        if (tmanager != null) {
                            if (tmanager.isConnected(dc.getTransport(), dc.getLogin()) && !dc.isOTREnabled()) {
                                menu.findItem(R.id.menuInvite).setVisible(true);
                            } else {
                                menu.findItem(R.id.menuInvite).setVisible(false);
                            }
                        } else {
                            menu.findItem(R.id.menuInvite).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.menuInvite).setVisible(false);
                    }
                    return super.onPrepareOptionsMenu(menu);
                }
            }


            return super.onPrepareOptionsMenu(menu);
        }

        // From here on both the contact and the dialog content are known to be non-null.
        menu.findItem(R.id.menuRegistration).setVisible(false);
        boolean menuAttachment = true;
        boolean enableContactAdd = true;

        if (tmanager != null) {
            // The descriptor may be null; each check below treats null as allowing the feature,
            // for example a null descriptor keeps attach visible and allows adding contacts.
            TransportDescriptor td = tmanager.getDescriptor(dc.getTransport(), dc.getLogin());

            if (td != null && !td.isConnected()) {
                menu.findItem(R.id.menuAttach).setVisible(false);
                menuAttachment = false;
            } else {
                menu.findItem(R.id.menuAttach).setVisible(true);
            }

            // Adding contacts is allowed when there is no descriptor, when its transport id is
            // 'B', or when the descriptor reports support.
            enableContactAdd = td == null || td.getTrID() == 'B' || td.isSupportContactAdd();

            // Blocking is allowed unless a descriptor exists and either lacks blocking support or
            // the dialog is a conference; for example a one-on-one chat with a blocking-capable
            // descriptor gives true.
            boolean enableContactBlock = !(td != null && (!td.isSupportContactBlocking() || dc.isConference()));

            // Block and unblock are changed only for contacts that are not from the contact list,
            // and exactly one of the two becomes visible depending on the current block state.
            if (!cle.isFromCL() && enableContactBlock) {
                if (cle.isBlocked()) {
                    menu.findItem(R.id.chatMenuBlockContact).setVisible(false);
                    menu.findItem(R.id.chatMenuUnblockContact).setVisible(true);
                } else {
                    menu.findItem(R.id.chatMenuBlockContact).setVisible(true);
                    menu.findItem(R.id.chatMenuUnblockContact).setVisible(false);
                }
            }

            // All four OTR items start hidden so the branches below only need to turn on the ones
            // that apply.
            menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
            menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
            menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
            menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);

            // Conference and OTR items are changed only while the contact's transport and login
            // are connected; when they are not, the OTR items stay hidden.
            boolean isOpenTalkDialogActive = tmanager.isConnected(cle.getTransport(), cle.getLgn());
            if (isOpenTalkDialogActive) {
                if (dc.isConference()) {
                    if (dc.isContinueable()) {
                        menu.findItem(R.id.menuLeaveConference).setVisible(true);
                    } else {
                        menu.findItem(R.id.menuLeaveConference).setVisible(false);
                    }

                    // Destroy room needs a persistent room, an XMPP-conference transport and a
                    // dialog login equal to the descriptor login ignoring case.
                    if (dc.isPersistent()) {
                        if (td != null && TransportDescriptor.isServiceSupportXMPPConference(td.getTrID())
                                && StringUtils.equalsIgnoreCase(dc.getLogin(), td.getLogin())) {
                            menu.findItem(R.id.menuDestroyRoom).setVisible(true);
                        } else {
                            menu.findItem(R.id.menuDestroyRoom).setVisible(false);
                        }
                    } else {
                        menu.findItem(R.id.menuDestroyRoom).setVisible(false);
                    }

                    TransportDescriptor.isServiceSupportContinousConference(dc.getTransport());

                    menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(false);
                    menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(false);
                    menu.findItem(R.id.chatMenuFinishOTR).setVisible(false);
                    menu.findItem(R.id.chatMenuStartOTR).setVisible(false);
                } else {
                    menu.findItem(R.id.menuContextHide).setVisible(false);
                    menu.findItem(R.id.menuLeaveConference).setVisible(false);
                    menu.findItem(R.id.menuDestroyRoom).setVisible(false);

                    // OTR items show only after OTR has been bought: finish plus either
                    // deauthenticate or authenticate when OTR is on, otherwise start.
                    if (OTRManager.getInstance().isOTRPurchased()) {
                        if (fchat.getDialogContent().isOTREnabled()) {
                            menu.findItem(R.id.chatMenuFinishOTR).setVisible(true);

                            if (OTRManager.getInstance().isFingerprintAuthenticated(dc)) {
                                menu.findItem(R.id.chatMenuDeauthenticateContact).setVisible(true);
                            } else {
                                menu.findItem(R.id.chatMenuAuthenticateContact).setVisible(true);
                            }
                        } else {
                            menu.findItem(R.id.chatMenuStartOTR).setVisible(true);
                        }
                    }


                }
            }
        }

        BaseFragmentActivity.setBuyOTRMenuItemVisibility(menu);

        // Add-to-contacts is hidden when attachments were turned off for a disconnected transport,
        // when adding is not allowed, when the contact is already in the list, or in a conference.
        if (!menuAttachment || !enableContactAdd || cle.isFromCL() || dc.isConference()) {
            menu.findItem(R.id.menuAddToContacts).setVisible(false);
        } else {
            menu.findItem(R.id.menuAddToContacts).setVisible(true);
        }

        if (cle.getTransport() != 'K' || !dc.isConference() || !dc.isContinueable()) {
            menu.findItem(R.id.menuSetTopic).setVisible(false);
        } else {
            menu.findItem(R.id.menuSetTopic).setVisible(true);
        }

        // Sets attach visibility again from the device flag alone, replacing the connection-based
        // value set above; menuAttachment still keeps the connection result for add-to-contacts.
        menu.findItem(R.id.menuAttach).setVisible(!IMplusApp.isGoogleTV);

        if (dc.isConference()) {
            menu.findItem(R.id.menuUserInfo).setVisible(false);
            menu.findItem(R.id.menuParticipants).setVisible(true);
        } else {
            menu.findItem(R.id.menuUserInfo).setVisible(true);
            menu.findItem(R.id.menuParticipants).setVisible(false);
        }

        // Recomputed here from the contact's transport, so it replaces any invite visibility set
        // earlier; a null transport manager makes it false.
        boolean inviteContacts = !cle.isBlocked()
                && TransportDescriptor.isServiceSupportAddContactsToConference(dc,
                cle.getNativeTransport())
                && dc.isContinueable()
                && (tmanager != null && tmanager.isConnected(cle.getTransport(),
                cle.getLgn()) && !dc.isOTREnabled());

        if (inviteContacts) menu.findItem(R.id.menuInvite).setVisible(true);
        else menu.findItem(R.id.menuInvite).setVisible(false);

        if (cle.getTransport() == 'K' && !dc.isConference()) {

            menu.findItem(R.id.menuSkypeCall).setVisible(true);
        } else {
            menu.findItem(R.id.menuSkypeCall).setVisible(false);
        }

        if (!dc.isConference()) {
            menu.findItem(R.id.chatMenuCreateShortcut).setVisible(true);
        } else {
            menu.findItem(R.id.chatMenuCreateShortcut).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Without dialog content every item is reported as handled and nothing runs.
        DialogContent dc = fchat.getDialogContent();
        if (dc == null) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menuAttach:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuParticipants:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuCloseChat:
                closeChat(dc);
                return true;
            case R.id.menuUserInfo:
                fchat.hideKeyboard();
                IMplusActivity.showContactInfo(this, cle);
                return true;
            case R.id.menuAddToContacts:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuHistory:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuTemplates:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuRegistration:
                startActivity(new Intent(this, LicenceActivity.class));
                return true;
            case R.id.menuLeaveConference:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuContextHide:
                ChatsFragment.doHideConference(dc);
                closeActivity();
                return true;

            case R.id.menuDestroyRoom:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.menuInvite:
                Intent intent = new Intent(this, InviteUserActivity.class);
                intent.putExtra("DIALOG_ID", dc.getDialogKey());
                startActivity(intent);
                return true;
            case R.id.menuSetTopic:
                fchat.handleOptionsItemSelected(item);
                return true;

            case R.id.menuSkypeCall:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuCreateShortcut:

                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuBlockContact:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuUnblockContact:
                fchat.handleOptionsItemSelected(item);
                return true;

            case R.id.chatMenuStartOTR:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuFinishOTR:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuAuthenticateContact:
                fchat.handleOptionsItemSelected(item);
                return true;
            case R.id.chatMenuDeauthenticateContact:
                fchat.handleOptionsItemSelected(item);
                return true;
            // Opens the OTR purchase screen, then falls through to return false like unknown
            // items, so the event is not reported as handled.
            case R.id.menuBuyOTR:
                IAPShopActivity.showBuyItemScreen(this, ProductsCode.OTR);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed only to the fragment; the superclass method is not called.
        fchat.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // dialog 39 asks the user to answer an OTR SMP request
        if (id == 39) {
            ((SMPAnswerDialog) dialog).setType(fchat.getSMPDialogType(), fchat.getSMPDialogQuestion());
        } else {
            // Every dialog id other than 39 gets the default preparation.
            super.onPrepareDialog(id, dialog);
        }
    }


    @Override
    protected Dialog onCreateDialog(final int Id) {
        Logger.d("Show dialog " + Id + " in " + getClass().getSimpleName());
        // The fragment gets the first chance to build the dialog; a null result falls back to the
        // superclass.
        Dialog dlg = fchat.onCreateDialog(Id);

        return dlg == null ? super.onCreateDialog(Id) : dlg;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back is always consumed here: the draft is saved, an empty one-on-one dialog may be
        // closed, and the activity closes through closeActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK && fchat != null) {
            DialogContent dialogContent = fchat.getDialogContent();

            if (dialogContent != null) {
                EditText messageBox = fchat.getMessageBox();
                Hashtable<String, String> messageBuffer = fchat.getMessageBuffer();

                // The draft is stored under the dialog key, so the fragment can give it back when
                // the same dialog is opened again.
                if ((messageBox != null) && (messageBuffer != null) && (dialogContent.getDialogKey() != null)) {
                    Editable editable = messageBox.getText();
                    if (editable != null) {
                        messageBuffer.put(dialogContent.getDialogKey(), editable.toString());
                        ChatMessageAdapter messageAdapter = fchat.getMessageAdapter();

                        if (!dialogContent.isConference()) {
                            // A one-on-one chat with no messages and a blank or whitespace-only
                            // draft is closed in MessageManager, so an untouched dialog does not
                            // stay open.
                            if (messageAdapter != null && messageAdapter.isEmpty() && StringUtils.isEmpty(editable.toString().trim())) {
                                MessageManager messageManager = MessageManager.getInstance();
                                messageManager.closeDialog(dialogContent);
                            }
                        }

                    }
                }
            }

            closeActivity();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Closes chat
     *
     * @param dc DialogContent object connected with chat
     */
    private void closeChat(DialogContent dc) {
        // A conference with no continuous-conference support that is not persistent is closed
        // through the fragment and the activity stays open; other conferences are only hidden
        // before the activity closes.
        if (dc.isConference()) {
            if (!TransportDescriptor.isServiceSupportContinousConference(dc.getTransport()) && !dc.isPersistent()) {
                fchat.closeConference();
            } else {
                ChatsFragment.doHideConference(dc);
                closeActivity();
            }
        } else {
            // The fragment runs its own close handling before the activity closes.
            fchat.onCloseChatFragment();
            closeActivity();
        }
    }

    /**
     * Close the activity
     */
    private void closeActivity() {

        // The fragment is told about the user's close first, whichever branch follows.
        fchat.handleActionUserClosedChat();

        // With no MainActivity instance the launch activity is started on a new task, opened on
        // the contacts or chats tab depending on where the chat was started from; this branch does
        // not call finish.
        if (MainActivity.getInstance() == null) {
            Intent intent = new Intent(this, IMplusApp.getLaunchActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // handle contacts tab
            String launch_tab = fchat.isCalledFromContacts() ? "contacts"
                    : "chats_list";
            intent.putExtra("open_tab", launch_tab);

            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Callbacks from the connection-to-gate manager; starting and stopping the animation itself is
     * posted to the app handler.
     */
    private IConnectionToGate iConnectionToGate = new IConnectionToGate() {

        @Override
        public void startConnectionToGateAnimation() {
            // Starts the animation at most once while focused; without focus it only marks the
            // start as put off for onWindowFocusChanged.
            if (ChatFragmentActivity.this.isWindowOnFocus()) {
                if (!isConn2GateInit) {
                    isConn2GateInit = true;
                    IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IMplusApp.getConnectionToGateManager().startAnimation(ChatFragmentActivity.this);
                        }
                    });
                }
            } else {
                doConn2GateInFocus = true;
            }

        }

        @Override
        public void stopConnectionToGateAnimation() {
            // Both flags are reset so a later start request, focused or not, begins fresh.
            doConn2GateInFocus = false;
            isConn2GateInit = false;
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    IMplusApp.getConnectionToGateManager().stopAnimation(ChatFragmentActivity.this);
                }
            });
        }
    };

    /**
     * Shows the connection view and starts its progress only when the manager exists and reports
     * an animation in progress.
     */
    private void processConnectionToGate() {
        ConnectionToGateManager connToGMng = IMplusApp.getConnectionToGateManager();
        if (connToGMng != null) {
            if (connToGMng.isAnimation()) {
                connToGMng.showConnectionTogateView(this);
                connToGMng.startConnectionToGateProgress();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            // When the explicit component has the short class name
            // ".HtcLinkifyDispatcherActivity", the component is cleared so the intent resolves by
            // its action and data.
            if (intent.getComponent() != null
                    && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName()))
                intent.setComponent(null);
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity matches, the same intent is shown in a system chooser with no
            // title.
            super.startActivity(Intent.createChooser(intent, null));
        }
    }

}
