package de.evrizo.im.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.util.managers.DeviceAccountsManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole application: device and version strings, storage, dates,
 * the gate time difference, the master password cipher, screen and application state, location
 * listeners and a few UI shortcuts.
 */
public class Utils {

	/** Settings key of the difference between the gate's clock and the device's clock (ms). */
	private static final String GATE_DIFF_KEY = "gatediff";

	/** Fixed salt of the master password key; the test phrase file and stored passwords depend on it. */
	private static final byte[] CIPHER_SALT = { 0x3a, 0x71, (byte) 0xc4, 0x19, (byte) 0x8e, 0x52, 0x0d, (byte) 0xf7,
			0x64, (byte) 0xa9, 0x2b, (byte) 0xd0, 0x47, (byte) 0x93, 0x1e, 0x6c };

	private static final String BUY_ONLINE_URL = "http://vendor.example/en/products/details.php?product=im&platform=android";

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	private static final String[] VOICE_EXTENSIONS = { ".3gp", ".3ga", ".amr", ".mp3", ".wav", ".ogg", ".m4a", ".aac" };

	private static long gateDiff = 0;

	/**
	 * Keeps the location providers running while the user shares the location (status 7), so the
	 * last known location that the location finders read stays fresh.
	 */
	private static final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			Logger.d("Location updated: " + location.getProvider());
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private static Context getContext() {
		return IMplusApp.getInstance();
	}

	// ///////////////////////////////////////////////////////
	// ////////////// Device and version /////////////////////
	// ///////////////////////////////////////////////////////

	/**
	 * The device id sent to the gate as imei. It is made once from ANDROID_ID (no phone permission
	 * needed), or a random id where there is none, and kept under the "imei" setting.
	 */
	public static String composeIMEI() {
		String imei = SettingsManager.getIMEI();
		if (imei == null) {
			String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			imei = (androidId != null && androidId.length() > 0) ? androidId : UUID.randomUUID().toString().replace("-", "");
			SettingsManager.setIMEI(imei);
		}
		return imei;
	}

	/**
	 * For example "samsung GT-I9100; Android 4.1.2".
	 */
	public static String buildDeviceStr() {
		return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE;
	}

	private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	}

	/**
	 * The manifest's versionName, or "" when it can't be read.
	 */
	public static String getApplicationVersion() {
		try {
			return getPackageInfo().versionName;
		} catch (Exception e) {
			Logger.e("Can't read application version", e);
			return "";
		}
	}

	/**
	 * The manifest's versionCode, or 0 when it can't be read.
	 */
	public static int getApplicationCode() {
		try {
			return getPackageInfo().versionCode;
		} catch (Exception e) {
			Logger.e("Can't read application version code", e);
			return 0;
		}
	}

	/**
	 * Null when the package manager doesn't know the package.
	 */
	public static ApplicationInfo getApplicationInfo() {
		try {
			return getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The build date is the time of classes.dex in the installed package; "" when it can't be read.
	 */
	public static String readBuildDate() {
		try (ZipFile zf = new ZipFile(getContext().getApplicationInfo().sourceDir)) {
			long time = zf.getEntry("classes.dex").getTime();
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
		} catch (Exception e) {
			return "";
		}
	}

	// ///////////////////////////////////////////////////////
	// ////////////////////// Storage ////////////////////////
	// ///////////////////////////////////////////////////////

	public static boolean externalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The application's own folder on external storage (Android/data/&lt;package&gt;), which
	 * holds logs, avatars, media, upload and files; null when there is none.
	 */
	public static String getExternalStorageDir() {
		File filesDir = getContext().getExternalFilesDir(null);
		return filesDir == null ? null : filesDir.getParent();
	}

	/**
	 * Joins the parts with the path separator: ("/a", "files", "b.jpg") gives "/a/files/b.jpg".
	 * Null parts are left out.
	 */
	public static String combinePath(String... parts) {
		File path = null;
		for (String part : parts) {
			if (part != null) {
				path = new File(path, part);
			}
		}
		return path == null ? "" : path.getPath();
	}

	/**
	 * Puts a .nomedia file into the external folder and its image folders, so the gallery does not
	 * list avatars and previews.
	 */
	public static void createNoMediaFiles() {
		String dir = getExternalStorageDir();
		if (!externalStorageAvailable() || dir == null) {
			return;
		}
		for (String sub : new String[] { "", "avatars", "media", "upload", "files" }) {
			File folder = new File(dir, sub);
			try {
				if (folder.isDirectory()) {
					new File(folder, ".nomedia").createNewFile();
				}
			} catch (Exception e) {
				Logger.w("Can't create .nomedia in " + folder, e);
			}
		}
	}

	/**
	 * Deletes the files of dir whose names start with prefix and end with suffix (null matches any)
	 * and returns the number of bytes freed. A null dir frees nothing.
	 */
	public static int removeFilesFromDir(File dir, String prefix, String suffix) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return 0;
		}
		long removed = 0;
		for (File file : files) {
			String name = file.getName();
			if (file.isFile() && (prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix))) {
				long size = file.length();
				if (file.delete()) {
					removed += size;
				} else {
					Logger.w("Unable to remove file: " + name);
				}
			}
		}
		return (int) removed;
	}

	/**
	 * Replaces the characters that file systems refuse in a name with "_".
	 */
	public static String makeFilenameSafe(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	/**
	 * The file path behind a content uri, or null when the provider gives none.
	 */
	public static String getPathFromURI(Activity activity, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			Logger.w("Can't get path from uri " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static boolean isImage(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isVoice(String path) {
		return hasExtension(path, VOICE_EXTENSIONS);
	}

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null) {
			return false;
		}
		String lower = path.toLowerCase(Locale.US);
		for (String extension : extensions) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * For example 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
	 */
	public static String roundMemorySize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		int exp = (int) (Math.log(size) / Math.log(1024));
		return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
	}

	// ///////////////////////////////////////////////////////
	// /////////////////////// Dates /////////////////////////
	// ///////////////////////////////////////////////////////

	/**
	 * The day in the device's long date format, as chat date rows show it.
	 */
	public static String formatDateOnly(long date) {
		return android.text.format.DateFormat.getLongDateFormat(getContext()).format(new Date(date));
	}

	public static String formatStringDateTimeForHistoryExport(long date) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(date));
	}

	public static String getCurrentDateStr() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS Z", Locale.US).format(new Date());
	}

	/**
	 * Full years between the birth date and now.
	 */
	public static int getAgeFromBirthdate(Date birthdate) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthdate);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/**
	 * Gate time minus local time (ms), 0 until the gate has sent its time. Gate times are shown as
	 * time - getGateDiff().
	 */
	public static long getGateDiff() {
		return gateDiff;
	}

	/**
	 * Called with the gate's UTC time (ms since the epoch) as it arrives; the difference is kept
	 * for the next start too.
	 */
	public static void setGateTime(long gateTimeUTC) {
		gateDiff = gateTimeUTC - System.currentTimeMillis();
		SettingsManager.setLongProperty(GATE_DIFF_KEY, gateDiff);
	}

	public static void loadGateDiffFromSettings() {
		gateDiff = SettingsManager.getLongProperty(GATE_DIFF_KEY, 0);
	}

	public static int compareLong(long first, long second) {
		return first < second ? -1 : (first == second ? 0 : 1);
	}

	/**
	 * Throws IllegalArgumentException when the value does not fit in an int.
	 */
	public static int safeLongToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
		}
		return (int) value;
	}

	// ///////////////////////////////////////////////////////
	// ////////////////// Text and crypto ////////////////////
	// ///////////////////////////////////////////////////////

	/**
	 * URL-encodes as UTF-8; null gives "".
	 */
	public static String urlEncoding(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * URL-decodes as UTF-8, the counterpart of urlEncoding; null stays null.
	 */
	public static String decode(String value) {
		try {
			return value == null ? null : URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String asHex(byte[] buf) {
		StringBuilder sb = new StringBuilder(buf.length * 2);
		for (byte b : buf) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	/**
	 * MD5 of the UTF-8 bytes as hex; null if MD5 is not available.
	 */
	public static String getMD5(String text) {
		try {
			return asHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.e("MD5 error", e);
			return null;
		}
	}

	/**
	 * AES cipher (mode Cipher.ENCRYPT_MODE or DECRYPT_MODE) whose key and iv are derived from the
	 * master password with PBKDF2 and a fixed salt, so the same password always gives the same
	 * cipher. Decrypting with another password fails the padding check with a
	 * GeneralSecurityException (or, rarely, yields garbage).
	 */
	public static Cipher getCipher(int mode, String password) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyAndIv = factory.generateSecret(new PBEKeySpec(password.toCharArray(), CIPHER_SALT, 1000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
		return cipher;
	}

	/**
	 * The stack of the calling code, one frame a line, for log lines.
	 */
	public static String getCurrentCallStack() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < stack.length; i++) {
			sb.append("\n\tat ").append(stack[i]);
		}
		return sb.toString();
	}

	// ///////////////////////////////////////////////////////
	// ////////////// Screen and application state ///////////
	// ///////////////////////////////////////////////////////

	/**
	 * True unless this process is the foreground one (an activity of the app is visible).
	 */
	public static boolean isApplicationInBackground() {
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == Process.myPid()) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * The activity on top of the app's current task, or null when it can't be told.
	 */
	public static ComponentName getTopActivity(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			return (tasks == null || tasks.isEmpty()) ? null : tasks.get(0).topActivity;
		} catch (Exception e) {
			Logger.w("Can't get top activity", e);
			return null;
		}
	}

	public static boolean isScreenOn() {
		return ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	/**
	 * True while the lock screen is shown.
	 */
	public static boolean isScreenBlocked() {
		return ((KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	/**
	 * Honeycomb (API 11) or later.
	 */
	public static boolean isGreaterHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Honeycomb itself: API 11 to 13.
	 */
	public static boolean isHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	// ///////////////////////////////////////////////////////
	// ///////////////////// Location ////////////////////////
	// ///////////////////////////////////////////////////////

	private static LocationManager getLocationManager() {
		return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Whether GPS is switched on in the device settings.
	 */
	public static boolean isLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Starts location updates from every enabled provider (once a minute or 100 m).
	 */
	public static void enableLocationListeners() {
		try {
			LocationManager lm = getLocationManager();
			for (String provider : lm.getProviders(true)) {
				lm.requestLocationUpdates(provider, 60000, 100, locationListener, Looper.getMainLooper());
			}
		} catch (Exception e) {
			Logger.w("Can't enable location listeners", e);
		}
	}

	public static void disableLocationListeners() {
		try {
			getLocationManager().removeUpdates(locationListener);
		} catch (Exception e) {
			Logger.w("Can't disable location listeners", e);
		}
	}

	// ///////////////////////////////////////////////////////
	// //////////////////////// UI ///////////////////////////
	// ///////////////////////////////////////////////////////

	public static View inflateView(int layoutId) {
		return LayoutInflater.from(getContext()).inflate(layoutId, null);
	}

	/**
	 * Pixels of the given number of density-independent pixels.
	 */
	public static int getValueInDIP(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Opens the page where the full version is sold.
	 */
	public static void openBuyOnlineURL(Activity activity) {
		IMplusActivity.openURL(BUY_ONLINE_URL, activity);
	}

	/**
	 * Tells the user that no app (such as the Play Store) can open the link.
	 */
	public static void showNeedMarketAlert(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage(de.evrizo.impluslite.R.string.need_market_alert)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * Accounts of the lite version can be imported only when it is installed with accounts of
	 * matching versions and was not imported yet.
	 */
	public static boolean isShowLiteImport(Activity activity) {
		return ImportUtils.isLiteVersionWithAccountsAvailable(activity);
	}

	/**
	 * Device accounts can be imported while some of them are not added yet.
	 */
	public static boolean isShowDeviceImport() {
		return DeviceAccountsManager.getInstance().notAddedAccountsCount() > 0;
	}

	/**
	 * Writes a marker line with the pressed key and the place into the log, so a user can mark in
	 * the log the moment a problem shows.
	 */
	public static void processLogMarkerKeyPress(int keyCode, String place) {
		Logger.i("--- log marker: " + KeyEvent.keyCodeToString(keyCode) + " " + place);
	}

	/**
	 * Sends a custom event with its attributes (may be null) to Answers.
	 */
	public static void logEvent(String name, Map<String, String> params) {
		CustomEvent event = new CustomEvent(name);
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				event.putCustomAttribute(param.getKey(), param.getValue());
			}
		}
		Answers.getInstance().logCustom(event);
	}
}
