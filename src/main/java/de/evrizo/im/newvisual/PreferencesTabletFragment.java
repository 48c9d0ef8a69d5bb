/*
 * Builds one settings page from the XML preference resource named by the "resource" fragment
 * argument, then adds page-specific wiring: compact mode is disabled on the tablet UI, the
 * advanced page gets Wi-Fi sleep, cache, master password and proxy entries, the notifications page
 * gets sleep mode, and the push page gets a click action. Summaries of the top-level preferences
 * are then filled in, and the fragment registers as a shared-preference listener that forwards
 * each change to Preferences.changePreferenceValue. onDestroy removes that listener and the Wi-Fi
 * content observer. The nested notification fragments build an empty screen in code instead and
 * let each subclass fill it.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafePreferenceFragment;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesTabletFragment
	extends SafePreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created in onCreate before any page wiring, because the clear-cache entries on the advanced
	 * page are given this dialog.
	 */
	private SafeProgressDialog deleteProgressDialog;
	/**
	 * Set only on the advanced page, from createWifiPolicyPrefs, and kept so onDestroy can
	 * unregister it from the activity's content resolver.
	 */
	private ContentObserver wifiSleepPolicyObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deleteProgressDialog = new SafeProgressDialog(getActivity());
        deleteProgressDialog.setMessage(getString(R.string.processing));
		
		// With no arguments, or an empty resource name, no XML is loaded and only listener
		// registration is attempted. If no screen exists yet, the null check in
		// registerOnSharedPreferenceChangeListener skips it. The notification subclasses go
		// through this path before they set their own screen.
		if (null == getArguments()) {
			registerOnSharedPreferenceChangeListener(getPreferenceScreen());
			return;
		}
		String prefResName = getArguments().getString("resource");
		if (StringUtils.isEmpty(prefResName)) {
			registerOnSharedPreferenceChangeListener(getPreferenceScreen());
			return;
		}
		
		IMplusApp app = IMplusApp.getInstance();
		// Resources.getIdentifier returns 0 when no xml resource has this name in the activity's
		// package.
		int resId = app.getResources().getIdentifier(prefResName, "xml", getActivity().getPackageName());
		
		String logMsg = "+ " + this.getClass().getSimpleName() + ".onCreate();";
		Logger.d(logMsg);
		// This must run before every findPreference call below, since those lookups search the
		// screen that this call inflates.
		addPreferencesFromResource(resId);
		
		if (prefResName.equals("preferences_ui")) {
			// compact mode is not available in tablet UI
			if (IMplusApp.isTabletUI()) {
				Preference chatSettingsScreen = getPreferenceManager().findPreference("compactmode");
				if (null != chatSettingsScreen) {
					chatSettingsScreen.setEnabled(false);
				}
			}
		} else if (prefResName.equals("preferences_advanced")) {
			//get the preference category for the Wifi sleep policy
			PreferenceCategory wifiSleepCategory = (PreferenceCategory)getPreferenceScreen().findPreference("wifi_sleep_policy_category");
			wifiSleepPolicyObserver = Preferences.createWifiPolicyPrefs(getActivity(), wifiSleepCategory);
			
			PreferenceCategory watetermarkCategory = (PreferenceCategory)getPreferenceScreen().findPreference("clear_cache_category");
			Preferences.createClearCachePrefs(getActivity(), deleteProgressDialog, watetermarkCategory);
			
			Preferences.createMasterPasswordPrefs(getActivity(), getPreferenceScreen().findPreference("use_master_password"));	
			
			Preferences.createProxyPrefs(getActivity(), getPreferenceScreen().findPreference("proxy_enable"));
		} else if (prefResName.equals("preferences_notifications")) {
			Preferences.createSleepModePrefs(getActivity(), (PreferenceScreen)findPreference("notifications_sleep_mode"));
		}
		
		// Both conditions are needed: the lite push-timeout names, values and default replace the
		// list only when the timeout is reduced and the tablet UI is active.
		if (SettingsManager.isPushTimeoutReduced()) {
			ListPreference pushTimeout = (ListPreference) getPreferenceManager().findPreference("push_timeout");
			if (pushTimeout != null) {
				if (IMplusApp.isTabletUI()) {
					pushTimeout.setEntries(de.evrizo.impluslite.R.array.push_timeout_names_lite);
					pushTimeout.setEntryValues(de.evrizo.impluslite.R.array.push_timeout_values_lite);
					pushTimeout.setDefaultValue(SettingsManager.PUSH_DEFAULT_TIMEOUT);
				}
			}
		}
		
		// Only the direct children of the screen are passed here; deeper entries are reached only
		// if initSummary walks into them.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference pref = getPreferenceScreen().getPreference(i);
			Preferences.initSummary(getActivity(), pref);
		}

		if(prefResName.equals("preferences_advanced")){
			PreferenceCategory masterPasswordCategory = (PreferenceCategory)getPreferenceScreen()
					.findPreference("master_password_category");
			Preferences.createMasterPasswordPrefs(getActivity(), masterPasswordCategory);
		}

		// The click action on the push page is attached only while the push API is not accessible.
		if(prefResName.equals("preferences_push") && !IMplusApp.isPushApiAccessible){
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.setActionOnClickGCMPref(getActivity(), screen);
		}
		
		registerOnSharedPreferenceChangeListener(getPreferenceScreen());
	}

	/**
	 * Guarded against a missing screen or missing SharedPreferences, so callers can invoke it
	 * before any screen has been set.
	 */
	protected void registerOnSharedPreferenceChangeListener(
			PreferenceScreen preferenceScreen) {
		if(preferenceScreen != null && preferenceScreen.getSharedPreferences() != null){
			preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wifiSleepPolicyObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(wifiSleepPolicyObserver);
		}
		if(getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null){
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * A change to "push_enabled" is dropped while the push API is not accessible; every other key
	 * is passed on to update the matching preference on this screen.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("push_enabled") && !IMplusApp.isPushApiAccessible){
			// push setting changes are ignored while the push API is not accessible
		}else{
			Preferences.changePreferenceValue(getPreferenceScreen(), sharedPreferences, key);
		}
	}

	/**
	 * super.onCreate runs the base flow first, which loads no XML when there is no "resource"
	 * argument. The screen is then replaced with an empty one titled from getScreenTitleId, filled
	 * by the subclass, given summaries, and registered for changes.
	 */
	private static abstract class NotificationsPrefsFragment extends PreferencesTabletFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
			screen.setTitle(getString(getScreenTitleId()));
			setPreferenceScreen(screen);
			// This must come after setPreferenceScreen, because each subclass reads the new screen
			// back through getPreferenceScreen.
			createPrefsAndDependencies();

			//init summaries
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
				Preference pref = getPreferenceScreen().getPreference(i);
				Preferences.initSummary(getActivity(), pref);
			}

			registerOnSharedPreferenceChangeListener(screen);
		}

		/**
		 * Create all prefs and init dependencies.
		 */
		protected abstract void createPrefsAndDependencies();

		/**
		 * Return id of screen title.
		 * @return id of string resource.
		 */
		protected abstract int getScreenTitleId();

	}

	/**
	 * The sleep-mode entries are added before their dependencies are set, so the dependency step
	 * finds the preferences it links.
	 */
	public static class SleepModeFragment extends NotificationsPrefsFragment{

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.createSleepModePrefs(getActivity(), screen);
			Preferences.setDependenciesSleepMode(screen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_sleep_mode_title;
		}
	}

	public static class PrefsActiveFragment extends NotificationsPrefsFragment{

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.createActiveChatPrefs(getActivity(), screen);
			Preferences.setDepencysActiveChat(screen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_active_chat_screen;
		}
	}

	public static class PrefsInactiveFragment extends NotificationsPrefsFragment{

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.createInactiveChatPrefs(getActivity(), screen);
			Preferences.setDepencysInactiveChat(screen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_inactive_chat_screen;
		}
	}

	/**
	 * The system and online pages add entries only and have no dependency step.
	 */
	public static class PrefsSystemFragment extends NotificationsPrefsFragment{

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.createSystemNotifPrefs(getActivity(), screen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_system_notif_screen;
		}
	}

	public static class PrefsOnlineFragment extends NotificationsPrefsFragment{

		@Override
		protected void createPrefsAndDependencies() {
			PreferenceScreen screen = getPreferenceScreen();
			Preferences.createOnlineNotifPrefs(getActivity(), screen);
		}

		@Override
		protected int getScreenTitleId() {
			return R.string.preferences_online_notif_screen;
		}
	}

}
