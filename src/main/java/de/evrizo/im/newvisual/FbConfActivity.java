/*
 * Runs the Facebook account setup screen: it signs a user in through a Facebook SDK session with
 * read permissions, fetches that user, and stores them as an account in the account database and
 * the transport manager. Control runs from the login button through onClickLogin and the SDK login
 * screen to onActivityResult, which sends an asynchronous "me" request. Its callback, onCompleted,
 * fills id, name, gender and birthday, then either asks whether to use the device's Facebook
 * account or goes straight to addAccount. addAccount saves the settings, binds tokenCacheId to id,
 * connects the account and rebuilds the screen. The session, its tokenCacheId and id are shared by
 * nearly every method; id in particular decides whether settings are saved and whether the login
 * button reads as logout.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import de.evrizo.im.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.Account;
import de.evrizo.im.net.ConnectionListener;
import de.evrizo.im.newvisual.components.ConfirmDialogBuilder;
import de.evrizo.im.newvisual.components.LikeDialog;
import de.evrizo.im.newvisual.components.LoadingDialog;
import de.evrizo.im.util.ActivityHelper;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.Closer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TokenCache;
import de.evrizo.im.util.images.AvatarProvider;
import de.evrizo.im.util.managers.Analytics;
import de.evrizo.im.util.managers.Counters;
import de.evrizo.im.util.managers.Database;
import de.evrizo.im.util.managers.IconProvider;
import de.evrizo.im.util.managers.Preferences2;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements three SDK callbacks: GraphUserCallback gives onCompleted for the "me" request,
 * StatusCallback gives call() for session state changes, and DialogListener gives onComplete,
 * onError, onFacebookError and onCancel.
 */
public class FbConfActivity extends IMplusActivity implements Request.GraphUserCallback,
        Session.StatusCallback, Facebook.DialogListener
{
    /**
     * Requested when the session is opened for reading in onClickLogin; PUBLISH_PERMISSIONS is
     * used only by postOnWall when it opens each stored account's session for publishing.
     */
    public static final List READ_PERMISSIONS = Arrays.asList("read_stream", "xmpp_login", "user_birthday");
    public static final List PUBLISH_PERMISSIONS = Arrays.asList("publish_stream");

    /**
     * Parses the birthday string from GraphUser in addAccount, e.g. "04/23/1990" becomes a Date
     * whose millis are stored; Locale.US fixes the parsing rules regardless of the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    private CheckBox autoConnectBox;
    private CheckBox saveHistoryBox;
    /**
     * Facebook user id, used as the account login; empty for a new account until onCompleted sets
     * it, and saveTransportSettings refuses to save while it is empty.
     */
    String id = "";
    private String name = "";
    private Session session;
    private Button closeButton;
    Button loginButton;
    /**
     * Key for the TokenCache behind the current session: either the value stored for an existing
     * account or a fresh millisecond timestamp, so each new sign-in gets its own token storage.
     */
    private String tokenCacheId;
    private LoadingDialog progressDialog;
    private String gender = "";
    private String birthday = "";
    /**
     * Cleared by createAnotherAccount so the next onCompleted skips the native-account question
     * and calls addAccount directly.
     */
    private boolean askNativeAccount = true;
    /**
     * Taken from the first character of the "trtoconfigure" extra, and set to 'F' once a user
     * arrives in onCompleted; it is the char default when the screen opens without extras.
     */
    char transportCode;

    /**
     * Registered in onResume and removed in onPause; account updates are posted through
     * IMplusApp.mHandler, so the avatar refresh runs on that handler's thread and not the
     * caller's.
     */
    private ConnectionListener statusListener = new ConnectionListener() {

        @Override
        public void onAccountUpdate(char tr, String login) {
            IMplusApp.mHandler.post(new Runnable() {

                public void run() {
                    updateAvatar();
                }
            });
        }
    };

    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        // One button toggles both ways: a stored token cache id means the account counts as signed
        // in, so a click offers logout; otherwise a login starts.
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.fb_login_button:
                if (isSessionValid()) {
                    showLogoutDialog();
                } else {
                    onClickLogin(getLoginBehaviorToFirstAccount());
                }
            }
        }
    };

    /**
     * Below API level 8 single sign-on is always suppressed. Otherwise, if any Facebook account
     * already exists, SSO is suppressed so the SDK signs in through its web dialog instead of
     * reusing the device's account; e.g. one existing account gives SUPPRESS_SSO, none gives
     * SSO_WITH_FALLBACK.
     */
    final SessionLoginBehavior getLoginBehaviorToFirstAccount() {
        return Build.VERSION.SDK_INT < 8 ? SessionLoginBehavior.SUPPRESS_SSO
                /* Behavior for api level lower than 8 */ :
                        IMplusApp.getTransportManager().countAccounts('F') > 0
                        ? SessionLoginBehavior.SUPPRESS_SSO : SessionLoginBehavior.SSO_WITH_FALLBACK;
    }

    /**
     * On confirm the session is closed, the label update is posted, the token cache id and account
     * data for id are cleared, the account is removed from the transport manager and the screen
     * closes; cancel only dismisses the dialog.
     */
    final void showLogoutDialog() {

        new ConfirmDialogBuilder(this, "Logoout Facebook").setMessage(getResources()
                .getString(R.string.fb_close_message)).setPositiveButton(R.string.str_settings_dialog_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Closer.dismiss(dialog);
                        onClickLogout();
                        updateLoginButtonImage();
                        Preferences2.setTokenCacheId(id, "");
                        Preferences2.putAccountData(id, "");
                        IMplusApp.getTransportManager().removeAccount('F', id);
                        finish();
                    }
                }).setNegativeButton(R.string.str_settings_dialog_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Closer.dismiss(dialog);
                    }
                }).show();
    }

    /**
     * Only acts on a session that is neither opened nor closed; a closed session cannot be opened
     * again, which is why createAnotherAccount builds a new one first. The login result comes back
     * through onActivityResult with DEFAULT_AUTHORIZE_ACTIVITY_CODE, and state changes go to
     * call().
     */
    final void onClickLogin(SessionLoginBehavior slb) {
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setRequestCode(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
            openRequest.setLoginBehavior(slb);
            openRequest.setCallback(this);
            openRequest.setPermissions(READ_PERMISSIONS);
            session.openForRead(openRequest);
        }
    }

    final void onClickLogout() {

        // Closing is skipped for a missing or already closed session, so repeated logout calls,
        // such as the one at the end of every saveTransportSettings, do nothing extra.
        if (session != null && !session.isClosed()) {
            session.close();
        }
    }

    /**
     * Showing is skipped on a finishing activity, and any exception from showing the dialog is
     * swallowed so a progress indicator never interrupts the login flow.
     */
    private void showProgressBar() {
        try {
            if (!isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void dismissProgressBar() {
        try {
            Closer.dismiss(progressDialog);
        } catch (Exception e) {
        }
    }

    /**
     * Reflects only whether a token cache id is stored for the current id, not the live state of
     * the session object.
     */
    final boolean isSessionValid() {
        return !org.apache.commons.lang.StringUtils.isEmpty(Preferences2.getTokenCacheId(id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

        // The action bar's home item closes the screen; every other item is reported as not
        // handled.
        case android.R.id.home:

            finish();

            result = true;
            break;

        default:
            break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IMplusApp.getTransportManager().addListener(statusListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IMplusApp.getTransportManager().removeListener(statusListener);
        // The progress dialog is dismissed on pause so it does not stay attached while the
        // activity is in the background.
        dismissProgressBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The whole layout is rebuilt for the new configuration; createUI carries over the
        // progress dialog's showing state.
        createUI(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.prepare(this);

        // Without extras the screen adds a new account: id stays empty and a fresh timestamp keys
        // the token cache. With extras it edits an existing account and reuses its stored token
        // cache id, falling back to a new timestamp when none is stored.
        Bundle bunle = null;
        if (getIntent() != null) {
            bunle = getIntent().getExtras();
        }
        if (bunle == null) {
            tokenCacheId = String.valueOf(System.currentTimeMillis());
            id = "";
        } else {
            // Requires a non-empty "trtoconfigure" extra; a missing or empty value fails here
            // before the session is built.
            transportCode = bunle.getString("trtoconfigure").charAt(0);
            id = bunle.getString("accnametoconfigure");
            tokenCacheId = Preferences2.getTokenCacheId(id);
            if (org.apache.commons.lang.StringUtils.isEmpty(tokenCacheId)) {
                tokenCacheId = String.valueOf(System.currentTimeMillis());
            }
        }
        // The session must exist before createUI and before any login click, because onClickLogin
        // and onActivityResult dereference it without creating one.
        session = buildSession(tokenCacheId);

        createUI(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void createUI(boolean flipOrientation) {
        boolean autoConnect = true;
        boolean saveHistory = false;

        // The showing state is read before the old dialog is dismissed and replaced, so a rebuild
        // during loading shows the new dialog again.
        boolean progressWasShowing = progressDialog != null && progressDialog.isShowing();
        dismissProgressBar();
        progressDialog = new LoadingDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        if (progressWasShowing) {
            showProgressBar();
        }

        // The tablet layout holds the setup views for all transports, so everything but the
        // Facebook login container and button is hidden, including the tablet's own close button.
        if (IMplusApp.isLargeScreen()) {
            setContentView(R.layout.fb_conf_layout_tablet);
            findViewById(R.id.facebook_login_container).setVisibility(View.VISIBLE);
            findViewById(R.id.fb_login_button).setVisibility(View.VISIBLE);
            findViewById(R.id.close_settings_dialog_button_longframe).setVisibility(View.GONE);
            findViewById(R.id.yahoo_login_button).setVisibility(View.GONE);
            findViewById(R.id.aim_login_container).setVisibility(View.GONE);
            findViewById(R.id.gtalk_gtalk_container).setVisibility(View.GONE);
            findViewById(R.id.msn_login_container).setVisibility(View.GONE);
            findViewById(R.id.msn_help_container).setVisibility(View.GONE);
            findViewById(R.id.gadu_login_container).setVisibility(View.GONE);
            findViewById(R.id.mrcl_login_container).setVisibility(View.GONE);
            findViewById(R.id.vkontakte_container).setVisibility(View.GONE);
            findViewById(R.id.icq_login_conteiner).setVisibility(View.GONE);
            findViewById(R.id.facebook_login_conteiner).setVisibility(View.GONE);
        } else {
            setContentView(R.layout.fb_conf_layout);
        }

        findViewById(R.id.fb_transp_name).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.fb_transp_icon)).setImageResource(IconProvider.getIcon('F', 1));
        ((TextView) findViewById(R.id.fb_conf_instruction)).setText(IMplusApp.getInstance().getResources()
                .getString(R.string.str_transp_conf_txt,
                        IMplusApp.getInstance().getResources().getString(R.string.facebook_transport)));
        loginButton = (Button) findViewById(R.id.fb_login_button);
        closeButton = IMplusApp.isLargeScreen() ? (Button) findViewById(R.id.close_settings_dialog_button_longframe)
                : (Button) findViewById(R.id.close_settings_dialog_button);
        autoConnectBox = (CheckBox) findViewById(R.id.fb_autoconnect_checkbox);
        saveHistoryBox = (CheckBox) findViewById(R.id.fb_save_history_checkbox);

        // saving history is not offered for Facebook
        saveHistoryBox.setVisibility(View.GONE);
        findViewById(R.id.fb_save_history_text).setVisibility(View.GONE);

        final Button clearHistoryButton = IMplusApp.isLargeScreen() ? (Button) findViewById(R.id.fb_cleanup_history_btn_longframe)
                : (Button) findViewById(R.id.fb_cleanup_history_btn);

        Logger.i("Edit FB account id=" + id);
        // A null account means a new sign-in: the history, close and account info views are hidden
        // and the defaults above (auto-connect on, history off) are shown.
        Account accountToCheck = IMplusApp.getTransportManager().getAccount(transportCode, id);
        if (accountToCheck != null) {
            name = accountToCheck.getDisplayName();
            autoConnect = accountToCheck.getBoolean("autoconn");
            saveHistory = accountToCheck.getBoolean("savehistory");

            clearHistoryButton.setVisibility(View.VISIBLE);
            clearHistoryButton.getBackground().setColorFilter(getResources().getColor(R.color.blue_button_shader), PorterDuff.Mode.MULTIPLY);
            clearHistoryButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    TransportConfActivity.clearHistory(FbConfActivity.this, transportCode, id);
                }
            });
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            clearHistoryButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.fb_account_info)).setVisibility(View.GONE);
        }

        // Initial values are set before the listeners are attached, so filling the form does not
        // trigger saveTransportSettings.
        autoConnectBox.setChecked(autoConnect);
        saveHistoryBox.setChecked(saveHistory);
        ((TextView) findViewById(R.id.fb_transp_name)).setText(name);

        autoConnectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveTransportSettings();
            }
        });
        // The transport manager is updated only for an existing account; the settings are then
        // saved, and turning history on shows an informational dialog that has only a dismiss
        // button.
        saveHistoryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (IMplusApp.getTransportManager().getAccount(transportCode, id) != null) {
                    IMplusApp.getTransportManager().setSaveHistory(isChecked, transportCode, id);
                }
                saveTransportSettings();
                if (isChecked) {
                    new ConfirmDialogBuilder(FbConfActivity.this, "Save history dialog").setMessage(IMplusApp.getInstance()
                            .getResources().getString(R.string.str_dialog_window_message))
                            .setPositiveButton(R.string.cancel_button_string, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Closer.dismiss(dialog);
                                }
                            }).show();
                }
            }
        });

        updateAvatar();

        // The label is chosen once here; later changes go through updateLoginButtonImage.
        loginButton.setText(isSessionValid() ? R.string.fb_logout_button : (R.string.fb_login_button));
        loginButton.setOnClickListener(loginClickListener);

    }

    final void updateAvatar() {
        ImageView avatar = (ImageView) findViewById(R.id.fb_avatar);
        // Returns quietly when the layout has no avatar view or id is null; an empty id still asks
        // AvatarProvider for an avatar.
        if (avatar == null || id == null) {
            return;
        }
        avatar.setImageDrawable(AvatarProvider.getAvatar(id, 'F'));
    }

    /**
     * Copies the form into a string map, saves it to the database and, only if that succeeds,
     * pushes the same map into the transport manager. Both refresh flags are set either way, and
     * the session is closed at the end. Example: id "12345" with auto-connect checked stores
     * "autoconn" as "true" and "savehistory" as "false".
     */
    final void saveTransportSettings() {

        if (org.apache.commons.lang.StringUtils.isEmpty(id)) {
            Logger.i("Fb Session not valid! Do not save!" + id);
            return;
        } else {
            Logger.i("Save FB! id: " + id + "\nname: " + name);
        }
        // The same keys feed two stores: ContentValues for Database.saveAccount and the Hashtable
        // itself for updateAccount.
        Hashtable settings = new Hashtable();
        settings.put("tr", String.valueOf('F'));
        settings.put("login", id);
        settings.put("autoconn", String.valueOf(autoConnectBox.isChecked()));
        settings.put("name", name);
        settings.put("encoding", "Cp1252");
        settings.put("savehistory", String.valueOf(saveHistoryBox.isChecked()));

        ContentValues values = new ContentValues();
        Enumeration en = settings.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = (String) settings.get(key);
            Logger.i("Put:: key: " + key + ";value: " + value);
            values.put(key, value);
        }
        if (Database.getInstance().saveAccount(values, null)) {
            IMplusApp.getTransportManager().updateAccount(settings);
        }
        IMplusApp.getInstance().setAccountsChanged(true);
        AccountsFragment.needsRefresh = true;
        onClickLogout(); // close FB session
    }

    /**
     * The label update is posted through IMplusApp.mHandler, so it reads isSessionValid when the
     * runnable runs, not when it is posted.
     */
    final void updateLoginButtonImage() {
        IMplusApp.mHandler.post(new Runnable() {

            public void run() {
                if (isSessionValid()) {
                    loginButton.setText(R.string.fb_logout_button);
                } else {
                    loginButton.setText(R.string.fb_login_button);
                }
            }
        });
    }

    /**
     * DialogListener success: refreshes the login label and shows the progress dialog while the
     * account is fetched.
     */
    public void onComplete(Bundle values) {
        updateLoginButtonImage();

        showProgressBar();
    }

    public void onError(final DialogError e) {
        Logger.i("Fb > onError: " + e.getMessage());
        // The toast is posted through IMplusApp.mHandler, so it is shown on that handler's thread
        // whatever thread reports the error.
        IMplusApp.mHandler.post(new Runnable() {

            public void run() {
                Toast.makeText(FbConfActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onFacebookError(FacebookError e) {
        Logger.i("Fb > onFacebookError: " + e.getMessage());
    }

    public void onCancel() {
        Logger.i("Fb > onCancel");
    }

    /**
     * Builds and returns the like dialog without showing it; addAccount shows it. The share button
     * dismisses the dialog, records an analytics event and opens the like page; the cancel button
     * only dismisses.
     */
    public LikeDialog showLikeDialog() {
        final String shareText = getString(R.string.accounts_fb_post_comment, IMplusApp.APP_NAME);
        LinearLayout likeDialogLayout = (LinearLayout) ActivityHelper.getInflater(this).inflate(
                R.layout.fb_like_dialog, null);
        final LikeDialog likeDialog = new LikeDialog(this, ActivityHelper.getDialogTheme(), shareText);
        likeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView likeTextView = (TextView) likeDialogLayout.findViewById(R.id.fb_like_return_text);
        likeTextView.setTextColor(IMplusApp.getInstance().getResources().getColor(R.color.tab_text_color));
        likeTextView.setText(getString(R.string.accounts_fb_like_dialog_text, IMplusApp.APP_NAME));

        TextView shareTextView = (TextView) likeDialogLayout.findViewById(R.id.accounts_fb_comment_text);
        shareTextView.setText(shareText);

        likeDialogLayout.findViewById(R.id.post_fb_comment_btn).setBackgroundResource(R.drawable.share_button_bg);
        likeDialogLayout.findViewById(R.id.post_fb_comment_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Closer.dismiss(likeDialog);
                Logger.i("User choose LIKE dialog");
                Analytics.trackEvent("like-app-fb", "like-dialog");
                IMplusApp.openLikePage();
            }
        });

        Button cancelBtn = (Button) likeDialogLayout.findViewById(R.id.cancel_save_fb_comment_btn);
        cancelBtn.setText(R.string.accounts_fb_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Logger.i("User cancel LIKE dialog");
                Closer.dismiss(likeDialog);
            }
        });

        CheckBox dontAskCheckBox = (CheckBox) likeDialogLayout.findViewById(R.id.dontAskAgainFbCommentCheckBox);
        dontAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.i("User cancel LIKE dialog, and don't ask again");
                // This preference is checked in addAccount; while it is true, the like dialog is
                // never offered again.
                Preferences2.putBoolean("cansellikedialog", isChecked);
            }
        });

        likeDialog.setContentView(likeDialogLayout);
        return likeDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to the session lets the SDK finish the sign-in. Once the session is
        // open, an asynchronous "me" request is sent, and its result arrives in onCompleted, where
        // the progress dialog is dismissed.
        session.onActivityResult(this, requestCode, resultCode, data);
        Logger.d("Session: " + session);
        if (session != null && session.isOpened()) {
            showProgressBar();
            Request accMeRequest = Request.newMeRequest(session, this);
            Request.executeBatchAsync(accMeRequest);
        }
    }

    /**
     * For every account on the 'F' transport, rebuilds a session from that account's token cache
     * id, opens it for publishing from the active activity and posts a prepared link to "me/feed".
     * executeAndWait blocks the calling thread until each response arrives. Errors are logged per
     * account, and each session is closed in finally, so one failed post does not stop the loop.
     */
    public static void postOnWall() {
        for (Enumeration accs = IMplusApp.getTransportManager().getAccounts().elements(); accs.hasMoreElements();) {
            Account acc = (Account) accs.nextElement();
            if (acc.getTransport() != 'F') {
                continue;
            }
            String login = acc.getLogin();
            Logger.d("Login: " + login + ", tokenCacheId: " + Preferences2.getTokenCacheId(login));
            Session session = buildSession(Preferences2.getTokenCacheId(login));
            session.openForPublish(new Session.OpenRequest(IMplusApp.getActiveActivity()).setPermissions(PUBLISH_PERMISSIONS));
            JSONObject post_facebookPostData = new JSONObject();
            try {
                post_facebookPostData.put("link", "www.messenger.example/implus_android_lite");
                Resources localResource = IMplusApp.getInstance().getResources();
                post_facebookPostData.put("name", localResource.getString(R.string.lite_app_post_share_name, IMplusApp.APP_NAME));
                post_facebookPostData.put("picture", "http://www.messenger.example/android/implus_android_fb.png");
                post_facebookPostData.put("description", localResource.getString(R.string.lite_app_post_share_description,
                        IMplusApp.APP_NAME,
                        localResource.getString(R.string.facebook_transport),
                        localResource.getString(R.string.icq_transport),
                        localResource.getString(R.string.msn_transport),
                        localResource.getString(R.string.yahoo_transport),
                        localResource.getString(R.string.gtalk_transport)));
                post_facebookPostData.put("caption", " ");
                post_facebookPostData.put("message", localResource.getString(R.string.lite_app_post_share_message, acc.getDisplayName()));
                Response response = Request.executeAndWait(Request.newPostRequest(session, "me/feed",
                        GraphObject.Factory.create(post_facebookPostData), null));
                Logger.d("responce: " + response.toString());
            } catch (Exception error) {
                Logger.e("error in postOnWall()", error);
            } finally {
                session.close();
            }
        }
    }

    /**
     * Stores gender and, when present, birthday in millis as targeting preferences; a parse
     * failure is logged and does not stop the account from being added. It then saves settings,
     * which needs id already set by onCompleted, binds tokenCacheId to id, logs the connect event,
     * connects the account and rebuilds the UI.
     */
    final void addAccount() {
        try {
            Preferences2.putString("ads-fb-gender", gender);
            Logger.d("Fb -> gender = " + gender);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(birthday)) {
                Date date = DATE_FORMAT.parse(birthday);
                Preferences2.putLong("ads-fb-birthday", date.getTime());
                Logger.d("Fb -> birthday = " + birthday + ",  asLong: " + date.getTime() + ", age: " + AppUtils.getAge(date));
            }
        } catch (Exception e) {
            Logger.w("Can't get targeting params of FB account", e);
        }
        saveTransportSettings();
        Map properties = new HashMap();
        properties.put("source", this.getClass().getSimpleName());
        properties.put("tr", String.valueOf('F'));
        // Binding the token cache id before createUI makes isSessionValid true, so the rebuilt
        // button reads as logout, and lets postOnWall find this account's token later.
        Preferences2.setTokenCacheId(id, tokenCacheId);
        Analytics.logEvent("connect-acc", properties);
        IMplusApp.getTransportManager().connectAccount('F', id);
        createUI(false);
        // The like dialog is offered only when it is not globally disabled, the user has not opted
        // out, and the account has not liked yet. On top of that, more than one account must exist
        // and the counter must be positive; e.g. two accounts and a count of 3 post it.
        if (!IMplusApp.isLikeDialogDisabled() && !Preferences2.getBoolean("cansellikedialog", false)
                && !Preferences2.hasLiked('F', id)) {
            if (IMplusApp.getTransportManager().getAccounts().size() > 1 && Counters.getCount() > 0) {
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The dialog is posted for later, so the activity may be finishing by
                            // the time it runs; that case is skipped, and any failure to show is
                            // logged.
                            if (!FbConfActivity.this.isFinishing()) {
                                LikeDialog dialog = showLikeDialog();
                                dialog.show();
                            }
                        } catch (Exception e) {
                            Logger.e("Dialog for Post comment on FB wall was not shown.");
                        }
                    }
                });
            }
        } else {
            Logger.d("Don't show like dialog");
        }
    }

    /**
     * A null user closes the screen. Otherwise the user's fields are stored; if this is the first
     * Facebook account and the question is still wanted, the user chooses between adding the
     * signed-in account and signing in to another one with SSO suppressed. Every other case adds
     * the account at once.
     */
    public void onCompleted(GraphUser accMe, Response response) {
        Logger.d("Facebook response: " + response.toString());
        if (accMe != null) {
            name = accMe.getName();
            transportCode = 'F';
            id = accMe.getId();
            gender = (String) accMe.getProperty("gender");
            birthday = accMe.getBirthday();
            dismissProgressBar();
            if (askNativeAccount && IMplusApp.getTransportManager().countAccounts('F') == 0) {
                Logger.d("Facebook account not existed: " + id);
                AlertDialog adCreateAnotherAccount = new ConfirmDialogBuilder(this,
                        "Use native Facebook account").setMessage(getResources().getString(
                        R.string.use_native_acc_quest, IMplusApp.APP_NAME, name)).create();
                adCreateAnotherAccount.setButton(AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(R.string.use_native_acc_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Closer.dismiss(dialog);
                                addAccount();
                            }
                        });
                adCreateAnotherAccount.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getResources().getString(R.string.create_another_acc_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Closer.dismiss(dialog);
                                createAnotherAccount(SessionLoginBehavior.SUPPRESS_SSO);
                            }
                        });
                adCreateAnotherAccount.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back closes the session and the screen without adding the account;
                        // returning false leaves the key event unconsumed.
                        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            Closer.dismiss(dialog);
                            onClickLogout();
                            finish();
                        }
                        return false;
                    }
                });
                adCreateAnotherAccount.show();
            } else {
                Logger.d("Facebook account existed: " + id);
                addAccount();
            }
        } else {
            Logger.d("Facebook user is null");
            finish();
        }
    }

    /**
     * The old session is closed and replaced because a closed session cannot be reopened; the new
     * timestamp keeps the new account's token apart. The flag is cleared after the asynchronous
     * login starts, which still happens before its onCompleted arrives.
     */
    final void createAnotherAccount(SessionLoginBehavior behavior) {
        onClickLogout();
        tokenCacheId = String.valueOf(System.currentTimeMillis());
        session = buildSession(tokenCacheId);
        onClickLogin(behavior);
        askNativeAccount = false;
    }

    /**
     * Each session keeps its token in a TokenCache keyed by tokenCacheId, so every account has
     * separate token storage; the application context keeps the session independent of any single
     * activity.
     */
    public static Session buildSession(String tokenCacheId) {
        return new Session.Builder(IMplusApp.getInstance()).setTokenCachingStrategy(new TokenCache(tokenCacheId)).build();
    }

    /**
     * State changes are only logged here; the sign-in itself is continued from onActivityResult.
     */
    public void call(Session session, SessionState state, Exception exception) {
        Logger.d("Session: " + session + ", state:" + state + ", exception: " + exception);
        if (exception != null) {
            Logger.e(exception.getMessage(), exception);
        }
    }
}
