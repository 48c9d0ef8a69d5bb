/*
 * Boots the messenger process and holds its process-wide state. onCreate runs a fixed sequence:
 * crash reporting and logging, screen and device values, settings defaults, a first-launch or
 * upgrade check against stored branch and version, then creation of the transport, contact-list,
 * web-transport and gate managers. Those managers live in static fields that the static getters
 * expose, so they return null until onCreate has reached them. A static NetListener turns
 * connection success and failure into notifications, setup screens and widget refreshes.
 * Foreground and background transitions drive three single-thread timers for delayed reconnect,
 * delayed switch to push mode and debounced widget updates, and post UI work to the main thread
 * through mHandler.
 */
package de.evrizo.im.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.injection.ApplicationModule;
import de.evrizo.im.injection.Injector;
import de.evrizo.im.migrations.DBMigrationHelper;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.net.Branch;
import de.evrizo.im.net.ConnectionToGateManager;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.net.WebTransportManager;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.ChatsFragment;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.GoogleOauth2Activity;
import de.evrizo.im.newvisual.GtalkConfActivity;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.IMplusListActivity;
import de.evrizo.im.newvisual.LicenceActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.PreferencesTablet;
import de.evrizo.im.newvisual.StatusWidgetProvider;
import de.evrizo.im.newvisual.SkypeConfigurationActivity;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.TopExceptionHandler;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.TemplateManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.v3.BillingHelperV3;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

 /**
  * Application subclass created by the platform before any activity or service; almost all of its
  * state is static so other classes can reach it without a Context.
  */
 public class IMplusApp extends MultiDexApplication {
        /**
         * Bound to the main looper so timer tasks, the dialog-restore thread and NetListener
         * callbacks, which run on other threads, can post toasts, dialogs and activity calls to
         * the UI thread.
         */
        public static final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * Captured when the class loads, which is close to process start; getUpTimeStr measures
         * elapsed time from this value.
         */
        private static final long upTime = System.currentTimeMillis();

        /**
         * Holds the alert most recently built by displayInfoAlert; each call replaces it, and the
         * next call checks whether it is still showing before requesting dialog 25 again.
         */
        public static AlertDialog dialog;

        /**
         * Starts at 160 until initMainAppVars copies densityDpi from the display metrics;
         * setToCompactMode, setToLargeScreenMode and getDPIAsString compare it with the
         * DisplayMetrics density constants.
         */
        public static float DENSITY = 160;
        /**
         * Scale factor from DisplayMetrics.density, unlike DENSITY, which holds dots per inch;
         * stays 0 until initMainAppVars runs.
         */
        public static float RESDENSITY = 0;
        /**
         * Pixel sizes copied once at startup in initMainAppVars; they are not refreshed on
         * rotation in this class.
         */
        public static int SCREEN_WIDTH = 0;
        public static int SCREEN_HEIGHT = 0;

        /**
         * Filled from the app_name resource during initMainAppVars; if that method fails, the
         * catch block sets a fixed fallback name so startup logging still has a label.
         */
        public static String APP_NAME = "";

        /**
         * When true, onAppToBackground returns before scheduling the push timer, and
         * onAppToForeground only cancels a pending push task; onAppToForeground resets it to false
         * on every path that gets past the exit-state check.
         */
        public static boolean intentCall = false;

        /**
         * Composed by Utils.composeIMEI during initMainAppVars and logged only at verbose level in
         * logAppStartingInfo.
         */
        public static String device_imei = null;

        /**
         * When either build flag is set, adjustImplusSettingsIfNeeded turns push off at startup.
         */
        public static boolean isNOOKBuild = false;
        public static boolean isPlaybookBuild = false;
        /**
         * Set from the Google TV system feature in initMainAppVars; calculateIsTabletUi forces
         * tablet UI whenever it is true, unless a UI style is enforced in settings.
         */
        public static boolean isGoogleTV = false;

        // does we have a way to receive GCM
        public static boolean isPushApiAccessible = false; // simple check
        /**
         * A Boolean, not a boolean, so null can mean "not computed yet"; isTabletUI throws while
         * it is null, and calculateIsTabletUi fills it during initMainAppVars.
         */
        private static Boolean isDeviceATablet = null;// more complex check, for tablet UI

        public static boolean loggingWithPrivateDataEnabled = false;

        /**
         * Volatile so the double-checked read in getInstance sees the value written by the
         * constructor from any thread.
         */
        private static volatile IMplusApp instance = null;
        /**
         * Created once in onCreate and never replaced in this class; getTransport returns null if
         * called before that point.
         */
        private static TransportManager transportManager = null;
        private static WebTransportManager webTransportManager = null;
        private static ConnectionToGateManager connectionToGateManager = null;
        private static TelephonyManagerAssistant telephonyManagerAssistant = null;
        /**
         * Built in onCreate right after the transport manager; transportDisconnected uses it to
         * mark that account's contacts offline.
         */
        private static ContactList contactList = null;
        /**
         * Whatever activity last called setActiveActivity; dialogs, the auth-failure prompt and
         * isApplicationActive rely on it, and nothing in this class clears it.
         */
        private static Activity activeActivity = null;
        /**
         * Screen-layout size bucket, masked from the configuration by cacheDeviceScreenSize;
         * defaults to NORMAL, so isSmallScreen reports true before that method runs.
         */
        private static int androidScreenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        private static String buildDateStr = "";

        /**
         * Each Timer owns one background thread, and each task field beside it holds the pending
         * task so it can be cancelled before a new one is scheduled, leaving at most one pending
         * task per timer.
         */
        private static final Timer timerReconnect = new Timer("main-reconnect-timer");
        private static TimerTask taskReconnect = null;
        private static final Timer timerPushInBackground = new Timer("activate-push-in-bg");
        private static TimerTask taskPushInBackground = null;
        private static final Timer timerUpdateWidget = new Timer("update-widget-timer");
        private static TimerTask taskUpdateWidget = null;

        /**
         * Set to true by determineFBAccountExistence when any descriptor has transport id 'F';
         * nothing in this class resets it to false.
         */
        private boolean hasFSBAccount;

        /**
         * Read only once, in onCreate, to decide whether to schedule the reconnect timer;
         * disableReconectTimerAndPush clears it, which affects the timer only if called before
         * that point.
         */
        private boolean isNeedReconnectTimer = true;

        /**
         * True when the stored APP_VER differed from the current version on an existing install;
         * onCreate then calls dropLikeForFBAccounts.
         */
        private boolean installedNewVersion = false;
        /**
         * Result of comparing the current version with the stored updateversion property;
         * needUpdate can also force it true later.
         */
        private boolean needUpdate = false;
        private String currVersion = "";
        /**
         * Value of APP_VER read before onCreate writes the current version over it, so
         * getPrevVersion keeps reporting the version that ran before this launch.
         */
        private String prevVersion = "";

        public static boolean isSetOfflineFromPush = false;

        /**
         * Registered with Preferences after the initial smiley render in onCreate; reacts only to
         * the keys in its own array.
         */
        private final PreferencesListener prefListener = new PreferencesListener() {
                private final String[] keys = new String[] {
                        "chat_text_size"
                };

                // A change to chat_text_size re-renders the smiley images synchronously on the
                // caller's thread; every other preference key is ignored.
                public void settingsChanged(String propName) {
                    if (ArrayUtils.contains(keys, propName)) {
                        SmileysManager.updateSmylesImagesSync();
                    }
                }
            };

        public IMplusApp() {
            // The platform constructs the Application before calling onCreate, so instance is
            // already set before any manager is created.
            instance = this;
        }

        public static boolean isKeepSelectedStatus = false;

        public static IMplusApp getInstance() {
            // In the normal case the platform-created object is already stored and this returns at
            // once; otherwise the check is repeated under the class lock so two racing threads do
            // not both construct, and the constructor itself stores the new object.
            if (instance == null) {
                synchronized (IMplusApp.class) {
                    if (instance == null) {
                        new IMplusApp();
                    }
                }
            }
            return instance;
        }

        public void onCreate() {
            // Steps below run in a fixed order: logging must exist before the model classes'
            // static code runs, initMainAppVars must fill device values and prevVersion before the
            // settings and launch checks, and the managers must exist before the restore thread
            // and timers use them.
            super.onCreate();
            // Initialize Fabric with Crashlytics and Answers.
            Fabric.with(this, new Crashlytics(), new Answers());

            // init UEH
            initCrashHandlers();

            // init logger early, static code of the model classes logs through it
            Logger.initLogger(this, SettingsManager.isEnableVerboseLog());

            // Banner line separates one process start from the previous one in the log.
            Logger.i("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            Logger.d(
                "+++ IMplusApp.onCreate();  processors: " +
                Runtime.getRuntime().availableProcessors() +
                ", currentDate: " + Utils.getCurrentDateStr()
            );
            Logger.dumpMainLooper("Start", this);

            // Must come before adjustImplusSettingsIfNeeded, which reads isPushApiAccessible and
            // DENSITY, and before any call to isTabletUI, since it fills isDeviceATablet; it also
            // loads currVersion and prevVersion used by the launch check below.
            initMainAppVars();

            // Turns off HTTP keep-alive only on SDK levels below 8; on newer systems it does
            // nothing.
            adjustSystemProperties();
            adjustImplusSettingsIfNeeded();

            Utils.loadGateDiffFromSettings();

            // Compared with the branch name saved under APP_BRNCH; an empty stored name counts as
            // "never saved" in the launch check.
            final String currentBranchName = Branch.getName();
            String oldBranchName = SettingsManager.getStringProperty("APP_BRNCH", "");
            // Assigned once in each branch below and handed to the TransportManager constructor.
            final boolean isFirstLaunch;

            // managers must be initialized before the launch check below
            initManagers();

            /*
                * An installation exists if a branch and a version were saved before,
                * or if the accounts table already exists in the DB.
                * Otherwise this is the first app launch.
                */
            if (
                (!StringUtils.isEmpty(oldBranchName) && !StringUtils.isEmpty(prevVersion))
                    || SQLUtils.existsTable("TRANSPORT_SETTINGS")
                ) {
                // Reached when both a branch and a version were saved, or when only the
                // TRANSPORT_SETTINGS table exists; the latter lets an install with accounts but no
                // stored branch count as existing.
                isFirstLaunch = false;
                ThemeUtils.init();
                AvatarManager.prepareAvatarManagerAsync();

                SQLiteDatabase db = null;
                try {
                    // The readable handle is always closed by safeClose in finally; any exception
                    // in this block is logged and startup continues with the remaining steps.
                    db = DBManager.openReadableDB();

                    // now proceed loading other SettingsManager values
                    SettingsManager.invertAvatars();
                    SettingsManager.setCompactMode();

                    // A changed branch is only logged and stored; no data is migrated here.
                    if (!StringUtils.equals(currentBranchName, oldBranchName)) {
                        Logger.i("New branch was installed: " + currentBranchName + ",  above previous: " + oldBranchName);
                        SettingsManager.setStringProperty("APP_BRNCH",currentBranchName); // write new branch name
                    }

                    // Example: APP_VER holds "2.4" and the running version is "2.5", so the values
                    // differ, "2.5" is written and installedNewVersion becomes true.
                    if (!StringUtils.equals(currVersion, prevVersion)) {
                        // this is new version installation
                        Logger.i("New version installed above previous ver: " + prevVersion);
                        SettingsManager.setStringProperty("APP_VER", currVersion);

                        // set ratedialog to false and init remindtime only if the rate dialog wasn't cancelled
                        if (!SettingsManager.getBooleanProperty("cancelratedialog", false)) {
                            SettingsManager.setBooleanProperty("ratedialog", false);
                            // remindtime is stored in seconds (milliseconds divided by 1000),
                            // unlike first-install-time below, which is stored in milliseconds.
                            SettingsManager.setLongProperty("remindtime", System.currentTimeMillis()/1000);
                            SettingsManager.setLongProperty("last_app_srash_time", 0);
                        }
                        // Triggers dropLikeForFBAccounts later in onCreate, after the transport
                        // manager exists.
                        installedNewVersion = true;
                    }
                } catch (Exception e) {
                    Logger.e("Error while starting init DB procedure", e);
                } finally {
                    DBManager.safeClose(db);
                }
            } else {
                Logger.i("First launch of application, no saved branch and/or version");
                // With no saved branch or version and no accounts table, defaults are written so
                // the next launch takes the existing-install branch.
                isFirstLaunch = true;
                // store the current application branch and version
                SettingsManager.setStringProperty("APP_BRNCH",currentBranchName);
                SettingsManager.setStringProperty("APP_VER", currVersion);
                SettingsManager.setBooleanProperty("ratedialog", false);
                SettingsManager.setLongProperty("remindtime", System.currentTimeMillis()/1000);
                // Written only on first launch; stored in milliseconds.
                SettingsManager.setLongProperty("first-install-time", System.currentTimeMillis());
                // Theme 1 is written before ThemeUtils.init so that init reads it on the very
                // first launch.
                SettingsManager.setIntProperty("activity_theme", 1);
                ThemeUtils.init();
                // Decides the compact flag from screen size and density; the existing-install
                // branch keeps whatever compactmode value was stored.
                setToCompactMode();
            }

            String updateVersion = SettingsManager.getStringProperty("updateversion", "");
            // Example: updateversion "2.5" with current "2.4" gives true and the pending update is
            // logged; once current is "2.5" the result is false and the stored value is cleared.
            // An empty updateversion with a non-empty current gives false and skips the block.
            needUpdate = isImplusUpdateAvailable(currVersion, updateVersion);
            if (StringUtils.isNotEmpty(updateVersion)){
                    if (!needUpdate) {
                        Logger.i("Version updated to " + currVersion);
                        SettingsManager.setStringProperty("updateversion", "");
                    } else {
                        Logger.i("Need version update from " + currVersion + " to " + updateVersion);
                    }
                }

                // register in GCM messaging service, if it's accessible for current app.
            if (isPushApiAccessible && SettingsManager.isPushEnabled()){
                    try {
                        // Registration is attempted only when the availability check passed and
                        // push is enabled in settings; Throwable is caught so a failure in the
                        // messaging library leaves startup running without push.
                        GCMIntentService.registerInGCMService(this);
                    } catch (Throwable end) {
                        Logger.e("Can't register in GCM Push service", end);
                    }
                } else {
                    Logger.i(
                        "GCM >> Push not active. apiAccessible: " + isPushApiAccessible + ", " +
                            "isPushEnabled: " + SettingsManager.isPushEnabled()
                    );
                }

            // Created before Injector.init; getBillingProcessor returns null until this line has
            // run.
            mBillingProcessor = new BillingHelperV3(this);
            // The PurchaseStore instance is not kept in any field here.
            new PurchaseStore(this);

            // Dependency injection is set up only after settings, managers and billing exist.
            Injector.init(new ApplicationModule(this));

            Logger.d("creating TM");
            // Receives isFirstLaunch from the check above; the static getters for these managers
            // return null until each line here has run.
            transportManager = new TransportManager(isFirstLaunch);
            Logger.d("creating CList");
            contactList = new ContactList();
            Logger.d("creating WTM");
            webTransportManager = new WebTransportManager();
            // netListener is attached before the connectivity receiver starts, so the connection
            // events it reports reach the app-level handlers.
            transportManager.addNetListener(netListener);
            transportManager.startConnectivityReceiver();
            MessageManager.getInstance().registerNetListener();
            connectionToGateManager = new ConnectionToGateManager();
            telephonyManagerAssistant = new TelephonyManagerAssistant();

            // Skipped on first launch, where there are no stored accounts yet and no version to
            // compare.
            if (!isFirstLaunch) {
                    if (installedNewVersion) {
                        dropLikeForFBAccounts();
                    }

                    final Enumeration<TransportDescriptor> enumDesc = transportManager.getDescriptors().elements();
                    // Writes one log line per configured account.
                    logAccountsList(enumDesc);
                }

                // common code for all launch mode
            determineFBAccountExistence();

            // Runs synchronously so smileys exist at the current size before any chat is shown; if
            // the update throws, the preferences listener is not registered either, because both
            // sit in the same try.
            try {
                    SmileysManager.updateSmylesImagesSync(); // for new restored or with new size. Synchronously while startup
                    Preferences.addPreferencesListener(prefListener);
                } catch (Throwable end) {
                    Logger.e("Error while updating smileys at start-up", end);
                }

            // Skipped when disableReconectTimerAndPush ran earlier; scheduleReconnectTimer also
            // returns at once when push is active.
            if (isNeedReconnectTimer) {
                    scheduleReconnectTimer();
                }

            // Runs on its own thread, so onCreate returns before stored dialogs are restored and
            // the chat list is refreshed later.
            startLoadingChats();

                // DeviceContactsManager is needed only if some Beep account exists
            if (transportManager.isBeepAccountExist()) {
                    // Device-contact registration happens only when a Beep account is configured;
                    // adding one later does not register here.
                    DeviceContactsManager.getInstance().register();
                }

            Utils.createNoMediaFiles();
            // Registers the screen on/off receiver once; stopScreenReceiver may remove it when the
            // app goes to push mode in the background.
            startScreenReceiver();

            // A VmPolicy built with no detections set replaces any VM policy in place, so nothing
            // is flagged.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            // Logged last so the summary reflects the final values of version, screen, density and
            // tablet mode.
            logAppStartingInfo();
            Logger.d("End of the IMplusApp onCreate()");
        }

        /**
         * Assigned in onCreate; null before then.
         */
        private BillingHelperV3 mBillingProcessor;

        public BillingHelperV3 getBillingProcessor() {
            return mBillingProcessor;
        }

        //----------------- Receiver for Screen lock/unlock ------------------------------------
        BroadcastReceiver mScreenReceiver;

        private void initManagers() {
            // Init of all instances of managers
            try {
                // Each getInstance call is made for its side effect of creating the singleton; one
                // try block covers all steps, so a failure skips every manager after it and is
                // only logged.
                DBManager.getInstance();
                StatusManager.getInstance().addDefaultStatus();
                TemplateManager.addDefaultTemplatesEx();
                ConferenceStore.getInstance();
                DialogStore.getInstance();
                SuggestionProvider.initDataStorage();
            }
            catch (Exception end) {
                Logger.e("Error while init members", end);
            }
        }

        private void logAccountsList(Enumeration<TransportDescriptor> enumDesc) {
            Logger.i("Configured accounts:");
            // Format per account: "+" for enabled or "-" for disabled, transport id, login,
            // "(auto)" when autoconn is set, then the state value.
            if (enumDesc == null || !enumDesc.hasMoreElements()) Logger.i("  no accounts configured.");
            else while (enumDesc.hasMoreElements()) {
                TransportDescriptor tDesc = enumDesc.nextElement();
                boolean isAuto = tDesc.getBool("autoconn");
                boolean isDisabled = tDesc.isDisable();
                Logger.i("  " + (isDisabled ? "-" : "+") + tDesc.getTrID() + ": " + tDesc.getLogin() + ((isAuto) ? " (auto)" : "") + " st: " + tDesc.getState());
            }
        }

        /**
         * Diagnostic summary only; the values it reads are not changed here.
         */
        private void logAppStartingInfo() {
            Logger.i("Application (re)started: " + APP_NAME);
            Logger.i("Version: " + currVersion + ",  " + buildDateStr);
            Logger.i("Screen size: " + getScreenSizeAsString() + ", DPI: " + getDPIAsString() + ",  OS ver: " + Build.VERSION.RELEASE +", API lvl: " + Build.VERSION.SDK_INT);
            final double screenSize = getDeviceScreenSizeInInches();
            Logger.i("Is Tablet UI: " + isTabletUI() + ", device screen diagonal: " + screenSize + " inch(es)");
            final ActivityManager am = (ActivityManager) IMplusApp.getInstance().getSystemService(ACTIVITY_SERVICE);
            // The large-memory value is only read on API 11 and above, and the call sits in a
            // separate TargetApi method so older systems never run it.
            final String largeMemSize = isRunningHoneycomb() ? getLargeMemoryClassAPI11(am) : "";
            Logger.i("Widget enabled: " + SettingsManager.isWidgetEnabled() + ",  memoryClass: " + am.getMemoryClass() + largeMemSize);
            if(IMplusApp.isBelowMinimalBeepVersion()) {
                Logger.i("Current version of the IM+ were reduced below Beep minimal");
            }
            try {
                // The third argument is returned when the setting does not exist; any exception
                // only produces a warning.
                Logger.d("system wifi sleep policy: " + Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 101));
            } catch (Exception end) {
                Logger.w("Can't get system wifi policy");
            }
            Logger.v("Device imID: " + device_imei);
            if (BuildConfig.useBeep) {
                // Purchase logging runs only in builds configured with useBeep.
                getBillingProcessor().logAllPurchasedItems(this);
            }
        }

        @TargetApi(11)
        private static String getLargeMemoryClassAPI11(ActivityManager act) {
            final String largeMemSize = ",  largeMemoryClass: " + act.getLargeMemoryClass();
            return largeMemSize;
        }

        private void adjustImplusSettingsIfNeeded(){
            // Disable push in some cases
            if (Build.VERSION.SDK_INT <= 7 || isNOOKBuild || isPlaybookBuild || !isPushApiAccessible) {
                // Push is forced off on SDK 7 and lower, on the two special builds, or when the
                // push service check in initMainAppVars failed; setting it here keeps later code
                // from trying to register.
                SettingsManager.setPushEnabled(false);
            }
            // restore system default push time period
            if (SettingsManager.isPushTimeoutReduced() && !SettingsManager.isSetNewDefaultPushTimeout()) {
                // The flag written next makes this a one-time reset: after it,
                // isSetNewDefaultPushTimeout is true and a later reduced timeout is left alone.
                SettingsManager.setStringProperty("push_timeout", String.valueOf(SettingsManager.PUSH_DEFAULT_TIMEOUT));
                SettingsManager.setChangedDefaultPushTimeout(true);
            }
            //----------- set default message and notification sound ---------------
            if (SettingsManager.isToneEmpty()) {
                // When no tone is stored, the system default notification sound is written to all
                // four tone keys at once.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                SettingsManager.setStringProperty("tone", uri.toString());
                SettingsManager.setStringProperty("activechattone", uri.toString());
                SettingsManager.setStringProperty("systemnotificationstone", uri.toString());
                SettingsManager.setStringProperty("onlinenotificationstone", uri.toString());
            }
            // An unlicensed install has its stored licence key cleared to an empty string on every
            // start.
            if (!SettingsManager.isLicenced())
                SettingsManager.setStringProperty("LICENCE_KEY", "");

            if (!SettingsManager.isExistProperty("hidekeyboard")) {
                // Default is written only when the key is absent: false on API 11 and above, true
                // on older systems; a value the user saved is never overwritten.
                if (isRunningHoneycomb()) {
                    SettingsManager.setBooleanProperty("hidekeyboard", false);
                } else {
                    //default value for PreHoneyComb
                    SettingsManager.setBooleanProperty("hidekeyboard", true);
                }
            }

            // Runs last because it reads DENSITY and the screen layout, which initMainAppVars has
            // already set.
            setToLargeScreenMode();
        }

        private static void adjustSystemProperties(){
            //---for SDK <= 7
            if (Integer.parseInt(Build.VERSION.SDK) < 8) System.setProperty("http.keepAlive", "false");
        }

        private void initCrashHandlers(){
            // Replaces whatever default handler was set before, so any thread without its own
            // handler reports through TopExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
        }

        //---- universal check updated version
        private boolean isImplusUpdateAvailable(String current, String updatever)
        {
            // Compares dot-separated parts left to right. Examples: "1.2.3" against "1.3" differs
            // at the second part and 3 beats 2, giving true; "1.10" against "1.9" finds 9 smaller,
            // giving false; "1.2" against "1.2.1" matches both parts but the update has a part
            // left, giving true. An empty current version returns true at once; any exception is
            // logged and gives false.
            try
            {
                if (StringUtils.isEmpty(current)) {
                    return true;
                }
                if (StringUtils.isNotEmpty(updatever))
                {
                    StringTokenizer st1 = new StringTokenizer(current,".");
                    StringTokenizer st2 = new StringTokenizer(updatever,".");
                    boolean isFound = false;
                    // Only the current version's parts drive the loop; when the update string runs
                    // out, num2 becomes "", which compares lower than any non-empty part.
                    for(;st1.hasMoreTokens();)
                    {
                        String num1 = st1.nextToken();
                        String num2 = "";
                        if (st2.hasMoreElements()) {
                            num2 = st2.nextToken();
                        }
                        // Once a smaller update part has been seen, isFound stops any later part
                        // from returning true inside the loop.
                        if (!num2.equals(num1) && !isFound) {
                            if(compareVersionPart(num2, num1)>0) return true;
                            else isFound = true;

                        }
                    }
                    // Parts left in the update string after all current parts are read give true,
                    // whatever isFound holds.
                    if (st2.hasMoreTokens()) return true;
                }
            }
            catch (Exception e) {Logger.w("Errors while detecting is IM+ update available", e);}
            return false;
        }

        private static int compareVersionPart(String a, String b) {
            // Numeric parts compare by value: leading zeros are stripped, a longer remaining
            // string is larger, and equal lengths compare by characters. Example: "007" against
            // "10" becomes "7" against "10", length 1 minus 2 gives -1. Non-numeric or empty parts
            // fall back to plain string order.
            if (a.length() > 0 && b.length() > 0 && StringUtils.isNumeric(a) && StringUtils.isNumeric(b)) {
                final String x = StringUtils.stripStart(a, "0");
                final String y = StringUtils.stripStart(b, "0");
                if (x.length() != y.length()) return x.length() - y.length();
                return x.compareTo(y);
            }
            return a.compareTo(b);
        }

        //---------------------------------------------

        private void initMainAppVars() {
            // Everything runs in one try catching Throwable; a failure sets the fallback name, but
            // fields after the failing step keep their defaults, and if it happens before
            // calculateIsTabletUi, isTabletUI will throw later.
            try {
                Resources resources = getResources();
                APP_NAME = resources.getString(R.string.app_name);

                DisplayMetrics metrics = resources.getDisplayMetrics();
                DENSITY = metrics.densityDpi;
                RESDENSITY = metrics.density;
                SCREEN_WIDTH = metrics.widthPixels;
                SCREEN_HEIGHT = metrics.heightPixels;

                PackageManager pm = getPackageManager();
                // A missing PackageManager counts as "not Google TV".
                isGoogleTV = pm != null && pm.hasSystemFeature("com.google.android.tv");

                // convenience check
                try {
                    // Throwable is caught so a missing or broken messaging library only means push
                    // is treated as unavailable.
                    isPushApiAccessible = GCMIntentService.checkIsGCMServiceAvailable(this);
                } catch (Throwable any) {
                    isPushApiAccessible = false;
                }

                buildDateStr = Utils.readBuildDate();
                // Must come after the isGoogleTV line, which it reads, and before anything calls
                // isTabletUI.
                calculateIsTabletUi();
                cacheDeviceScreenSize();

                currVersion = Utils.getApplicationVersion();
                // Read before onCreate writes the current version under the same key, so this is
                // the version that ran previously, or empty on first launch.
                prevVersion = SettingsManager.getStringProperty("APP_VER", "");

                device_imei = Utils.composeIMEI();
            } catch (Throwable e) {
                Logger.e("Fatal error while initing main app variables!", e);
                APP_NAME = "+IM+";
            }
        }

        private void startLoadingChats() {
            // Ordered passes on a named thread: stored dialogs, then group chats, then dialogs
            // with unread messages, each added through DialogManager.addOrMergeDialog; the yields
            // let other threads run while the database is read.
            new Thread("restore-dlgs") {
                    public void run() {
                        Logger.i("Start loading stored dialogs and messages...");

                        loadStoredDialogs();
                        Thread.yield();
                        loadGroupChats();
                        Thread.yield();

                        loadUnreadMessagesDialogs();
                        Thread.yield();

                        // Only the tablet layout shows a chat beside the list, so only it restores
                        // the last open dialog.
                        if (isTabletUI()) {
                                restoreLastDialog();
                            }
                        Logger.i("... finish loading all stored dialogs and messsages, total unread counter: " + MainActivity.getNewMessageCounter());

                        Bundle dummy = new Bundle();
                        dummy.putBoolean("forceUpdateUnreadCount", true);
                        // The forceUpdateUnreadCount extra is passed through to the widget update
                        // so widgets recount unread messages after the restore.
                        getInstance().updateAllWidgets(dummy);

                            // Invalidation is posted to the main thread because this runs on the
                            // restore thread; it is skipped when MainActivity has no instance yet.
                            mHandler.post(
                                new Runnable() {
                                    public void run()
                                    {
                                        if (MainActivity.getInstance() != null) MainActivity.getInstance().invalidateChats();
                                    }
                                }
                            );
                        }
                }.start();
        }

        private void restoreLastDialog() {
            // With MainActivity alive, its own lookup runs on the main thread; otherwise the last
            // dialog key is left in a bundle under DIALOG_ID for MainActivity to read later, and
            // nothing happens when DialogManager has no last dialog.
            final MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mHandler.post(
                    new Runnable() {
                            @Override
                            public void run()
                            {
                                mainActivity.findAndSetLastActiveChat();
                            }
                        }
                );
            } else {
                final DialogContent lastDialog = DialogManager.getLastDialog();
                if (lastDialog != null) {
                    Logger.i("Restoring last dialog for tabletUI, dlgKey: " + lastDialog.getDialogKey());
                    Bundle extras = new Bundle();
                    extras.putString("DIALOG_ID", lastDialog.getDialogKey());
                    MainActivity.setBundle(extras);
                }
            }
        }

        private void loadUnreadMessagesDialogs()
        {
            // Walks every configured account and asks MessageManager for dialogs holding unread
            // messages; accounts with none produce no log line.
            Enumeration<TransportDescriptor> enumTr = transportManager.getDescriptors().elements();
            while (enumTr.hasMoreElements()) {
                TransportDescriptor d = enumTr.nextElement();
                char trId = d.getTrID();
                String loginName = d.getLogin();
                final List<DialogContent> dlgList = MessageManager.getInstance().getUnreadMsgDialog(trId, loginName);
                if (dlgList.size() > 0) {
                    Logger.i("Unread messages: account " + TransportManager.getAccountKey(trId, loginName) + " has: " + dlgList.size());
                    for (DialogContent dlg : dlgList) {
                        DialogManager.addOrMergeDialog(dlg);
                        Thread.yield();
                    }
                }
            }
        }

        private void loadStoredDialogs()
        {
            // First removes duplicate stored dialogs for each account, then restores the survivors
            // with their last messages from the database.
            Enumeration<TransportDescriptor> enumTr = transportManager.getDescriptors().elements();
            while (enumTr.hasMoreElements()) {
                // by design, impossible case
                TransportDescriptor d = enumTr.nextElement();
                if (d == null) continue;
                char trId = d.getTrID();
                String loginName = d.getLogin();

                final List<DialogContent> dlgList = DialogStore.getDialogs(loginName, trId);

                // Marks dialogs dropped or skipped during de-duplication so the restore loop below
                // leaves them out; indices match dlgList.
                boolean used[] = new boolean[dlgList.size()];
                for (int i = 0; i < dlgList.size(); i++) {
                    used[i] = false;
                }

                // Compares each pair once, i before j; a dialog already marked is never compared
                // again.
                for (int i = 0; i < dlgList.size()-1; i++) {
                    if (used[i]) continue;
                    for (int j = i + 1; j < dlgList.size(); j++) {
                        if (used[j]) continue;
                        DialogContent d1 = dlgList.get(i);
                        DialogContent d2 = dlgList.get(j);
                        // Two entries with the same dialog key are only logged and left as they
                        // are; the pair is not merged.
                        if (d1.getDialogKey().equals(d2.getDialogKey())) {
                            Logger.d("Two dialogs in DB with the same dlgKey " + d1.getDialogKey());
                            continue;
                        }
                        // Only dialogs owned by the same contact-list element are treated as
                        // duplicates; a null owner on both sides counts as equal.
                        if (!StringUtils.equals(d1.getCleOwnerDialog(), d2.getCleOwnerDialog())) continue;
                        // b1 and b2 are true when that dialog's id equals its owner element's id;
                        // the four combinations below choose which dialog survives.
                        boolean b1 = StringUtils.equals(d1.getDialogID(), d1.getCleOwnerDialog());
                        boolean b2 = StringUtils.equals(d2.getDialogID(), d2.getCleOwnerDialog());
                        Logger.d("duplicate found. b1 = " + b1 + " b2 = " + b2);
                        Logger.d("duplicate found. d1.dlgId: " + d1.getDialogID() + " d2.dlgId: " + d2.getDialogID());
                        if (b1 && !b2) {
                            Logger.d("transfer messages d1 -> d2, remove d1");
                            // Here d1 carries the owner's id and d2 does not: the contact's
                            // reference, the stored messages and the dialog row all move from d1
                            // to d2.
                            replaceDialogInCLE(d1, d2.getDialogID());
                            DialogStore.getInstance().transferMessages(d1, d2);
                            // remove d1
                            DialogStore.getInstance().dropDialog(d1);
                            // mark d1 as deleted
                            used[i] = true;
                            // d1 is gone, so comparing it with any later dialog would be
                            // meaningless; the outer loop moves on to the next i.
                            break;
                        } else if (!b1 && b2) {
                            // Mirror of the case above: d2 carries the owner's id, so its contact
                            // reference and messages move to d1 and d2 is dropped.
                            Logger.d("transfer messages d2 -> d1, remove d2");
                            replaceDialogInCLE(d2, d1.getDialogID());
                            DialogStore.getInstance().transferMessages(d2, d1);
                            // remove d2
                            DialogStore.getInstance().dropDialog(d2);
                            // mark d2 as deleted
                            used[j] = true;
                        } else if (!b1 && !b2) {
                            // move messages of both dialogs to the contact list element dialog
                            Logger.d("classic skype duplicate");
                            final String clelementId = d1.getCleOwnerDialog();
                            // Neither id matches the owner: messages of both dialogs move to a
                            // dialog keyed by the owner element's id, d1 is renamed to that id in
                            // the database and in memory, and d2 is dropped.
                            replaceDialogInCLE(d1, clelementId);
                            MessageManager.getInstance().transferMessagesToDialog(trId, loginName, d1.getDialogID(), clelementId);
                            MessageManager.getInstance().transferMessagesToDialog(trId, loginName, d2.getDialogID(), clelementId);
                            DialogStore.getInstance().replaceDialogIdInDB(d1, d1.getDialogID(), clelementId);
                            DialogStore.getInstance().dropDialog(d2);
                            d1.setDialogID(d1.getCleOwnerDialog());
                            used[j] = true;
                        } else {
                            // both dialogs are associated with the contact list element id,
                            // skip the second dialog
                            replaceDialogInCLE(d2, d1.getDialogID());
                            // Both ids match the owner: only the contact's reference moves to d1,
                            // and d2 is marked so it is not restored, though its row is not
                            // dropped here.
                            used[j] = true;
                        }
                    }
                }
                if (dlgList.size() > 0) {
                    Logger.i("Stored dialogs: account " + TransportManager.getAccountKey(trId, loginName) + " has: " + dlgList.size());
                    // Adds up the time spent in Thread.yield across restored dialogs; it is only
                    // logged, as a measure of how long the thread waited.
                    long yieldTime = 0;
                    for (int i = 0; i < dlgList.size(); i++) {
                        DialogContent dc = dlgList.get(i);
                        if (dc == null) continue;
                        if (used[i]) continue;
                        // Last messages are loaded from the database before the dialog is handed
                        // to DialogManager, so the chat list has a preview.
                        dc.restoreLastMessagesFromDB();
                        DialogManager.addOrMergeDialog(dc);
                        long ct = System.currentTimeMillis();
                        Thread.yield();
                        yieldTime += System.currentTimeMillis() - ct;
                    }
                    Logger.i("Done restoring chat messages for " + TransportManager.getAccountKey(trId, loginName) + ".  Yield-time: " + yieldTime + " ms.");
                    // The chat list is refreshed once per account, after all of its dialogs are
                    // added.
                    ChatsFragment.refreshIfActive();
                }
            }
        }
        
        private void replaceDialogInCLE(DialogContent d, String newId) {
            // The dialog's owner element id selects the contact; when it is null or the contact is
            // not in the list, nothing is changed and the call only logs.
            final String cle1 = d.getCleOwnerDialog();
            Logger.d("cle1 = " + cle1);
            if(cle1 == null) {
                return;
            }
            final ContactListElement contact = getContactList().getElement(cle1);
            if (contact == null) {
                Logger.d("user not found for cle = " + cle1);
                return;
            } else {
                //replace dialog in CLE
                contact.replaceDialog(d.getDialogID(), newId);
            }
        }

        private void loadGroupChats()
        {
            // Restores group chats that are not hidden for each account; hidden rooms stay in
            // ConferenceStore and are handled by the auto-join code on connect.
            Enumeration<TransportDescriptor> enumTr = transportManager.getDescriptors().elements();
            while (enumTr.hasMoreElements()) {
                // by design, impossible case
                TransportDescriptor d = enumTr.nextElement();
                if (d == null) continue;
                char trId = d.getTrID();
                String loginName = d.getLogin();

                final List<DialogContent> groupList = ConferenceStore.getInstance().getNotHiddenGroupChats(loginName, trId);
                if (groupList.size() > 0) {
                    Logger.i("Stored groupchats: account " + TransportManager.getAccountKey(trId, loginName) + " has: " + groupList.size());
                    for (DialogContent c : groupList) {
                        c.restoreLastMessagesFromDB();
                        DialogManager.addOrMergeDialog(c);
                        Thread.yield();
                    }
                    ChatsFragment.refreshIfActive();
                }
            }
        }

        private void dropLikeForFBAccounts() {
            // Runs only after a version upgrade; clears the stored like flag for every account
            // with transport id 'F'.
            final Enumeration<TransportDescriptor> enumDesc = getTransport().getDescriptors().elements();
            while (enumDesc.hasMoreElements()) {
                final TransportDescriptor d = enumDesc.nextElement();
                if (d.getTrID() == 'F') {
                    SettingsManager.setBooleanLikeKey(d.getTrID(), d.getLogin(), false);
                }
            }
        }

        public static void setAutowayStatus() {
            // Stores the current status when it is one of 5, 2 or 3 and leaves it unchanged; only
            // other statuses are replaced by status 2 with the auto-away text, and only when
            // auto-away is enabled. Nothing happens before the transport manager exists.
            final TransportManager transport = getTransport();
            if (transport != null) {
                // a single connected Beep account keeps its status
                if (transport.isBeepAccountExist() && transport.getConnectedAccounts(false).size() == 1) {
                    return;
                }
                if (transport.getGlobalStatus() == 5 || transport.getGlobalStatus() == 2 || transport.getGlobalStatus() == 3) {
                    SettingsManager.setPrevGlobalPsm(transport.getGlobalStatusPsm());
                    SettingsManager.setPrevGlobalStatus(transport.getGlobalStatus());
                    return;
                }
                if (SettingsManager.isAutoAwayEnabled()) {
                    final String autoawayText = SettingsManager.getPushAutoawayText();
                    // The custom auto-away text is used when set; otherwise the localized st_away
                    // string.
                    transport.setGlobalStatus((byte) 2,
                            StringUtils.isNotEmpty(autoawayText) ? autoawayText : getInstance().getString(R.string.st_away),
                            false);
                }
            }
        }

        public static void restorePrevGlobalStatus() {
            // Reads the stored previous status, 1 when none was saved, and re-applies it with the
            // stored PSM only when auto-away is enabled and that status is not 5, 2 or 3; a single
            // connected Beep account is left alone, as in setAutowayStatus.
            final TransportManager transport = getTransport();
            if (transport != null) {
                if (transport.isBeepAccountExist() && transport.getConnectedAccounts(false).size() == 1) {
                    return;
                }
                final byte prevStatus = SettingsManager.getPrevGlobalStatus((byte) 1);
                if (prevStatus == 5 || prevStatus == 2 || prevStatus == 3) {
                    return;
                }
                if (SettingsManager.isAutoAwayEnabled()) {
                    transport.setGlobalStatus(prevStatus, SettingsManager.getPrevGlobalPsm("On Android with IM+"), false);
                }
            }
        }

        //--------------------------------
        private static NetListener netListener = new NetListener() {

                // Runs on the transport's callback thread: saves the first successful Beep login,
                // starts room auto-join, clears the connection-error notice, enables location
                // listeners in status 7, refreshes widgets and tells MainActivity.
                public void connectionSuccessful(final char trID, final String login, byte type) {
                    Logger.i("Connected to tr:" + trID + "; lgn: " + login);

                    // The descriptor is used without a null check below, so this relies on the
                    // connected account still being configured.
                    final TransportDescriptor transportDescriptor = getTransport().getDescriptor(trID, login);
                    //check if we connected to beep for the first time
                    if (trID == 'B' && StringUtils.equals(login, transportDescriptor.getLogin()) && transportDescriptor.getBeepState() != 9) {
                            // Beep state 9 is written through BeepConfActivity.saveAccount on the
                            // first connect, so later connects skip this block; the stored real
                            // login comes from the descriptor's Beep phone.
                            Hashtable<String,String> beepData = new Hashtable<String,String>();
                            beepData.put("tr", "" + trID);
                            beepData.put("login", login);
                            beepData.put("autoconn", "true");
                            beepData.put("beepstate", "9");
                            beepData.put("reallogin", transportDescriptor.getBeepPhone());

                            BeepConfActivity.saveAccount(beepData);
                        }

                        //join in to conf room
                    if (TransportDescriptor.isServiceSupportXMPPConference(trID) && transportDescriptor.isNeedJoinToConference()) {
                            //get conference rooms from stores
                            new Thread("auto-join-to-persistent-rooms") {
                                // Joining runs on a separate thread so the callback returns at
                                // once. A room is skipped unless it is hidden or continueable, and
                                // each join passes the room's last message time.
                                public void run() {
                                    List<DialogContent>  groupList = ConferenceStore.getInstance().getAllGroupChatDialogs(trID, login);
                                    if (groupList.size() > 0) {
                                        for (DialogContent dialog : groupList) {
                                            if (!dialog.isHidden() && !dialog.isContinueable()) continue;

                                            Logger.i("Account " + TransportManager.getAccountKey(trID, login) + " was connected - process auto join to room " + dialog);
                                            getTransport().joinXMPPConferenceRoom(
                                                trID,
                                                login,
                                                transportDescriptor.getTransportDescriptorName(),
                                                dialog.getDialogID(),
                                                "",
                                                dialog.getLastMessageTimeStamp()
                                            );
                                        }
                                    }
                                }
                            }.start();
                        }

                    if (transportDescriptor.canShowTicker()) {
                            // Notification work is posted to the main thread: notification 4385 is
                            // cancelled and the status bar icon refreshed.
                            mHandler.post(new Runnable() {
                                    public void run() {
                                        Informer.getInformer().cancelMessageNotif(4385, "");
                                        Informer.setIconInStatusBar();
                                    }
                                });
                        }

                    // Same notification id that connectionFailed passes to
                    // displayConnErrorNotification, so a later success clears that account's
                    // failure notice.
                    Informer.getInformer().cancelErrorNotif(4370, "" + trID, login);

                    // enable location listeners only in offering mode
                    if (getTransport().getGlobalStatus() == 7) {
                            // Only global status 7 turns location listeners on; other statuses
                            // leave them as they were.
                            Logger.i("IMPlusApp::connectionSuccessful GlobalStatus: " + getTransport().getGlobalStatus() + ",so we enable location listeners");
                            Utils.enableLocationListeners();
                        }

                    // refresh all widgets
                    getInstance().updateAllWidgets(null);
                    MainActivity activity = MainActivity.getInstance();
                    // Skipped when MainActivity has no instance; the widget refresh above runs
                    // either way.
                    if (activity != null) activity.transportConnected();

                    // Analytics event named after the transport type, with no extra attributes.
                    Utils.logEvent(TransportManager.getTransportName(trID), null);
                }

                // The work is posted to the main thread, since it builds notifications and may
                // show dialogs. It picks a message and a target screen by status and transport,
                // then falls back to the generic connection-error screen. The status checks below
                // each match a different status value, so at most one of them changes the intent
                // for a given failure.
                public void connectionFailed(final char trID, final String login, final String errMsg, final boolean Reconnect, final int status, String extra) {
                    Logger.i("connectionFailed to tr = " + trID + "; reason: " + errMsg);
                    mHandler.post(new Runnable() {
                            public void run() {

                                String transportName;
                                try {
                                    // Falls back to the login when the descriptor is missing or
                                    // its name cannot be read.
                                    transportName = getTransport().getDescriptor(trID, login).getTransportDescriptorName();
                                } catch (Exception e) {
                                    transportName = login;
                                }
                                final String trName = TransportManager.getTransportName(trID) + " (" + transportName + ")";
                                final String failedMessage = getInstance().getResources().getString(R.string.connecting_to_tr_failed, trName);
                                String message = failedMessage;
                                // On API 11 and above the short failure text is kept, or replaced
                                // by the authorization text for status 3; on older systems the raw
                                // error text is appended instead.
                                if (IMplusApp.isRunningHoneycomb()) {
                                    if (status == 3) {
                                            message = IMplusApp.getInstance().getResources().getString(R.string.autorization_failed) + " ( " + login + " )";
                                        }
                                } else {
                                    message = failedMessage + ": " + (errMsg != null ? errMsg : "");
                                    }

                                Intent intent = null;
                                // Cleared when the matching setup screen is already on display, so
                                // no notification duplicates it; the ConnErrorActivity fallback
                                // also requires it.
                                boolean showErrorNoti = true;

                                    // authorization failed
                                if (status == 3) {
                                        // The account counts as connected unless its current
                                        // status is 6; the flag travels in the extras to the setup
                                        // screen.
                                        final boolean isConnected = getTransport().getCurrentStatus(trID, login) != 6;
                                        final String trToConfigure = String.valueOf(trID);
                                        final String trNameConfToConfigure = TransportManager.getTransportName(trID);
                                        final String accNameToConfigure = login;

                                        Bundle extraData = new Bundle();
                                        extraData.putBoolean("istrconnected",isConnected);
                                        extraData.putString("trtoconfigure",trToConfigure);
                                        extraData.putString("accnametoconfigure",accNameToConfigure);
                                        extraData.putString("trnametoconfigure",trNameConfToConfigure);

                                        TransportDescriptor desc = transportManager.getDescriptor(trID, login);
                                        if (trID == 'B') {
                                            message = IMplusApp.getInstance().getResources().getString(R.string.beep_auth_error, login);
                                            // For Beep, state 7 is written to the descriptor, the
                                            // Beep setup screen becomes the target, and the
                                            // notification is suppressed if that screen is already
                                            // shown.
                                            if (desc != null) changeBeepAccountState(trID, login, (byte) 7);
                                            intent = new Intent(IMplusApp.getInstance(), BeepConfActivity.class);
                                            intent.putExtras(extraData);
                                            if (BeepConfActivity.isDisplayed()) showErrorNoti = false;
                                        } else if (desc != null && desc.getBool("autoconn")) {
                                            // Auto-connecting accounts get a notification pointing
                                            // at the account setup screen rather than an immediate
                                            // dialog.
                                            intent = new Intent(IMplusApp.getInstance(), SkypeConfigurationActivity.class);
                                            intent.putExtras(extraData);
                                        } else if(IMplusApp.getInstance().isApplicationActive()) {
                                                // With the app in front, the setup extras are also
                                                // stored in SettingsManager and dialog 101 is
                                                // removed and reshown on the active activity; when
                                                // the app is not active and autoconn is off, intent
                                                // stays null and the generic error screen is used.
                                                intent = new Intent(IMplusApp.getInstance(), SkypeConfigurationActivity.class);
                                                intent.putExtras(extraData);

                                                SettingsManager.showDialogExtras = extraData;

                                                IMplusActivity.loginAuthFailed = login;
                                                if (activeActivity != null) {
                                                    activeActivity.removeDialog(101);
                                                    if(!activeActivity.isFinishing()) activeActivity.showDialog(101);
                                                }
                                            }
                                    }

                                // Beep errors 8 and 43: registration failed
                                if ((status == 8 || status == 43) && trID == 'B') {
                                        // For Beep statuses 8 and 43 the error code and text go to
                                        // the Beep setup screen, unless it is already showing, in
                                        // which case no notification is shown.
                                        message = IMplusApp.getInstance().getResources().getString(R.string.beep_registration_failed, login) +  " " + (errMsg!=null?errMsg:"");
                                        if (!BeepConfActivity.isDisplayed()){
                                                Bundle extraData = new Bundle();
                                                extraData.putString("trtoconfigure",String.valueOf(trID));
                                                extraData.putString("reallogin",login);
                                                extraData.putInt("errorcode", status);
                                                extraData.putString("errtext",failedMessage + ": " + (errMsg!=null?errMsg:""));
                                                intent = new Intent(IMplusApp.getInstance(), BeepConfActivity.class);
                                                intent.putExtras(extraData);
                                            } else {
                                                showErrorNoti = false;
                                            }
                                    }

                                // Beep account used on another device
                                if(status == 2 && trID == 'B'){
                                        // Beep state 10 is written and the Beep setup screen
                                        // becomes the target; the notification is still shown.
                                        message = IMplusApp.getInstance().getResources().getString(R.string.beep_used_onanotherdevice, login);
                                        if (transportManager.getDescriptor(trID, login) != null) changeBeepAccountState(trID, login, (byte) 10);
                                        Bundle extraData = new Bundle();
                                        extraData.putString("trtoconfigure",String.valueOf(trID));
                                        extraData.putString("accnametoconfigure",login);
                                        intent = new Intent(IMplusApp.getInstance(), BeepConfActivity.class);
                                        intent.putExtras(extraData);
                                    }

                                // [ERROR 11] - no notification
                                if (status == 11 && trID == 'B') showErrorNoti = false;

                                // [ERROR 14]
                                if (status == 14 && trID == 'B'){
                                        // Status 14 on Beep writes state 11 and then behaves like
                                        // the registration-failure case: setup screen with error
                                        // code and text, or no notification when that screen is
                                        // already shown.
                                        if (transportManager.getDescriptor(trID, login) != null)
                                            changeBeepAccountState(trID, login, (byte) 11);
                                        if (!BeepConfActivity.isDisplayed()) {
                                            Bundle extraData = new Bundle();
                                            extraData.putString("trtoconfigure", String.valueOf(trID));
                                            extraData.putString("reallogin", login);
                                            extraData.putInt("errorcode", status);
                                            extraData.putString("errtext", failedMessage + ": " + (errMsg != null ? errMsg : ""));
                                            intent = new Intent(IMplusApp.getInstance(), BeepConfActivity.class);
                                            intent.putExtras(extraData);
                                        } else {
                                            showErrorNoti = false;
                                        }
                                    }

                                // Google account has to be authorized again with OAuth2
                                if(status == 19 && trID == 'G'){
                                    // Builds a new OAuth request and copies the account's
                                    // autoconnect, email-notification and history flags, each
                                    // false when the descriptor is missing, so
                                    // GoogleOauth2Activity can recreate the account under a fresh
                                    // authorization.
                                    message = IMplusApp.getInstance().getResources().getString(R.string.google_oauth_scheme_notification);
                                    TransportDescriptor desc = transportManager.getDescriptor(trID, login);
                                    Bundle extraData = new Bundle();
                                    final String authRequest = GtalkConfActivity.makeAuthRequest();
                                    extraData.putString("url", authRequest);
                                    extraData.putBoolean("autoconnect", desc != null && desc.getBool("autoconn"));
                                    extraData.putBoolean("emailNotif", desc != null && desc.getBool("emailnotifications"));
                                    extraData.putBoolean("saveHistory", desc != null && desc.getBool("savehistory"));
                                    extraData.putString("oldlogin", login);
                                    intent = new Intent(IMplusApp.getInstance(), GoogleOauth2Activity.class);
                                    intent.putExtras(extraData);
                                }

                                // Generic fallback when no branch picked a screen; status 41 turns
                                // on the buy button, and Facebook failures also carry the login as
                                // fbLogin.
                                if(intent == null && showErrorNoti){
                                    intent = new Intent(IMplusApp.getInstance(), ConnErrorActivity.class);
                                    Bundle extraData = new Bundle();
                                    extraData.putString("errtext", failedMessage + ": " + (errMsg != null ? errMsg : ""));
                                    extraData.putBoolean("reconnect", Reconnect);
                                    extraData.putString("trtoconfigure", String.valueOf(trID));
                                    extraData.putString("login", login);
                                    if (trID == 'F') {
                                        extraData.putString("fbLogin", login);
                                    }
                                    extraData.putBoolean("showBuyButton", (status == 41 ? true : false));
                                    intent.putExtras(extraData);
                                }
                                if (showErrorNoti) {
                                    // Every connection-error notification uses id 4370 and
                                    // auto-cancels when tapped; the intent starts in a new task
                                    // because it is launched outside an activity.
                                    Informer.displayConnErrorNotification(message, intent, Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4370);
                                }
                                if (getTransport() != null){
                                    final TransportDescriptor dsc = getTransport().getDescriptor(trID, login);
                                    // An account still in push mode shows the push variant of the
                                    // status bar icon; otherwise the normal icon is shown.
                                    if (dsc != null && dsc.getIsInPush()) {
                                        Informer.setIconInStatusBar(true);
                                    } else {
                                        Informer.setIconInStatusBar();
                                    }
                                } else {
                                    if (getTransport().getPoster() != null && getTransport().getPoster().isSessionEstablished() || !SettingsManager.isPushActive()){
                                        Informer.setIconInStatusBar();
                                    } else {
                                        Informer.setIconInStatusBar(true);
                                    }
                                }

                                // Widgets are refreshed on every failure, whether or not a
                                // notification was shown.
                                getInstance().updateAllWidgets(null);
                            }
                        });
                }

                public void registrationErrorOccured(final String errMes) {
                    // Clears the stored licence key and opens LicenceActivity with the error text;
                    // FLAG_ACTIVITY_NEW_TASK is needed because it starts from the Application
                    // context, not an activity.
                    Logger.i("Registration Error Occured :: msg = " + errMes + "\n licence: " + SettingsManager.getLicence());
                    mHandler.post(new Runnable() {
                            public void run() {
                                SettingsManager.setStringProperty("LICENCE_KEY", "");
                                Intent intent = new Intent(IMplusApp.getInstance(), LicenceActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("errMsg", errMes);
                                intent.putExtras(bundle);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getInstance().startActivity(intent);
                            }
                        });
                }

                public void transportDisconnected(final char transport, final String login) {
                    // Contacts are marked offline on the calling thread before the widget refresh
                    // is posted to the main thread.
                    contactList.sendContactsToOffline(transport, login);
                    mHandler.post(new Runnable() {
                            public void run() {
                                // refresh all widgets
                                getInstance().updateAllWidgets(null);
                            }
                        });
                }

                // Writes the Beep state only when the descriptor still exists; callers check as
                // well.
                private void changeBeepAccountState(char trID, String login, byte state) {
                    Logger.d("Change state tr: " + trID + " lgn: " + login + " state:" + state);
                    TransportDescriptor desc = getTransport().getDescriptor(trID, login);
                    if (desc != null) desc.setBeepState(state);
                }

                public void transportStateChanged(TransportDescriptor singleDescriptor) {
                    // Any per-account state change only refreshes the status bar icon; widgets are
                    // updated through globalStatusChanged instead.
                    Informer.setIconInStatusBar();
                }

                public void globalStatusChanged(byte oldStatus, String oldPsm) {
                    // refresh all widgets
                    getInstance().updateAllWidgets(null);
                }
            };

        public String getPrevVersion() {
            // Not updated after onCreate writes the current version, so it keeps the version that
            // ran before this launch.
            return prevVersion;
        }

        public static boolean isTabletUI() {
            // Throws instead of guessing, so a call made before initMainAppVars has run fails at
            // once rather than picking the wrong layout.
            if (isDeviceATablet == null) {
                throw new NullPointerException("calculateIsTabletUi should be invoked on on start of application before method isTabletUI");
            }
            return isDeviceATablet;
        }

        /**
        * Called only once on IMPlus startup
        */
        private static void calculateIsTabletUi() {
            // Setting 1 forces the phone UI and 2 the tablet UI; any other value uses the
            // detection below.
            switch (SettingsManager.getIntProperty("enforced_ui_style", 0)) {
                    case 1:
                        IMplusApp.isDeviceATablet = false;
                        return;
                    case 2:
                        IMplusApp.isDeviceATablet = true;
                        return;
                    default:
                        // Tablet when the screen diagonal is at least 6.5 inches and the system is
                        // API 11 or above; the next line also returns true for Google TV, since (a
                        // || b) ? true : false equals a || b.
                        IMplusApp.isDeviceATablet = getDeviceScreenSizeInInches() >= 6.5 && isRunningHoneycomb();
                        // Google TV is always treated as a tablet
                        IMplusApp.isDeviceATablet = IMplusApp.isDeviceATablet || isGoogleTV ? true : false;
                    }
        }

        /**
        * Screen diagonal in inches.
        */
        private static double getDeviceScreenSizeInInches() {
            try {
                // Inches per side are pixels divided by the dots per inch on that axis. Example:
                // 1080 px at 420 dpi is about 2.57 in and 1920 px at 420 dpi about 4.57 in; the
                // square root of 6.61 plus 20.9 is about 5.24 in, below 6.5, so a phone. A failure
                // returns 0, which also means phone.
                DisplayMetrics dm = IMplusApp.getInstance().getResources().getDisplayMetrics();
                float screenX = dm.widthPixels / dm.xdpi;
                float screenY = dm.heightPixels / dm.ydpi;
                return Math.sqrt(Math.pow(screenX, 2) + Math.pow(screenY, 2));
            } catch (Throwable t) {
                Logger.e("Failed to compute screen size", t);
                return 0d;
            }
        }

        private void scheduleReconnectTimer() {
            // clients, which support push don't need it
            if (SettingsManager.isPushActive()) return;
            try {
                cancelTaskReconnect("IMplusApp->scheduleReconnectTimer");
                taskReconnect = new TimerTask() {
                        public void run() {
                            Logger.d("Reconnect delay timer complete.");
                            // Set before auto-connect starts, so getIsTaskReconnectComplete
                            // reports true from the moment the delayed connect begins.
                            isTaskReconnectComplete = true;
                            getTransport().startAutoConnect(true);
                        }
                    };
                timerReconnect.schedule(taskReconnect, 2000);
                Logger.d("Reconnect delay timer scheduled.");
            } catch (Throwable any) {
                Logger.w("Error scheduling reconnect delay timer, probably it's already scheduled.");
            }
        }

        public static synchronized void cancelTaskReconnect(String origin) {
            // Synchronized on the class so a cancel from another thread cannot race with the null
            // check; calling it with nothing scheduled does nothing.
            if (taskReconnect != null) {
                taskReconnect.cancel();
                taskReconnect = null;
                Logger.i("Reconnect delay task was canceled: " + origin);
            }
        }

        /**
         * Stays false until the delayed reconnect task runs; nothing in this class resets it.
         */
        private static boolean isTaskReconnectComplete = false;
        public boolean getIsTaskReconnectComplete(){return isTaskReconnectComplete;}

        private static synchronized void schedulePushTimer() {
            // Cancels any pending push task first, so repeated background transitions restart the
            // delay instead of stacking tasks.
            if (taskPushInBackground != null) {
                taskPushInBackground.cancel();
                taskPushInBackground = null;
            }
            try {
                // Delay in milliseconds from push_bg_timer, 60000 when unset; a non-numeric value
                // throws, is caught below, and no push task is scheduled.
                final int delay = Integer.parseInt(SettingsManager.getStringProperty(
                                                       "push_bg_timer",
                                                       String.valueOf(60000)
                                                   ));
                timerPushInBackground.schedule(
                    taskPushInBackground =
                        new TimerTask() {
                        @Override
                            public void run() {
                                tryGoToPushMode();
                            }
                        },
                    delay
                );
                Logger.d("Push in bg timer scheduled with delay " + delay);
            } catch (Throwable any) {
                Logger.w("Error scheduling push in bg timer, probably it's already scheduled.");
            }
        }

        private static void tryGoToPushMode() {
            // Runs on the push timer thread. With push active it disconnects the transports into
            // push mode, stops the connectivity receiver and lock service, stores dialogs and
            // rooms, and applies the auto-away status; with push only enabled but not active it
            // just warns.
            Logger.i("Going to Push mode...");
            if (SettingsManager.isPushActive()) {
                Logger.i("Stoping transports...");
                transportManager.goToPushAndDisconnect();
                transportManager.stopConnectivityReceiver();
                Informer.setIconInStatusBar(true);
                stopLockService();
                if (Utils.isApplicationInBackground())
                    IMplusApp.getInstance().stopScreenReceiver();
                setAutowayStatus();
                DialogManager.storeDialogsWithUnreadInfo();
                DialogManager.storeConferencesBeforeGoinToPush();
            } else if (SettingsManager.isPushEnabled()) {
                Logger.w("No push token when push enabled, Push mode is NOT possible at the moment");
            }
            synchronized (IMplusApp.class) {
                // The task clears its own reference under the class lock so
                // cancellPushInBackground does not cancel a finished task.
                taskPushInBackground = null;
            }
            // Makes the next onAppToForeground check the connection and reconnect if the session
            // was dropped for push.
            autostartOnForeground = true;
        }

        //----------------------------------------------------
        public void onTerminate() {
            Logger.d("+++ IMplusApp.onTerminate();");
            super.onTerminate();
            // The net listener is removed before the exit processor runs; if the exit fails,
            // notifications are cancelled and the lock service stopped here instead.
            transportManager.removeNetListener(netListener);
            if (MessageManager.getInstance() != null) MessageManager.getInstance().unregisterNetListener();
            try {
                ExitApplicationProcessor.getInstance().exit("ImplusApp->onTerminate");
            } catch (Throwable end) {
                Logger.e("Error while exiting application in onTernimate()!", end);
                Informer.cancelAll();
                stopLockService();
            }
        }

        //--------------- service for unlocking screen ---------------
        public static void startLockService() {
            IMplusApp app = IMplusApp.getInstance();
            // Both helpers use the Application instance as the Context, so they work from any
            // caller without an activity.
            app.startService(new Intent(app, LockService.class));
        }

        public static void stopLockService() {
            IMplusApp app = IMplusApp.getInstance();
            app.stopService(new Intent(app, LockService.class));
        }

        public void onLowMemory() {
            super.onLowMemory();
            Logger.d("+++ IMplusApp.onLowMemory();");

            // Drops the avatar and smiley caches and asks SQLite to free memory, then logs uptime,
            // compact mode, smiley display and contact count; the count is null when the contact
            // list does not exist yet.
            AvatarManager.clearAvatarCache();
            SmileysManager.clearCache();
            SQLiteDatabase.releaseMemory();
            Logger.logMemoryState(getUpTimeStr(), !SettingsManager.isCompactModeDisabled(), SettingsManager.needShowSmiles(), (getContactList() != null) ? getContactList().size() : null);
        }
        //-----------------------------------------

        public void displayInfoAlert(final String message, DialogInterface.OnClickListener listener) {
            // With a live, non-finishing active activity the alert is built on the main thread and
            // shown as dialog 25; otherwise the message falls back to a long toast. A null
            // listener gets a default OK handler that removes the default dialog.
            if (activeActivity != null &&! activeActivity.isFinishing()) {
                final DialogInterface.OnClickListener mListener = listener;
                mHandler.post(new Runnable() {

                        public void run() {
                            try {
                                // A still-visible earlier dialog 25 is removed first so showDialog
                                // builds fresh with the new message.
                                if (dialog!=null && dialog.isShowing() && activeActivity != null && !activeActivity.isFinishing()) {
                                    activeActivity.removeDialog(25);
                                }
                                dialog = new AlertDialog.Builder(activeActivity).setMessage(message).setPositiveButton(
                                        IMplusApp.getInstance().getResources().getString(R.string.ok),
                                        getClickListener()
                                ).create();
                                if (activeActivity != null && !activeActivity.isFinishing()) activeActivity.showDialog(25);
                            } catch (Exception e) {
                                Logger.e("Can't show " + "DEFAULT_DIALOG_ID with message: " + message);
                            }
                        }

                        private DialogInterface.OnClickListener getClickListener() {
                            // Uses the caller's listener when given; otherwise dismisses through
                            // UIUtils on the activity that is active when OK is pressed.
                            if (mListener == null) {
                                return new DialogInterface.OnClickListener()
                                {
                                        public void onClick(DialogInterface dialogInterface, int which)
                                        {
                                            UIUtils.removeDefaultDialog(activeActivity);
                                        }
                                    };
                            } else {
                                return mListener;
                            }
                        }
                    });
            } else {
                mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(IMplusApp.getInstance(), message, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }

        public void displayInfoDBUpdate() {
            if (activeActivity != null && !activeActivity.isFinishing()) {
                try {
                    // The dialog is stored in progressDialog before dialog 26 is requested, so
                    // getProgressDialog can hand it out; nothing happens without a live activity,
                    // and failures only warn.
                    progressDialog = new SafeProgressDialog(activeActivity);
                    progressDialog.setMessage(getString(R.string.import_message_history));
                    progressDialog.setCancelable(false);
                    if (!activeActivity.isFinishing()) activeActivity.showDialog(26);
                } catch (Exception any) {
                    Logger.w("Can't show DB update dialog message");
                }
            }
        }

        public void cancelDisplayInfoDBUpdate() {
            // Safe to call when no progress dialog exists; the field is cleared so
            // getProgressDialog stops returning it.
            if (progressDialog != null) {
                UIUtils.safeDialogCancel(progressDialog);
                progressDialog = null;
            }
        }

        public static void setActiveActivity(Activity activity) {
            // Any activity can register itself; passing null makes displayInfoAlert fall back to
            // toasts and isApplicationActive return false.
            activeActivity = activity;
        }

        public static Activity getActiveActivity(){
            return activeActivity;
        }

        public static boolean isBelowMinimalBeepVersion() {
            final int minimalBeepVersionCode = 590;
            // Compares the installed version code with 590; a lower code returns true.
            return Utils.getApplicationCode() < minimalBeepVersionCode;
        }

        public boolean isApplicationActive() {
            // Each supported activity type reports its own active flag, with IMplusActivity using
            // its static one; an unknown type, a null activity or an exception returns false.
            if (activeActivity != null) {
                try {
                    if (activeActivity instanceof IMplusActivity) {
                            return IMplusActivity.isActive();
                        } else if (activeActivity instanceof IMplusListActivity) {
                            return ((IMplusListActivity) activeActivity).isActive();
                        } else if (activeActivity instanceof Preferences) {
                            return ((Preferences) activeActivity).isActive();
                        } else if (activeActivity instanceof PreferencesTablet) {
                            return ((PreferencesTablet) activeActivity).isActive();
                        } else if (activeActivity instanceof BaseFragmentActivity) {
                            return ((BaseFragmentActivity) activeActivity).isActive();
                        } else {
                            Logger.w("method isActive() called for unsupported type of activity: " + activeActivity.getClass().getName());
                        }

                    } catch (Exception e) {
                        Logger.w("isApplicationActive Err: ", e);
                    }
                }
            return false;
        }

        public static TransportManager getTransport() {
            return transportManager;
        }

        public static WebTransportManager getWebTransport() {
            return webTransportManager;
        }

        public static ConnectionToGateManager getConnectionToGateManager() {
            return connectionToGateManager;
        }

        public static TelephonyManagerAssistant getTelephonyManagerAssistant() {
            return telephonyManagerAssistant;
        }

        public static ContactList getContactList() {
            return contactList;
        }

        public static String appBuildDate() {
            return buildDateStr;
        }

        public static boolean isSmallScreen() {
            // True for both small and normal layouts, so only large and xlarge count as not small.
            return androidScreenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || androidScreenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }

        //--------------- progress dialog for DB updating ----------------------------------------------------
        private static SafeProgressDialog progressDialog = null;

        public static Dialog getProgressDialog() {
            // A stored progress dialog is returned first. Without one, API 8 and above get null;
            // older systems get a fresh info alert about the database update, built only when an
            // active activity with resources exists.
            if (progressDialog != null) return progressDialog;
            else {
                if (Build.VERSION.SDK_INT > 7){
                    return null;
                } else {
                    if (activeActivity != null && activeActivity.getResources() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity);
                        builder.setMessage(activeActivity.getResources().getString(R.string.sdk7_db_updated))
                            .setPositiveButton(activeActivity.getResources().getString(R.string.ok), null);
                        return builder.create();
                    } else return null;
                }
            }
        }

        //--------------- init Android screen size ----------------------------------------
        private static void cacheDeviceScreenSize() {
            // Keeps only the size bits of screenLayout so the value can be compared with the
            // SCREENLAYOUT_SIZE constants.
            androidScreenSize = (IMplusApp.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        }

        //--------------- logic for alternative launch activity for phone and tablet UI ----------
        public static Class<?> getLaunchActivity() {
            // Depends on isTabletUI, so it throws if called before initMainAppVars has run.
            return IMplusApp.isTabletUI() ? TabletMainActivity.class : PhoneMainActivity.class;
        }

        public static void likeApp() {
            Logger.i("Post comment to FB feed");
        }

        public static boolean fbTaskFlag = false;

        public boolean isHasFSBAccount() {
            return hasFSBAccount;
        }

        public void determineFBAccountExistence() {
            // Stops at the first descriptor with transport id 'F'; if none exists the flag keeps
            // its previous value.
            final Enumeration<TransportDescriptor> enumDesc = transportManager.getDescriptors().elements();
            while (enumDesc.hasMoreElements()) {
                final TransportDescriptor d = enumDesc.nextElement();
                char trId = d.getTrID();
                if (trId == 'F') {
                    hasFSBAccount = true;
                    return;
                }
            }
        }

        public static boolean isNotForShowRateAndLike(){
            return BuildConfig.hideRateAndLike;
        }

        public void setToCompactMode() {
            // Small screens always get compact mode; normal screens only at medium density (160
            // dpi) or lower; large and xlarge leave the setting unchanged.
            int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                SettingsManager.setBooleanProperty("compactmode", true);
            } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                if (DENSITY <= DisplayMetrics.DENSITY_MEDIUM) SettingsManager.setBooleanProperty("compactmode", true);
            }
        }

        ////////////// application branch modification ////////////////
        public static String getBranchModif() {
            // Also logs the branch name on each call.
            String branchName = Branch.getName();
            Logger.i("App branch: " + branchName);
            return branchName;
        }

        //-----------------------------------------------------------------------------------------------

        /**
        * Stores the large and xlarge screen flags if they are not set yet.
        */
        private void setToLargeScreenMode() {
            // Each flag is written only when its key is absent, so a stored value is kept. Normal
            // screens above medium density and large or xlarge screens set largescreen; only
            // xlarge sets xlargescreen. SettingsManager then reads the result.
            if (!SettingsManager.isExistProperty("largescreen")) {
                final int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if (DENSITY > DisplayMetrics.DENSITY_MEDIUM) SettingsManager.setBooleanProperty("largescreen", true);
                } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    SettingsManager.setBooleanProperty("largescreen", true);
                }
            }
            //xlargescreen
            if (!SettingsManager.isExistProperty("xlargescreen")) {
                final int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE){
                        SettingsManager.setBooleanProperty("xlargescreen", true);
                    }
            }
            SettingsManager.readScreenSize();
        }

        //---------------------Raise ApiLevel-------------------------------------------------------------
        /** can use new features if Build.VERSION >= 11 */
        public static boolean isRunningHoneycomb() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
        }

        /** can use new features if Build.VERSION >= 14 */
        public static boolean isRunningIceCreamSandwich() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        }

        /** can use new features if Build.VERSION >= 16 */
        public static boolean isRunningJellyBean() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
        }

        public boolean isExistUpdate() {
            return needUpdate;
        }

        public void needUpdate() {
            // Forces isExistUpdate to true for the rest of the process; onCreate sets the field
            // again on the next start.
            needUpdate = true;
        }

        //---------------------------------------------------------------------------------------------
        public static boolean isFbTaskFlag() {
            return fbTaskFlag;
        }

        //---------------------------------------------------------------------------------------------
        public static class PostOnFacebookWallTask extends AsyncTask<String, Integer, Integer> {
            /**
             * The view is shown before the work and hidden after it, and fbTaskFlag is true in
             * between; both callbacks run on the main thread, and doInBackground calls likeApp and
             * returns 1.
             */
            private View progressView;

            public PostOnFacebookWallTask(View progressView) {
                this.progressView = progressView;
            }

            @Override
            protected Integer doInBackground(String... params) {
                likeApp();
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (progressView != null) progressView.setVisibility(View.INVISIBLE);
                fbTaskFlag = false;
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                if (progressView != null) progressView.setVisibility(View.VISIBLE);
                fbTaskFlag = true;
                super.onPreExecute();
            }
        }

        public static String getUpTimeStr() {
            // Seconds below a minute, whole minutes below an hour, then hours or days with one
            // decimal. Integer division runs before rounding, so the decimal is truncated: 5000 s
            // gives 50000 / 3600 = 13, shown as "1.3 h".
            final long upSeconds = (System.currentTimeMillis() - upTime) / 1000;
            if (upSeconds < 60) return upSeconds + " s";
            else if (upSeconds < 60*60) return (upSeconds/60) + " m";
            else if (upSeconds < 86400) return Math.round((double) (upSeconds*10/3600)) / 10d + " h";
            else return Math.round((double) (upSeconds*10/86400)) / 10d + " days";
        }

        //---------------------------------------------------------------------------------------
        public static int getSmilesSize() {
            // Small and normal layouts get 35, large gets 50, and xlarge or an unknown size falls
            // through to 40.
            switch (androidScreenSize){
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return 35;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return 35;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return 50;
            }
            return 40;
        }

        // for debug logging
        public static String getScreenSizeAsString() {
            // Maps the cached layout bucket to a label for the startup log.
            switch (androidScreenSize)
            {
                case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small_screen";
                case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal_screen";
                case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large_screen";
                case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge_screen";
            }
            return "unknown";
        }

        // for debug logging
        public static String getDPIAsString() {
            // DENSITY is a float compared exactly with the int constants, so any other density,
            // such as xxhdpi, prints its raw value.
            if (DENSITY == DisplayMetrics.DENSITY_LOW) return "ldpi";
            if (DENSITY == DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
            if (DENSITY == DisplayMetrics.DENSITY_HIGH) return "hdpi";
            if (DENSITY == DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
            return "unknown dpi: " + DENSITY;
        }

        //---------------------------------------------------------------------------------------
        /**
        * Schedules an update of all IM+ widgets; repeated calls replace the pending update.
        * @param extras extra update data, may be null
        */
        public synchronized void updateAllWidgets(final Bundle extras) {
            // Returns at once when widgets are disabled. The synchronized cancel-and-replace keeps
            // one pending task, so bursts of calls within 100 ms collapse into a single update
            // that uses the last caller's extras.
            if (!SettingsManager.isWidgetEnabled()) return;
            try {
                if (taskUpdateWidget != null) {
                    taskUpdateWidget.cancel();
                    taskUpdateWidget = null;
                }
                taskUpdateWidget = new TimerTask() {
                        public void run() {
                            try {
                                Context app = IMplusApp.getInstance();
                                AppWidgetManager awm = AppWidgetManager.getInstance(app);
                                List<AppWidgetProviderInfo> providers = awm.getInstalledProviders();
                                // Only providers whose package is this app's own get updated; the
                                // update calls onUpdate on a StatusWidgetProvider instance with
                                // all of that provider's widget ids.
                                for (int i = 0; i < providers.size(); i++) {
                                    AppWidgetProviderInfo w = providers.get(i);
                                    if (w != null) {
                                        if (StringUtils.equals(w.provider.getPackageName(), app.getPackageName())) {
                                            int[] ids = awm.getAppWidgetIds(w.provider);
                                            StatusWidgetProvider wi = new StatusWidgetProvider();
                                            wi.onUpdate(app, awm, ids, extras);
                                        }
                                    }
                                }
                            } catch (Throwable end) {
                                Logger.e("Error while update all widgets", end);
                            }
                            Logger.d("Task Update-Widget completed");
                        }
                    };
                // Runs on the widget timer thread after 100 ms; scheduling errors are logged
                // rather than thrown to the caller.
                timerUpdateWidget.schedule(taskUpdateWidget, 100);
            } catch (Throwable any) {
                Logger.w("Error scheduling Update Widget", any);
            }
        }

        //-------------------------with bg push task -------------------------------------

        private static boolean autostartOnForeground = false;
        /**
         * Starts true, so the first onAppToForeground is ignored and the first onAppToBackground
         * does the work; volatile because callers may come from different threads.
         */
        private static volatile boolean isAppInForeground = true;

        private static void tryShowBackgroungAdvise() {
            // Shown only after the main UI is initialized, when at least one account exists, and
            // at most five times in total; the counter is raised on the main thread after each
            // toast.
            if (!MainActivity.isUIinit) return;
            final int advCount = SettingsManager.getAdviceToastTurnPushInBGShownCnt();
            Logger.d("BG advice toast, advCount = " + advCount);
            if (getTransport().getDescriptors().size() > 0 && advCount < 5) {
                mHandler.post(
                    new Runnable() {
                            @Override
                            public void run()
                            {
                                String adviseText = null;
                                // The text depends on whether push is enabled: one tells that push
                                // starts in the background, the other suggests enabling it.
                                if (SettingsManager.isPushEnabled()) {
                                        adviseText = getInstance().getString(R.string.notification_autopush_in_background);
                                    } else {
                                        adviseText = getInstance().getString(R.string.advise_enable_push_in_background);
                                    }
                                Logger.d("Showing BG advice Toast: " + adviseText);
                                try {
                                        Toast.makeText(getInstance(), adviseText, Toast.LENGTH_LONG).show();
                                    } catch (Throwable t) {
                                        Logger.w("Error while try to show Toast at IMplusApp -> onAppToBackground()");
                                    }
                                SettingsManager.setAdviceToastTurnPushInBGShownCnt(advCount + 1);
                            }
                        }
                );
            }
        }

        public synchronized static boolean cancellPushInBackground() {
            // Returns true only when a pending task existed and cancel stopped it from running;
            // the field is cleared either way.
            boolean result = false;
            if (taskPushInBackground != null) {
                result = taskPushInBackground.cancel();
                taskPushInBackground = null;
                Logger.d("Cancel Push in BG task " + result);
            }
            return result;
        }

        public static void blockAutostartOnForeground() {
            // Paired with unblockAutostartOnForeground; tryGoToPushMode also sets it true after
            // each run.
            autostartOnForeground = false;
        }

        public static void unblockAutostartOnForeground() {
            autostartOnForeground = true;
        }

        public static void onAppToBackground() {
            // Ignores a repeated call while already in the background, so state is changed only
            // once per transition.
            if (!isAppInForeground()) {
                Logger.d("onAppToBackground() called while we are already in BG, ignoring");
                return;
            }

            setAppInForeground(false);

            if (SettingsManager.getBooleanProperty("use_master_password", false)) {
                    // Save current time to settings
                    SettingsManager.masterPasswordBackgroundTimestamp = new Date();
                }
            // close all OTR sessions
            DialogManager.finishAllOTRSessions();
            // OTR sessions are ended before this check, so they close even when exiting or after
            // an intent call; only the advice toast and push timer are skipped.
            if(ExitApplicationProcessor.getInstance().isExitState() || intentCall) {
                return;
            }

            Logger.d("Application onBackground");
            intentCall = false;

            tryShowBackgroungAdvise();
            // The push timer is scheduled only while an account is connected or connecting.
            if (getTransport().hasConnectedOrInProgress()) {
                    schedulePushTimer();
                }
        }

        public static void onAppToForeground() {
            // A repeated foreground call is ignored, mirroring onAppToBackground.
            if (isAppInForeground()) {
                Logger.d("onAppToForeground() called while we are already in foreground, ignoring");
                return;
            }
            setAppInForeground(true);

            // During exit the exit processor shows its progress and nothing else happens here.
            if (ExitApplicationProcessor.getInstance().checkExitStateAndShowProgress()) {
                return;
            }

            Logger.d("Application onForeground");

            if ( ExitApplicationProcessor.getInstance().isExitState() || intentCall ) {
                cancellPushInBackground();
            } else {
                // With autostart set, the pending push task is cancelled and, if no established
                // session exists, the connectivity receiver, auto-connect and previous status are
                // restored; reconnecting only happens when push is active.
                if (autostartOnForeground) {
                    Logger.d("Check transport state and cancel push task");
                    cancellPushInBackground();
                    if (getTransport() == null || getTransport().getPoster() == null || ! getTransport().getPoster().isSessionEstablished()) {
                            Logger.d("Going to Push was canceled, poster is null or session is not established");
                            if (SettingsManager.isPushActive()) {
                                Logger.d("Start receiver and auto connect");
                                getTransport().startConnectivityReceiver();
                                getTransport().setStartedByPush(false);
                                getTransport().startAutoConnect();
                                restorePrevGlobalStatus();
                            }
                            // The screen receiver is registered again because tryGoToPushMode may
                            // have removed it.
                            getInstance().startScreenReceiver();
                        }
                } else cancellPushInBackground();
            }
            // The intent-call marker applies to one transition only.
            intentCall = false;
        }

        public static boolean isAppInForeground() {
            return isAppInForeground;
        }

        public static void setAppInForeground(boolean foreground) {
            isAppInForeground = foreground;
        }

        //------------------------------------------------------------------------------------
        private void startScreenReceiver() {
            // Registers only when no receiver is held, so repeated calls do not register a second
            // one.
            if (mScreenReceiver == null) {
                final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    theFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    mScreenReceiver = new ScreenReceiver();
                    registerReceiver(mScreenReceiver, theFilter);
                }
        }

        public void stopScreenReceiver() {
            if (mScreenReceiver == null) {
                // no more receiver
                return;
            }
            // An unregister failure is logged at debug level and the field keeps the receiver, so
            // a later call will try again.
            try {
                IMplusApp.getInstance().unregisterReceiver(mScreenReceiver);
                mScreenReceiver = null;
            } catch (Exception e) {
                Logger.d("receiver is not registered. Not error", e);
            }
        }

        public static DBMigrationHelper getMigrationHelper() {
            // Returns the migration helper's shared instance; this class keeps no reference of its
            // own.
            return DBMigrationHelper.getInstance();
        }

        @TargetApi(8)
        public File getExternalFilesDirAPI8(String type) {
            // Thin wrapper carrying the TargetApi(8) marker for a method added in that API level.
            return super.getExternalFilesDir(type);
        }

        public void disableReconectTimerAndPush() {
            // Also cancels any pending push-in-background task right away.
            isNeedReconnectTimer = false;
            cancellPushInBackground();
        }

        public String getAppVersion() {
            // Returns a fixed string, independent of currVersion, which onCreate reads through
            // Utils.getApplicationVersion.
            return "7.0.2";
        }
    }
