/*
 * Shows the settings screen for a Google Talk account. The mode depends on whether a
 * TransportDescriptor exists for the transport type and account name passed in the intent extras.
 * For an existing account the form is filled from the descriptor, and the save button writes the
 * values to the account store and the transport manager. Otherwise the login field is hidden, and
 * the login button starts GoogleOauth2Activity with an OAuth URL and the form choices. When that
 * activity returns RESULT_OK for request 20, the returned account name is adopted and the layout
 * is rebuilt, so a descriptor found for it opens edit mode.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.Enumeration;
import java.util.Hashtable;

public class GtalkConfActivity extends IMplusActivity {

	/**
	 * Shared by all instances; keeps the last non-null value read for each extras key.
	 */
	private static final Hashtable extrasCache = new Hashtable();

	/**
	 * Keeps this default when no extras arrive; set to 'G' after a successful OAuth login.
	 */
	char transportType = '?';
	String accountName = null;

	private CheckBox autoConnectBox = null;
	private CheckBox emailNotifBox = null;
	private CheckBox saveHistoryBox = null;
	private EditText screenNameField = null;
	private AutoCompleteTextView loginField = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		if (extras != null) {
			// When extras are present, trtoconfigure must be a non-empty string; only its first
			// character is kept as the transport type.
			transportType = getPropertyFromExtras(extras, "trtoconfigure").charAt(0);
			accountName = getPropertyFromExtras(extras, "accnametoconfigure");
		}
		configureActivityLayout();
	}

	/**
	 * Login and screen name are written only when the descriptor has them, so otherwise the fields
	 * keep their text; with a null descriptor both boxes end up unchecked.
	 */
	private void setGeneralSettings(TransportDescriptor acc) {
		String screenName = null;

		String login = acc == null ? null : acc.getLogin();

		if (login != null) {
			loginField.setText(login);
		}

		screenName = acc == null ? null : acc.getScreen();
		if (screenName != null) {
			screenNameField.setText(screenName);
		}

		boolean addVal = acc != null && acc.getBool("emailnotifications");
		emailNotifBox.setChecked(addVal);

		addVal = acc != null && acc.getBool("savehistory");
		saveHistoryBox.setChecked(addVal);
	}

	/**
	 * Can run more than once: setContentView replaces the whole view tree, so every field is
	 * looked up again and every listener is attached to the new widgets.
	 */
	private void configureActivityLayout() {
		if (IMplusApp.isTabletUI()) {
			setContentView(R.layout.add_lja_layout);
		} else {
			setContentView(R.layout.add_gtalk_layout);
		}

		((ImageView) findViewById(R.id.img)).setImageResource(ResourceManager.getTransportIconByStatus('G', 1));

		((TextView) findViewById(R.id.topbar_text)).setText(getString(R.string.emptystatus, getString(R.string.transport_name_gtalk)));

		autoConnectBox = (CheckBox) findViewById(R.id.autoconn_checkbox);

		screenNameField = (EditText) findViewById(R.id.screenname);
		loginField = (AutoCompleteTextView) findViewById(R.id.login);
		TextView loginEmail = (TextView) findViewById(R.id.login_googleemail);
		emailNotifBox = (CheckBox) findViewById(R.id.emailnotif_checkbox);
		loginEmail.setText(getString(R.string.msn_login, ""));

		saveHistoryBox = (CheckBox) findViewById(R.id.savehistory_checkbox);
		// The save-history box is hidden, but its checked state is still filled from the account
		// and saved.
		saveHistoryBox.setVisibility(View.GONE);
		findViewById(R.id.text_savehistory).setVisibility(View.GONE);

		TransportDescriptor accToFire = IMplusApp.getTransport().getDescriptor(transportType, accountName);
		// Edit mode: the soft keyboard starts hidden and focus goes to the screen name field.
		if (accToFire != null) {
			if (getWindow() != null) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			setGeneralSettings(accToFire);
			screenNameField.requestFocus();
		} else {
			// Add mode: the login field, and on tablets its label, are hidden; the account is
			// created through the login button instead.
			if (IMplusApp.isTabletUI()) {
				findViewById(R.id.txt_google_login).setVisibility(View.GONE);
			}
			loginField.setVisibility(View.GONE);
		}

		Button mSave;
		Button loginButton;
		// New accounts default to auto-connect on; existing ones take their stored autoconn flag.
		boolean autoadd = accToFire == null || accToFire.getBool("autoconn");
		autoConnectBox.setChecked(autoadd);

		loginButton = (Button) findViewById(R.id.login_button);
		mSave = (Button) findViewById(R.id.save_button);
		Button mClearHistory = (Button) findViewById(R.id.clearhistory_button);

		if (accToFire != null) {
			loginButton.setVisibility(View.GONE);

			mSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					savePropertiesGtalk();
				}
			});

			mClearHistory.setVisibility(View.VISIBLE);
			// Tints the button background with the settings colour using MULTIPLY blending.
			mClearHistory.getBackground().setColorFilter(getResources().getColor(R.color.settings_color_filter), PorterDuff.Mode.MULTIPLY);
			mClearHistory.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// History clearing is delegated to SkypeConfigurationActivity's static helper
					// for this type and account.
					SkypeConfigurationActivity.clearHistory(GtalkConfActivity.this, transportType, accountName);
				}
			});
		} else {
			mSave.setVisibility(View.GONE);
			mClearHistory.setVisibility(View.GONE);

			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loginToGtalk();
				}
			});
		}

		saveHistoryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box only shows an informational dialog whose OK button dismisses
				// it; unchecking shows nothing.
				if (isChecked) {
					(new SafeAlertDialog.Builder(GtalkConfActivity.this, "Save history dialog"))
							.setMessage(IMplusApp.getInstance().getResources().getString(R.string.save_history_dialog_text))
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									UIUtils.safeDialogCancel(dialog);
								}
							}).show();
				}
			}

		});

	}

	/**
	 * Stores every value as a string, with login and screen name trimmed. The live account's
	 * history flag is updated before the database write. The transport manager is updated only if
	 * the database save succeeds. The activity finishes and reInvalide is set even when the save
	 * fails.
	 */
	final void savePropertiesGtalk() {
		Hashtable hash = new Hashtable();
		// The transport type is always stored as 'G', whatever transportType holds.
		hash.put("tr", String.valueOf('G'));

		String loginVal = loginField.getText().toString().trim();
		String screenVal = screenNameField.getText().toString().trim();

		hash.put("login", loginVal);
		hash.put("screen", screenVal);

		boolean checked = autoConnectBox.isChecked();
		hash.put("autoconn", String.valueOf(checked));

		checked = emailNotifBox.isChecked();
		hash.put("emailnotifications", String.valueOf(checked));

		checked = saveHistoryBox.isChecked();
		hash.put("savehistory", String.valueOf(checked));

		ContentValues insertion = new ContentValues();

		// Hashtable enumeration order is unspecified, but ContentValues is keyed, so the order
		// does not change what is inserted.
		Enumeration keyValues = hash.keys();
		while (keyValues.hasMoreElements()) {
			String propKey = (String) keyValues.nextElement();
			String propValue = (String) hash.get(propKey);
			Logger.i("Put:: key: " + propKey + ";value: " + propValue);
			insertion.put(propKey, propValue);
		}

		TransportDescriptor tr = IMplusApp.getTransport().getDescriptor(transportType, accountName);
		if (tr != null) {
			tr.setSaveHistory(saveHistoryBox.isChecked());
		}

		if (TransportSettings.getInstance().addOrUpdateAccount(insertion, null)) {
			IMplusApp.getTransport().addNewTransport(hash);
		}
		AccountsFragment.reInvalide = true;
		this.finish();
	}

	/**
	 * Passes the form choices to GoogleOauth2Activity along with the authorization URL; request
	 * code 20 ties the result to onActivityResult. Any exception is only logged, and the screen
	 * stays as it is.
	 */
	final void loginToGtalk() {
		try {
			Intent it = new Intent(this, GoogleOauth2Activity.class);
			it.putExtra("url", makeAuthRequest());
			it.putExtra("screenname", screenNameField.getText().toString().trim());
			it.putExtra("autoconnect", autoConnectBox.isChecked());
			it.putExtra("emailNotif", emailNotifBox.isChecked());
			it.putExtra("saveHistory", saveHistoryBox.isChecked());

			startActivityForResult(it, 20);

		} catch (Exception ex) {
			Logger.d("Google login exception", ex);
		}
	}

	/**
	 * Builds an OAuth 2.0 authorization URL. The configurable scope, by default the Google Talk
	 * scope, is joined to the fixed profile and email scopes with "+", the encoded space
	 * separator. access_type=offline asks for a refresh token and approval_prompt=force shows the
	 * consent page every time. The urn:ietf:wg:oauth:2.0:oob redirect makes Google display the
	 * code instead of redirecting.
	 */
	public static String makeAuthRequest() {
		StringBuilder url = new StringBuilder("https://accounts.google.com/o/oauth2/auth");
		url.append("?scope=").append(SettingsManager.getStringProperty("oauth2_scope", "https://www.googleapis.com/auth/googletalk")).append("+").
				append("https://www.googleapis.com/auth/userinfo.profile").append("+").
				append("https://www.googleapis.com/auth/userinfo.email");
		url.append("&client_id=").append(SettingsManager.getStringProperty("oauth2_clientId", "YOUR_CLIENT_ID.apps.googleusercontent.com"));
		url.append("&response_type=").append("code");
		url.append("&access_type=").append("offline");
		url.append("&approval_prompt=").append("force");
		url.append("&redirect_uri=urn:ietf:wg:oauth:2.0:oob");
		return url.toString();
	}

	/**
	 * Returns the extra unchanged, possibly null, and records non-null values in extrasCache.
	 */
	private String getPropertyFromExtras(Bundle extras, String key) {
		String res = extras.getString(key);
		if (res != null) {
			extrasCache.put(key, res);
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 20 from loginToGtalk is handled, and only RESULT_CANCELED and RESULT_OK are
		// acted on.
		if (requestCode == 20) {
			if (resultCode == RESULT_CANCELED) {
				Logger.d("Empty response");
			} else if (resultCode == RESULT_OK) {
				Logger.d("Account was added. Remove wlm button.");
				// Without result data the old type and name are kept, so the rebuilt layout looks
				// up the same account as before.
				if (data != null) {
					transportType = 'G';
					accountName = data.getStringExtra("accnametoconfigure");
				}
				configureActivityLayout();
			}
		}
	}

}
