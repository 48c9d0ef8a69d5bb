/*
 * Keeps the app's settings in a persistent key-value dictionary backed by the SQLite table
 * settings_tbl and exposes them through static typed getters and setters. Loading the class first
 * migrates old preference rows, then opens the dictionary and caches a few values (sort order,
 * panel visibility, ads flag) in static fields that later reads return without touching storage.
 * Boolean reads without an explicit default take one from getDefaultBoolValueByKey, and several
 * getters turn stored strings or codes into numbers, style resource ids or scale factors. A cached
 * field changes only when its read or set method runs, so writing its key through the generic
 * setters leaves the field stale until then.
 */
package de.evrizo.im.util.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.SmilesTabsFragmentActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SqlLitePersistentDictionary;
import de.evrizo.im.util.avatars.AvatarManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SettingsManager {

	/**
	 * Key under which invertAvatars records that its one-time conversion has already run.
	 */
	private static String AVATARSINVERT = "avatarsInvert";

	/**
	 * Keys for the license server response and its Base64 signature, written together by
	 * setLicenseServerResponce.
	 */
	private static String LICENSE_RESPONCE = "licenseResponse";

	private static String LICENSE_RESPONCE_SIGNATURE = "licenseResponseSignature";

	public static Date masterPasswordBackgroundTimestamp = null;
	/**
	 * Cached primary contact-list sort, 0, 1 or 2, derived from contacts_sort_style by
	 * readContactsListSort.
	 */
	private static int mainSort;
	/**
	 * Cached secondary sort inside groups, 0 or 1, derived from the same stored style.
	 */
	private static int secondarySort;
	/**
	 * Cached copy of chats_sort_style, refreshed only by readChatsListSort.
	 */
	private static int chatsSort;

	/**
	 * Set only by readScreenSize, which the static initializer doesn't call, so both flags stay
	 * false until something calls it.
	 */
	private static boolean isLargeScreen;
	private static boolean isXLargeScreen;
	/**
	 * Cached trbuttonsvisibility with a default of true, loaded at class init by
	 * readTrButtonsState.
	 */
	private static boolean isAddAccountPanelShown;
	/**
	 * Cached beepaccounthided; setHideBeepPanel updates it together with the stored value.
	 */
	private static boolean isBeepPanelHided;
	/**
	 * Cached forceshowads, flipped and persisted by changeAdsMode.
	 */
	private static boolean isAdsForced;

	/**
	 * Fallback for getPushTimeout when push_timeout is unset, empty or unparsable;
	 * PUSH_MAX_TIMEOUT caps whatever value results.
	 */
	public static final int PUSH_DEFAULT_TIMEOUT = BuildConfig.PUSH_DEFAULT_TIMEOUT;

	public static final int PUSH_MAX_TIMEOUT = BuildConfig.PUSH_MAX_TIMEOUT;

	private static String PARAM_CURRENT_DATE = "paramCurrentDate";

	/**
	 * Keys that initFromCursor hands to the dictionary; filled lazily on the first call by
	 * initializeSettingsToImport.
	 */
	private static HashSet<String> settingsToImport = new HashSet<String>();

	/**
	 * Single store behind every get and set method; final, so it is assigned exactly once in the
	 * static block below.
	 */
	private static final SqlLitePersistentDictionary settingsDictionary;
	static {
		// Move data from old databases
		SQLiteDatabase db = null;
		// Migration failures are logged and swallowed so class loading still goes on to open the
		// dictionary, and the finally block closes the database on both paths.
		try {
			db = DBManager.openWritableDB();
			IMplusApp.getMigrationHelper().execute(db, "Preferences", 1);
		} catch (Exception e) {
			Logger.e("Error migrating settings from old version", e);
		} finally {
			DBManager.safeClose(db);
		}

		// The dictionary must be created and initialized before the read calls below, because each
		// of them reads through getIntProperty or getBooleanProperty into it.
		settingsDictionary = new SqlLitePersistentDictionary("settings_tbl", true);
		settingsDictionary.init();
		readCompactMode();
		readTrButtonsState();
		readBeepAccountState();
		readAdsState();
		// With no stored contacts_sort_style the default 1 gives mainSort 1 and secondarySort 0.
		readContactsListSort();
		// With nothing stored, chatsSort starts at 0.
		readChatsListSort();
	}

	public static Bundle showDialogExtras = new Bundle();

	/**
	 * Lists the keys that initFromCursor imports; as a HashSet it ignores add order and stores a
	 * repeated key once.
	 */
	private static void initializeSettingsToImport() {
		settingsToImport.add("ICQBLOCKAUTHMESSAGE");
		settingsToImport.add("MSG_TOAST_NOTIF");
		settingsToImport.add("showinstatusbar");
		settingsToImport.add("vibrate");
		settingsToImport.add("hideoffline");
		settingsToImport.add("showofflinegroup");
		settingsToImport.add("savehistory");
		settingsToImport.add("blockmessages");
		settingsToImport.add("sendonenter");
		settingsToImport.add("led");
		settingsToImport.add("tone");
		settingsToImport.add("push_enabled");
		settingsToImport.add("push_expiry");
		settingsToImport.add("push_other_locations");
		settingsToImport.add("push_autoreply");
		settingsToImport.add("push_autoreply_text");
		settingsToImport.add("autostart");
		settingsToImport.add("notifications");
		settingsToImport.add("resize_images");
		settingsToImport.add("compactmode");
		settingsToImport.add("chat_text_size");
		settingsToImport.add("showsmiles");
		settingsToImport.add("messagetextstyle");
		settingsToImport.add("push_autoaway");
		settingsToImport.add("push_autoaway_text");
		settingsToImport.add("inactivechatenable");
		settingsToImport.add("activechatenable");
		settingsToImport.add("activechattone");
		settingsToImport.add("activechatvibrate");
		settingsToImport.add("activechatled");
		settingsToImport.add("activechatnotifications");
		settingsToImport.add("enforced_ui_style");
		settingsToImport.add("typingnotifs");
		settingsToImport.add("systemnotificationstone");
		settingsToImport.add("systemnotificationsvibrate");
		settingsToImport.add("systemnotificationsled");
		settingsToImport.add("contacts_sorting_types_list");
		settingsToImport.add("chats_sorting_types_list");
		settingsToImport.add("contacts_sort_style");
		settingsToImport.add("proxy_enable");
		settingsToImport.add("proxy_url");
		settingsToImport.add("proxy_port");
		settingsToImport.add("activity_theme");
		settingsToImport.add("hidekeyboard");
		settingsToImport.add("push_first");
		settingsToImport.add("onlinenotificationstone");
		settingsToImport.add("onlinenotificationsvibrate");
		settingsToImport.add("onlinenotificationsled");
		settingsToImport.add("onlinenotificationsstatusbar");
		settingsToImport.add("onlinenotificationstoast");
		// Global status
		settingsToImport.add("lastglobalstatus");
		settingsToImport.add("lastglobalpsm");
		settingsToImport.add("push_bg_timer");
		// Sleep notification mode
		settingsToImport.add("sleepstarthours");
		settingsToImport.add("sleepstartminutes");
		settingsToImport.add("sleependhours");
		settingsToImport.add("sleependtminutes");
		settingsToImport.add("push_bg_timer");
		settingsToImport.add("notifications_sleep_mode_key");
		// Rage faces
		settingsToImport.add("enable_rage_faces");
	}

	/**
	 * Builds the key set on first use only, so later calls reuse it, then passes the cursor and
	 * those keys to the dictionary's reInitCaches. The cached sort, panel and ads fields aren't
	 * re-read here, so they keep their earlier values until their read or set methods run.
	 */
	public static void initFromCursor(Cursor cursor) {
		if (settingsToImport.isEmpty()) {
			initializeSettingsToImport();
		}
		settingsDictionary.reInitCaches(cursor, settingsToImport);
	}

	/**
	 * Splits one stored style into two axes: 1 and 3 give mainSort 1, 2 and 4 give mainSort 2,
	 * anything else gives 0; 0, 1 and 2 give secondarySort 0, any other value gives 1. So style 3
	 * yields main 1 and secondary 1, while an out-of-range 7 yields main 0 and secondary 1.
	 */
	private static void readContactsListSort() {
		int property = getIntProperty("contacts_sort_style", 1);

		// Reset first because only matching styles assign a new value, so a previous result can't
		// carry over.
		mainSort = 0;
		if (property == 2 || property == 4) {
			mainSort = 2;
		}
		if (property == 1 || property == 3) {
			mainSort = 1;
		}

		secondarySort = 0;
		if (property != 0 && property != 1 && property != 2) {
			secondarySort = 1;
		}
	}

	private static void readChatsListSort() {
		chatsSort = getIntProperty("chats_sort_style", 0);
	}

	public static void printAllSettingsToLog() {
		settingsDictionary.printAllDataToLog();
	}

	// ///////////////////////////////////////////////////////
	// ///////////////// SETTINGS METHODS ///////////////////
	// ///////////////////////////////////////////////////////

	public static String getStringProperty(String key, String defaultValue) {
		// Each typed getter hands the key and the caller's default straight to the dictionary; the
		// setters likewise write through it.
		return settingsDictionary.getString(key, defaultValue);
	}

	public static void setStringProperty(String key, String value) {
		settingsDictionary.putString(key, value);
	}

	public static int getIntProperty(String key, int defaultValue) {
		return settingsDictionary.getInt(key, defaultValue);
	}

	public static void setIntProperty(String key, int value) {
		settingsDictionary.putInt(key, value);
	}

	public static long getLongProperty(String key, long defaultValue) {
		return settingsDictionary.getLong(key, defaultValue);
	}

	public static void setLongProperty(String key, long value) {
		settingsDictionary.putLong(key, value);
	}

	public static boolean getBooleanProperty(String key, boolean defaultValue) {
		return settingsDictionary.getBoolean(key, defaultValue);
	}

	/**
	 * Takes its default from getDefaultBoolValueByKey, so a key not listed there falls back to
	 * false.
	 */
	public static boolean getBooleanProperty(String key) {
		return settingsDictionary.getBoolean(key, getDefaultBoolValueByKey(key));
	}

	public static void setBooleanProperty(String key, boolean value) {
		settingsDictionary.putBoolean(key, value);
		if (key.equals("compactmode")) {
		}
	}

	/**
	 * Tells an unset key apart from one stored with its default value; isToneEmpty and
	 * setCompactMode depend on that difference.
	 */
	public static boolean isExistProperty(String key) {
		return settingsDictionary.containsKey(key);
	}

	public static String getInstID() {
		// the build flavour is always "lite" here
		if ("lite".equals("lite")) {
			return getStringProperty("instid", null);
		} else {
			return getStringProperty("marketinstid", null);
		}
	}

	/**
	 * Writes the same key getInstID reads, so a stored id round-trips.
	 */
	public static void setInstID(String id) {
		if ("lite".equals("lite")) {
			setStringProperty("instid", id);
		} else {
			setStringProperty("marketinstid", id);
		}
	}

	public static String getIMEI() {
		return getStringProperty("imei", null);
	}

	public static void setIMEI(String imei) {
		setStringProperty("imei", imei);
	}

	public static String getWhatsNewVersion() {
		return IMplusApp.getInstance().getAppVersion();
	}

	public static void setWhatsNewVersion(String version) {
		setStringProperty("whatsnew_ver", version);
	}

	public static boolean isHistoryServiceDisabled() {
		return "lite".equals("lite");
	}

	public static boolean isPushTimeoutReduced() {
		return "lite".equals("lite");
	}

	/**
	 * Reads islicenced with a false default, the same key setLicenced writes.
	 */
	public static boolean isLicenced() {
		if ("lite".equals("lite")) {
			return getBooleanProperty("islicenced", false);
		} else {
			return getBooleanProperty("ismarketlicenced", false);
		}
	}

	public static String getLicence() {
		return getStringProperty("LICENCE_KEY", "");
	}

	public static void setLicenced(boolean islicenced) {
		if ("lite".equals("lite")) {
			setBooleanProperty("islicenced", islicenced);
		} else {
			setBooleanProperty("ismarketlicenced", islicenced);
		}
	}

	/**
	 * The status is stored by widening the byte to an int, so casting back returns it unchanged; a
	 * default outside byte range wraps on the cast, e.g. 200 becomes -56.
	 */
	public static byte getLastGlobalStatus(byte defaultValue) {
		return (byte) getIntProperty("lastglobalstatus", defaultValue);
	}

	public static void setLastGlobalStatus(byte status) {
		setIntProperty("lastglobalstatus", status);
	}

	public static String getLastGlobalPsm(String defaultValue) {
		return getStringProperty("lastglobalpsm", defaultValue);
	}

	public static void setLastGlobalPsm(String psm) {
		setStringProperty("lastglobalpsm", psm);
	}

	/**
	 * Namespaces each token under the FB_APPLICATION_KEY: prefix; getSessionTokenId passes an
	 * empty string rather than null as its default.
	 */
	public static void setSessionTokenId(String key, String value) {
		setStringProperty("FB_APPLICATION_KEY:" + key, value);
	}

	public static String getSessionTokenId(String key) {
		return getStringProperty("FB_APPLICATION_KEY:" + key, "");
	}

	/**
	 * Builds the stored key from the prefix, the one-character service prefix and the key, e.g.
	 * prefix character f and key abc gives FB_APPLICATION_LIKE_KEY:f:abc.
	 */
	public static void setBooleanLikeKey(char servicePrefix, String key, boolean value) {
		setBooleanProperty("FB_APPLICATION_LIKE_KEY:" + servicePrefix + ":" + key, value);
	}

	/**
	 * Keeps one hash per login under the login followed by _cle_hash; getCleHash passes null as
	 * its default.
	 */
	public static void setCleHash(String login, String hash) {
		setStringProperty(login + "_cle_hash", hash);
	}

	public static String getCleHash(String login) {
		return getStringProperty(login + "_cle_hash", null);
	}

	/**
	 * The single-argument boolean getters from here on take their fallback from
	 * getDefaultBoolValueByKey for each key.
	 */
	public static boolean isHideOfflineEnabled() {
		return getBooleanProperty("hideoffline");
	}

	public static boolean shouldSendOnEnter() {
		return getBooleanProperty("sendonenter");
	}

	public static boolean isShowOfflineGroupEnable() {
		return getBooleanProperty("showofflinegroup");
	}

	public static boolean isBlockOutsideCLMessagesEnabled() {
		return getBooleanProperty("blockmessages");
	}

	public static String getDevicePushToken() {
		return getStringProperty("gcm_device_token", "");
	}

	/**
	 * Unlike isPushEnabled, this passes an explicit default of true instead of the table default
	 * and also needs a non-empty device token.
	 */
	public static boolean isPushActive() {
		return getBooleanProperty("push_enabled", true) && StringUtils.isNotEmpty(getDevicePushToken());
	}

	public static boolean isPushEnabled() {
		return getBooleanProperty("push_enabled");
	}

	public static void setPushEnabled(boolean enabled) {
		setBooleanProperty("push_enabled", enabled);
		// Clearing the token on every change, enabling or disabling, makes isPushActive return
		// false until a new token is stored.
		setStringProperty("gcm_device_token", "");
	}

	public static void setWidgetIsEnabled(boolean active) {
		setBooleanProperty("widget_enabled", active);
	}

	public static boolean isWidgetEnabled() {
		return getBooleanProperty("widget_enabled", false);
	}

	public static int getAdviceToastTurnPushInBGShownCnt() {
		return getIntProperty("new_advice_turn_push_in_bg_cnt", 0);
	}

	public static void setAdviceToastTurnPushInBGShownCnt(int cnt) {
		setIntProperty("new_advice_turn_push_in_bg_cnt", cnt);
	}

	/**
	 * Starts from the build default, replaces it with the parsed push_timeout string when one is
	 * present and then caps it at PUSH_MAX_TIMEOUT, e.g. a stored value above the maximum returns
	 * the maximum. A string that fails to parse throws before timeOut is reassigned, so the catch
	 * returns the default; smaller values, negatives included, pass through unchanged.
	 */
	public static int getPushTimeout() {
		int timeOut = PUSH_DEFAULT_TIMEOUT;
		String pushTimeoutStr = null;
		try {
			pushTimeoutStr = getStringProperty("push_timeout", null);

			if (StringUtils.isNotEmpty(pushTimeoutStr)) {

				timeOut = Integer.parseInt(pushTimeoutStr);

			}

			if (timeOut > PUSH_MAX_TIMEOUT) {
				timeOut = PUSH_MAX_TIMEOUT;
			}
		} catch (Exception e) {
			Logger.w("Can't parse KEY_PUSH_TIMEOUT value: " + pushTimeoutStr, e);
		}
		return timeOut;
	}

	/**
	 * Same parsing as getPushTimeout without a cap: unset, empty or non-numeric text gives 0.
	 */
	public static int getResizeImages() {
		int value = 0;
		String resizeImagesStr = null;
		try {
			resizeImagesStr = getStringProperty("resize_images", null);
			if (StringUtils.isNotEmpty(resizeImagesStr)) {

				value = Integer.parseInt(resizeImagesStr);

			}

		} catch (Exception e) {
			Logger.w("Can't parse KEY_RESIZE_IMAGES value: " + resizeImagesStr, e);
		}
		return value;
	}

	public static boolean isPushExpiryEnabled() {
		return getBooleanProperty("push_expiry");
	}

	public static boolean isPushOtherLocationsEnabled() {
		return getBooleanProperty("push_other_locations");
	}

	public static boolean isPushAutoreplyEnabled() {
		return getBooleanProperty("push_autoreply", false);
	}

	/**
	 * Falls back to the localized default message from the string resources when nothing is
	 * stored.
	 */
	public static String getPushAutoreplyText() {
		return getStringProperty("push_autoreply_text", IMplusApp.getInstance()
				.getApplicationContext().getString(R.string.preferences_autoreplymessage_default_msg));
	}

	/**
	 * Groups show whenever the derived mainSort isn't 0, which holds for stored styles 1 through
	 * 4.
	 */
	public static boolean isShowGroupsEnabled() {
		return (getContactsSortingStyle() != 0);
	}

	public static boolean isSaveHistoryEnabled() {
		return getBooleanProperty("savehistory");
	}

	public static boolean isShowInStatusBarEnabled() {
		return getBooleanProperty("showinstatusbar");
	}

	/**
	 * Returns -1 for the stored text None, for a missing key (whose default is None) and for text
	 * Color.parseColor rejects, which is logged; otherwise the parsed ARGB int, e.g. #FF0000 gives
	 * 0xFFFF0000.
	 */
	public static int getLEDColor(String prefKey) {
		int color = -1;
		try {
			String ledColor = getStringProperty(prefKey, "None");
			if (!ledColor.equals("None")) {
				color = Color.parseColor(ledColor);
			}
		} catch (Exception e) {
			Logger.e("Color property for LED is not well formated");
		}
		return color;
	}

	/**
	 * Public so callers can refresh the cached panel flag after its stored value changes.
	 */
	public static void readTrButtonsState() {
		isAddAccountPanelShown = getBooleanProperty("trbuttonsvisibility", true);
	}

	public static void readScreenSize() {
		isLargeScreen = getBooleanProperty("largescreen", false);
		isXLargeScreen = getBooleanProperty("xlargescreen", false);
	}

	public static void readCompactMode() {

	}

	/**
	 * Returns true only while both cancelratedialog and ratedialog are unset or false.
	 */
	public static boolean showRateDialog() {
		if (getBooleanProperty("cancelratedialog", false)) {
			return false;
		}

		if (getBooleanProperty("ratedialog", false)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the cached value, which reflects contacts_sort_style as of the last
	 * readContactsListSort.
	 */
	public static int getContactsSortingStyle() {
		return mainSort;
	}

	public static int getContactsInGroupSortingStyle() {
		return secondarySort;
	}

	/**
	 * The size code plus one on tablet UI picks the style, so a tablet moves one step up: the
	 * default code 2 gives normal on a phone and large on a tablet. Sums outside 0 to 5, such as
	 * code 5 on a tablet, fall back to normal.
	 */
	public static int getTimeStyle() {
		int currRes = 0;
		switch (getMessegeTextSizeCode() + (IMplusApp.isTabletUI() ? 1 : 0)) {
		case 0:
			currRes = de.evrizo.impluslite.R.style.time_size_tiny;
			break;
		case 1:
			currRes = de.evrizo.impluslite.R.style.time_size_small;
			break;
		case 2:
			currRes = de.evrizo.impluslite.R.style.time_size_normal;
			break;
		case 3:
			currRes = de.evrizo.impluslite.R.style.time_size_large;
			break;
		case 4:
			currRes = de.evrizo.impluslite.R.style.time_size_huge;
			break;
		case 5:
			currRes = de.evrizo.impluslite.R.style.time_size_tablet_huge;
			break;
		default:
			currRes = de.evrizo.impluslite.R.style.time_size_normal;
		}

		return currRes;
	}

	/**
	 * An Arabic default locale disables gluing. On a tablet the code is raised by one and tested
	 * against 3, which admits the same codes as the phone test against 2: codes 0 and 1 enable
	 * gluing, 2 and above don't.
	 */
	public static boolean isGluingEnabled() {
		boolean isGluingEnabled = false;
		int textSizeCode = getMessegeTextSizeCode();
		if (StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ar")) {
			isGluingEnabled = false;
		} else if (IMplusApp.isTabletUI()) {
			textSizeCode++;
			if (textSizeCode < 3) {
				isGluingEnabled = true;
			}
		} else {
			if (textSizeCode < 2) {
				isGluingEnabled = true;
			}
		}
		return isGluingEnabled;
	}

	/**
	 * Same size-code-plus-tablet mapping as getTimeStyle, over the message text styles.
	 */
	public static int getMessageStyle() {
		int currRes = 0;
		switch (getMessegeTextSizeCode() + (IMplusApp.isTabletUI() ? 1 : 0)) {
		case 0:
			currRes = de.evrizo.impluslite.R.style.text_size_tiny;
			break;
		case 1:
			currRes = de.evrizo.impluslite.R.style.text_size_small;
			break;
		case 2:
			currRes = de.evrizo.impluslite.R.style.text_size_normal;
			break;
		case 3:
			currRes = de.evrizo.impluslite.R.style.text_size_large;
			break;
		case 4:
			currRes = de.evrizo.impluslite.R.style.text_size_huge;
			break;
		case 5:
			currRes = de.evrizo.impluslite.R.style.text_size_tablet_huge;
			break;
		default:
			currRes = de.evrizo.impluslite.R.style.text_size_normal;
		}
		return currRes;
	}

	/**
	 * Size code shared by every style getter here; 2 when nothing is stored.
	 */
	public static int getMessegeTextSizeCode() {
		return getIntProperty("messagetextstyle", 2);
	}

	/**
	 * Same mapping as getTimeStyle, over the input field styles.
	 */
	public static int getInputStyle() {
		int currRes = 0;
		switch (getMessegeTextSizeCode() + (IMplusApp.isTabletUI() ? 1 : 0)) {
		case 0:
			currRes = de.evrizo.impluslite.R.style.input_size_tiny;
			break;
		case 1:
			currRes = de.evrizo.impluslite.R.style.input_size_small;
			break;
		case 2:
			currRes = de.evrizo.impluslite.R.style.input_size_normal;
			break;
		case 3:
			currRes = de.evrizo.impluslite.R.style.input_size_large;
			break;
		case 4:
			currRes = de.evrizo.impluslite.R.style.input_size_huge;
			break;
		case 5:
			currRes = de.evrizo.impluslite.R.style.input_size_tablet_huge;
			break;
		default:
			currRes = de.evrizo.impluslite.R.style.input_size_normal;
		}
		return currRes;
	}

	/**
	 * Same mapping as getTimeStyle, over the author name styles.
	 */
	public static int getNickStyle() {
		int currRes = 0;
		switch (getMessegeTextSizeCode() + (IMplusApp.isTabletUI() ? 1 : 0)) {
		case 0:
			currRes = de.evrizo.impluslite.R.style.author_size_tiny;
			break;
		case 1:
			currRes = de.evrizo.impluslite.R.style.author_size_small;
			break;
		case 2:
			currRes = de.evrizo.impluslite.R.style.author_size_normal;
			break;
		case 3:
			currRes = de.evrizo.impluslite.R.style.author_size_large;
			break;
		case 4:
			currRes = de.evrizo.impluslite.R.style.author_size_huge;
			break;
		case 5:
			currRes = de.evrizo.impluslite.R.style.author_size_tablet_huge;
			break;
		default:
			currRes = de.evrizo.impluslite.R.style.author_size_normal;
		}
		return currRes;
	}

	/**
	 * Codes 0 to 4 give 5 and any other code gives 2, then tablet UI adds one; e.g. code 6 on a
	 * tablet gives 3.
	 */
	public static int getPaddingMessageStyle() {
		int currRes = 0;
		switch (getMessegeTextSizeCode()) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			currRes = 5;
			break;
		default:
			currRes = 2;
		}
		currRes = (IMplusApp.isTabletUI() ? 1 : 0) + currRes;
		return currRes;
	}

	/**
	 * A non-numeric string throws NumberFormatException before anything is stored.
	 */
	public static void setStyle(String style) {
		setIntProperty("messagetextstyle", Integer.parseInt(style));
	}

	/**
	 * Re-derives mainSort and secondarySort right after storing so the cached getters see the new
	 * style; a non-numeric string throws as in setStyle.
	 */
	public static void setContactsSortType(String type) {
		setIntProperty("contacts_sort_style", Integer.parseInt(type));
		readContactsListSort();
	}

	/**
	 * Refreshes chatsSort right after storing so getChatsSortingStyle returns the new value.
	 */
	public static void setChatsSortType(String type) {
		setIntProperty("chats_sort_style", Integer.parseInt(type));
		readChatsListSort();
	}

	public static boolean needShowSmiles() {
		return getBooleanProperty("showsmiles");
	}

	// TODO : do something with this HARDCODE!
	public static float getSmyleStyle() {
		float multipler = 1.0f;
		switch (getMessegeTextSizeCode()) {
		case 0:
			multipler = 0.5f;
			break;
		case 1:
			multipler = 0.7f;
			break;
		case 2:
			multipler = 0.8f;
			break;
		case 3:
			multipler = 0.9f;
			break;
		case 4:
			multipler = 1.0f;
			break;
		default:
			multipler = 1.0f;
		}
		return multipler;
	}

	/**
	 * This does nothing once avatarsInvert is true. Otherwise enableavatars is set to the inverse
	 * of disableavatars, and disableavatars is read with a default of false.
	 */
	public static void invertAvatars() {
		boolean inverted = SettingsManager.getBooleanProperty(AVATARSINVERT, false);
		if (!inverted) {
			// invert avatars state
			boolean currentUsedState = SettingsManager.getBooleanProperty("disableavatars", false);
			SettingsManager.setBooleanProperty("enableavatars", !currentUsedState);
			SettingsManager.readCompactMode();
			SettingsManager.setBooleanProperty(AVATARSINVERT, true);
		}
	}

	/**
	 * Acts only when compactmode has never been stored, seeding it as the inverse of
	 * enableavatars; since that defaults to true, a fresh store gets compactmode false.
	 */
	public static void setCompactMode() {
		// check if compact mode is set
		if (!SettingsManager.isExistProperty("compactmode")) {
			// get default "enable" state and invert it
			boolean defaultUseEnableMode = SettingsManager.getBooleanProperty("enableavatars", true);
			SettingsManager.setBooleanProperty("compactmode", !defaultUseEnableMode);
			SettingsManager.readCompactMode();
		}
	}

	public static void setLastGateConnected(String server, int port) {
		setStringProperty("last_gate_server", server);
		setIntProperty("last_gate_port", port);
	}

	/**
	 * Appends a colon and the port only for a positive port, e.g. server gate with port 443 gives
	 * gate:443; with no stored port (0) the bare server comes back, and with nothing stored at all
	 * an empty string.
	 */
	public static String getLastGateConnected() {
		String server = getStringProperty("last_gate_server", "");
		int port = getIntProperty("last_gate_port", 0);
		return port > 0 ? server + ":" + port : server;
	}

	public static String getLastGateConnectedWithoutPort() {
		return getStringProperty("last_gate_server", "");
	}

	public static String getLastHostConnected() {
		return getStringProperty("last_gate_server", "");
	}

	public static boolean isNotificationsEnabled() {
		return getBooleanProperty("notifications");
	}

	public static boolean isOnlineNotificationsStatusBarEnabled() {
		return getBooleanProperty("onlinenotificationsstatusbar");
	}

	/**
	 * True when any one of the four tone keys has never been stored, even if the others have; it
	 * checks presence, not the stored values.
	 */
	public static boolean isToneEmpty() {
		boolean systemTone = !isExistProperty("tone");
		boolean activeTone = !isExistProperty("activechattone");
		boolean offlineTone = !isExistProperty("systemnotificationstone");
		boolean onlineTone = !isExistProperty("onlinenotificationstone");
		return systemTone || activeTone || offlineTone || onlineTone;
	}

	public static boolean isAutoAwayEnabled() {
		return getBooleanProperty("push_autoaway");
	}

	public static String getPushAutoawayText() {
		return getStringProperty("push_autoaway_text", IMplusApp.getInstance()
				.getApplicationContext().getString(R.string.preferences_autoawaymessage_default_msg));
	}

	public static boolean isHideKeyboardEnabled() {
		return getBooleanProperty("hidekeyboard");
	}

	/**
	 * SSL is on when connectbyssl is unset.
	 */
	public static boolean connectWithSSL() {
		return getBooleanProperty("connectbyssl", true);
	}

	public static boolean isActiveChatNotificationsEnabled() {
		return getBooleanProperty("activechatenable");
	}

	public static boolean isNotificationsInCurrentEnabled() {
		return getBooleanProperty("activechatnotifications", false);
	}

	public static boolean isInactiveChatNotificationsEnabled() {
		return getBooleanProperty("inactivechatenable");
	}

	/**
	 * Dates are stored as epoch milliseconds from Date.getTime, and 0 comes back when nothing is
	 * stored.
	 */
	public static long getLastBeepSyncCL() {
		return getLongProperty("beeplastsynccl_long", 0L);
	}

	/**
	 * The Date is dereferenced, so a null argument throws NullPointerException.
	 */
	public static void setLastBeepSyncCL(Date date) {
		setLongProperty("beeplastsynccl_long", date.getTime());
	}

	public static long getLastBeepFullRefreshCLDate() {
		return getLongProperty("beeplastfullrefreshcl_long", 0L);
	}

	public static void setLastBeepFullRefreshCLDate(Date date) {
		setLongProperty("beeplastfullrefreshcl_long", date.getTime());
	}

	public static String getBeepLastSyncHash() {
		return getStringProperty("beeplastsynchash", "");
	}

	public static void setBeepLastSyncHash(String lastSyncHash) {
		setStringProperty("beeplastsynchash", lastSyncHash);
	}

	/**
	 * Returns -1 when nothing is stored, which keeps that case apart from a stored count of 0.
	 */
	public static int getBeepLastSyncContactsCount() {
		return getIntProperty("beeplast_synccl_count", -1);
	}

	public static void setBeepLastSyncContactsCount(int beepLastSyncCLCount) {
		setIntProperty("beeplast_synccl_count", beepLastSyncCLCount);
	}

	/**
	 * Writes storage and the cached field together so isBeepPanelHided needs no lookup.
	 */
	public static void setHideBeepPanel(boolean hide) {
		setBooleanProperty("beepaccounthided", hide);
		isBeepPanelHided = hide;
	}

	public static boolean isBeepPanelHided() {
		return isBeepPanelHided;
	}

	private static void readBeepAccountState() {
		isBeepPanelHided = getBooleanProperty("beepaccounthided", false);
	}

	// //////////Statistics///////////////
	public static int getIMPlusStartsCount() {
		return getIntProperty("starts_count", 0);
	}

	public static void setIMPlusStartsCount(int startsCount) {
		setIntProperty("starts_count", startsCount);
	}

	/**
	 * show_hidden_device_cl_groups isn't in the default table, so it reads false until set.
	 */
	public static boolean getShowHiddenDeviceCLGroups() {
		return getBooleanProperty("show_hidden_device_cl_groups");

	}

	public static void setShowHiddenDeviceCLGroups(boolean showHiddenGroups) {
		setBooleanProperty("show_hidden_device_cl_groups", showHiddenGroups);

	}

	/**
	 * Unlike setStyle, a non-numeric value is logged and leaves activity_theme unchanged instead
	 * of throwing.
	 */
	public static void setTheme(String stringValue) {
		try {
			int resultValue = Integer.parseInt(stringValue);
			setIntProperty("activity_theme", resultValue);
		} catch (NumberFormatException e) {
			Logger.e("Can't parse theme value " + stringValue);
		}
	}

	public static boolean isTypingNotificationsEnabled() {

		return getBooleanProperty("typingnotifs");
	}

	/**
	 * The Wi-Fi sleep policy alert shows when nothing is stored.
	 */
	public static boolean isShowWifiSleepPolicyAlert() {
		return getBooleanProperty("showwifisleeppolicyalert", true);
	}

	public static boolean isPushFirst() {
		return getBooleanProperty("push_first");
	}

	public static void setLicenseServerResponce(String serverResponse, String responseSignatureBase64) {
		setStringProperty(LICENSE_RESPONCE, serverResponse);
		setStringProperty(LICENSE_RESPONCE_SIGNATURE, responseSignatureBase64);
	}

	/**
	 * forceshowads isn't in the default table, so the flag starts false.
	 */
	private static void readAdsState() {
		isAdsForced = getBooleanProperty("forceshowads");
	}

	public static boolean isAdsForced() {
		return isAdsForced;
	}

	/**
	 * Flips the cached flag first and then persists it, keeping field and storage in step.
	 */
	public static void changeAdsMode() {
		isAdsForced = !isAdsForced();
		setBooleanProperty("forceshowads", isAdsForced);
	}

	public static boolean connectWithProxy() {
		return getBooleanProperty("proxy_enable");
	}

	public static String getProxyUrl() {
		return getStringProperty("proxy_url", "");
	}

	public static int getProxyPort() {
		int result = 0;
		try {
			result = Integer.parseInt(getStringProperty("proxy_port", ""));
		} catch (Exception e) {
			// a missing or malformed port yields zero
			result = 0;
		}
		return result;
	}

	public static void setFetionAddBuddyUrl(String fetionAddBuddyUrl) {
		setStringProperty("fetion_add_buddy_url", fetionAddBuddyUrl);
	}

	public static String getFetionAddBuddyUrl() {
		return getStringProperty("fetion_add_buddy_url", "");
	}

	/**
	 * Hands back the dictionary's cursor for the key as is, without reading or closing it here.
	 */
	public static Cursor getCheckSettingValueCursor(String key) {
		Cursor cursor = settingsDictionary.getValueFromBaseCursor(key);
		return cursor;
	}

	// //////////////////////////////////////////
	// //////// Default settings ///////////////
	// /////////////////////////////////////////

	public static boolean isSetNewDefaultPushTimeout() {
		return SettingsManager.getBooleanProperty("is_set_new_default_push_timeout", false);
	}

	public static void setChangedDefaultPushTimeout(boolean value) {
		SettingsManager.setBooleanProperty("is_set_new_default_push_timeout", value);
	}

	// //////////////////////////////////////////
	// //////// Enable debug setting ///////////
	// /////////////////////////////////////////

	public static boolean isEnableVerboseLog() {
		return SettingsManager.getBooleanProperty("is_enable_verbose_debug", false);
	}

	public static void setEnableVerboseLog(boolean value) {
		SettingsManager.setBooleanProperty("is_enable_verbose_debug", value);
	}

	// /////////////////////////////////////////
	// //////// Compose preferences ///////////
	// ////////////////////////////////////////

	public static void setSelectedSmileTabTag(String tag) {
		SettingsManager.setStringProperty("selected_smile_tab_tag", tag);
	}

	/**
	 * Falls back to the transport smiles tab tag when no tab is stored.
	 */
	public static String getSelectedSmileTabTag() {
		return SettingsManager.getStringProperty("selected_smile_tab_tag",
				SmilesTabsFragmentActivity.TRANSPORT_SMILES_TAB_TAG);
	}

	/**
	 * Per-key defaults for the one-argument getBooleanProperty, checked in order, with any
	 * unlisted key returning false. MSG_TOAST_NOTIF and push_enabled default to true except when
	 * IMplusApp.isGoogleTV is set.
	 */
	public static boolean getDefaultBoolValueByKey(String key) {
		if (key.equals("showinstatusbar")) {
			return true;
		}
		if (key.equals("vibrate")) {
			return true;
		}
		if (key.equals("MSG_TOAST_NOTIF")) {
			return !IMplusApp.isGoogleTV;
		}
		if (key.equals("hideoffline")) {
			return false;
		}
		if (key.equals("showofflinegroup")) {
			return true;
		}
		if (key.equals("compactmode")) {
			return false;
		}
		if (key.equals("savehistory")) {
			return true;
		}
		if (key.equals("blockmessages")) {
			return false;
		}
		if (key.equals("sendonenter")) {
			return true;
		}
		if (key.equals("autostart")) {
			return true;
		}
		if (key.equals("showsmiles")) {
			return true;
		}
		if (key.equals("notifications")) {
			return true;
		}
		if (key.equals("push_autoaway")) {
			return false;
		}
		if (key.equals("activechatenable")) {
			return false;
		}
		if (key.equals("inactivechatenable")) {
			return true;
		}
		if (key.equals("onlinenotificationsstatusbar")) {
			return true;
		}
		if (key.equals("onlinenotificationstoast")) {
			return true;
		}
		if (key.equals("push_enabled")) {
			return !IMplusApp.isGoogleTV;
		}
		if (key.equals("hidekeyboard")) {
			return true;
		}
		if (key.equals("push_other_locations")) {
			return true;
		}
		if (key.equals("typingnotifs")) {
			return true;
		}
		if (key.equals("push_first")) {
			return false;
		}
		if (key.equals("proxy_enable")) {
			return false;
		}
		if (key.equals("push_expiry")) {
			return true;
		}
		if (key.equals("is_otr_promo_shown")) {
			return false;
		}
		if (key.equals("is_otr_brief_info_dialog_shown")) {
			return false;
		}
		if (key.equals("is_shown_cle_otr_enable_dialog")) {
			return false;
		}
		if (key.equals("enable_rage_faces")) {
			return true;
		}
		if (key.equals("roundavatars")) {
			return true;
		}
		return false;
	}

	// ///////////////////////////////
	// /////// New status bar ///////
	// /////////////////////////////

	public static void setCountDialogsWithUnread(int count) {
		setIntProperty("count_dialogs_with_unread", count);
	}

	public static void setDialogKeyWithUnread(String key) {
		setStringProperty("dialog_with_unread", key);
	}

	public static void setDialogLoginWithUnread(String login) {
		setStringProperty("dialog_transport_with_unread", login);
	}

	public static void setDialogTransportWithUnread(String transport) {
		setStringProperty("dialog_login_with_unread", transport);
	}

	/**
	 * Returns 0 when no count is stored.
	 */
	public static int getCountDialogsWithUnread() {
		return getIntProperty("count_dialogs_with_unread", 0);
	}

	public static String getDialogKeyWithUnread() {
		return getStringProperty("dialog_with_unread", null);
	}

	public static String getDialogLoginWithUnread() {
		return getStringProperty("dialog_transport_with_unread", null);
	}

	public static String getDialogTransportWithUnread() {
		return getStringProperty("dialog_login_with_unread", null);
	}

	public static void setShownCleOTREnableDialog(boolean shown) {
		setBooleanProperty("is_shown_cle_otr_enable_dialog", shown);
	}

	/**
	 * Reads false until setShownCleOTREnableDialog stores true, per the default table.
	 */
	public static boolean isShownCleOTREnableDialog() {
		return getBooleanProperty("is_shown_cle_otr_enable_dialog");
	}

	/**
	 * Same byte-through-int storage as setLastGlobalStatus, so getPrevGlobalStatus gets the byte
	 * back unchanged.
	 */
	public static void setPrevGlobalStatus(byte status) {
		setIntProperty("previous_global_status", status);
	}

	public static void setPrevGlobalPsm(String psm) {
		setStringProperty("previous_global_psm", psm);
	}

	public static byte getPrevGlobalStatus(byte defValue) {
		return (byte) getIntProperty("previous_global_status", defValue);
	}

	public static String getPrevGlobalPsm(String defValue) {
		return getStringProperty("previous_global_psm", defValue);
	}

	public static boolean isRageFacesEnabled() {
		return getBooleanProperty("enable_rage_faces");
	}

	// ////////////////////////////////////////
	// ////// OAuth 2 Tokens ////////////////
	// //////////////////////////////////////

	public static void setAccesToken(String serviceName, String serviceLogin, String accessToken) {
		setStringProperty(serviceName + ":" + serviceLogin, accessToken);
	}

	public static String getAccesToken(String serviceName, String serviceLogin) {
		return getStringProperty(serviceName + ":" + serviceLogin, "");
	}

	public static void setRefreshToken(String serviceName, String serviceLogin, String refreshToken) {
		setStringProperty(serviceName + ":" + serviceLogin, refreshToken);
	}

	public static String getRefreshToken(String serviceName, String serviceLogin) {
		return getStringProperty(serviceName + ":" + serviceLogin, "");
	}

	public static boolean isCompactModeDisabled() {
		return true;
	}

	public static int getChatsSortingStyle() {
		return chatsSort;
	}

	public static boolean isSmileKeyEnabled() {
		return getBooleanProperty("action_key_type", false);
	}

	/**
	 * Stores true only for exactly the string 1; any other string, or null, stores false, which
	 * isSmileKeyEnabled reads back.
	 */
	public static void setActionKeyMode(String key) {
		SettingsManager.setBooleanProperty("action_key_type",
				StringUtils.equals(key, "1"));
	}

	/**
	 * Defaults to true, so the dialog counts as not shown until webHistoryDialogWasShown stores
	 * false.
	 */
	public static boolean isWebHistoryDialogWasNotShown() {
		return SettingsManager.getBooleanProperty("web_histroy_dialog", true);
	}

	public static void webHistoryDialogWasShown() {
		SettingsManager.setBooleanProperty("web_histroy_dialog", false);
	}

	public static void setFBLongLiveToken(String login, String longLiveToken) {
		setStringProperty("FL:" + login, longLiveToken);
	}

	public static boolean isRoundedAvatarsEnabled() {
		return getBooleanProperty("roundavatars");
	}

	/**
	 * Half the avatar side makes a circle, e.g. a side of 48 gives a radius of 24.0; with rounding
	 * off the radius is 0.
	 */
	public static float gerAvatarRadius() {
		return isRoundedAvatarsEnabled() ? AvatarManager.AVATAR_W_H / 2.0f : 0f;
	}

}
