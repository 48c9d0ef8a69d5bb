/*
 * Builds the app's settings screen from an XML resource, adding in code the notification, sleep
 * mode, cache clearing, Wi-Fi sleep policy, master password and proxy items. onCreate wires each
 * section and then uses initSummary to walk the tree, loading current values from SettingsManager
 * into each widget and its summary. While the activity is resumed it listens for shared-preference
 * changes, and changePreferenceValue copies each change back into SettingsManager, updates linked
 * items, and then either notifies the static listener list or re-registers push. Most helpers are
 * static and take the hosting Activity or Context as a parameter. Dialogs are requested by numeric
 * id and built in onCreateDialog.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import de.evrizo.BuildConfig;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.base.LockService;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.media.MediaPathHelper;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploaderHelper;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Observers that fireSettingsChanged notifies. The list is static, so it is shared by all
	 * instances and holds each registrant until removePreferencesListener removes it. Access goes
	 * through the Vector's own lock.
	 */
	private static Vector<PreferencesListener> listeners = new Vector<PreferencesListener>();

	/**
	 * Static, so the background-data warning in onSharedPreferenceChanged appears at most once per
	 * process rather than once per activity instance.
	 */
	private static boolean backgroundDataNotificationShown = false;

	/**
	 * A single stateless RingtoneListener that updatePrefSummary attaches to every
	 * RingtonePreference it visits.
	 */
	private static Preference.OnPreferenceChangeListener ringtoneUpdateListener = new RingtoneListener();

	/**
	 * True between onResume and onPause; exposed through isActive().
	 */
	private boolean isActive = false;

	/**
	 * The observer returned by createWifiPolicyPrefs, or null when the system screen cannot be
	 * opened. onDestroy unregisters it and clears this field.
	 */
	private ContentObserver wifiSleepPolicyObserver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");

		ThemeUtils.onActivityCreateSetTheme(this);

		setContentView(R.layout.ver4_preferences);

		// Optional extra naming a sub-screen to open directly. Any non-empty value also hides the
		// rate/like bar below, but only "notifications_sleep_mode" is acted on, at the end of
		// onCreate.
		String startingPage = getIntent().getStringExtra("prefs_starting_page");

		// The bar appears only when the rate-dialog setting, the shared IMplusActivity check and
		// an empty starting page all allow it. The like button also requires isHasFSBAccount.
		if (SettingsManager.showRateDialog() &&
		// check options for start showing rate and like button
			IMplusActivity.checkOptionsForShowingRateAndLikeButtons() && StringUtils.isEmpty(startingPage)) {
			findViewById(R.id.rateandlike).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.ratebutton)).setVisibility(View.VISIBLE);

			if (IMplusApp.getInstance().isHasFSBAccount()) {
				((ImageView) findViewById(R.id.likebutton)).setVisibility(View.VISIBLE);
			}
		}

		// Every findPreference call below relies on keys defined in this XML. If a key were
		// missing, the casts or method calls that follow would throw.
		addPreferencesFromResource(R.xml.preferences);

		// The shorter entry and value arrays are swapped in before initSummary runs, so the
		// summary index it computes matches the reduced choices.
		if (SettingsManager.isPushTimeoutReduced()) {
			ListPreference pushTimeoutPref = (ListPreference) (getPreferenceScreen()
			.findPreference("push_timeout"));
			pushTimeoutPref.setEntries(R.array.push_timeout_names_lite);
			pushTimeoutPref.setEntryValues(R.array.push_timeout_values_lite);
		}

		// One progress dialog is shared by the three clear actions. Each worker thread ends by
		// cancelling it.
		final SafeProgressDialog progressDialog = new SafeProgressDialog(this);
		progressDialog.setMessage(getString(R.string.processing));

		PreferenceCategory category = null;

		category = (PreferenceCategory) (getPreferenceScreen()
				.findPreference("information_screen"));
		createInformationPrefs(this, category);

		// This category is passed to createClearCachePrefs after the notification sub-screens are
		// filled.
		category = (PreferenceCategory) (getPreferenceScreen()
				.findPreference("clear_cache_category"));

		// The sleep and notification items are created here. This must happen before the
		// dependency calls and initSummary below, because both look these items up by key.
		createSleepModePrefs(this, (PreferenceScreen) (getPreferenceScreen().findPreference("notifications_sleep_mode")));
		createInactiveChatPrefs(this, (PreferenceScreen) (getPreferenceScreen().findPreference("notifications_screen_inactive")));
		createActiveChatPrefs(this, (PreferenceScreen) (getPreferenceScreen().findPreference("notifications_screen_active")));
		createSystemNotifPrefs(this, (PreferenceScreen) (getPreferenceScreen().findPreference("notifications_screen_system")));
		createOnlineNotifPrefs(this, (PreferenceScreen) (getPreferenceScreen().findPreference("notifications_screen_online")));

		createClearCachePrefs(this, progressDialog, category);

		PreferenceCategory wifiSleepPolicyCategory = (PreferenceCategory) (getPreferenceScreen()
		.findPreference("wifi_sleep_policy_category"));

		// The observer is kept so that onDestroy can unregister it.
		wifiSleepPolicyObserver = createWifiPolicyPrefs(this, wifiSleepPolicyCategory);

		Preference masterPasswordPref = getMasterPasswordPreference();
		createMasterPasswordPrefs(this, masterPasswordPref);

		Preference proxyPref = getPreferenceScreen().findPreference("proxy_enable");
		createProxyPrefs(this, proxyPref);

		// The dependency keys name the enable checkboxes added above. Unchecking one disables the
		// tone, vibrate, LED and related items under it.
		setDepencysActiveChat(getPreferenceScreen());
		setDepencysInactiveChat(getPreferenceScreen());
		setDependenciesSleepMode(getPreferenceScreen());

		PreferenceScreen preferenceScreen = null;

		// Only top-level entries are iterated here; initSummary recurses into nested screens and
		// categories.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(this, getPreferenceScreen().getPreference(i));
		}

		// The push sub-screen is removed on API level 7 or lower and on two special builds.
		// Otherwise, when the push API is unreachable, its first checkbox is forced off and a tap
		// shows the unsupported alert.
		if (Build.VERSION.SDK_INT <= 7 || IMplusApp.isNOOKBuild || IMplusApp.isPlaybookBuild) {
			Preference pushPref = getPreferenceManager().findPreference("push_screen");
			if (pushPref != null) {
				getPreferenceScreen().removePreference(pushPref);
			}
		} else if (!IMplusApp.isPushApiAccessible) {
			preferenceScreen = (PreferenceScreen) getPreferenceManager().findPreference("push_screen");
			setActionOnClickGCMPref(this, preferenceScreen);
		}

		preferenceScreen = (PreferenceScreen) (getPreferenceScreen()
				.findPreference("enforcement_ui_screen"));
		if (preferenceScreen != null) {
			// On Honeycomb or newer, tapping the entry requests dialog 29 through showDialog. On
			// older versions the entry is removed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Preference.OnPreferenceClickListener enforcementListener = new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Preferences.this.showDialog(29);
						// Returning false does not mark the click as handled.
						return false;
					}
				};

				preferenceScreen.setOnPreferenceClickListener(enforcementListener);
			} else {
				getPreferenceScreen().removePreference(preferenceScreen);
			}
		}

		// Just removing extra so we don't open it again when the prefs are revisited
		if (StringUtils.equals(startingPage, "notifications_sleep_mode")) {
			getIntent().removeExtra("prefs_starting_page");
			// Replaces the displayed root with the sleep mode sub-screen, so the activity opens
			// directly on it.
			setPreferenceScreen((PreferenceScreen) findPreference("notifications_sleep_mode"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.d("+ " + getClass().getSimpleName() + ".onSaveInstanceState();");
		UIUtils.removeDefaultDialog(this);
	}

	/**
	 * Adds the sleep switch, start and end time items, and a timeout list to the given screen.
	 * Start and end each open a 24-hour TimePicker preloaded from the stored hour and minute (0
	 * when unset). OK stores both values and updates the summary through saveTimePreference. The
	 * dialog has no other button, so only OK stores a time.
	 */
	public static void createSleepModePrefs(final Activity context, PreferenceScreen category) {
		Preference pref = createCheckBoxPreference(context,
		"notifications_sleep_mode_key", R.string.preferences_sleep_mode_checkbox);
		pref.setSummary(R.string.preferences_turnon_sleep_mode_summary);
		category.addPreference(pref);

		final Preference startPref = new Preference(context);
		startPref.setKey("notifications_sleep_mode_start");
		startPref.setTitle(R.string.preferences_sleep_mode_start_title);

		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(context,
						"Set start sleep mode time");

				final TimePicker timeInput = new TimePicker(context);
				timeInput.setIs24HourView(true);
				// The time lives in two int settings in SettingsManager rather than in the item's
				// own preference value.
				final int hour = SettingsManager.getIntProperty(
				"sleepstarthours", 0);
				timeInput.setCurrentHour(hour);
				final int minute = SettingsManager.getIntProperty(
				"sleepstartminutes", 0);
				timeInput.setCurrentMinute(minute);

				builder.setTitle(context.getString(R.string.preferences_sleep_mode_start_title));
				builder.setView(timeInput);

				builder.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								saveTimePreference(timeInput, "sleepstarthours",
								"sleepstartminutes", startPref);
								UIUtils.safeDialogCancel(dialog);
							}
						});

				builder.show();
				return false;
			}
		};
		startPref.setOnPreferenceClickListener(listener);
		category.addPreference(startPref);

		final Preference endPref = new Preference(context);
		endPref.setKey("notifications_sleep_mode_end");
		endPref.setTitle(R.string.preferences_sleep_mode_end_title);

		Preference.OnPreferenceClickListener endListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(context,
						"Set end sleep mode time");

				final TimePicker timeInput = new TimePicker(context);
				timeInput.setIs24HourView(true);
				final int hour = SettingsManager.getIntProperty(
						"sleependhours", 0);
				timeInput.setCurrentHour(hour);
				final int minute = SettingsManager.getIntProperty(
						"sleependtminutes", 0);
				timeInput.setCurrentMinute(minute);

				builder.setTitle(context.getString(R.string.preferences_sleep_mode_end_title));
				builder.setView(timeInput);

				builder.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								saveTimePreference(timeInput, "sleependhours",
										"sleependtminutes", endPref);
								UIUtils.safeDialogCancel(dialog);
							}
						});

				builder.show();
				return false;
			}
		};
		endPref.setOnPreferenceClickListener(endListener);
		category.addPreference(endPref);

		// This list is stored as an absolute deadline. changePreferenceValue saves the current
		// time plus the chosen value, and updatePrefSummary resets the list to its first entry
		// once that time has passed.
		Preference timeoutPref = createListPreference(context,
		"sleeptimeout", R.string.preferences_sleep_timeout_title,
		R.array.sleep_timeout_titles, R.array.sleep_timeout_values);
		category.addPreference(timeoutPref);
	}

	/**
	 * Zero-pads to two digits: 7 gives "07" and 12 gives "12". The helper is used for minutes as
	 * well as hours.
	 */
	private static String getFullHourString(int value) {
		return (value < 10 ? "0" : "") + value;
	}

	/**
	 * Writes hour and minute as ints, then sets the summary to "HH:mm"; for example, 9 and 5 give
	 * "09:05".
	 */
	private static void saveTimePreference(TimePicker picker, String hourPref, String minutePref,
			Preference timePref) {
		SettingsManager.setIntProperty(hourPref, picker.getCurrentHour());
		SettingsManager.setIntProperty(minutePref, picker.getCurrentMinute());

		timePref.setSummary(getFullHourString(picker.getCurrentHour()) + ":"
				+ getFullHourString(picker.getCurrentMinute()));
	}

	/**
	 * Used only when the system Wi-Fi sleep settings screen can be opened. Otherwise the item is
	 * disabled. The content observer refreshes the summary whenever the system value changes,
	 * including changes made in that screen. It is returned, or null when none is registered, so
	 * that the caller unregisters it when destroyed.
	 */
	public static ContentObserver createWifiPolicyPrefs(final Context context, PreferenceCategory category) {
		// The category must contain this key, otherwise the calls below throw on a null item.
		final Preference wifiSleepPolicyPref = category
		.findPreference("wifi_sleep_policy");
		final Intent wifiSleepPolicyOpenIntent = LockService.getWifiSleepPolicyOpenIntent();
		if (Utils.isIntentAvailable(context, wifiSleepPolicyOpenIntent)) {
			// On Ice Cream Sandwich and newer, alternative title strings are used for both the
			// item and its category.
			if (IMplusApp.isRunningIceCreamSandwich()) {
				wifiSleepPolicyPref.setTitle(context
						.getString(R.string.preferences_wifi_sleep_policy_title_v14));
				category.setTitle(context
						.getString(R.string.preferences_wifi_sleep_policy_category_title_v14));
			}

			wifiSleepPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A failure to start the system screen is only logged, so the tap then has no
					// visible effect.
					try {
						context.startActivity(wifiSleepPolicyOpenIntent);
					} catch (Exception e) {
						Logger.e("Exception when Wi-Fi sleep policy system preference opened");
					}

					return false;
				}
			});

			setWifiSleepPolicySummary(context, wifiSleepPolicyPref);

			// onChange runs on the app's shared handler. The false passed at registration watches
			// only this exact settings URI, not its descendants.
			ContentObserver observer = new ContentObserver(IMplusApp.mHandler) {

						@Override
						public void onChange(boolean selfChange) {
							setWifiSleepPolicySummary(context, wifiSleepPolicyPref);
						}
					};
			context.getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.WIFI_SLEEP_POLICY), false,
					observer);
			return observer;
		} else {
			wifiSleepPolicyPref.setEnabled(false);
			return null;
		}
	}

	public static void setWifiSleepPolicySummary(Context context, Preference preference) {
		// 101 is the fallback when the system setting is absent. It is passed to
		// getWifiSleepPolicyText like any other value, and the summary has the form "<policy text>
		// - <advice>".
		int value = Settings.System.getInt(context.getContentResolver(),
				Settings.System.WIFI_SLEEP_POLICY, 101);
		String type = null;
		if (value == Settings.System.WIFI_SLEEP_POLICY_NEVER
		// on Honeycomb and newer the value 101 is also shown as Never
				|| (IMplusApp.isRunningHoneycomb() && value == 101)) {
			type = context.getString(R.string.wifi_sleep_policy_never_summary);
		} else {
			type = context.getString(IMplusApp.isRunningIceCreamSandwich() ? R.string.wifi_sleep_policy_not_recommended_summary_v14
					: R.string.wifi_sleep_policy_not_recommended_summary);
		}
		preference.setSummary(LockService.getWifiSleepPolicyText(context.getResources(), value)
				+ " - " + type);
	}

	/**
	 * Wires three items in the category: images, logs and chat messages. A tap first asks for
	 * confirmation through getClearPrefClickListener. On OK the shared progress dialog is shown
	 * and a named worker thread deletes the data. The thread then attaches a cancel listener that
	 * reports the amount removed and cancels the progress dialog, which triggers that report.
	 */
	public static void createClearCachePrefs(final Context context,
			final SafeProgressDialog progressDialog, PreferenceCategory category) {
		// Clear images preference
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// A dialog still showing from an earlier tap is cancelled first. This also
					// runs any cancel listener left attached by an earlier run.
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					progressDialog.show();
					new Thread("clear-avatars") {

						@Override
						public void run() {
							// Counts bytes freed by the avatar, media and upload file deletions.
							// The in-memory and database clears add nothing to the count.
							long cacheSize = 0;
							try {
								AvatarManager.clearAvatarCache();
								AvatarManager.removeAllAvatarsFromDB();
								MediaCache.getInstance().clearCache();
								cacheSize = AvatarManager.removeAllAvatarsFromFilesystem();
								cacheSize += MediaPathHelper.removeFiles();
								cacheSize += HttpFileUploaderHelper.removeFiles();

								Logger.i("All images removed, size cleared: "
										+ Utils.roundMemorySize(cacheSize));
							} finally {
								// The listener is attached before the cancel on the next line, so
								// that cancel is what shows the result alert. If a removal step
								// threw, the finally block still reports whatever was counted
								// before the failure.
								progressDialog.setOnCancelListener(getProcessingCancelListener(
										Utils.roundMemorySize(cacheSize), context,
										"All Images Removed",
										R.string.clear_images_result));
								UIUtils.safeDialogCancel(progressDialog);

							}
						}

					}.start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}
			}

		};
		Preference clearImagePref = category.findPreference("clear_image_cache");
		clearImagePref.setOnPreferenceClickListener(getClearPrefClickListener(buttonListener,
				context));

		// Clear logs preference
		buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					progressDialog.show();

					new Thread("clear-logs") {
						@Override
						public void run() {
							long cacheSize = 0;
							try {
								File[] files = Logger.getAllLogs();
								// Each file's length is added before deletion and subtracted again
								// if delete fails, so only removed bytes count. For example, logs
								// of 10 KB and 4 KB where the second delete fails leave 10 KB.
								for (int i = 0; i < files.length; i++) {
									File logFile = files[i];

									cacheSize += logFile.length();
									if (!logFile.delete()) {
										Logger.w("Unable to remove log file: "
												+ logFile.getAbsolutePath());
										cacheSize -= logFile.length();
									} else {
										Logger.d("Log file removed: "
												+ logFile.getAbsolutePath());
									}
								}
								// The logger is re-initialised after its files are deleted, using
								// the current verbose-log setting.
								Logger.initLogger(IMplusApp.getInstance(), SettingsManager.isEnableVerboseLog());
								Logger.i("All log files removed and logger reinited");
							} finally {
								progressDialog.setOnCancelListener(getProcessingCancelListener(
										Utils.roundMemorySize(cacheSize), context,
										"All Logs Removed",
										R.string.clear_logs_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					}.start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}
			}
		};

		Preference clearLogsPref = category.findPreference("clear_logs");
		clearLogsPref.setOnPreferenceClickListener(getClearPrefClickListener(buttonListener,
				context));

		buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (progressDialog.isShowing()) {
						UIUtils.safeDialogCancel(progressDialog);
					}
					progressDialog.show();

					new Thread("clear-messages") {
						@Override
						public void run() {
							// Here the count is the number of message rows, not bytes. That is why
							// it is passed to the report through String.valueOf rather than
							// roundMemorySize.
							long cacheSize = 0;
							try {
								// There is one table per transport descriptor, named from its
								// transport id and login. Rows are counted before the table is
								// cleared.
								Enumeration<TransportDescriptor> en = IMplusApp.getTransport().getDescriptors()
										.elements();
								while (en.hasMoreElements()) {
									TransportDescriptor td = en.nextElement();

									String tableName = MessageManager.getTableName(td.getTrID(), td
											.getLogin());
									cacheSize += MessageManager.getInstance()
											.tableRowCount(tableName);

									MessageManager.getInstance().clearTable(tableName);
								}
								//close all dialogs
								MessageManager.getInstance().closeAllDialogs(false);

								//cancel all notifications
								Informer.getInformer().cancelCommonNotification();

								Logger.i("All messages removed");
							} catch (Throwable ex) {
								Logger.e("Remove Messages error", ex);
							} finally {
								progressDialog.setOnCancelListener(getProcessingCancelListener(
										String.valueOf(cacheSize), context,
										"All Messages Removed",
										R.string.clear_messages_result));
								UIUtils.safeDialogCancel(progressDialog);
							}
						}
					}.start();
				} finally {
					UIUtils.safeDialogCancel(dialog);
				}

			}
		};
		Preference pref = category.findPreference("clear_chat_messages");
		pref.setOnPreferenceClickListener(getClearPrefClickListener(buttonListener, context));
	}

	/**
	 * Builds the listener that shows the result alert, with stringId formatted using quantity. The
	 * active activity is checked when the listener is built and read again when it fires. If no
	 * activity is active at build time, null is returned and cancelling the progress dialog shows
	 * nothing.
	 */
	private static DialogInterface.OnCancelListener getProcessingCancelListener(final String quantity,
			final Context context, final String dialogName, final int stringId) {
		if (IMplusApp.getActiveActivity() != null) {
			return new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), dialogName)
							.setMessage(context.getString(stringId, quantity))
							.setPositiveButton(context.getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											UIUtils.safeDialogCancel(dialog);
										}
									})
							.show();
				}
			};
		} else {
			return null;
		}

	}

	/**
	 * Wires the shop, about and what's-new items. The shop item keeps its click handler only when
	 * BuildConfig.useBeep is set and is removed otherwise. Any failure, such as a missing key, is
	 * logged and leaves the items after it unwired.
	 */
	private void createInformationPrefs(final Context context, PreferenceCategory cat) {
		try {
			Preference shopPref = cat.findPreference("iapshop");

			if (BuildConfig.useBeep) {
				if (shopPref != null) {
					shopPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent(Preferences.this, IAPShopActivity.class);
							startActivity(i);
							return true;
						}
					});
				}
			} else {
				if (shopPref != null) {
					cat.removePreference(shopPref);
				}
			}

			Preference aboutpref = cat.findPreference("about");
			aboutpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AboutActivity.show(IMplusApp.getActiveActivity());
					return true;
				}
			});

			Preference whatnewpref = cat.findPreference("whatnew");
			whatnewpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(context, WhatsNewActivity.class);
					context.startActivity(i);
					return true;
				}
			});
		} catch (Throwable t) {
			Logger.e("Form info preferences exception", t);
		}
	}

	/**
	 * Returns a click listener that shows a confirmation in the currently active activity and runs
	 * buttonClickListener on OK. With no active activity the tap does nothing. It returns false in
	 * both cases.
	 */
	public static Preference.OnPreferenceClickListener getClearPrefClickListener(
			final DialogInterface.OnClickListener buttonClickListener, final Context context) {
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (IMplusApp.getActiveActivity() != null) {
					SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(
							IMplusApp.getActiveActivity(), "Clear");
					builder.setMessage(context.getString(R.string.clear_items_confirm));
					builder.setPositiveButton(R.string.clear_items_ok, buttonClickListener);
					builder.setNegativeButton(R.string.clear_items_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UIUtils.safeDialogCancel(dialog);
								}
							});
					builder.show();
				}
				return false;
			}
		};
		return listener;
	}

	private Preference getMasterPasswordPreference() {
		return getPreferenceScreen().findPreference("use_master_password");
	}

	/**
	 * The change listener runs before the new value is stored, so isChecked still reports the old
	 * state. Unchecking clears the master password and accepts the change. Checking is rejected
	 * and opens dialog 36 instead, which onCreateDialog builds from this same preference. Errors
	 * are logged and also reject the change.
	 */
	public static void createMasterPasswordPrefs(final Activity context,
			Preference masterPasswordPref) {
		masterPasswordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
					if (checkBoxPref.isChecked()) {
						MasterPasswordManager.getInstance().changeMasterPassword(null);
						return true;
					} else {
						// enter master password dialog
						context.showDialog(36);
					}
				} catch (Exception ex) {
					Logger.e("Error processing Master Password prefs", ex);
				}
				return false;
			}
		});
	}

	/**
	 * Follows the master password pattern: unchecking is accepted directly, while checking is
	 * rejected and opens dialog 38, which onCreateDialog builds from the "proxy_enable" item.
	 */
	public static void createProxyPrefs(final Activity context, Preference proxyPref) {
		proxyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
					if (checkBoxPref.isChecked()) {
						return true;
					} else {
						// proxy settings dialog
						context.showDialog(38);
					}
				} catch (Exception ex) {
					Logger.e("Error processing Proxy prefs", ex);
				}
				return false;
			}
		});
	}

	/**
	 * Makes the inactive-chat items depend on "inactivechatenable". Only the tone item is
	 * null-checked, because createRingtonePreference may return null and the item is then never
	 * added. The other keys must exist or setDependency throws on null.
	 */
	public static void setDepencysInactiveChat(PreferenceScreen category) {
		Preference pref = category.findPreference("tone");
		if (pref != null) {
			pref.setDependency("inactivechatenable");
		}
		pref = category.findPreference("vibrate");
		pref.setDependency("inactivechatenable");
		pref = category.findPreference("led");
		pref.setDependency("inactivechatenable");
		pref = category.findPreference("notifications");
		pref.setDependency("inactivechatenable");
		pref = category.findPreference("MSG_TOAST_NOTIF");
		pref.setDependency("inactivechatenable");
	}

	/**
	 * Does the same for the active-chat items, with "activechatenable" as the controlling switch.
	 */
	public static void setDepencysActiveChat(PreferenceScreen category) {
		Preference pref = category.findPreference("activechattone");
		if (pref != null) {
			pref.setDependency("activechatenable");
		}
		pref = category.findPreference("activechatvibrate");
		pref.setDependency("activechatenable");
		pref = category.findPreference("activechatled");
		pref.setDependency("activechatenable");
		pref = category.findPreference("activechatnotifications");
		pref.setDependency("activechatenable");
	}

	/**
	 * Ties the three items created in createSleepModePrefs to the sleep switch. None of them is
	 * null-checked, so createSleepModePrefs must run first.
	 */
	public static void setDependenciesSleepMode(PreferenceScreen category) {
		Preference pref = category.findPreference("notifications_sleep_mode_start");
		pref.setDependency("notifications_sleep_mode_key");
		pref = category.findPreference("notifications_sleep_mode_end");
		pref.setDependency("notifications_sleep_mode_key");
		pref = category.findPreference("sleeptimeout");
		pref.setDependency("notifications_sleep_mode_key");
	}

	/**
	 * Adds the enable switch, an optional ringtone, vibrate, LED colour list, and status bar and
	 * toast checkboxes. Their values are loaded later by initSummary, not here.
	 */
	public static void createInactiveChatPrefs(Context context, PreferenceScreen category) {
		category.addPreference(createCheckBoxPreference(context,
		"inactivechatenable", R.string.preferences_enable_inactive_chat_checkbox));
		RingtonePreference
		pref = createRingtonePreference(context, "tone",
		R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		// A null ringtone item is left out, and setDepencysInactiveChat skips it for the same
		// reason.
		if (pref != null) {
			category.addPreference(pref);
		}
		category.addPreference(createCheckBoxPreference(context, "vibrate",
		R.string.preferences_vibration_title));
		category.addPreference(createListPreference(context, "led",
		R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		category.addPreference(createCheckBoxPreference(context,
				"notifications", R.string.preferences_status_bar,
				R.string.preferences_status_bar_summary));
		category.addPreference(createCheckBoxPreference(context,
				"MSG_TOAST_NOTIF", R.string.preferences_toast_title,
				R.string.preferences_toast_summary));
	}

	/**
	 * Uses the same order as the inactive-chat screen but has no toast checkbox.
	 */
	public static void createActiveChatPrefs(Context context, PreferenceScreen category) {
		category.addPreference(createCheckBoxPreference(context,
		"activechatenable", R.string.preferences_enable_active_chat_checkbox));
		RingtonePreference
		pref = createRingtonePreference(context, "activechattone",
		R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		if (pref != null) {
			category.addPreference(pref);
		}
		category.addPreference(createCheckBoxPreference(context, "activechatvibrate",
		R.string.preferences_vibration_title));
		category.addPreference(createListPreference(context, "activechatled",
		R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		category.addPreference(createCheckBoxPreference(context, "activechatnotifications",
				R.string.preferences_status_bar, R.string.preferences_status_bar_summary));
	}

	/**
	 * System notifications get only tone, vibrate and LED items. Since there is no enable switch,
	 * nothing here depends on another item.
	 */
	public static void createSystemNotifPrefs(Context context, PreferenceScreen category) {
		RingtonePreference pref = createRingtonePreference(context,
		"systemnotificationstone",
		R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		if (pref != null) {
			category.addPreference(pref);
		}
		category.addPreference(createCheckBoxPreference(context,
		"systemnotificationsvibrate", R.string.preferences_vibration_title));
		category.addPreference(createListPreference(context, "systemnotificationsled",
		R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
	}

	/**
	 * Online notifications get tone, vibrate, LED, status bar and toast items, with no enable
	 * switch.
	 */
	public static void createOnlineNotifPrefs(Context context, PreferenceScreen category) {
		RingtonePreference pref = createRingtonePreference(context,
		"onlinenotificationstone",
		R.string.preferences_ringtone_title, true, RingtoneManager.TYPE_NOTIFICATION);
		if(pref != null) {
			category.addPreference(pref);
		}
		category.addPreference(createCheckBoxPreference(context,
		"onlinenotificationsvibrate", R.string.preferences_vibration_title));
		category.addPreference(createListPreference(context, "onlinenotificationsled",
		R.string.preferences_led_title, R.array.LED_Values, R.array.color_values));
		category.addPreference(createCheckBoxPreference(context,
		"onlinenotificationsstatusbar", R.string.preferences_status_bar,
		R.string.preferences_status_bar_summary));
		category.addPreference(createCheckBoxPreference(context,
		"onlinenotificationstoast", R.string.preferences_toast_title,
		R.string.preferences_toast_summary));
	}

	/**
	 * The initial value comes from SettingsManager, with "None" when nothing is stored. If the
	 * stored value matches no entry value, nothing is selected and getEntry returns null.
	 */
	public static Preference createListPreference(Context context, String key, int title,
			int entries, int values) {
		ListPreference ret = new ListPreference(context);
		ret.setKey(key);
		ret.setEntries(entries);
		ret.setEntryValues(values);

		ret.setDialogTitle(title);
		ret.setTitle(title);
		ret.setValue(SettingsManager.getStringProperty(key, "None"));
		return ret;
	}

	public static Preference createCustomTextPreference(Context context, String key,
 int title) {
		CustomTextPreference ret = new CustomTextPreference(context);
		ret.setKey(key);
		ret.setTitle(title);
		return ret;
	}

	public static Preference createCheckBoxPreference(Context context, String key,
			int title) {
		CheckBoxPreference ret = new CheckBoxPreference(context);
		ret.setKey(key);
		ret.setTitle(title);
		return ret;
	}

	public static Preference createCheckBoxPreference(Context context, String key,
			int title, int summary) {
		CheckBoxPreference ret = new CheckBoxPreference(context);
		ret.setKey(key);
		ret.setTitle(title);
		ret.setSummary(summary);
		return ret;
	}

	/**
	 * Any exception while building the picker is logged and null is returned. Every caller checks
	 * for null before adding the item.
	 */
	public static RingtonePreference createRingtonePreference(Context context, String key,
			int title, boolean showDefault, int ringtoneType) {
		try {
			RingtonePreference ret = new RingtonePreference(context);
			ret.setTitle(title);
			ret.setShowDefault(true);
			ret.setKey(key);
			ret.setRingtoneType(ringtoneType);
			return ret;
		} catch (Exception ex) {
			Logger.e("Exception during select of ringtones");
			return null;
		}
	}

	/**
	 * Recursively applies updatePrefSummary to the items in screens and categories. A
	 * PreferenceScreen is not a PreferenceCategory, so after its children it is also passed to
	 * updatePrefSummary itself. No type branch there matches it, so that call changes nothing
	 * unless the screen's key matches one of the sleep time keys.
	 */
	public static void initSummary(final Activity activity, Preference p) {

		if (p instanceof PreferenceScreen) {
			PreferenceScreen ac = (PreferenceScreen) p;
			for (int i = 0; i < ac.getPreferenceCount(); i++) {
				initSummary(activity, ac.getPreference(i));
			}
		}

		if (p instanceof PreferenceCategory) {
			PreferenceCategory cat = (PreferenceCategory) p;
			for (int i = 0; i < cat.getPreferenceCount(); i++) {
				initSummary(activity, cat.getPreference(i));
			}
		} else {
			updatePrefSummary(activity, p);
		}

	}

	/**
	 * Loads one item's stored value into its widget and summary. List items are dispatched by key,
	 * each with its own fallback and summary format. Edit text, checkbox and ringtone items are
	 * handled by type. The plain sleep start and end items get "HH:mm" summaries from their int
	 * settings.
	 */
	public static void updatePrefSummary(final Activity activity, Preference p) {
		CharSequence[] entries;
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			if (StringUtils.equals(p.getKey(), "push_timeout")) {
				entries = listPref.getEntries();
				listPref.setDefaultValue(SettingsManager.PUSH_DEFAULT_TIMEOUT);
				setPushFieldSummary(listPref, entries);
			} else if (StringUtils.equals(p.getKey(), "push_bg_timer"))
			{
				final Resources resources = IMplusApp.getInstance().getResources();
				entries = listPref.getEntries();
				listPref.setDefaultValue(60000);
				int indexValue;
				// An unset background timer is treated as 60000 and that value's index is
				// selected. Index 0 gets the instant summary, and other indexes put the entry
				// title into a formatted string. A value absent from the list gives -1 and leaves
				// the item untouched.
				if ("".equals(SettingsManager.getStringProperty(
						"push_bg_timer", ""))) {
					indexValue = listPref.findIndexOfValue(String
							.valueOf(60000));
				} else {
					indexValue = listPref.findIndexOfValue(SettingsManager.getStringProperty(
							"push_bg_timer", ""));
				}
				if (indexValue >= 0 && indexValue < entries.length) {
					listPref.setValueIndex(indexValue);
					String title = (String) entries[indexValue];
					if (indexValue == 0) {
						listPref.setSummary(resources
								.getString(R.string.preferences_switch_push_summary_instant));
					} else {
						listPref.setSummary(resources.getString(
								R.string.preferences_switch_push_summary, title));
					}
				}
			} else if (StringUtils.equals(p.getKey(), "resize_images")) {
				entries = listPref.getEntries();
				listPref.setDefaultValue(0);
				setResizeFieldSummary(listPref, entries);
			} else if (StringUtils.equals(p.getKey(), "chat_text_size")) {
				entries = listPref.getEntries();
				listPref.setDefaultValue(2);
				setChatTextFieldSummary(listPref, entries);
			} else if (StringUtils.equals(p.getKey(), "contacts_sorting_types_list")) {
				entries = listPref.getEntries();
				listPref.setDefaultValue(1);
				setContactsSortSummary(listPref, entries);
			} else if (StringUtils.equals(p.getKey(), "chats_sorting_types_list")) {
				entries = listPref.getEntries();
				listPref.setDefaultValue(0);
				setChatsSortSummary(listPref, entries);
			} else if (StringUtils.equals(p.getKey(), "activity_theme")) {
				final CharSequence[] entriesForTheme = listPref.getEntries();
				// A theme is stored, and dialog 30 is requested, only when the new value is
				// non-empty and differs from the stored one. For example, with theme 0 stored,
				// picking "1" saves theme 1 and shows the dialog, while picking "0" does nothing.
				// Returning false means the list itself never persists the choice.
				Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String newTheme = (String) newValue;
						String currentTheme = String.valueOf(SettingsManager.getIntProperty(
								"activity_theme", 0));
						if (StringUtils.isNotEmpty(newTheme)
								&& !newTheme.equals(currentTheme) && activity != null) {
							SettingsManager.setTheme(newTheme);
							// enforcement confirmation dialog
							activity.showDialog(30);
						}
						return false;
					}
				};

				listPref.setOnPreferenceChangeListener(themeChangeListener);
				setThemeFieldSummary(listPref, entriesForTheme);
			} else if (isLEDkey(p.getKey())) {
				// The summary is the selected entry's label. When no entry is selected and an
				// active activity exists to read resources from, the first LED_Values label is
				// used instead.
				String summary = "";
				if (listPref.getEntry() != null) {
					summary = listPref.getEntry().toString();
				}
				if(StringUtils.isEmpty(summary)&&IMplusApp.getActiveActivity()!=null){
					String[] ledTypes = IMplusApp.getActiveActivity().getResources().getStringArray(R.array.LED_Values);
					summary = ledTypes[0];
				}
				setLEDFieldSummary(listPref, summary);
			} else if (StringUtils.equals(p.getKey(), "action_key_type")) {
				if (IMplusApp.getActiveActivity() != null) {
					try {
						String[] actionKeyNames = IMplusApp.getInstance().getResources()
								.getStringArray(R.array.action_key_names);
						// Selects index 1 when the smile key is enabled and 0 otherwise; the same
						// index picks the summary name. Nothing happens when no activity is
						// active.
						listPref.setValueIndex(SettingsManager.isSmileKeyEnabled() ? 1 : 0);
						p.setSummary(SettingsManager.isSmileKeyEnabled() ? actionKeyNames[1]
								: actionKeyNames[0]);
					} catch (Exception ex) {
						Logger.e("Action key update summary error", ex);
					}
				}
			} else if (StringUtils.equals(p.getKey(), "sleeptimeout")) {
				// The stored value is an absolute expiry time. Once it has passed, which includes
				// the unset value 0, the list is reset to its first entry. In both cases the
				// summary is the selected entry.
				if (System.currentTimeMillis() > SettingsManager.getLongProperty("sleeptimeout", 0L)) {
					listPref.setValueIndex(0);
					p.setSummary(listPref.getEntry());
				} else {
					p.setSummary(listPref.getEntry());
				}
			}
			else {
				p.setSummary(listPref.getEntry());
			}

		} else if (p instanceof EditTextPreference) {
			EditTextPreference listPref = (EditTextPreference) p;
			// The stored text takes precedence, and the widget's current text is the fallback when
			// nothing is stored. Both the summary and the widget are then set to that value.
			String summ = SettingsManager.getStringProperty(listPref.getKey(), listPref.getText());
			p.setSummary(summ);
			listPref.setText(summ);
		} else if (p instanceof CheckBoxPreference) {
			CheckBoxPreference listPref = (CheckBoxPreference) p;
			// The fallback comes from SettingsManager's per-key defaults, so the checkbox reflects
			// SettingsManager rather than any XML default.
			listPref.setChecked(SettingsManager.getBooleanProperty(p.getKey(), SettingsManager.getDefaultBoolValueByKey(p.getKey())));
		} else if (p instanceof RingtonePreference) {
			RingtonePreference listPref = (RingtonePreference) p;
			p.setOnPreferenceChangeListener(ringtoneUpdateListener);
			// A null stored value makes updateRingtone show the system default notification sound.
			updateRingtone(SettingsManager.getStringProperty(p.getKey(), null), listPref);
		} else if(StringUtils.equals(p.getKey(), "notifications_sleep_mode_start")) {
			p.setSummary(getFullHourString(SettingsManager.getIntProperty(
					"sleepstarthours", 0)) + ":" + getFullHourString(SettingsManager.getIntProperty(
							"sleepstartminutes", 0)));
		} else if(StringUtils.equals(p.getKey(), "notifications_sleep_mode_end")) {
			p.setSummary(getFullHourString(SettingsManager.getIntProperty(
					"sleependhours", 0)) + ":" + getFullHourString(SettingsManager.getIntProperty(
							"sleependtminutes", 0)));
		}
	}

	/**
	 * Reads the theme index and, only when it is a valid index into entries, selects it and uses
	 * its label as the summary. For example, a stored 2 with three entries selects the third. An
	 * out-of-range value leaves the item untouched.
	 */
	public static void setThemeFieldSummary(ListPreference listPref, CharSequence[] entries) {
		int value = SettingsManager.getIntProperty("activity_theme", 0);
		if (value >= 0 && value < entries.length) {
			listPref.setValueIndex(value);
			CharSequence curSummary = entries[value];
			listPref.setSummary(curSummary);
		}
	}

	/**
	 * Reads the "messagetextstyle" setting, default 2, for the "chat_text_size" list. Changes go
	 * back through SettingsManager.setStyle in changePreferenceValue.
	 */
	public static void setChatTextFieldSummary(ListPreference listPref, CharSequence[] entries) {
		int intSize = SettingsManager.getIntProperty("messagetextstyle", 2);
		if (intSize >= 0 && intSize < entries.length) {
			listPref.setValueIndex(intSize);
			CharSequence curSummary = entries[intSize];
			listPref.setSummary(curSummary);
		}
	}

	/**
	 * Uses the same index check with the "contacts_sort_style" setting, default 1.
	 */
	public static void setContactsSortSummary(ListPreference listPref, CharSequence[] entries) {
		int intSize = SettingsManager.getIntProperty("contacts_sort_style", 1);
		if (intSize >= 0 && intSize < entries.length) {
			listPref.setValueIndex(intSize);
			CharSequence curSummary = entries[intSize];
			listPref.setSummary(curSummary);
		}
	}

	/**
	 * Uses the same index check with the "chats_sort_style" setting, default 0.
	 */
	public static void setChatsSortSummary(ListPreference listPref, CharSequence[] entries) {
		int intSize = SettingsManager.getIntProperty("chats_sort_style", 0);
		if (intSize >= 0 && intSize < entries.length) {
			listPref.setValueIndex(intSize);
			CharSequence curSummary = entries[intSize];
			listPref.setSummary(curSummary);
		}
	}

	/**
	 * Looks up the list index of the current push timeout value and formats the summary with that
	 * entry's title. When the timeout is reduced, a help sentence is appended. A value not in the
	 * list leaves the item untouched.
	 */
	public static void setPushFieldSummary(ListPreference listPref, CharSequence[] entries) {
		int indexValue = listPref.findIndexOfValue(String.valueOf(SettingsManager
				.getPushTimeout()));
		if (indexValue >= 0 && indexValue < entries.length) {
			listPref.setValueIndex(indexValue);
			String title = (String) entries[indexValue];
			String summary = IMplusApp.getInstance().getResources().getString(
					R.string.preferences_push_timeout_summary, title);
			summary += SettingsManager.isPushTimeoutReduced() ? (" " + IMplusApp.getInstance()
					.getString(R.string.push_timeout_help)) : "";
			listPref.setSummary(summary);
		}
	}

	/**
	 * Produces a two-line summary: the LED label, a newline, then the requirement note.
	 */
	public static void setLEDFieldSummary(ListPreference listPref, CharSequence title) {
		String summary = title + "\n" 			+ IMplusApp.getInstance().getString(R.string.preferences_led_required);
		listPref.setSummary(summary);
	}

	/**
	 * The resize setting is used directly as the list index.
	 */
	public static void setResizeFieldSummary(ListPreference listPref, CharSequence[] entries) {
		int value = SettingsManager.getResizeImages();
		if (value >= 0 && value < entries.length) {
			listPref.setValueIndex(value);
			CharSequence title = entries[value];
			listPref.setSummary(title);
		}
	}

	/**
	 * Handles three cases. A null value shows the title of the system default notification sound
	 * and stores nothing. An empty string shows the empty-tone text. Any other string is parsed,
	 * shown by title, and committed back to the item's own SharedPreferences. Errors, including a
	 * non-String value, are only logged.
	 */
	public static void updateRingtone(Object newValue, RingtonePreference listPref) {
		try {
			String uriStr = (String) newValue;
			Uri uri;
			if (uriStr != null) {
				if ("".equals(uriStr)) {
					listPref.setSummary(IMplusApp.getInstance().getString(R.string.empty_tone));
				} else {
					uri = Uri.parse(uriStr);
					setRingtoneFieldSummary(listPref, uri);
					SharedPreferences.Editor editor = listPref.getSharedPreferences().edit();
					editor.putString(listPref.getKey(), uri.toString());
					editor.commit();
				}
			} else {
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				setRingtoneFieldSummary(listPref, uri);
			}
		} catch (Exception ex) {
			Logger.e("Exception when assigning ringtones");
		}
	}

	/**
	 * If RingtoneManager returns null, the summary is left unchanged. If the title lookup throws,
	 * the URI string is shown instead.
	 */
	private static void setRingtoneFieldSummary(RingtonePreference listPref, Uri uri) {
		Ringtone rt = RingtoneManager.getRingtone(IMplusApp.getInstance(), uri);
		if (rt != null) {
			String title = "";
			try {
				title = rt.getTitle(IMplusApp.getInstance());
			} catch (Exception e) {
				title = uri.toString();
			}
			listPref.setSummary(title);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
		// This pairs with the registration in onResume. Changes written while the activity is
		// paused are not mirrored into SettingsManager by this activity.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("+ " + getClass().getSimpleName() + ".onResume();");

		// finish() does not return from onResume, so the steps below still run.
		if (ExitApplicationProcessor.getInstance().isExitState()) {
			finish();
		}
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Either the master password screen is shown or its timer is reset.
		if (MasterPasswordActivity.isNeeded()) {
			MasterPasswordActivity.show(this);
		} else {
			MasterPasswordActivity.resetTimer();
		}

		IMplusApp.setActiveActivity(this);

		isActive = true;

		Intent intent = getIntent();
		if (intent != null) {
			// Only the "ui_screen" value of this extra is honoured. The extra is never removed, so
			// every resume switches back to that sub-screen.
			if (intent.hasExtra("SHOW_PREFERENCES_SCREEN")) {
				String screenName = intent
						.getStringExtra("SHOW_PREFERENCES_SCREEN");
				if (screenName.equals("ui_screen")) {
					setPreferenceScreen((PreferenceScreen) getPreferenceScreen().findPreference(
							screenName));
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The observer holds the context it was created with, which is this activity.
		// Unregistering here stops summary updates after destruction.
		if (wifiSleepPolicyObserver != null) {
			getContentResolver().unregisterContentObserver(wifiSleepPolicyObserver);
			wifiSleepPolicyObserver = null;
		}
		// The background-state check is posted to the app's handler rather than called inline.
		IMplusApp.mHandler.post(new Runnable() {

			@Override
			public void run() {
				MessageManager.checkBackgroundState();
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// ignore push option changes while the push API is not accessible
		if (key.equals("push_enabled") && !IMplusApp.isPushApiAccessible) {
			return;
		}
		// Every other change is mirrored into SettingsManager and broadcast before the
		// background-data check below.
		changePreferenceValue(getPreferenceScreen(), sp, key);

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// show warning dialog, when push notification is turned on and background data is turned off
		if (!connManager.getBackgroundDataSetting() &&
				key.equals("push_enabled") && sp.getBoolean(key, false) && !backgroundDataNotificationShown) {
			// Removing the dialog first makes onCreateDialog build a fresh dialog 33 instead of
			// showing a cached one.
			removeDialog(33);
			if (!isFinishing()) {
				showDialog(33);
				backgroundDataNotificationShown = true;
			}
		}
	}

	/**
	 * Mirrors one changed key from sp into SettingsManager, based on the type of the item found
	 * under category. A key with no item matches no type branch but still reaches the final step,
	 * which either re-registers push or notifies listeners. A null category does nothing.
	 */
	public static void changePreferenceValue(PreferenceScreen category, SharedPreferences sp,
			String key) {
		if (category != null) {
			if (category.findPreference(key) instanceof CheckBoxPreference) {
				Logger.i("Save property "+key+" with value "+sp.getBoolean(key, false));
				SettingsManager.setBooleanProperty(key, sp.getBoolean(key, false));
				// Hiding offline contacts updates the offline-group box, which stays checked only
				// if offline contacts are shown and groups are enabled. Checking the offline-group
				// box clears hideoffline. These setChecked calls write the same shared
				// preferences, so they can re-enter this method for the other key.
				if (key.equals("hideoffline")) {
					CheckBoxPreference cb = (CheckBoxPreference) category
							.findPreference("showofflinegroup");
					cb.setChecked((!sp.getBoolean(key, false) && SettingsManager
							.isShowGroupsEnabled()));
				}
				if (key.equals("showofflinegroup")) {
					if (sp.getBoolean(key, false)) {
						CheckBoxPreference cb = (CheckBoxPreference) category
								.findPreference("hideoffline");
						cb.setChecked(false);
					}
				}
				// Rage faces can be selected only while smileys are on. Turning smileys off also
				// unchecks them.
				if (key.equals("showsmiles")) {
					CheckBoxPreference cb = (CheckBoxPreference) category
							.findPreference("enable_rage_faces");
					if (sp.getBoolean(key, false)) {
						cb.setEnabled(true);
					} else {
						cb.setChecked(false);
						cb.setEnabled(false);
					}
				}
			}
			if (category.findPreference(key) instanceof ListPreference) {
				ListPreference listPref = (ListPreference) category.findPreference(key);
				if (listPref != null) {
					if (StringUtils.equals(key, "push_bg_timer")) {
						final String value = sp.getString(
								"push_bg_timer", String
										.valueOf(60000));
						// The value "0" gets the instant summary; any other value, including the
						// fallback 60000, gets the formatted timer summary.
						if ("0".equals(value)) {
							listPref.setSummary(IMplusApp.getInstance().getString(
									R.string.preferences_switch_push_summary_instant));
						} else {
							listPref.setSummary(IMplusApp.getInstance().getString(
									R.string.preferences_switch_push_summary, listPref.getEntry()));
						}
					} else if (StringUtils.equals(key, "push_timeout")) {
						final Resources resources = IMplusApp.getInstance().getResources();
						listPref.setSummary(resources.getString(
								R.string.preferences_push_timeout_summary, listPref.getEntry()));
					} else {
						listPref.setSummary(listPref.getEntry());
					}
				}

				// Once the summary is set, each key is saved its own way. Text size, sorting,
				// theme and action key go through dedicated setters. LED keys are stored as
				// strings and refresh their two-line summary. Everything else is stored as a plain
				// string.
				if (StringUtils.equals(key, "chat_text_size")) {
					SettingsManager.setStyle(listPref.getValue());
				} else if (StringUtils.equals(key, "contacts_sorting_types_list")) {
					CheckBoxPreference cb = (CheckBoxPreference) category
							.findPreference("showofflinegroup");
					// The offline-group box stays checked only when offline contacts are shown and
					// the sort value is not "0"; the fallback value is "1".
					cb.setChecked((!sp
							.getBoolean("hideoffline", false)
							&& !sp.getString(key, String.valueOf(1)).equals(String.valueOf(0))));
					SettingsManager.setContactsSortType(listPref.getValue());
				} else if (StringUtils.equals(key, "chats_sorting_types_list")) {
					SettingsManager.setChatsSortType(listPref.getValue());
				} else if (StringUtils.equals(key, "activity_theme")) {
					SettingsManager.setTheme(listPref.getValue());
				} else if (isLEDkey(key)) {
					SettingsManager.setStringProperty(key, listPref.getValue());
					setLEDFieldSummary(listPref, listPref.getEntry());
				} else if (StringUtils.equals(key, "sleeptimeout")) {
					// Stored as an absolute deadline: choosing 3600000 at time T saves T +
					// 3600000.
					SettingsManager.setLongProperty(key,
							System.currentTimeMillis() + Long.parseLong(listPref.getValue()));
				} else if (StringUtils.equals(key, "action_key_type")) {
					SettingsManager.setActionKeyMode(listPref.getValue());
				} else {
					SettingsManager.setStringProperty(key, listPref.getValue());
				}
			}
			if (category.findPreference(key) instanceof EditTextPreference) {
				EditTextPreference listPref = (EditTextPreference) category.findPreference(key);
				// The summary and the stored setting both take the widget's current text.
				listPref.setSummary(listPref.getText());
				SettingsManager.setStringProperty(key, listPref.getText());
			}
			if (StringUtils.equals(key, "push_enabled")) {
				processPushModeChanged(key);
			} else {
				fireSettingsChanged(key);
			}
		}
	}

	/**
	 * Iterates while holding the Vector's lock. An exception from any listener is logged and stops
	 * the remaining listeners from hearing about this key.
	 */
	public static void fireSettingsChanged(String key) {
		try {
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).settingsChanged(key);
				}
			}
		} catch (Exception ex) {
			Logger.e("Exception while firing settings changed", ex);
		}
	}

	/**
	 * Acts only on "push_enabled". The registration call reads the new state through
	 * SettingsManager, which changePreferenceValue has already updated when that key belongs to a
	 * checkbox.
	 */
	public static void processPushModeChanged(String key) {
		if (StringUtils.equals(key, "push_enabled")) {
			Logger.d("Push mode option changed, changing registration status in Push service. New value: "
					+ SettingsManager.isPushEnabled());
			GCMIntentService.registerOrUnregisterPush();
		}
	}

	/**
	 * Null and duplicate listeners are ignored; Vector.contains compares with equals.
	 */
	public static void addPreferencesListener(PreferencesListener listener) {
		if (!listeners.contains(listener) && listener != null) {
			listeners.addElement(listener);
		}
	}

	public static void removePreferencesListener(PreferencesListener listener) {
		listeners.removeElement(listener);
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Maps the numeric ids passed to showDialog to their builders, returning null for unknown ids.
	 * Ids 25 and 26 return dialog instances held by the app instead of building new ones.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
		switch (id) {
		case 101:
			return IMplusActivity.createAuthFailDialog(this);
		case 13:
			return IMplusActivity.getCloseMSNDialog(this);
		case 45:
			return UIUtils.createOTROfferAlert(this);
		case 36:
			return UIUtils.createMasterPasswordDialog(this, getMasterPasswordPreference());
		case 30:
			return UIUtils.createEnforcementUIConfirmationDialog(this, "Enforce UI Confirmation Dialog");
		case 33:
			return IMplusActivity.createBackgroundDataSettingsConfirmDialog(this);
		case 44:
			return UIUtils.createGCMNotSupportedAlert(this);
		case 38:
			return UIUtils.createProxyDialog(this,
					getPreferenceScreen().findPreference("proxy_enable"));
		case 25:
			return IMplusApp.dialog;
		case 26:
			return IMplusApp.getProgressDialog();
		}
		return null;
	}

	/**
	 * Handles the rate and like buttons revealed in onCreate. The like task is started only while
	 * the app's flag is clear, and it receives the progress bar view.
	 */
	public void clickHandler(View v) {
		switch (v.getId()) {
			case R.id.likebutton: {
				Logger.d("like button clicked from Settings");
				if (!IMplusApp.isFbTaskFlag()) {
					(new IMplusApp.PostOnFacebookWallTask(findViewById(R.id.progressBar1))).execute("");
				}
				break;
			}
			case R.id.ratebutton: {
				Logger.d("rate button clicked from Settings");
				IMplusActivity.openMarketPageForApp(this);
				break;
			}
		}
	}

	/**
	 * Only these three keys get the two-line LED summary and LED-specific saving.
	 * "onlinenotificationsled" is not among them, so it takes the generic list path in both
	 * places.
	 */
	public static boolean isLEDkey(String key) {
		return StringUtils.equals(key, "led")
				|| StringUtils.equals(key, "activechatled")
				|| StringUtils.equals(key, "systemnotificationsled");
	}

	/**
	 * Treats the first child of the push screen as a checkbox. It is unchecked now and again on
	 * every tap, and each tap requests alert 44. A null activity or screen does nothing.
	 */
	public static void setActionOnClickGCMPref(final Activity activity, final PreferenceScreen preferBase) {
		if (activity != null
				&& preferBase != null) {
			final CheckBoxPreference push = (CheckBoxPreference) preferBase.getPreference(0);
			if (push != null) {
				push.setChecked(false);
				push.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								push.setChecked(false);
								// GCM not supported alert
								activity.showDialog(44);
								return false;
							}
						}
				);
			}
		}
	}

	/**
	 * Shared by all ringtone items. It refreshes the summary through updateRingtone, stores the
	 * new value as a string in SettingsManager, and accepts the change. For a null value,
	 * updateRingtone shows the default sound while null is stored.
	 */
	public static class RingtoneListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference instanceof RingtonePreference) {
				Logger.d("new ringtone: " + newValue);
				updateRingtone(newValue, (RingtonePreference) preference);
				SettingsManager.setStringProperty(preference.getKey(), (String) newValue);
			}
			return true;
		}
	}
}
