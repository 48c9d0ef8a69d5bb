/*
 * Drives the screen that edits one VK chat account and starts its browser-style OAuth login.
 * onCreate reads the account identifiers from the launching intent. configureActivityLayout then
 * builds the views and loads the existing TransportDescriptor, if any, into them through
 * setGeneralSettings. The VK login button opens VKOauth2Activity. Its result updates the
 * identifiers and rebuilds the layout. Saving goes through saveAccount, which validates, persists
 * and registers the account before the activity finishes. Avatar refreshes arrive through
 * netListener, which is registered only between onResume and onPause.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elvaza.kate.api.Auth;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.impluslite.R;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The activity for configuring VK accounts
 *
 */
public class VkConfigurationActivity extends IMplusActivity {

    /**
     * Static, so it is shared by every instance of this activity. Each extra read in onCreate is
     * recorded here under its extra name. saveAccount clears it on every call, whether or not the
     * save succeeded.
     */
    private final static Hashtable<String, String> propertySource = new Hashtable<String, String>();
    /**
     * Transport id character. It stays '?' when the launching intent has no extras, and is set to
     * '4' after a successful OAuth result.
     */
    private char tr = '?';
    /**
     * accname identifies the stored account. After a successful save it becomes the entered login,
     * so later saves and clearHistory use the new name.
     */
    private String trname = null, accname = null;
    private String lgnToConfigure = null;
    /**
     * Starts as the "istrconnected" extra. configureActivityLayout can only turn it on, when the
     * descriptor reports connected or in progress. It hides the save-and-connect button and menu
     * item.
     */
    private boolean isAccauntConnected;
    /**
     * Character encoding chosen from the device language in setGeneralSettings. It is passed to
     * the OAuth activity and stored with the account.
     */
    private String encStr;
    private ImageView avatar = null;
    private AutoCompleteTextView loginbox = null;
    private EditText screenbox = null;
    private CheckBox autoconnectbox = null;
    private CheckBox historyBox = null;
    private Toast shownToast;
    private Button vkButton = null;

    /**
     * Network listener
     */
    private NetListener netListener = new NetListener() {
        // The transport and screen arguments are ignored, so any avatar update refreshes this
        // screen's avatar. The refresh is posted to IMplusApp.mHandler, so the ImageView is
        // touched on that handler's thread rather than the caller's.
        public void transportAvatarUpdated(char tr, String screen) {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    updateAvatar();
                }
            });
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the theme here, before configureActivityLayout calls setContentView, lets the
        // inflated views pick it up. The "trtoconfigure" extra must be present and non-empty,
        // since its first character becomes tr.
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null) {
            tr = getPropertyFromExtras(extras, "trtoconfigure").charAt(0);
            accname = getPropertyFromExtras(extras, "accnametoconfigure");
            trname = getPropertyFromExtras(extras, "trnametoconfigure");
            lgnToConfigure = getPropertyFromExtras(extras, "lgntoconfigure");
            isAccauntConnected = getBoolPropertyFromExtrasextras(extras, "istrconnected");
        }

        configureActivityLayout();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so avatar callbacks only reach a
        // visible activity.
        IMplusApp.getTransport().addNetListener(netListener);
        updateAvatar();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    /**
     * Configure the activity layout: define layouts and buttons
     * OnClickListeners
     */
    private void configureActivityLayout() {
        // Called from onCreate and again after a successful OAuth result. Each call re-inflates
        // the layout and reassigns every view field, so listeners are attached again to the new
        // views.
        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.ver6_vk_tablet_config_layout);
        } else {
            setContentView(R.layout.ver6_vk_config_layout);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string._configuring, trname));
        setSupportActionBar(toolbar);

        avatar = (ImageView) findViewById(R.id.accountAvatar);
        loginbox = (AutoCompleteTextView) findViewById(R.id.loginbox);
        // The login box stays hidden in every case, but it still carries the login. updateAvatar
        // and saveAccount read it.
        loginbox.setVisibility(View.GONE);
        findViewById(R.id.accountLoginDescription).setVisibility(View.GONE);
        if (StringUtils.isNotEmpty(lgnToConfigure)) {
            loginbox.setText(lgnToConfigure);
        }
        // don't show login label in tablet UI
        if (IMplusApp.isTabletUI()) {
            findViewById(R.id.login_label).setVisibility(View.GONE);
        }
        screenbox = (EditText) findViewById(R.id.screenbox);
        autoconnectbox = (CheckBox) findViewById(R.id.autoconnectbox);
        historyBox = (CheckBox) findViewById(R.id.save_history);
        TransportDescriptor trd = IMplusApp.getTransport().getDescriptor(tr, accname);
        LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.accountAvatarLayout);
        TextView tapAvatarField = (TextView) findViewById(R.id.tap_avatar_field);
        // A null descriptor means the account does not exist yet, so there is no avatar to show or
        // manage.
        if (trd == null) {
            tapAvatarField.setVisibility(View.GONE);
            avatarLayout.setVisibility(View.GONE);
        } else {
            if (getWindow() != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            // configure avatar button
            if (SettingsManager.isCompactModeDisabled()) {
                LinearLayout avatarHitZone = (LinearLayout) findViewById(R.id.accountAvatarHitZone);
                if (avatarHitZone != null) {
                    // The avatar context menu is offered only when compact mode is disabled and
                    // the transport supports avatar management. A tap on the hit zone opens the
                    // same menu as a long press.
                    if (trd.isSupportAvatarManage()) {
                        registerForContextMenu(avatarHitZone);
                        avatarHitZone.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                v.showContextMenu();
                            }
                        });
                    }
                }
            } else {
                tapAvatarField.setVisibility(View.GONE);
            }
        }

        // check if account actually connected (or at least trying to do it)
        if (trd != null) {
            if (trd.isConnectedORInProgress()) {
                isAccauntConnected = true;
            }
        }

        vkButton = (Button) findViewById(R.id.vk_login_button);
        // The extras carry the current form state and encStr into the OAuth activity. Request code
        // 21 is the one onActivityResult checks.
        vkButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent vkIntent = new Intent(VkConfigurationActivity.this, VKOauth2Activity.class);
                    vkIntent.putExtra("oauth_url", makeAuthRequest());
                    vkIntent.putExtra("screenname", screenbox.getText().toString().trim());
                    vkIntent.putExtra("autoconnect", autoconnectbox.isChecked());
                    vkIntent.putExtra("history", historyBox.isChecked());
                    vkIntent.putExtra("encoding", encStr);

                    startActivityForResult(vkIntent, 21);
                } catch (Exception e) {
                    Logger.d("Google login exception", e);
                }

            }
        });

        if (SettingsManager.isHistoryServiceDisabled()) {
            historyBox.setVisibility(View.GONE);
            View save_history_comment = findViewById(R.id.save_history_comment);
            save_history_comment.setVisibility(View.GONE);
        }

        // Must run after vkButton is assigned, because setGeneralSettings changes its visibility.
        setGeneralSettings(trd);

        // Attached after setGeneralSettings has already set the checkbox state, so loading a saved
        // "true" does not pop up the note dialog. Only a user check shows it.
        historyBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    new SafeAlertDialog.Builder(VkConfigurationActivity.this, "Save history dialog")
                            .setMessage(IMplusApp.getInstance().getResources()
                                    .getString(de.evrizo.R.string.chat_history_note_for_user))
                            .setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    UIUtils.safeDialogCancel(dialog);
                                }
                            }).show();
                }
            }
        });

        // attach save button listener
        ((Button) findViewById(R.id.tr_save_btn)).setOnClickListener(new
                                                                             OnClickListener() {
                                                                                 public void onClick(View v) {
                                                                                     save(BUTTON_TYPE_SAVE_ONLY);
                                                                                 }
                                                                             }
        );

        // attach save and connect button listener
        Button saveandconnect = (Button) findViewById(R.id.tr_save_and_connect_btn);
        saveandconnect.setOnClickListener(new OnClickListener() {
                                              public void onClick(View v) {
                                                  save(BUTTON_TYPE_SAVE_AND_CONNECT);
                                              }
                                          }
        );
        if (isAccauntConnected) {
            saveandconnect.setVisibility(View.GONE);
        } else {
            saveandconnect.setVisibility(View.VISIBLE);
        }
        // change button position depending on account connection state if we display UI for phones
        Button clearHistory;
        // On phones with a disconnected account, the layout has a separate clear-history button in
        // another position. Tablets and connected accounts use the regular one. Either view may be
        // absent, hence the null check below.
        if (!isAccauntConnected && !IMplusApp.isTabletUI()) {
            clearHistory = (Button) findViewById(R.id.tr_clear_history_disconnected_state_btn);
        } else {
            clearHistory = (Button) findViewById(R.id.tr_clear_history_btn);
        }

        if (clearHistory != null) {
            // we show this button only for existing accounts
            if (trd != null) {
                clearHistory.setVisibility(View.VISIBLE);
                Drawable background = clearHistory.getBackground();
                // MULTIPLY tints the button's existing background with the clear_history_btn
                // colour instead of replacing it.
                background.setColorFilter(getResources().getColor(R.color.clear_history_btn), PorterDuff.Mode.MULTIPLY);
                clearHistory.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        VkConfigurationActivity.clearHistory(VkConfigurationActivity.this, tr, accname);
                    }
                });
            } else {
                clearHistory.setVisibility(View.GONE);
            }
        }
        if (trd != null) {
            // if this transport does not support avatar manage then we
            // show the account user name instead of the avatar hint.
            if (!trd.isSupportAvatarManage()) {
                findViewById(R.id.account_user_name).setVisibility(View.VISIBLE);
                findViewById(R.id.tap_avatar_field).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update account avatar
     */
    private void updateAvatar() {
        // The avatar is looked up by the login box text plus tr, so it reflects whatever login the
        // form currently holds.
        if (avatar != null) {
            String login = loginbox.getText().toString().trim();
            Drawable drawable = AvatarManager.getAvatarForAccount(login, tr);
            avatar.setImageDrawable(drawable);
        }
    }

    /**
     * Set account settings
     */
    private void setGeneralSettings(TransportDescriptor trd) {
        // A null descriptor leaves the text fields as they are and applies new-account defaults:
        // auto-connect on, history off.
        String login = trd == null ? null : trd.getLogin();
        if (login != null) {
            loginbox.setText(login);
        }
        String screen = trd == null ? null : trd.getScreen();
        if (screen != null) {
            screenbox.setText(screen);
        }
        // For OAuth accounts the login button is shown only while no access token is stored for
        // that login. An empty or missing token puts the button back.
        if (trd != null && trd.isOauthAccount()) {
            loginbox.setVisibility(View.GONE);
            String oauthToken = SettingsManager.getAccesToken("vk_accestoken", trd.getLogin());
            if (StringUtils.isNotEmpty(oauthToken)) {
                vkButton.setVisibility(View.GONE);
                findViewById(R.id.vk_login_button_comment).setVisibility(View.GONE);
            } else {
                vkButton.setVisibility(View.VISIBLE);
                findViewById(R.id.vk_login_button_comment).setVisibility(View.VISIBLE);
            }
        }
        // A connected non-OAuth account needs no login button either.
        if (trd != null && !trd.isOauthAccount() && trd.isConnected()) {
            vkButton.setVisibility(View.GONE);
            findViewById(R.id.vk_login_button_comment).setVisibility(View.GONE);
        }
        boolean isAutoConnect = trd == null ? true : trd.getBool("autoconn");
        autoconnectbox.setChecked(isAutoConnect);

        boolean useHistory = trd == null ? false : trd.getBool("savehistory");
        historyBox.setChecked(useHistory);

        String langIso = Locale.getDefault().getLanguage();

        // The encoding is chosen by the language code. For example, "uk" gives Cp1251, "cs" gives
        // Cp1250, and "de" or any other unlisted language keeps Cp1252.
        encStr = "Cp1252";
        if (langIso.equals("ru") || langIso.equals("uk") || langIso.equals("be")) {
            encStr = "Cp1251";
        }
        if (langIso.equals("cs")) {
            encStr = "Cp1250";
        }
    }

    /**
     * @return the property for id from the extras
     */
    private String getPropertyFromExtras(Bundle extras, String id) {
        // Returns null when the extra is missing, and only non-null values are recorded.
        String str = extras.getString(id);
        if (str != null) {
            propertySource.put(id, str);
        }
        return str;
    }

    /**
     * @return the boolean property for id from the extras
     */
    public static boolean getBoolPropertyFromExtrasextras(Bundle extras, String id) {
        // Bundle.getBoolean returns false for a missing key, so an absent "istrconnected" means
        // not connected. That false is recorded too.
        boolean value = extras.getBoolean(id);
        propertySource.put(id, value ? "true" : "false");
        return value;
    }

    /**
     * These two values also serve as the options-menu item ids, next to the literal id 2 used for
     * clear history.
     */
    private static final int BUTTON_TYPE_SAVE_ONLY = 0, BUTTON_TYPE_SAVE_AND_CONNECT = 1;

    /**
     * Any other button type does nothing.
     */
    private void save(int buttonType) {
        // save settings & set result
        switch (buttonType) {
            case BUTTON_TYPE_SAVE_ONLY:
                saveOnly();
                break;
            case BUTTON_TYPE_SAVE_AND_CONNECT:
                saveAndConnect();
                break;
        }
    }

    private void saveOnly() {
        // On failure the activity stays open with the form intact. A duplicate login also shows a
        // toast from saveAccount.
        if (saveAccount()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void saveAndConnect() {
        if (saveAccount()) {
            setResult(RESULT_OK);
            Map<String, String> map = new HashMap<String, String>();
            map.put("source", getClass().getSimpleName());
            map.put("tr", String.valueOf(tr));
            // startConnecting uses accname, which saveAccount has just set to the saved login.
            // Connecting after the save therefore targets the renamed account.
            IMplusApp.getTransport().startConnecting(tr, accname);
            finish();
        }
    }

    /**
     * Function implements the save action
     *
     * @return true if the account was saved
     */
    @SuppressWarnings("unchecked")
    private boolean saveAccount() {
        // The login is compared with accname to detect a rename. For a new account oldTDes is
        // null, so the duplicate check always runs.
        String login = loginbox.getText().toString().trim(),
                screen = screenbox.getText().toString().trim();

        TransportDescriptor oldTDes = IMplusApp.getTransport().getDescriptor(tr, accname);

        // Disconnect if transport is connected and account name and login are changed.
        if (oldTDes != null && !StringUtils.equals(accname, login) && oldTDes.getState() != 0) {
            // A state of 0 is treated as not active. Any other state with a changed login
            // disconnects the old login before its descriptor is replaced.
            IMplusApp.getTransport().disconnect(oldTDes.getTrID(), oldTDes.getLogin());
        }

        // Check for duplicated accounts(by account name, not login)!
        if (oldTDes == null || !StringUtils.equals(accname, login)) {
            // Runs for new and renamed accounts alike. If the target login already exists under
            // this transport, nothing is saved and false is returned.
            if (IMplusApp.getTransport().hasAccount(tr, login)) {
                shownToast = Informer.showNormalToast(this, shownToast, getString(de.evrizo.R.string.duplicate_account), Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0);
                return false;
            }

            if (oldTDes != null) {
                // remove old transport descriptor if it is available
                if (TransportSettings.deleteAccount(tr, accname)) {
                    IMplusApp.getTransport().removeTransport(tr, accname);
                }
            }
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tr", String.valueOf(tr));
        params.put("login", login);
        params.put("screen", screen);
        // The password is always stored empty, because VK access comes from the OAuth token.
        // isoauth is carried over from the old descriptor and is false for a new account.
        params.put("password", "");
        params.put("autoconn", String.valueOf(autoconnectbox.isChecked()));
        params.put("encoding", encStr);
        params.put("savehistory", String.valueOf(historyBox.isChecked()));
        params.put("isoauth", String.valueOf(oldTDes != null && oldTDes.isOauthAccount() ? true : false));
        boolean savedSuccessfully = false;
        // DB
        ContentValues values = new ContentValues();
        // Copies every parameter into ContentValues under the same keys for addOrUpdateAccount.
        for (Enumeration<String> pnum = params.keys(); pnum.hasMoreElements(); ) {
            String pid = pnum.nextElement();
            String pval = params.get(pid);
            values.put(pid, pval);
        }
        savedSuccessfully = TransportSettings.getInstance().addOrUpdateAccount(values, null);
        if (savedSuccessfully) {
            // check if we are in connected state
            boolean isConnected = IMplusApp.getTransport().isConnected(tr, login);
            // if changed screen name in online - update cl
            if (isConnected) {
                // Only a connected account needs its contact-list grouping or server-side settings
                // refreshed right away.
                updateCLGroupName(oldTDes, screen);
                // inform user if some of transport params have been changed and he should reconnect
                // acocunt to apply settings.
                if (oldTDes != null) {
                    // Only the keys listed in TransportSettings.nextConnectionParameters are
                    // compared. For example, if one of them is "true" in the old params and
                    // "false" in the new ones, the comparison returns false and the reconnect
                    // toast is shown.
                    boolean paramsChanged = !compareTransportParams(oldTDes.getParams(), params,
                            TransportSettings.nextConnectionParameters);
                    if (paramsChanged) {
                        shownToast = Informer.showNormalToast(this, shownToast,
                                getString(de.evrizo.R.string.upply_account_chages_notification), Toast.LENGTH_LONG,
                                Gravity.BOTTOM, 0, 0);

                    }
                    // submit new use history setting
                    if (oldTDes != null) {
                        IMplusApp.getTransport().sendFeaturesForHistory(historyBox.isChecked(), tr, login);
                    }
                }
            }
            // The transport is registered from the same params that were persisted, under the new
            // login. That is why accname follows it.
            IMplusApp.getTransport().addNewTransport(params);
            accname = login;
        }
        // Runs even when the save failed, so the accounts list is flagged for a refresh either
        // way.
        AccountsFragment.reInvalide = true;
        propertySource.clear();
        return savedSuccessfully;
    }

    /**
     * Update the contact list groups if the account name has changed
     */
    private void updateCLGroupName(TransportDescriptor oldTDes, String newScreenName) {
        // update clgroup adapter if sorting by account type is set and if
        // account screen name or login is changed.
        int contactsSortingStyle = SettingsManager.getContactsSortingStyle();
        // Only sorting style 2 is handled. An empty new screen name falls back to the descriptor's
        // name without its screen part. The adapter is rebuilt only when the resulting name is
        // non-empty, differs from the current one, and a contact list with an adapter exists.
        if (contactsSortingStyle == 2) {
            if (oldTDes != null) {
                String oldName = oldTDes.getTransportDescriptorName();
                String newName = null;
                if (StringUtils.isEmpty(newScreenName)) {
                    newName = oldTDes.getTDNameExcludeScreenName();
                } else {
                    newName = newScreenName;
                }
                if (StringUtils.isNotEmpty(newName) && !StringUtils.equals(oldName, newName)
                        && IMplusApp.getContactList() != null && IMplusApp.getContactList().getContactListAdapter() != null) {
                    IMplusApp.getContactList().getContactListAdapter().initAdapter();
                }
            }
        }
    }

    /**
     * Compare the parameters values of 2 hashtables of parameters.
     *
     * @param oldParams    - old params.
     * @param newParams    - new params.
     * @param paramsToTest - set of parameters to test.
     * @return true - if all parameters are the same, false otherwise.
     */
    private boolean compareTransportParams(Hashtable<String, String> oldParams,
                                           Hashtable<String, String> newParams, String... paramsToTest) {
        // sanity checks
        if (paramsToTest == null || oldParams == null || newParams == null) {
            // Any null argument counts as changed.
            return false;
        }
        // A key missing from either table, or holding a null value on either side, is skipped
        // rather than treated as a difference. With no comparable keys the result is true.
        for (int i = 0; i < paramsToTest.length; i++) {
            String key = paramsToTest[i];
            if (key != null && oldParams.containsKey(key) && newParams.containsKey(key)) {
                String oldValue = oldParams.get(key);
                String newValue = newParams.get(key);
                if (oldValue != null && newValue != null) {
                    if (!oldValue.equals(newValue)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Clear history
     */
    public static void clearHistory(Activity activity, char tr, String accName) {
        // Nothing happens for an account without a descriptor. Otherwise the user must confirm the
        // clear first.
        final TransportDescriptor trDesc = IMplusApp.getTransport().getDescriptor(tr, accName);
        if (trDesc != null) {
            new SafeAlertDialog.Builder(activity, "Clear history").setMessage(activity.getString(de.evrizo.R.string.clear_history_alert))
                    .setPositiveButton(de.evrizo.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The work runs on its own thread. It drops the stored message
                                    // table, then the cached open dialog for this login. The
                                    // shared unread notification is cancelled only if no unread
                                    // messages remain in any account.
                                    Thread clearThread = new Thread("clear-history") {
                                        public void run() {
                                            // clear the messages
                                            String tableName = MessageManager.getTableName(trDesc.getTrID(), trDesc.getLogin());
                                            MessageManager.getInstance().clearTable(tableName);
                                            // clear messages in memcache
                                            MessageManager.getInstance().closeDialog(trDesc.getTrID(), trDesc.getLogin(), false);
                                            // cancel common unread messages notification if possible
                                            boolean hasUnreadMessages = MessageManager.getInstance().hasAnyUnreadMessages();
                                            if (!hasUnreadMessages) {
                                                Informer.getInformer().cancelCommonNotification();
                                            }
                                        }
                                    };
                                    clearThread.start();
                                }
                            }
                    ).setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UIUtils.safeDialogCancel(dialog);
                }
            }).show();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids match the BUTTON_TYPE constants so onOptionsItemSelected can pass them straight
        // to save. Save-and-connect is hidden for a connected account. Clear history appears only
        // when an account name is known.
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, BUTTON_TYPE_SAVE_ONLY, Menu.NONE, de.evrizo.R.string.save).setIcon(R.drawable.save_btn);
        if (!isAccauntConnected) {
            menu.add(Menu.NONE, BUTTON_TYPE_SAVE_AND_CONNECT, Menu.NONE, de.evrizo.R.string.save_and_connect).setIcon(R.drawable.save_btn);
        }
        // clear history item
        if (accname != null) {
            menu.add(Menu.NONE, 2, Menu.NONE, de.evrizo.R.string.clear_history_btn_title)
                    .setIcon(R.drawable.clear_history_btn);
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow, and it closes the screen without saving.
        switch (item.getItemId()) {
            case BUTTON_TYPE_SAVE_ONLY:
                save(BUTTON_TYPE_SAVE_ONLY);
                return true;
            case BUTTON_TYPE_SAVE_AND_CONNECT:
                save(BUTTON_TYPE_SAVE_AND_CONNECT);
                return true;
            case 2:
                clearHistory(this, tr, accname);
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /*
		Auth
	 */

    private String makeAuthRequest() {
        // The client id and scopes come from settings, with the literal defaults used when nothing
        // is stored. Auth.getUrl builds the login URL from them.
        String appId = SettingsManager.getStringProperty("vk_oauth2_clientId",
                "YOUR_VK_CLIENT_ID");
        String scopes = getPermissions();
        String authRequest = Auth.getUrl(appId, scopes);
        return authRequest;
    }

    private String getPermissions() {
        return SettingsManager.getStringProperty("vk_scopes", "friends,messages,offline");
    }

    /**
     * Only request code 21, the OAuth login started by vkButton, is handled. A cancel is only
     * logged. On OK, any returned extras replace the account identifiers, and the layout is
     * rebuilt so the new descriptor and token state are shown. Without data it is rebuilt from the
     * previous values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the VK OAuth activity
        if (requestCode == 21) {
            if (resultCode == RESULT_CANCELED) {
                Logger.d("Empty response");
            } else if (resultCode == RESULT_OK) {
                Logger.d("Account was added. Remove auth button.");

                if (data != null) {
                    // VK transport
                    tr = '4';
                    accname = data.getStringExtra("accnametoconfigure");
                    trname = data.getStringExtra("trnametoconfigure");
                    lgnToConfigure = data.getStringExtra("lgntoconfigure");
                }

                configureActivityLayout();
            }
        }
    }

}
