/*
 * Runs the setup screen for the transport 'B' account as a three-step wizard: step 0 shows an info
 * panel, step 1 takes a country and phone number, and step 2 takes a four-character activation
 * code. Confirming the number sends a registration request and starts a five-minute resend timer.
 * Typing the code sends the confirmation. Network results come back through setRealLogin,
 * registrationFailed, unregisterBeepAccount and the NetListener, and each acts only if
 * mCurrentDialogOnScreen still holds the progress id it expects. Account fields build up in the
 * static trParams map, which saveAccount writes to the stored settings.
 */
package de.evrizo.im.newvisual;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeAlertDialog.Builder;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.CountryAdapter;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class BeepConfActivity extends BaseFragmentActivity {

	/**
	 * Set at the end of onCreate. The static timer and the resend and delete dialogs reach the
	 * current screen through it, because the timer can outlive the instance that started it.
	 */
	private static BeepConfActivity lastVisualInstance;
	/**
	 * Static so the countdown keeps running when the activity is recreated. It is created only by
	 * the first onCreate that finds it null, and later instances reuse it.
	 */
	private static CustomCountDownTimer timer;

	/**
	 * Id of the dialog or progress state now in force, or -1 for none. It is saved and restored
	 * with the instance state, and callbacks compare it before they act. For example, setRealLogin
	 * does nothing unless it is 4.
	 */
	private int mCurrentDialogOnScreen;
	/**
	 * Selects the panel setView shows: 0 info, 1 number entry, 2 activation code entry.
	 */
	private int mWizardStep = 1;
	/**
	 * Set to the step in force when registration succeeds without confirmation. The Back key
	 * returns to number entry only when this is 1.
	 */
	private int mPreviousStep = -1;
	/**
	 * True only while super.onRestoreInstanceState runs, so restoring the activation code text
	 * does not fire the four-character watcher and send a confirmation.
	 */
	private boolean mRestoringState;

	private EditText phonenumber;
	private EditText countryCode;
	private EditText activationCode;
	private TextView errorFieldRegistration;
	private TextView errorFieldConfirm;
	private Spinner countrys;
	private CheckBox historyBox;

	private CountryAdapter adapter;
	private SafeProgressDialog spinner;
	private AlertDialog alertDialog;
	private SafeDialog dialog;

	/**
	 * Transport id and account name used to look up the descriptor. They stay '?' and null until
	 * filled from the intent, the saved state or a successful registration.
	 */
	protected char tr = '?';
	protected String accname = null;

	/**
	 * Static and shared by every instance and the listener. sendRegRequestToGate fills it,
	 * setRealLogin and connectionSuccessful update it, saveAccount persists it, and
	 * createDialog(3) reads its "login" entry.
	 */
	private static final Hashtable<String, String> trParams = new Hashtable<String, String>();

	/**
	 * Return last active visual instance of BeepConfActivity.
	 *
	 * @return BeepConfActivity last visual instance.
	 */
	public static BeepConfActivity getLastVisualInstance() {
		return lastVisualInstance;
	}

	/**
	 * Check if BeepConfActivity is displayed at the moment.
	 *
	 * @return true if BeepConfActivity is displayed at the moment.
	 */
	public static boolean isDisplayed() {
		// Needs both a remembered instance and isActive, so a finished screen that is still
		// referenced gets no timer updates.
		return lastVisualInstance != null && lastVisualInstance.isActive();
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeUtils.onActivityCreateSetTheme(this);

		// Starts with no dialog. The saved state or an intent error code may replace this value
		// below.
		mCurrentDialogOnScreen = -1;

		if (timer == null) {
			// 300000 ms is five minutes, ticking once per second.
			timer = new CustomCountDownTimer(300000L, 1000L);
		}

		spinner = new SafeProgressDialog(this);
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage("Loading...");
		// Cancelling the progress dialog clears only the progress ids (3 confirming, 4
		// registering, 6 deactivating). Any late network result is then ignored by the id checks.
		spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCurrentDialogOnScreen == 3 || mCurrentDialogOnScreen == 4 || mCurrentDialogOnScreen == 6) {
					mCurrentDialogOnScreen = -1;
				}
			}
		});

		// The tablet layout embeds the config view through a stub and hides the general transport
		// widgets that this screen does not use.
		if (IMplusApp.isTabletUI()) {
			setContentView(de.evrizo.impluslite.R.layout.tablet_transport_config_layout);

			ViewStub stub = (ViewStub) findViewById(de.evrizo.impluslite.R.id.beep_conf_view_stub);
			if (stub != null) {
				stub.inflate();
			}

			//hide parts of view that are no needed for beep setting in two-panel mode
			findViewById(de.evrizo.impluslite.R.id.transportConfigBottomSeparatorLine).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.accountAvatarLayout).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.transport_inner_container).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.tr_save_btn).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.tr_save_and_connect_btn).setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.tr_clear_history_btn).setVisibility(View.GONE);	
		} else {
			setContentView(de.evrizo.impluslite.R.layout.ver5_beep_configuration);
		}

		findViewById(de.evrizo.impluslite.R.id.transporticon).setVisibility(View.VISIBLE);
		((ImageView) findViewById(de.evrizo.impluslite.R.id.transporticon)).setImageResource(ResourceManager.getTransportIconByStatus('B',
				1));
		((TextView) findViewById(de.evrizo.impluslite.R.id.customtitle)).setText(getString(R.string._configuring, 
				IMplusApp.getInstance().getResources().getString(R.string.service_detailed_name_beep)));

		phonenumber = (EditText) findViewById(de.evrizo.impluslite.R.id.phonenumber);
		countryCode = (EditText) findViewById(de.evrizo.impluslite.R.id.countrycode);
		countrys = (Spinner) findViewById(de.evrizo.impluslite.R.id.countryslist);
		activationCode = (EditText) findViewById(de.evrizo.impluslite.R.id.activationcode);
		errorFieldRegistration = (TextView) findViewById(de.evrizo.impluslite.R.id.errorregister);
		errorFieldConfirm = (TextView) findViewById(de.evrizo.impluslite.R.id.error);
		historyBox = (CheckBox) findViewById(de.evrizo.impluslite.R.id.save_history_beep);

		// Hides the history checkbox and its note when the history service is off.
		// historyBox.isChecked() is still read when the request is sent.
		if (SettingsManager.isHistoryServiceDisabled()) {
			historyBox.setVisibility(View.GONE);
			findViewById(de.evrizo.impluslite.R.id.save_history_comment_beep).setVisibility(View.GONE);
		}

		findViewById(de.evrizo.impluslite.R.id.buttonDeactivate).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("Remove Beep from device");
				deactivateBeepAccount();
			}
		});

		findViewById(de.evrizo.impluslite.R.id.buttonChangeNumber).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

		findViewById(de.evrizo.impluslite.R.id.buttonDone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the number confirmation dialog (id 2). Its positive button starts
				// registration.
				createDialog(2);
			}
		});

		findViewById(de.evrizo.impluslite.R.id.buttonNext).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

		findViewById(de.evrizo.impluslite.R.id.buttonResend).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the timer runs, resending is blocked. An alert shows the minutes left, and
				// the resend button is switched to a live countdown. Once the timer ends, this
				// button opens the same confirmation dialog as Done.
				if ((timer != null) && timer.isTimerActive()) {
					final SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getLastVisualInstance(),
							"Beep alert for Resend");
					builder.setMessage(getResources().getString(R.string.beep_spam_notification,
							timer.getTimeUntilFinished())).setPositiveButton(getResources().getString(R.string.ok),
							null);
					builder.show();
					timer.startReplaceText();
				} else {
					Logger.i("Resend sms for Beep confirmation");
					createDialog(2);
				}
			}
		});

		((EditText) findViewById(de.evrizo.impluslite.R.id.activationcode)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A code of exactly four characters sends the confirmation at once through
				// createDialog(3). Further edits that keep the length at 4, or that reach 4 again,
				// send it again.
				if (s.length() == 4 && !mRestoringState) {
					createDialog(3);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(de.evrizo.impluslite.R.id.buttonEditNumber).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWizardStep = 1;
				setView();
			}
		});

		// The saved "usercountry" setting wins over the SIM country. With no telephony helper the
		// value stays empty.
		String countryIso = "";
		final TelephonyManagerAssistant telephonyMan = IMplusApp.getTelephonyManagerAssistant();
		if (telephonyMan != null) {
			countryIso = SettingsManager.getStringProperty("usercountry",
					telephonyMan.getDeviceSimCountryIso());
		}
		Logger.d("Iso country code from SIM card " + countryIso);
		// Falls back to the locale country when both are empty. The adapter receives the value in
		// upper case.
		countryIso = StringUtils.isEmpty(countryIso) ? getResources().getConfiguration().locale.getCountry() : countryIso;

		adapter = new CountryAdapter(countryIso.toUpperCase(), this);
		countrys.setAdapter(adapter);
		// Preselects the adapter's position for the detected country before the listener is
		// attached.
		countrys.setSelection(adapter.getPosition());

		countrys.setOnItemSelectedListener(new OnItemSelectedListener() {

			boolean manualUpdate = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Rows the adapter marks as not selectable leave the dial code and number
				// unchanged.
				if (adapter.isPositionSelectable(pos)) {
					adapter.setSelected(pos);
					fillCodeField();
					// Re-runs the prefix stripping with the new dial code on whatever is already
					// typed.
					fillPhoneNumber(phonenumber.getText().toString());
				}
				manualUpdate = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the dial code field once for the initial selection. Country restoration and the
		// number fill below read this field.
		fillCodeField();

		// Recreation path: restores wizard state, texts and account identity under the keys
		// written in onSaveInstanceState.
		if (icicle != null) {
			mCurrentDialogOnScreen = icicle.getInt("activedialog");
			mWizardStep = icicle.getInt("step");
			mPreviousStep = icicle.getInt("previousstep");

			fillPhoneNumber(icicle.getString("phonenumber"));
			setRegistrationError(icicle.getString("errregister"));
			setConfirmationError(icicle.getString("errconfirm"));
			tr = icicle.getChar("tr");
			accname = icicle.getString("acc");

		} else {
			final Intent intent = getIntent();
			final Bundle extras = intent != null ? getIntent().getExtras() : null;
			if (extras != null) {
				if (extras.containsKey("info")) {
					// The "info" extra opens the info panel, pre-filled with the SIM number.
					mWizardStep = 0;
					fillPhoneNumber(getSimPhoneNumber(telephonyMan));
				} else {
					// Otherwise the extras name the transport to configure. Only the first
					// character of "trtoconfigure" is kept.
					tr = extras.getString("trtoconfigure").charAt(0);
					accname = extras.getString("accnametoconfigure");
					TransportDescriptor trDesc = null;
					// If an account already exists, its first descriptor supplies the login,
					// country and stored number.
					if (IMplusApp.getTransport().isBeepAccountExist()) {
						trDesc = IMplusApp.getTransport().getDescriptorsForTransport(tr).firstElement();
					}

					if (trDesc != null) {
						accname = trDesc.getLogin();
						adapter.setSelected(trDesc.getBeepCountryCode());
						fillCodeField();
						fillPhoneNumber(trDesc.getBeepPhone());

						// Descriptors in beep state 8 or 11 jump straight to code entry. trParams
						// is seeded with the login because createDialog(3) reads it from there.
						if (trDesc.getBeepState() == 8
								|| trDesc.getBeepState() == 11) {
							mWizardStep = 2;
							trParams.put("tr", "" + tr);
							trParams.put("login", accname);
							trParams.put("screen", "Beep");
						}
					} else {
						fillPhoneNumber(extras.getString("reallogin"));
					}

					// getInt returns 0 when "errorcode" is absent, so none of the cases below
					// match.
					final int errorCode = extras.getInt("errorcode");

					if (errorCode == 8) {
						setRegistrationError(extras.getString("errtext"));
					}

					if (errorCode == 14) {
						setRegistrationError(extras.getString("errtext"));
					}

					// Error code 43 preselects dialog 5, which offers to register the number again
					// with reassignment.
					if (errorCode == 43) {
						mCurrentDialogOnScreen = 5;
					}
				}

			} else {
				// No extras: pre-fill from the SIM, which leaves the field untouched when the SIM
				// reports no number.
				fillPhoneNumber(getSimPhoneNumber(telephonyMan));
			}
		}
		// Only checking the box shows the history note. Unchecking shows nothing.
		historyBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					final Builder b = new SafeAlertDialog.Builder(BeepConfActivity.this, "Save history dialog");
					b.setMessage(IMplusApp.getInstance().getResources().getString(R.string.chat_history_note_for_user))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									UIUtils.safeDialogCancel(dialog);
								}
							}).show();
				}
			}
		});

		// Re-shows whatever dialog id was restored or preset. Ids with no case in createDialog
		// only record the id.
		if (mCurrentDialogOnScreen != 0) {
			createDialog(mCurrentDialogOnScreen);
		}
		setView();

		// From here on, the timer and callbacks update this instance.
		lastVisualInstance = BeepConfActivity.this;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		// The deactivate item is offered only on phone UI and only when a descriptor exists for tr
		// and accname. Otherwise the menu stays empty and false is returned.
		if (!IMplusApp.isTabletUI()) {
			if ((IMplusApp.getTransport().getDescriptor(tr, accname) != null)) {
				menu.add(
						0,
						0,
						0,
						R.string.beep_deactivate_account).setIcon(
						de.evrizo.impluslite.R.drawable.remove_btn);
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// Item id 0 is the deactivate entry added in onPrepareOptionsMenu.
			case 0:
				deactivateBeepAccount();
				return true;
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// These keys must match the ones read back in onCreate.
		icicle.putInt("activedialog", mCurrentDialogOnScreen);
		icicle.putInt("step", mWizardStep);
		icicle.putString("phonenumber", phonenumber.getText().toString());
		icicle.putString("errregister", errorFieldRegistration.getText().toString());
		icicle.putString("errconfirm", errorFieldConfirm.getText().toString());
		icicle.putInt("previousstep", mPreviousStep);

		icicle.putChar("tr", tr);
		icicle.putString("acc", accname);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		// The flag is cleared right after the restore, so later typing triggers the watcher again.
		mRestoringState = true;
		super.onRestoreInstanceState(icicle);
		mRestoringState = false;
	}

	/**
	 * Makes a tablet deactivate button visible and wires it to the same confirmation flow as the
	 * phone menu.
	 */
	private void setListenerForRemoveBeepButton(View button){
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Logger.d("Remove Beep from device");
				deactivateBeepAccount();
			}
		});
	}
	
	private String getSimPhoneNumber(TelephonyManagerAssistant telephonyMan) {
		// Returns an empty string when no telephony helper exists. Otherwise it returns whatever
		// the helper reports.
		final String phoneNumberOnSim = telephonyMan != null ? telephonyMan.getPhoneLine1Number() : "";
		Logger.d("Number from sim card " + phoneNumberOnSim);
		return phoneNumberOnSim;
	}

	private void fillPhoneNumber(String number) {
		String code = countryCode.getText().toString();
		// Escapes the plus sign so the dial code works as a regex. With code "+7" and number
		// "+79001234567", the field gets "9001234567".
		code = code.replaceAll("\\+", "\\\\+");
		Logger.d("Set phone number " + number);
		// Empty or null input leaves the current text as it is.
		if (StringUtils.isNotEmpty(number)) {
			phonenumber.setText(number.replaceFirst(code, ""));
			phonenumber.setSelection(phonenumber.length());
		}
	}

	private void fillCodeField() {
		countryCode.setText(getSelectedCountry());
	}

	/**
	 * Besides returning the dial code, it stores the chosen country's ISO code as "usercountry" so
	 * the next onCreate preselects it.
	 */
	private String getSelectedCountry() {
		final Object selectedCountry = countrys.getSelectedItem();
		if (selectedCountry != null) {
			final CountryDescriptor desc = ((CountryDescriptor) selectedCountry);
			SettingsManager.setStringProperty("usercountry", desc.getISOCountryCode());
			return desc.getCountryCode();
		}
		return StringUtils.EMPTY;
	}

	/**
	 * Shows one of the step panels and sets the title: the promo text, the configuring text, or
	 * the full number on code entry. Then it focuses the field for that step. Steps outside 0–2
	 * change nothing but the tablet buttons.
	 */
	private void setView() {
		switch (mWizardStep) {
			case 0: {
				((TextView) findViewById(de.evrizo.impluslite.R.id.customtitle)).setText(getString(R.string.beep_new_service_promo_title));
				findViewById(de.evrizo.impluslite.R.id.account_settings_main_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_verify_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_info).setVisibility(View.VISIBLE);
				break;
			}
			case 1: {
				((TextView) findViewById(de.evrizo.impluslite.R.id.customtitle)).setText(getString(R.string._configuring,
						IMplusApp.getInstance().getResources().getString(R.string.service_detailed_name_beep)));
				findViewById(de.evrizo.impluslite.R.id.account_settings_main_layout).setVisibility(View.VISIBLE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_verify_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_info).setVisibility(View.GONE);
				showKeyboard(phonenumber);
				break;
			}
			case 2: {
				((TextView) findViewById(de.evrizo.impluslite.R.id.customtitle)).setText(getPhoneNum());
				findViewById(de.evrizo.impluslite.R.id.account_settings_main_layout).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_verify_layout).setVisibility(View.VISIBLE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_edit).setVisibility(View.GONE);
				findViewById(de.evrizo.impluslite.R.id.account_settings_info).setVisibility(View.GONE);
				showKeyboard(activationCode);
				break;
			}
		}
		
		// On tablets, the step 2 deactivate button is always shown. The step 1 button is shown
		// only if an account already exists.
		if(IMplusApp.isTabletUI()){
			if (IMplusApp.getTransport().isBeepAccountExist())
				setListenerForRemoveBeepButton(findViewById(de.evrizo.impluslite.R.id.buttonDeactivateStep1));
			setListenerForRemoveBeepButton(findViewById(de.evrizo.impluslite.R.id.buttonDeactivateStep2));
		}
	}

	/**
	 * ISO code of the selected country, sent with the registration, as opposed to the dial code in
	 * the text field.
	 */
	private String getSelectedCountryCode() {
		final Object selectedCountry = countrys.getSelectedItem();
		if (selectedCountry != null) {
			final String code = ((CountryDescriptor) selectedCountry).getISOCountryCode();
			return StringUtils.isEmpty(code) ? StringUtils.EMPTY : code;
		}
		return StringUtils.EMPTY;
	}

	/**
	 * Dial code field plus local number, e.g. "+7" + "9001234567" gives "+79001234567". It is
	 * compared with the stored number and sent as the login.
	 */
	private String getPhoneNum() {
		return countryCode.getText().toString() + phonenumber.getText().toString();
	}

	private String getSecretCode() {
		return activationCode.getText().toString();
	}

	protected void createDialog(int id) {
		// Records the id before building anything, so callbacks and cancel listeners can tell
		// which dialog is current. Each dialog case builds its own view from a fresh inflated
		// layout.
		mCurrentDialogOnScreen = id;
		final LinearLayout confirmNumDialogView = (LinearLayout) ThemeUtils.getInflater(this).inflate(
				de.evrizo.impluslite.R.layout.ver5_beep_registration_dialog, null);

		switch (id) {
		// Id 5: the number is already in use. The first button re-sends registration with
		// reassignment, and the second returns to editing.
		case 5: {
			final String text = getString(R.string.beep_account_already_exist);
			dialog = new SafeDialog(this, ThemeUtils.getDialogStyle(), text);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			((TextView) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.alerttext)).setText(text);
			((TextView) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.alertadditionalfield)).setText(getPhoneNum());

			confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.button1).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("Starting beep registration with reasign, on view: " + v + ", with dialog: "
							+ dialog);
					UIUtils.safeDialogDismiss(dialog);
					// Passing true asks the gate to reassign the number.
					sendRegRequestToGate(true);
				}
			});

			confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.button2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("Edit phone number");
					UIUtils.safeDialogCancel(dialog);
					mCurrentDialogOnScreen = -1;
				}
			});

			dialog.setContentView(confirmNumDialogView);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					Logger.i("Close confirm reasign number dialog");
					if (mCurrentDialogOnScreen == 5) {
						mCurrentDialogOnScreen = -1;
					}
				}
			});

			dialog.show();
			break;
		}
		// Id 2 shows the full number for confirmation before anything is sent.
		case 2: {
			final String text = getString(R.string.beep_is_number_correct);
			dialog = new SafeDialog(this, ThemeUtils.getDialogStyle(), text);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			((TextView) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.alerttext)).setText(text);
			((TextView) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.alertadditionalfield)).setText(getPhoneNum());

			final Button postiveBtn = (Button) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.button1);
			postiveBtn.setText(getString(R.string.beep_number_confirm_dialog_send_sms_btn));
			postiveBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("Starting beep registration");
					UIUtils.safeDialogDismiss(dialog);
					// With an existing account: the same number in beep state 9 just closes the
					// screen, and a different number unregisters the old account and stops the
					// resend timer. The same number in any other state registers again without
					// unregistering.
					final TransportDescriptor desc = IMplusApp.getTransport().getDescriptor(tr, accname);
					boolean startRegistration = true;

					// We already have beep account
					if (desc != null) {
						// User trying to register the same beep
						if (StringUtils.equals(desc.getBeepPhone(), getPhoneNum())
								&& desc.getBeepState() == 9) {
							// Already confirmed for this number, so no new SMS is requested.
							startRegistration = false;
							// user trying to set different number
						} else if (!StringUtils.equals(desc.getBeepPhone(), getPhoneNum())) {
							// trying to register different beep so we delete
							// old one
							IMplusApp.getTransport().unregBeepAccount(tr, accname);
							if ((timer != null) && timer.isTimerActive()) {
								timer.stopTimer();
							}
						}
					}

					if (startRegistration) {
						sendRegRequestToGate(false);
					} else {
						finish();
					}
				}
			});

			final Button negativeBtn = (Button) confirmNumDialogView.findViewById(de.evrizo.impluslite.R.id.button2);
			negativeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.i("Edit phone number");
					UIUtils.safeDialogCancel(dialog);
					mCurrentDialogOnScreen = -1;
					// Editing from code entry goes back to number entry. On number entry the
					// dialog simply closes.
					if (mWizardStep == 2) {
						mWizardStep = 1;
						setView();
					}
				}
			});

			dialog.setContentView(confirmNumDialogView);
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.i("Close confirm number dialog");
					if (mCurrentDialogOnScreen == 2) {
						mCurrentDialogOnScreen = -1;
					}
				}
			});

			dialog.show();
			break;
		}
		case 4: {
			showProgressBar(getString(R.string.beep_sending_sms_progress));
			break;
		}
		// Id 3 sends the typed code under the login kept in trParams and waits with a progress
		// dialog. The result arrives through the NetListener.
		case 3: {
			IMplusApp.getTransport().confirmBeepRegistration(trParams.get("login"), getSecretCode());
			showProgressBar(getString(R.string.beep_confirm_account));
			break;
		}
		// Id 7 is the success message. Both OK and cancel close the screen, and cancel only when
		// the id is still 7.
		case 7: {
			final Builder builder = new SafeAlertDialog.Builder(this, "Welcome back to Beep");
			builder.setMessage(getString(R.string.beep_welcome_back));
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mCurrentDialogOnScreen == 7) {
						mCurrentDialogOnScreen = -1;
						finish();
					}
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					UIUtils.safeDialogCancel(dialog);
					mCurrentDialogOnScreen = -1;
					finish();
				}
			});

			alertDialog = builder.show();
			break;
		}
		case 6: {
			showProgressBar(getString(R.string.beep_deactivating_progress));
			break;
		}
		}
	}

	/**
	 * Copies every key of params into ContentValues and stores them. The live transport is added
	 * only when the store reports an added account. The accounts list is flagged for rebuild in
	 * every case, and the method returns true in every case.
	 */
	public static boolean saveAccount(Hashtable<String, String> params) {
		final ContentValues values = new ContentValues();
		final Enumeration<String> keys = params.keys();
		while (keys.hasMoreElements()) {
			final String k = keys.nextElement();
			values.put(k, params.get(k));
		}
		final boolean added = TransportSettings.getInstance().addOrUpdateAccount(values, null);
		if (added) {
			IMplusApp.getTransport().addNewTransport(params);
		}
		AccountsFragment.reInvalide = true;
		return true;
	}

	/**
	 * Builds the pending account in trParams with auto-connect off and beep state "8", and sends
	 * the request. It then restarts the resend timer and shows progress id 4, which setRealLogin
	 * and registrationFailed wait for.
	 */
	private void sendRegRequestToGate(boolean assignNumber) {
		trParams.put("tr", "B");
		trParams.put("reallogin", getPhoneNum());
		trParams.put("countrycode", getSelectedCountryCode());
		trParams.put("password", StringUtils.EMPTY);
		trParams.put("autoconn", "false");
		trParams.put("screen", "Beep");
		trParams.put("beepstate", "8");
		trParams.put("savehistory", String.valueOf(historyBox.isChecked()));

		IMplusApp.getTransport().sendBeepRegisterRequest('B', getPhoneNum(), getSelectedCountryCode(), assignNumber);

		// CountDownTimer.start restarts from the full five minutes, even if a countdown was
		// already running.
		if (timer != null) {
			timer.startTimer();
		}

		createDialog(4);
	}

	public void setRealLogin(final String login, final boolean confirmationOk) {
		// Registration reply. It is ignored unless the registration progress (id 4) is still
		// current, e.g. not after the user cancelled the spinner. UI changes are posted to the app
		// handler, while the account is saved inline.
		if (mCurrentDialogOnScreen == 4) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					clearErrorMessages();
				}
			});

			// The login from the reply is stored before saving, so later confirmation and
			// connection checks match against it.
			trParams.put("login", login);
			if (confirmationOk) {
				trParams.put("autoconn", "true");
				trParams.put("beepstate", "9");
				trParams.put("reallogin", getPhoneNum());
			}
			saveAccount(trParams);

			ContactListStore.getInstance().createBeepTable();

			// Points tr and accname at the new account, so the menu and the number dialog find its
			// descriptor.
			this.tr = 'B';
			this.accname = login;

			Informer.getInformer().cancelErrorNotif(4370, "B", StringUtils.EMPTY);

			IMplusApp.getTransport().sendBeepContactList(login, false, "registration");

			// With confirmation already done, it connects and shows the welcome dialog (id 7).
			// Otherwise it moves to code entry and remembers the previous step for the Back key.
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (confirmationOk) {
						IMplusApp.getTransport().startConnecting(tr, accname);
						dismissProgressBar();
						hideKeyboard(phonenumber);
						createDialog(7);
					} else {
						errorFieldRegistration.setVisibility(View.GONE);
						dismissProgressBar();
						mCurrentDialogOnScreen = -1;
						mPreviousStep = mWizardStep;
						mWizardStep = 2;
						setView();
					}
				}
			});
		}
	}

	private void clearErrorMessages() {
		errorFieldConfirm.setVisibility(View.GONE);
		errorFieldRegistration.setVisibility(View.GONE);
	}

	public void unregisterBeepAccount() {
		// Completion of deactivation. It acts only while the deactivation progress (id 6) is
		// current, then flags the accounts list and closes.
		if (mCurrentDialogOnScreen == 6) {
			dismissProgressBar();
			mCurrentDialogOnScreen = -1;
			AccountsFragment.reInvalide = true;
			finish();
		}
	}

	/**
	 * Skipped while finishing. Any exception from showing the dialog is swallowed, so a failed
	 * spinner never stops the flow.
	 */
	private void showProgressBar(String message) {
		try {
			if (!isFinishing()) {
				spinner.setMessage(message);
				spinner.show();
			}
		} catch (final Exception e) {
			// showing the progress dialog may fail; ignored
		}
	}

	private void dismissProgressBar() {
		UIUtils.safeDialogCancel(spinner);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses without clearing mCurrentDialogOnScreen, so the id saved afterwards lets
		// onCreate re-show the dialog.
		UIUtils.safeDialogDismiss(spinner);
		UIUtils.safeDialogDismiss(dialog);
		UIUtils.safeDialogDismiss(alertDialog);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns from code entry to number entry only if step 2 was reached through
			// setRealLogin from step 1. Otherwise Back closes the screen.
			if (mWizardStep == 2 && mPreviousStep == 1) {
				mWizardStep = 1;
				setView();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void hideKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showKeyboard(final View view) {
		// Focus and the soft keyboard request run 100 ms later through the app handler, not in the
		// same pass as setView's visibility changes.
		IMplusApp.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null) {
					mgr.showSoftInput(view, 0);
				}
			}
		}, 100);
	}

	public void registrationFailed(final char transportId,
								   final String transportLogin,
								   final String reason,
								   final byte code) {
		// Only failures for transport 'B' during the registration progress matter. Code 43 opens
		// the reassign dialog (id 5), and other codes show the reason under the number field.
		if (transportId == 'B') {
			if (mCurrentDialogOnScreen == 4) {
				final String error = getString(R.string.beep_registration_failed, transportLogin) + " "
						+ reason;
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressBar();

						if (code == 43) {
							createDialog(5);
						} else {
							setRegistrationError(error);
						}
					}
				});
			}
		}
	}

	private void setRegistrationError(String error) {
		// Empty or null text leaves the field and its visibility unchanged, so restoring an empty
		// saved error shows nothing.
		if (StringUtils.isNotEmpty(error)) {
			errorFieldRegistration.setVisibility(View.VISIBLE);
			errorFieldRegistration.setText(error);
		}
	}

	private void setConfirmationError(String error) {
		if (StringUtils.isNotEmpty(error)) {
			errorFieldConfirm.setVisibility(View.VISIBLE);
			errorFieldConfirm.setText(error);
		}
	}

	/**
	 * Deactivates the first 'B' descriptor after a yes/no confirmation. It returns silently when
	 * there is none.
	 */
	private void deactivateBeepAccount() {
		Vector<TransportDescriptor> list = IMplusApp.getTransport().getDescriptorsForTransport('B');
		if (list.size() < 1) {
			Logger.d("Ignoring call for deactivate BEEP because trList is empty");
			return;
		}
		final String beepLogin = list.firstElement().getLogin();
		final Builder deleteDialogBuilder = new SafeAlertDialog.Builder(getLastVisualInstance(), "Delete account");
		deleteDialogBuilder.setMessage(
				IMplusApp.getInstance().getResources().getString(R.string.beep_delete_account_confirmation))
				.setPositiveButton(R.string.beep_delete_account_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int id) {
						// On yes: the notification for this login is cleared and the panel is
						// hidden. Progress id 6 is shown before the unregister call, so
						// unregisterBeepAccount can match it. Then the accounts grid is rebuilt if
						// an active activity exists.
						if (Informer.getInformer() != null) {
							Informer.getInformer().cancelErrorNotif(4370, "B", beepLogin);
						}
						SettingsManager.setHideBeepPanel(true);
						// Show loading while deactivating Beep
						createDialog(6);
						if (IMplusApp.getTransport() != null) {
							IMplusApp.getTransport().unregBeepAccount('B', beepLogin);
						}
						if ((AccountsFragment.getInstance() != null) && (IMplusApp.getActiveActivity() != null)) {
							AccountsFragment.getInstance().setUpGridViews(IMplusApp.getActiveActivity());
						}
					}
				})
				.setNegativeButton(R.string.beep_delete_account_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UIUtils.safeDialogCancel(dialog);
					}
				}).show();

	}

	/**
	 * Time counter.
	 * After time expires, the resend button is enabled again.
	 */
	private static class CustomCountDownTimer extends CountDownTimer {

		/**
		 * Whole minutes left, rounded up. Set on each tick and used in the resend alert. It holds
		 * null until the first tick.
		 */
		private String timeInMinutes;
		boolean isActive;
		/**
		 * Set only after a blocked resend tap. Before that, the countdown runs without changing
		 * the button.
		 */
		boolean replaceFieldText;

		public CustomCountDownTimer(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(final long millisUntilFinished) {
			// For 125000 ms left, the label is "02:05" (125000/60000 = 2 and 125 % 60 = 5), and
			// timeInMinutes is 125000/1000/60 + 1 = 3.
			final String text = String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60);
			final long min = (millisUntilFinished / 1000 / 60 + 1);
			timeInMinutes = "" + min;

			if (BeepConfActivity.isDisplayed() && replaceFieldText) {
				getLastVisualInstance().findViewById(de.evrizo.impluslite.R.id.buttonResend).setEnabled(false);
				((Button) getLastVisualInstance().findViewById(de.evrizo.impluslite.R.id.buttonResend)).setText(text);
			}
		}

		@Override
		public void onFinish() {
			// Clears both flags and restores the resend button's label and enabled state on the
			// visible screen.
			isActive = false;
			replaceFieldText = false;

			// enable resend again
			if (BeepConfActivity.isDisplayed()) {
				getLastVisualInstance().findViewById(de.evrizo.impluslite.R.id.buttonResend).setEnabled(true);
				((Button) getLastVisualInstance().findViewById(de.evrizo.impluslite.R.id.buttonResend)).setText(R.string.beep_resend);
			}
		}

		private void startTimer() {
			isActive = true;
			// Countdown text stays off until the user taps resend during the countdown.
			replaceFieldText = false;
			start();
		}

		private void startReplaceText(){
			replaceFieldText = true;
		}

		private boolean isTimerActive() {
			return isActive;
		}

		public void stopTimer() {
			isActive = false;
			replaceFieldText = false;
			cancel();
			// CountDownTimer.cancel does not call onFinish, so it is called here to reset the
			// button at once.
			onFinish();
		}

		public String getTimeUntilFinished() {
			return timeInMinutes;
		}
	}

	/**
	 * Registered in onStart and removed in onStop, so these callbacks reach the screen only while
	 * it is started. Each one reacts only to transport 'B', and UI work is posted to the app
	 * handler.
	 */
	private NetListener netListener = new NetListener() {

		@Override
		public void contactListElementEndReceived(final TransportDescriptor trDesc) {
			Logger.d("Beep contacts received.");
			// The end of the contact list for 'B' ends the setup and closes the remembered screen.
			if (trDesc.getTrID() == 'B') {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						dismissProgressBar();
						hideKeyboard(activationCode);
						getLastVisualInstance().finish();
					}
				});
			}
		}

		@Override
		public void connectionFailed(final char trId,
									 final String accNameId,
									 final String reason,
									 final boolean userShouldReconnect,
									 final int code,
									 @SuppressWarnings("unused") final String errorString) {
			if (trId == 'B') {
				final Map<String, String> params = new HashMap<String, String>();
				params.put("reason", reason);
				params.put("allowUserToReconnect", "" + userShouldReconnect);
				params.put("code", "" + code);
				// Codes 3 and 44 show a confirmation error, code 14 shows the SMS limit text in
				// both error fields, and codes 11 and 43 only clear the progress. Every handled
				// code resets the dialog id. Other codes are ignored.
				switch (code) {
					case 3:
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								setConfirmationError(reason);
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
					case 44:
						final String text = getString(R.string.beep_activation_failed);
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								setConfirmationError(text);
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
					case 11:
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
					case 14:
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								setRegistrationError(getString(R.string.beep_sms_limit_error));
								setConfirmationError(getString(R.string.beep_sms_limit_error));
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
					case 43:
						IMplusApp.mHandler.post(new Runnable() {
							@Override
							public void run() {
								mCurrentDialogOnScreen = -1;
								dismissProgressBar();
							}
						});
						break;
					default:
						break;
				}
			}
		}

		@Override
		public void connectionSuccessful(final char trId, final String accNameId, @SuppressWarnings("unused") final byte accType) {
			if (trId == 'B') {
				// Only the account being set up is handled. If it is not yet in beep state 9, it
				// is marked confirmed with auto-connect and saved again.
				if (StringUtils.equals(accNameId, trParams.get("login"))) {
					if (IMplusApp.getTransport().getDescriptor(trId, accNameId).getBeepState() != 9) {
						trParams.put("autoconn", "true");
						trParams.put("beepstate", "9");
						trParams.put("reallogin", getPhoneNum());
						saveAccount(trParams);
					}
					Informer.getInformer().cancelErrorNotif(4370, trId + "", accNameId);
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							errorFieldConfirm.setVisibility(View.GONE);
						}
					});
				}
			}
		}

		@Override
		public void connectivityStateChange(final boolean connected) {
			// Losing connectivity shows the connection error on the current step through setError.
			if (!connected) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						setError(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
					}
				});
			}
		}

	};

	public void setError(final String errorText) {
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The error goes to the field of the current step. On step 0 no text is shown, but
				// the dialog id and progress are still cleared.
				if (mWizardStep == 1) {
					setRegistrationError(errorText);
				} else if (mWizardStep == 2) {
					setConfirmationError(errorText);
				}
				mCurrentDialogOnScreen = -1;
				dismissProgressBar();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with the removal in onStop.
		IMplusApp.getTransport().addNetListener(netListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMplusApp.getTransport().removeNetListener(netListener);
	}

}
