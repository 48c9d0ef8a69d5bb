/*
 * Provides the screen for creating or editing one Skype-style messaging account, with either a
 * typed login and password or a login through a separate OAuth2 activity. onCreate reads the
 * transport and account identifiers from the launching intent, and configureActivityLayout builds
 * the form from the account's TransportDescriptor. That descriptor is null for a new account. The
 * save buttons and menu items lead to save, which may ask for confirmation first; saveAccount then
 * validates, writes through TransportSettings and registers the transport. onActivityResult
 * rebuilds the layout after the OAuth2 login or applies avatar media. Static helpers build the
 * OAuth2 URL and post a refresh_token request.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;

public class SkypeConfigurationActivity extends IMplusActivity {

	/**
	 * Shared by every instance of this screen: maps each extra name read by the two getters below
	 * to its string value, and is emptied once saveAccount passes validation and tries to save.
	 */
	private static final Hashtable savedExtras = new Hashtable();
	/**
	 * True when the caller reported a connected transport or the account is connected or
	 * connecting; it hides both "save and connect" choices and selects which clear-history button
	 * id is looked up.
	 */
	private boolean trConnected;
	/**
	 * Stays '?' when the activity starts without extras; onActivityResult sets it to 'K' after a
	 * successful OAuth2 login.
	 */
	char transport = '?';
	private String transportName = null;
	String accountName = null;
	private String login = null;
	/**
	 * The last toast shown, passed back into Informer.showNormalToast on every later call.
	 */
	private Toast toast;

	private ImageView avatarView = null;
	private AutoCompleteTextView loginField = null;
	EditText screenNameField = null;
	private EditText passwordField = null;
	CheckBox autoConnectCheck = null;
	CheckBox saveHistoryCheck = null;
	/**
	 * Set from the default locale in setGeneralSettings, then stored with the account and
	 * forwarded to the OAuth2 activity.
	 */
	String encoding;

	// Skype oauth2
	CheckBox earlierMessagesCheck;
	/**
	 * Opens SkypeOauth2Activity; setGeneralSettings may hide or show it again depending on the
	 * account's OAuth state.
	 */
	private Button oauthButton = null;

	/**
	 * Reads the transport code, account name, transport label, login and connection flag from the
	 * intent extras before the layout is built, because configureActivityLayout uses all of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}

		if (extras != null) {
			// Only the first character of the extra is kept as the transport code.
			transport = getPropertyFromExtras(extras, "trtoconfigure").charAt(0);
			accountName = getPropertyFromExtras(extras, "accnametoconfigure");
			transportName = getPropertyFromExtras(extras, "trnametoconfigure");
			login = getPropertyFromExtras(extras, "lgntoconfigure");
			trConnected = getBoolPropertyFromExtrasextras(extras, "istrconnected");
		}

		configureActivityLayout();
	}

	/**
	 * The listener is added here and removed in onPause, so avatar updates arrive only while the
	 * screen is in the foreground; updateAvatar also picks up any change made while it was away.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IMplusApp.getTransport().addNetListener(connectionListener);
		updateAvatar();
	}

	@Override
	public void onPause() {
		super.onPause();
		IMplusApp.getTransport().removeNetListener(connectionListener);
	}

	/**
	 * Runs from onCreate and again after a successful OAuth2 result. setContentView creates fresh
	 * views, so every field reference and listener below is re-attached on each call. A null
	 * descriptor means a new account: the hint and avatar areas are hidden and the history button
	 * is not shown.
	 */
	private void configureActivityLayout() {
		if (IMplusApp.isTabletUI()) {
			setContentView(R.layout.int_accounts_skype_config_xl);
		} else {
			setContentView(R.layout.int_accounts_skype_config);
		}

		((ImageView) this.findViewById(R.id.tr_icon)).setImageResource(ResourceManager.getTransportIconByStatus(transport, 1));
		((TextView) findViewById(R.id.tr_name)).setText(getString(R.string.edit_skype_account, transportName));

		// avatar field
		avatarView = (ImageView) findViewById(R.id.avatar);

		// Password
		passwordField = (EditText) findViewById(R.id.password);

		// login name
		loginField = (AutoCompleteTextView) findViewById(R.id.login);
		loginField.setInputType(getInputTypeByTransport(transport));
		// A login passed in by the caller is prefilled and focus moves to the password, the next
		// field to fill.
		if (StringUtils.isNotEmpty(login)) {
			loginField.setText(login);
			passwordField.requestFocus();
		}

		screenNameField = (EditText) findViewById(R.id.screenname);

		autoConnectCheck = (CheckBox) findViewById(R.id.auto_connect_checkbox);

		TransportDescriptor currAcc = IMplusApp.getTransport().getDescriptor(transport, accountName);

		LinearLayout avatarLayout = (LinearLayout) findViewById(R.id.avatar_container);
		TextView hintLabel = (TextView) findViewById(R.id.hint_label);
		if (currAcc == null) {
			hintLabel.setVisibility(View.GONE);
			avatarLayout.setVisibility(View.GONE);
		} else {
			if (getWindow() != null) {
				// Editing an existing account keeps the keyboard closed at start, since the fields
				// are already filled.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}

			if (SettingsManager.isCompactModeDisabled()) {
				LinearLayout linearlayout = (LinearLayout) findViewById(R.id.avatar_changehint);
				// The avatar menu is attached only when the account supports avatar management and
				// compact mode is off; a click opens the same menu that a long press would.
				if (linearlayout != null && currAcc.isSupportAvatarManage()) {
					registerForContextMenu(linearlayout);
					linearlayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							v.showContextMenu();
						}
					});
				}
			} else {
				hintLabel.setVisibility(View.GONE);
			}
		}

		// A connected or connecting account cannot change its credentials, so both fields are
		// locked and trConnected is forced true even if the caller said otherwise.
		if (currAcc != null && currAcc.isConnectedORInProgress()) {
			loginField.setEnabled(false);
			loginField.setFocusable(false);
			passwordField.setEnabled(false);
			passwordField.setFocusable(false);
			trConnected = true;
		}

		saveHistoryCheck = (CheckBox) findViewById(R.id.save_history_checkbox);

		// import earlier messages checkbox
		earlierMessagesCheck = (CheckBox) findViewById(R.id.prevmessages_checkbox);
		TextView earlierText = (TextView) findViewById(R.id.prevmessages_text);

		earlierMessagesCheck.setVisibility(View.VISIBLE);
		earlierText.setVisibility(View.VISIBLE);
		// A new account starts with the import of earlier messages unchecked.
		boolean earlKey = (currAcc != null) ? currAcc.getBool("earliermessages") : false;
		earlierMessagesCheck.setChecked(earlKey);

		// oauth2
		oauthButton = (Button) findViewById(R.id.oauth_button);
		oauthButton.setOnClickListener((new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The form values travel with the intent so the OAuth2 screen can create the
				// account with them; request code 20 is handled in onActivityResult.
				try {
					// Start OAuth2 login
					Intent i = new Intent(SkypeConfigurationActivity.this, SkypeOauth2Activity.class);
					i.putExtra("wlm_url", makeAuthRequest());

					// Preserve entered setting
					i.putExtra("screenname", screenNameField.getText().toString().trim());
					i.putExtra("autoconnect", autoConnectCheck.isChecked());
					i.putExtra("prevmessages", earlierMessagesCheck.isChecked());
					i.putExtra("history", saveHistoryCheck.isChecked());
					i.putExtra("encoding", encoding);

					SkypeConfigurationActivity.this.startActivityForResult(i, 20);

				} catch (final Exception e) {
					Logger.d("Google login exception", e);
				}

			}
		}));
		// setGeneralSettings runs after this check, so for OAuth accounts its own choice of button
		// visibility replaces the result of this setting.
		if (!SettingsManager.getBooleanProperty("skype_oauth2", true)) {
			findViewById(R.id.or_textview).setVisibility(View.GONE);
			oauthButton.setVisibility(View.GONE);
		}

		// The history checkbox stays hidden, but its value is still loaded by setGeneralSettings
		// and written by saveAccount.
		saveHistoryCheck.setVisibility(View.GONE);
		findViewById(R.id.save_history_description).setVisibility(View.GONE);
		setGeneralSettings(currAcc);

		// The listener is attached after setGeneralSettings has set the box, so loading a saved
		// "true" value does not open the dialog; only a user check does.
		saveHistoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SafeAlertDialog.Builder conDial = new SafeAlertDialog.Builder(SkypeConfigurationActivity.this, "Save history dialog");
					conDial.setMessage(IMplusApp.getInstance().getResources().getString(R.string.enable_save_history)).setPositiveButton(R.string.yes_button_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int val) {
							UIUtils.safeDialogCancel(dialog);
						}
					}).show(); // show dialog
				}
			}
		});

		Button saveAccount = (Button) findViewById(R.id.save_account);
		saveAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Utils.logEvent("save-account", Collections.singletonMap("source", "layout-button"));
				// Action 0 saves only; action 1 in the next button saves and then connects.
				save(0);
			}
		});
		Button saveAndConnectAccount = (Button) findViewById(R.id.save_and_connect_account);
		saveAndConnectAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Utils.logEvent("save-connect-account", Collections.singletonMap("source", "layout-button"));
				save(1);
			}
		});
		if (trConnected) {
			saveAndConnectAccount.setVisibility(View.GONE);
		} else {
			saveAndConnectAccount.setVisibility(View.VISIBLE);
		}

		Button clearHistory;

		// A phone layout with a disconnected account uses clearhistory_button; a tablet layout or
		// a connected account uses the _xl id. Either may be absent from the inflated layout,
		// which is why the result is null-checked.
		if (!trConnected && !IMplusApp.isTabletUI()) {
			clearHistory = (Button) findViewById(R.id.clearhistory_button);
		} else {
			clearHistory = (Button) findViewById(R.id.clearhistory_button_xl);
		}

		if (clearHistory != null) {
			if (currAcc != null) {
				clearHistory.setVisibility(View.VISIBLE);
				// The red color filter is multiplied into the button's existing background rather
				// than replacing it.
				clearHistory.getBackground().setColorFilter(getResources().getColor(R.color.CL_RED_FILTER), PorterDuff.Mode.MULTIPLY);
				clearHistory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearHistory(SkypeConfigurationActivity.this, transport, accountName);
					}
				});
			} else {
				clearHistory.setVisibility(View.GONE);
			}
		}

		// Accounts without avatar management get the single, non-interactive avatar container
		// instead of the hint.
		if (currAcc != null && !currAcc.isSupportAvatarManage()) {
			findViewById(R.id.avatar_container_single).setVisibility(View.VISIBLE);
			findViewById(R.id.hint_label).setVisibility(View.GONE);
		}

	}

	/**
	 * The avatar is looked up from the login currently typed in the form, not the stored one, so
	 * an edited login shows that login's avatar.
	 */
	final void updateAvatar() {
		if (avatarView != null) {
			String login = loginField.getText().toString().trim();
			// use AvatarManager to get standard avatars or custom avatars
			avatarView.setImageDrawable(AvatarManager.getAvatarForAccount(login, transport));
		}
	}

	/**
	 * Copies the descriptor's login, screen name and password into the form; a null descriptor
	 * leaves the fields as they are. OAuth accounts hide the credential fields and show the OAuth
	 * button only while no access token is stored for their login. A connected non-OAuth account
	 * never offers OAuth.
	 */
	private void setGeneralSettings(TransportDescriptor currAcc) {
		String accountLogin = (currAcc == null) ? null : currAcc.getLogin();
		if (accountLogin != null) {
			loginField.setText(accountLogin);
		}
		String accountScreenName = (currAcc == null) ? null : currAcc.getScreen();
		if (accountScreenName != null) {
			screenNameField.setText(accountScreenName);
		}
		String accountPassword = (currAcc == null) ? null : currAcc.getString("password");
		if (accountPassword != null) {
			passwordField.setText(accountPassword);
		}

		if (currAcc != null && currAcc.isOauthAccount()) {
			loginField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
			String oauthToken = SettingsManager.getAccesToken("skype_accestoken", currAcc.getLogin());
			if (StringUtils.isNotEmpty(oauthToken)) {
				oauthButton.setVisibility(View.GONE);
				findViewById(R.id.or_textview).setVisibility(View.GONE);
			} else {
				oauthButton.setVisibility(View.VISIBLE);
				findViewById(R.id.or_textview).setVisibility(View.VISIBLE);
			}

		}

		if (currAcc != null && (!currAcc.isOauthAccount() && currAcc.isConnected())) {
			oauthButton.setVisibility(View.GONE);
			findViewById(R.id.or_textview).setVisibility(View.GONE);
		}

		// A new account defaults to auto-connect on and save-history off.
		boolean checked = (currAcc == null) || currAcc.getBool("autoconn");
		autoConnectCheck.setChecked(checked);

		checked = ((currAcc == null) ? false : currAcc.getBool("savehistory")) ? true : false;
		saveHistoryCheck.setChecked(checked);

		final String language = Locale.getDefault().getLanguage();
		// The encoding follows the device language: "ru", "uk" or "be" give Cp1251, "cs" gives
		// Cp1250, and any other language, such as "de", keeps Cp1252.
		encoding = "Cp1252";
		if (language.equals("ru") || language.equals("uk") || language.equals("be")) {
			encoding = "Cp1251";
		}
		if (language.equals("cs")) {
			encoding = "Cp1250";
		}
	}

	/**
	 * Chooses the keyboard for the login field from the transport code. Unlisted codes get
	 * email-address text without suggestions; 'A' and 'K' get plain text without suggestions; 'H'
	 * and '1' get a decimal number keypad.
	 */
	public static int getInputTypeByTransport(char trType) {
		int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		switch (trType) {
			case 'A':
			case 'K':
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;
			case 'H':
			case '1':
				type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			default:
				break;
		}
		return type;
	}

	/**
	 * Returns the string extra and records it in savedExtras; a missing extra returns null and
	 * leaves savedExtras unchanged.
	 */
	private String getPropertyFromExtras(Bundle extras, String propertyName) {
		String ret = extras.getString(propertyName);
		if (ret != null) {
			savedExtras.put(propertyName, ret);
		}
		return ret;
	}

	/**
	 * Bundle.getBoolean gives false for a missing key, so "false" is recorded in savedExtras even
	 * when the extra was never passed.
	 */
	public static boolean getBoolPropertyFromExtrasextras(Bundle extras, String propertyName) {
		boolean ret = extras.getBoolean(propertyName);
		savedExtras.put(propertyName, ret ? "true" : "false");
		return ret;
	}

	/**
	 * The callback ignores which transport changed and refreshes this screen's avatar. Posting
	 * through IMplusApp.mHandler runs the view update on that handler's thread, whatever thread
	 * reports the change.
	 */
	private NetListener connectionListener = new NetListener() {

		@Override
		public void transportAvatarUpdated(final char transport, String caller) {
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					updateAvatar(); // update avatar image according to avatar provider
				}
			});
		}
	};

	// /////////////////////////////////////////
	// **** Skype oauth2 support
	// /////////////////////////////////////////

	public static String makeAuthRequest() {
		String clientId = "?client_id=" + SettingsManager.getStringProperty("skype_oauth2_clientId", "YOUR_SKYPE_OAUTH2_CLIENT_ID");
		String scope = "&scope=" + SettingsManager.getStringProperty("skype_oauth2_scope", "service::skype.com::MBI_SSL");
		String redirectUri = "&redirect_uri=" + SettingsManager.getStringProperty("skype_oauth2_redirect_url", "https://login.live.com/oauth20_desktop.srf");
		String locale = "&locale=" + Locale.getDefault().getLanguage();
		String authUrl = "https://login.live.com/oauth20_authorize.srf" + clientId + scope + "&response_type=token" + redirectUri + "&state=999" + locale;

		return authUrl;
	}

	/**
	 * Builds the form body for a refresh_token grant. The refresh token is looked up through
	 * SettingsManager.getRefreshToken with the given argument as the login.
	 */
	public static String makeTokenParams(String refr_token) {
		// The body has the form
		// "client_id=…&redirect_uri=…&grant_type=refresh_token&refresh_token=…", ready to post as
		// application/x-www-form-urlencoded.
		String clientId = "client_id=" + SettingsManager.getStringProperty("skype_oauth2_clientId", "YOUR_SKYPE_OAUTH2_CLIENT_ID");
		String redirectUri = "&redirect_uri=" + SettingsManager.getStringProperty("skype_oauth2_redirect_url", "https://login.live.com/oauth20_desktop.srf");
		String tokenRequest = redirectUri + "&grant_type=refresh_token";
		String refreshToken = "&refresh_token=" + SettingsManager.getRefreshToken("skype_refreshtoken", refr_token);

		return clientId + tokenRequest + refreshToken;
	}

	/**
	 * Posts the refresh_token body to the token endpoint. It blocks on network I/O, and Android
	 * rejects network calls on the main thread, so it belongs on a worker thread. Every exception
	 * is logged and not rethrown, and the connection is always disconnected in finally.
	 */
	public static void tokenUpdate(String refreshToken) {
		String url = "https://login.live.com/oauth20_token.srf";
		String params = makeTokenParams(refreshToken);

		// The length and the later write both come from getBytes() with the default charset, so
		// Content-Length matches the bytes actually sent.
		int paramsLength = params.getBytes().length;

		HttpsURLConnection con = null;
		try {

			URL obj = new URL(url);
			con = (HttpsURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", String.valueOf(paramsLength));
			con.setDoOutput(true);
			con.connect();

			BufferedOutputStream output = new BufferedOutputStream(con.getOutputStream());
			output.write(params.getBytes());
			output.flush();
			output.close();

			// the response carries the tokens, so only its size is logged
			String response = readResponce(con.getInputStream());
			Logger.d("Token response received, length " + response.length());
		} catch (Exception e) {
			Logger.e("Exception while updating token", e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and appends "\n" after every line, including the
	 * last. A read error midway returns the text read so far. The input stream is closed in every
	 * case.
	 */
	public static String readResponce(InputStream inStream) throws UnsupportedEncodingException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		StringBuilder response = new StringBuilder();

		String inputLine;

		try {
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine + "\n");
			}
		} catch (IOException e) {
			Logger.e("--> read io error: ", e);
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				Logger.e("read error: ", e);
			}
		}

		return response.toString();
	}

	// ////////////////////////////////////////////////
	// **** end of Skype oauth2 support
	// ////////////////////////////////////////////////

	// ////////////////////////////////////////////////
	// **** Save manage section
	// ////////////////////////////////////////////////

	final void save(int action) {
		// Asks for confirmation only when the login was changed and the old login already has
		// stored messages. In every other case action 0 saves and action 1 saves and connects
		// right away, and any other value does nothing.
		if (wasLoginChanged() && wasMessageTable()) {
			showConfirmationOnEdit(action);
		} else {
			switch (action) {
				case 0:
					saveOnly();
					break;
				case 1:
					saveAndConnect();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * False for a new account or an empty old login, without querying the message store.
	 */
	private boolean wasMessageTable() {
		// check if messages exist in database
		TransportDescriptor account = IMplusApp.getTransport().getDescriptor(transport, accountName);
		String oldAccountLogin = (account == null) ? null : account.getLogin();
		return StringUtils.isNotEmpty(oldAccountLogin) && MessageManager.getInstance().countMessagesInDB(transport, oldAccountLogin) > 0;
	}

	/**
	 * A new account has no old login, so it never counts as changed; the typed login is trimmed
	 * before comparing, so added spaces alone do not count.
	 */
	private boolean wasLoginChanged() {
		// check if login has has been changed
		TransportDescriptor account = IMplusApp.getTransport().getDescriptor(transport, accountName);
		String oldAccountLogin = (account == null) ? null : account.getLogin();
		String newAccountLogin = loginField.getText().toString().trim();
		return oldAccountLogin != null && !newAccountLogin.equals(oldAccountLogin);
	}

	/**
	 * On a failed save the activity stays open, so the user can correct the fields shown in the
	 * toast.
	 */
	final void saveOnly() {
		if (saveAccount()) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * accountName has just been set to the saved login inside saveAccount, so the connection
	 * starts for the new login even after a rename.
	 */
	final void saveAndConnect() {
		if (saveAccount()) {
			setResult(Activity.RESULT_OK);
			Map map = new HashMap();
			map.put("source", getClass().getSimpleName());
			map.put("tr", String.valueOf(transport));
			Utils.logEvent("connect-acc", map);
			IMplusApp.getTransport().startConnecting(transport, accountName);
			finish();
		}
	}

	/**
	 * The old login is shown in the question; "no" only closes the dialog and nothing is saved.
	 */
	private void showConfirmationOnEdit(final int action) {
		SafeAlertDialog.Builder conDial = new SafeAlertDialog.Builder(this, "Edit account");
		// getDescriptor is not null-checked here. That holds because this dialog is only reached when
		// wasLoginChanged is true, which requires an existing account with a login.
		conDial.setMessage(IMplusApp.getInstance().getResources().getString(R.string.acc_edit_question, IMplusApp.getTransport().getDescriptor(transport, accountName).getLogin()))
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int val) {
						String oldAccountLogin = null;
						final TransportDescriptor oldAccount = IMplusApp.getTransport().getDescriptor(transport, accountName);
						oldAccountLogin = (oldAccount == null) ? null : oldAccount.getLogin();
						String newAccountLogin = loginField.getText().toString().trim();
						// Only the local record of the old login is removed before saving, and only when
						// the new input can be saved.
						if (oldAccountLogin != null && IMplusApp.getTransport().hasAccount(transport, oldAccountLogin)
								&& newAccountLogin.length() > 0 && passwordField.getText().length() > 0
								&& !IMplusApp.getTransport().hasAccount(transport, newAccountLogin)) {
							// removing only local account information
							if (TransportSettings.deleteAccount(transport, oldAccountLogin))
								IMplusApp.getTransport().removeTransport(transport, oldAccountLogin);
						}
						// Action 0 saves only; any other action saves and connects.
						if (action == 0) {
							saveOnly();
						} else {
							saveAndConnect();
						}
					}
				});
		conDial.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int val) {
				UIUtils.safeDialogCancel(dialog);
			}
		});
		conDial.show(); // show dialog
	}

	/**
	 * Returns true only when TransportSettings stored the account. A new account needs both login
	 * and password; an existing OAuth account may save with empty ones. A login taken by another
	 * account is rejected with a toast.
	 */
	private boolean saveAccount() {
		boolean result = false;

		final String password = passwordField.getText().toString();
		String login = loginField.getText().toString().trim();

		// making an empty account is not allowed
		TransportDescriptor account = IMplusApp.getTransport().getDescriptor(transport, accountName);
		if ((account == null && (login.length() <= 0 || password.length() <= 0))
				|| (account != null && !account.isOauthAccount() && (login.length() <= 0 || password.length() <= 0))) {
			toast = Informer.showNormalToast(this, toast, getString(R.string.acc_notallfields), Toast.LENGTH_SHORT, Gravity.BOTTOM,
					0, 0);
		} else {

			// remove custom friends image if there was one
			if (account != null && !accountName.equals(login) && AvatarManager.hasAvatar(account.getLogin(), account.getTrID(), account.getLogin())) {
				AvatarManager.removeAvatar(account.getLogin(), account.getLogin(), account.getTrID());
			}

			// An unchanged login updates the existing record in place; a changed login first needs
			// to be free, and then the old local record is removed before the new one is written.
			if (account != null && accountName != null && accountName.equals(login)) {
				// if account with this login exist then update this account
			} else {
				// account with this login does not exist
				if (IMplusApp.getTransport().hasAccount(transport, login)) {
					toast = Informer.showNormalToast(this, toast, getString(R.string.acc_exist), Toast.LENGTH_SHORT,
							Gravity.BOTTOM, 0, 0);
					// This early return skips clearing savedExtras and setting
					// AccountsFragment.reInvalide.
					return result;
				} else {
					if (account != null && IMplusApp.getTransport().hasAccount(transport, accountName)) {
						// only local account after this can be removed!
						if (TransportSettings.deleteAccount(transport, accountName))
							IMplusApp.getTransport().removeTransport(transport, accountName); // remove old
					}
				}
			}

			// Every value in the table is a string, as required by the String casts in the copy
			// loop.
			final String screenName = screenNameField.getText().toString().trim();
			// creating hashtable with account information
			Hashtable accountInfo = new Hashtable();
			accountInfo.put("tr", String.valueOf(transport));
			accountInfo.put("login", login);
			accountInfo.put("screen", screenName);
			accountInfo.put("password", password);
			accountInfo.put("autoconn", String.valueOf(autoConnectCheck.isChecked()));
			accountInfo.put("encoding", encoding);

			CheckBox earlierCheck = (CheckBox) findViewById(R.id.prevmessages_checkbox);
			accountInfo.put("earliermessages", String.valueOf(earlierCheck.isChecked()));

			accountInfo.put("savehistory", String.valueOf(saveHistoryCheck.isChecked()));
			// The OAuth flag is carried over from the existing account; an account first created
			// from this form is always saved as non-OAuth.
			accountInfo.put("isoauth", String.valueOf(account != null && account.isOauthAccount()));

			ContentValues cv = new ContentValues();
			String key;
			// Copies every table entry into ContentValues in the table's key order.
			Enumeration iter = accountInfo.keys();
			while (iter.hasMoreElements()) {
				key = (String) iter.nextElement();
				cv.put(key, (String) accountInfo.get(key));
			}
			result = TransportSettings.getInstance().addOrUpdateAccount(cv, null);

			// if account has been successfully saved in database
			if (result) {
				// a connected account gets its changes applied online
				if (IMplusApp.getTransport().isConnected(transport, login)) {
					// Changes to a connected account are applied while it stays online: the
					// contact-list grouping is refreshed, and a long toast appears when any key in
					// TransportSettings.nextConnectionParameters differs from the account's
					// current parameters.
					updateCLGroupName(account, screenName);
					if (account != null && !compareTransportParams(account.getParams(), accountInfo, TransportSettings.nextConnectionParameters)) {
						toast = Informer.showNormalToast(this, toast, getString(R.string.acc_property_changed),
								Toast.LENGTH_LONG, Gravity.BOTTOM, 0, 0);
					}

					if (account != null) {
						// Save-history is sent only for accounts that existed before this save.
						IMplusApp.getTransport().sendFeaturesForHistory(saveHistoryCheck.isChecked(), transport, login);
					}
				}
				// The same table that was written to settings also registers the transport in
				// memory, and accountName follows the saved login.
				IMplusApp.getTransport().addNewTransport(accountInfo);
				accountName = login;
			}
			// Set after every save that passes validation, whether or not storing succeeded.
			AccountsFragment.reInvalide = true;
			savedExtras.clear();
		}
		return result;
	}

	/**
	 * Acts only when contacts are sorted by account (style 2) and an account exists. If the group
	 * name from the form differs from the account's current descriptor name, the adapter is
	 * re-initialised to rebuild the group headers. For example, a descriptor named "Alice" and a
	 * form screen name "Bob" trigger a rebuild.
	 */
	private void updateCLGroupName(TransportDescriptor acc, String screenFromForm) {
		if (SettingsManager.getContactsSortingStyle() == 2 && acc != null) { // update cl group name
			String accountScreen = acc.getTransportDescriptorName();
			// An empty screen name from the form falls back to the account's name without screen.
			String oldGroupName = StringUtils.isEmpty(screenFromForm) ? acc.getTDNameExcludeScreenName() : screenFromForm;

			if (StringUtils.isNotEmpty(oldGroupName) && !StringUtils.equals(accountScreen, oldGroupName)
					&& IMplusApp.getContactList() != null && IMplusApp.getContactList().getContactListAdapter() != null) {
				IMplusApp.getContactList().getContactListAdapter().initAdapter();
			}
		}
	}

	/**
	 * Returns false when any argument is null. Otherwise it returns true unless a listed key is
	 * present with non-null values in both tables and those values differ. A key missing from
	 * either table, or a null value, is skipped. For example, with {encoding=Cp1252} against
	 * {encoding=Cp1251}, checking "encoding" returns false.
	 */
	private boolean compareTransportParams(Hashtable params1, Hashtable params2, String... compareParams) {
		boolean compare = false;
		if (!(compareParams == null || params1 == null || params2 == null)) {
			compare = true;
			// Compare parameters
			for (int i = 0; i < compareParams.length; i++) {
				String field = compareParams[i];
				if (field != null && params1.containsKey(field) && params2.containsKey(field)) {
					String param1Value = (String) params1.get(field);
					String param2Value = (String) params2.get(field);
					if (param1Value != null && param2Value != null) {
						if (!param1Value.equals(param2Value)) {
							compare = false;
							break;
						}
					}
				}
			}
		}
		return compare;
	}

	// ////////////////////////////
	// **** Clear History section
	// ////////////////////////////

	public static void clearHistory(Activity activity, final char transport, final String accountName) {
		// Does nothing for an unknown account. On "yes" a background thread empties the message
		// table named from the account's transport id and login, then closes the account's open
		// dialog. It clears the shared notification only if no unread messages remain anywhere.
		final TransportDescriptor acc = IMplusApp.getTransport().getDescriptor(transport, accountName);
		if (acc != null) {
			SafeAlertDialog.Builder conDialog = new SafeAlertDialog.Builder(activity, "Clear history");
			conDialog.setMessage(activity.getString(R.string.delete_history_for_account_question)).setPositiveButton(
					R.string.yes_button_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int val) {
							// The clearing runs off the UI thread. The dialog does not wait for
							// it to finish.
							new Thread("clear-history") {
								@Override
								public void run() {
									String tableName = MessageManager.getTableName(acc.getTrID(),
											acc.getLogin());
									MessageManager.getInstance().clearTable(tableName);
									MessageManager.getInstance().closeDialog(
											acc.getTrID(), acc.getLogin(), false);
									if (!MessageManager.getInstance().hasAnyUnreadMessages()) {
										Informer.getInformer().cancelCommonNotification();
									}
								}
							}.start();
						}
					});
			conDialog.setNegativeButton(R.string.no_button_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int val) {
					UIUtils.safeDialogCancel(dialog);
				}
			});
			conDialog.show(); // show dialog
		}
	}

	// /////////////////////////////////////////
	// **** OPTIONS MENU
	// /////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 must match the cases in onOptionsItemSelected. The connect entry is
		// left out for a connected account, and the clear-history entry is left out for a new one.
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, R.string.save_account).setIcon(R.drawable.ic_menu_save);
		if (!trConnected) {
			menu.add(0, 1, 0, R.string.m_save_and_connect_account).setIcon(
					R.drawable.ic_menu_save);
		}
		if (accountName != null) {
			menu.add(0, 2, 0, R.string.clear_local_history)
					.setIcon(R.drawable.ic_menu_delete);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case 0: {
				Utils.logEvent("save-account", Collections.singletonMap("source", "SkypeConfActivity"));
				save(0);
				break;
			}
			case 1: {
				Utils.logEvent("save-connect-account", Collections.singletonMap("source", "SkypeConfActivity"));
				save(1);
				break;
			}
			case 2: {
				clearHistory(this, transport, accountName);
				break;
			}

			// The action-bar home button leaves without saving.
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				consumed = false;
				break;
		}
		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// the avatar choices of the accounts list's menu, for the avatar registered above
		menu.add(0, R.id.menuContextManageAvatar_Camera, 0, R.string.menu_avatar_camera);
		menu.add(0, R.id.menuContextManageAvatar_Gallery, 0, R.string.menu_avatar_gallery);
		menu.add(0, R.id.menuContextManageAvatar_Remove, 0, R.string.menu_avatar_remove);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		TransportDescriptor currAcc = IMplusApp.getTransport().getDescriptor(transport, accountName);
		// AvatarManager is told to treat the account as disabled when it does not exist yet or is
		// marked disabled; the event is always reported as handled.
		AvatarManager.getInstance().manageAvatarClick(this, item, transport, accountName, currAcc == null || currAcc.isDisable(), "account-config");
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
			case 3:
				// a picture from the gallery or the camera for the avatar menu above
				if (resultCode == Activity.RESULT_OK) {
					AvatarManager.getInstance().processMediaResult(requestCode, data, this);
				}
				break;
			case 20:
				// A cancelled OAuth2 login leaves the form as it was.
				if (resultCode == Activity.RESULT_CANCELED) {
					Logger.d("Empty response");

				} else if (resultCode == Activity.RESULT_OK) {

					Logger.d("Account was added. Remove wlm button.");

					if (data != null) {
						// After the OAuth2 screen adds the account, the form switches to the
						// returned account so that configureActivityLayout finds its descriptor.
						// Without result data, the layout is rebuilt with the previous
						// identifiers.
						transport = 'K';
						accountName = data.getStringExtra("accnametoconfigure");
						transportName = data.getStringExtra("trnametoconfigure");
						login = data.getStringExtra("lgntoconfigure");
					}

					// rebuild the layout for the added account
					configureActivityLayout();
				}

				break;

			default:

				break;
		}
	}
}
