/*
 * Shows and manages the single Beep account on the device. onCreate picks a phone or tablet layout
 * and fills the account number, last contact-list sync time and save-history checkbox from the
 * first 'B' transport descriptor. It also wires buttons that resend the device contact list or
 * unregister the account. Long operations are marked by storing WAITFORSYNC or WAITDEREG in
 * mCurrentDialogOnScreen and showing one shared progress dialog, and that id and any visible sync
 * error are carried through the saved-state bundle. A net listener registered between onStart and
 * onStop closes the spinner when a 'B' contact list finishes arriving. Other code reaches the
 * screen through the static last instance to report errors or to finish it after unregistration.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BeepInfoActivity extends BaseFragmentActivity {

    /**
     * Dialog ids kept in mCurrentDialogOnScreen; -1 means no progress dialog is pending.
     */
    private static final int WAITDEREG = 6;
    private static final int WAITFORSYNC = 7;

    private static final int MENU_DEACTIVATE_ACCOUNT = 0;
    private static final int MENU_CLEAR_HISTORY = 1;

    private TextView errorFieldSync;
    private TextView currentNumber;
    private SafeProgressDialog mSpinner;
    /**
     * Set at the end of every onCreate, so it refers to the most recently created screen, which
     * may already be finishing.
     */
    private static BeepInfoActivity lastVisualInstance = null;

    /**
     * Keep their defaults '?' and null until a Beep descriptor is found; the menu, clear-history
     * and save-history handlers look up the descriptor by this pair.
     */
    protected char tr = '?';
    protected String accname = null;
    private int mCurrentDialogOnScreen;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);
        // Reset before the saved bundle, if any, restores a pending dialog id further down.
        mCurrentDialogOnScreen = -1;

        mSpinner = new SafeProgressDialog(this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Cancelling the spinner during unregistration closes the most recently created instance
        // of this screen; any cancel clears the pending dialog id.
        mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                if (mCurrentDialogOnScreen == WAITDEREG) {
                    getLastVisualInstance().finish();
                }
                mCurrentDialogOnScreen = -1;
            }
        });

        // The tablet layout is a generic transport configuration layout: the Beep section is
        // inflated from its stub, and the avatar, inner settings and save buttons are hidden.
        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.tablet_transport_config_layout);
            ViewStub beepNumberLayout = (ViewStub) findViewById(R.id.beep_conf_view_stub);
            if (beepNumberLayout != null) {
                beepNumberLayout.inflate();
            }
            findViewById(R.id.accountAvatarLayout).setVisibility(View.GONE);
            findViewById(R.id.transport_inner_container).setVisibility(View.GONE);
            findViewById(R.id.tr_save_btn).setVisibility(View.GONE);
            findViewById(R.id.tr_save_and_connect_btn).setVisibility(View.GONE);
        } else {
            setContentView(R.layout.ver5_beep_configuration);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string._configuring,
                getString(de.evrizo.R.string.service_detailed_name_beep)));

        setSupportActionBar(toolbar);

        errorFieldSync = (TextView) findViewById(R.id.errorsync);
        currentNumber = (TextView) findViewById(R.id.currentnumber);

        TextView customtitle = (TextView) findViewById(R.id.customtitle);
        customtitle.setText(getString(de.evrizo.R.string.beep_account_info));
        // Only the edit section of the account settings area stays visible.
        findViewById(R.id.account_settings_main_layout).setVisibility(View.GONE);
        findViewById(R.id.account_settings_verify_layout).setVisibility(View.GONE);
        findViewById(R.id.account_settings_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.account_settings_info).setVisibility(View.GONE);

        TextView infoText = (TextView) findViewById(R.id.wizard3synccontactsinfo);
        // The underline marks the text as clickable; clickHandler opens a help page for this view
        // id.
        SpannableString ss2 =  new SpannableString(getString(de.evrizo.R.string.beep_sync_contacts_info));
        ss2.setSpan(new UnderlineSpan(), 0, ss2.length(), 0);
        infoText.setText(ss2);

        final BeepInfoActivity act = this;
        findViewById(R.id.buttonSyncBeepCL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.d("Resending Beep CL from device");

                // Works only with a connected 'B' transport and sends the login of its first
                // descriptor. The spinner stays until netListener sees the contact list end or
                // setError reports a failure, and the last-sync text is reread right after
                // sending.
                if (IMplusApp.getTransport().isConnected('B')) {
                    createDialog(WAITFORSYNC);
                    String accId = IMplusApp.getTransport().getDescriptorsForTransport('B').firstElement().getLogin();
                    IMplusApp.getTransport().sendBeepContactList(accId, false, "BeepInfoActivity");
                    fillLastSyncField();
                } else {
                    Logger.d("Connected BEEP transport not found.");
                }
            }
        });

        findViewById(R.id.buttonDeactivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.d("Remove Beep from device");
                deactivateBeepAccount();
            }

        });

        infoText = (TextView) findViewById(R.id.wizard3HiddenUsersInfo);
        ss2 =  new SpannableString(getString(de.evrizo.R.string.beep_show_hidden_info));
        ss2.setSpan(new UnderlineSpan(), 0, ss2.length(), 0);
        infoText.setText(ss2);

        CheckBox showHiddenContacts = (CheckBox) findViewById(R.id.checkBoxShowHidden);
        // The checkbox mirrors a global setting and writes every change back at once.
        showHiddenContacts.setChecked(SettingsManager.getShowHiddenDeviceCLGroups());

        showHiddenContacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                SettingsManager.setShowHiddenDeviceCLGroups(isChecked);
            }
        });
        findViewById(R.id.buttonViewHidden).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                BeepHiddenDeviceContactsActivity.show(act);
            }
        });

        // Stays null when no Beep account exists; the number, history and clear-history controls
        // then keep their layout defaults, and tr and accname keep theirs.
        TransportDescriptor tdBeep = null;

        if (IMplusApp.getTransport().isBeepAccountExist()) {
            tdBeep = IMplusApp.getTransport().getDescriptorsForTransport('B').firstElement();
        }

        if (tdBeep != null) {
            tr = tdBeep.getTrID();
            accname = tdBeep.getLogin();

            fillCurrentNumber(tdBeep.getLogin());

            if (IMplusApp.isTabletUI()) {
                final Button btnClearHistory = (Button) findViewById(R.id.tr_clear_history_btn);
                btnClearHistory.setVisibility(View.VISIBLE);
                btnClearHistory.getBackground().setColorFilter(getResources().getColor(R.color.clear_history_btn),
                                                               PorterDuff.Mode.MULTIPLY);

                btnClearHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        SkypeConfigurationActivity.clearHistory(BeepInfoActivity.this, tr, accname);
                    }
                });
            }

            final CheckBox saveHistory = (CheckBox) findViewById(R.id.save_history_info);
            // The initial state comes from the descriptor's boolean "savehistory" parameter.
            saveHistory.setChecked(tdBeep.getBool("savehistory"));

            saveHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                    // The new state is persisted first and then sent as the history feature flag
                    // for this account; the explanatory note is shown only when history is
                    // switched on.
                    saveTransportSettings();
                    IMplusApp.getTransport().sendFeaturesForHistory(isChecked, tr, accname);

                    if (isChecked) {
                        // show info dialog
                        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(BeepInfoActivity.this, "Save history dialog");
                        builder.setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.chat_history_note_for_user));
                        builder.setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                UIUtils.safeDialogCancel(dialog);
                            }
                        });
                        builder.show();
                    }
                }

                // Copies every descriptor parameter into ContentValues, with "savehistory" set to
                // the checkbox state. When TransportSettings reports a successful add or update,
                // the transport is added again with the same parameters.
                // AccountsFragment.reInvalide is set in either case.
                private void saveTransportSettings() {
                    final TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, accname);
                    final Hashtable<String, String> params = td.getParams();
                    params.put("savehistory", String.valueOf(saveHistory.isChecked()));
                    final ContentValues cv = new ContentValues();

                    for (final Enumeration<String> e = params.keys(); e.hasMoreElements(); ) {
                        final String key = e.nextElement();
                        final String value = params.get(key);
                        Logger.i("Put:: key: " + key +";value: " + value );
                        cv.put(key, value);
                    }
                    if (TransportSettings.getInstance().addOrUpdateAccount(cv, null)) {
                        IMplusApp.getTransport().addNewTransport(params);
                    }
                    AccountsFragment.reInvalide = true;
                }
            });

            // Only the checkbox and its comment are hidden; the listener above stays attached.
            if (SettingsManager.isHistoryServiceDisabled()) {
                saveHistory.setVisibility(View.GONE);
                findViewById(R.id.save_history_comment_info).setVisibility(View.GONE);
            }
        }

        fillLastSyncField();

        // Restores the pending dialog id and the sync error that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            mCurrentDialogOnScreen = savedInstanceState.getInt("activedialog");
            setSyncError(savedInstanceState.getString("errsync"));
        }
        // A restored WAITFORSYNC (7) or WAITDEREG (6) reopens its spinner. For -1, createDialog
        // only stores the id, because no switch case matches.
        if (mCurrentDialogOnScreen != 0) {
            createDialog(mCurrentDialogOnScreen);
        }
        lastVisualInstance = this;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
        if (IMplusApp.isTabletUI()) {
            return false;
        }

        final TransportDescriptor td = IMplusApp.getTransport().getDescriptor(tr, accname);

        if (td != null) {
            menu.add(0, MENU_DEACTIVATE_ACCOUNT, 0, de.evrizo.R.string.beep_deactivate_account).setIcon(R.drawable.remove_btn);
            menu.add(0, MENU_CLEAR_HISTORY, 0, de.evrizo.R.string.clear_history).setIcon(R.drawable.clear_history_btn);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case MENU_DEACTIVATE_ACCOUNT:
                deactivateBeepAccount();
                return true;
            case MENU_CLEAR_HISTORY:
                SkypeConfigurationActivity.clearHistory(this, tr, accname);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog id and any displayed sync error are saved.
        outState.putInt("activedialog", mCurrentDialogOnScreen);
        if (errorFieldSync.getVisibility() == View.VISIBLE) {
            outState.putString("errsync", errorFieldSync.getText().toString());
        }
    }

    private void fillCurrentNumber(final String number) {
        currentNumber.setText(number);
    }

    /**
     * Chooses the phone or tablet template, then fills it with the stored sync time as the
     * locale's long date, a comma and the time. A stored value of 0 or less shows "-" instead.
     */
    private void fillLastSyncField() {
        int stringId = de.evrizo.R.string.beep_last_sync_account;
        if (IMplusApp.isTabletUI()) {
            stringId = de.evrizo.R.string.beep_last_sync_account_tablet;
        }

        final TextView lastsync = (TextView) findViewById(R.id.lastsync);
        final long lastBeepSyncCL = SettingsManager.getLastBeepSyncCL();

        Logger.d("getLastBeepSyncCL = " + lastBeepSyncCL);

        CharSequence beepDate = "-";
        if (lastBeepSyncCL > 0) {
            final DateFormat sdf = android.text.format.DateFormat.getLongDateFormat(this.getApplicationContext());
            final DateFormat stf = android.text.format.DateFormat.getTimeFormat(this.getApplicationContext());
            String beepDateText = sdf.format(lastBeepSyncCL);
            final String beepTime = stf.format(lastBeepSyncCL);
            beepDateText += ", ";
            beepDate = beepDateText + beepTime;
        }
        lastsync.setText(getString(stringId, beepDate));
    }

    /**
     * Records the id before showing anything, so the cancel listener, unregisterBeepAccount and
     * the saved state can check which operation is pending. Ids other than the two known ones are
     * only recorded.
     */
    protected void createDialog(final int id) {

        mCurrentDialogOnScreen = id;
        switch (id) {
            case WAITFORSYNC:
                String title = getString(de.evrizo.R.string.beep_sync_contacts_progress);
                showProgressBar(title);
                break;
            case WAITDEREG:
                title = getString(de.evrizo.R.string.beep_deactivating_progress);
                showProgressBar(title);
                break;
        }
    }

    /**
     * Acts on the first 'B' descriptor and returns with a log entry when there is none. Confirming
     * cancels the error notification for that login, hides the Beep panel setting, shows the
     * WAITDEREG spinner and requests unregistration. Completion arrives later through
     * unregisterBeepAccount.
     */
    private void deactivateBeepAccount() {
        final Vector<TransportDescriptor> trList = IMplusApp.getTransport().getDescriptorsForTransport('B');
        if (trList.size() < 1) {
            Logger.d("Ignoring call for deactivate BEEP because trList is empty");
            return;
        }
        final TransportDescriptor tdBeep = trList.firstElement();
        final String login = tdBeep.getLogin();

        SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder (this, "Delete account");
        builder.setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.beep_delete_account_confirmation));
        builder.setPositiveButton(de.evrizo.R.string.beep_delete_account_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                Informer.getInformer().cancelErrorNotif(4370, "B", login);
                SettingsManager.setHideBeepPanel(true);
                createDialog(WAITDEREG);
                IMplusApp.getTransport().unregBeepAccount('B', login);
            }
        }).setNegativeButton(de.evrizo.R.string.beep_delete_account_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                UIUtils.safeDialogCancel(dialog);
            }
        }).show();
    }

    /**
     * Opens the help page that matches the clicked info text; other view ids are ignored.
     */
    public void clickHandler(final View v) {
        switch (v.getId()) {
            case R.id.wizard3HiddenUsersInfo:
                IMplusActivity.openURL("http://www.company.example/en/faq/beep/#androidcontactsmissing", this);
                break;
            case R.id.wizard3synccontactsinfo:
                IMplusActivity.openURL("http://www.company.example/en/faq/beep/#whatssync", this);
                break;
        }
    }

    /**
     * Stops listening for contact-list events, forgets any pending dialog and closes the spinner,
     * so an operation started before onStop no longer finishes the screen when its result arrives.
     */
    @Override
    protected void onStop() {
        super.onStop();
        IMplusApp.getTransport().removeNetListener(netListener);
        mCurrentDialogOnScreen = -1;
        dismissProgressBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMplusApp.getTransport().addNetListener(netListener);
    }

    /**
     * Reuses the single progress dialog with a new message. It is skipped while finishing, and
     * exceptions from showing it are swallowed.
     */
    private void showProgressBar(final String loadMsg) {
        try {
            if (!isFinishing()) {
                mSpinner.setMessage(loadMsg);
                mSpinner.show();
            }
        } catch (final Exception e) {
        }
    }

    private void dismissProgressBar() {
        try {
            UIUtils.safeDialogCancel(mSpinner);
        } catch (final Exception e) {
        }
    }

    /**
     * Posts to IMplusApp.mHandler so the view changes run on that handler's thread. A null or
     * empty message leaves the error field unchanged, but the spinner is still closed and the
     * pending id cleared.
     */
    public void setError(final String s) {

        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                setSyncError(s);
                mCurrentDialogOnScreen = -1;
                dismissProgressBar();
            }
        });
    }

    /**
     * Only shows the field for non-empty text; nothing here hides it again.
     */
    private void setSyncError(final String s) {
        if (StringUtils.isNotEmpty(s)) {
            errorFieldSync.setVisibility(View.VISIBLE);
            errorFieldSync.setText(s);
        }
    }

    /**
     * Receives contact-list end events for every transport but reacts only to 'B'. It closes the
     * spinner without resetting mCurrentDialogOnScreen.
     */
    private final NetListener netListener = new NetListener()
    {
        @Override
        public void contactListElementEndReceived(final TransportDescriptor td) {
            Logger.d("Beep contacts received.");
            if (td.getTrID() == 'B') {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar();
                    }
                });
            }
        }
    };

    /**
     * Does something only while WAITDEREG is pending, so calls made without a running
     * deregistration are ignored. Otherwise it closes the spinner, flags the accounts list for
     * refresh and finishes the screen.
     */
    public void unregisterBeepAccount() {
        if (mCurrentDialogOnScreen == WAITDEREG) {
            dismissProgressBar();
            mCurrentDialogOnScreen = -1;
            AccountsFragment.reInvalide = true;
            finish();
        }
    }

    public static BeepInfoActivity getLastVisualInstance() {
        return lastVisualInstance;
    }

    /**
     * True only when an instance has been created and that last instance reports itself active.
     */
    public static boolean isDisplayed() {
        return (lastVisualInstance != null && lastVisualInstance.isActive());
    }
}
