package de.evrizo.im.util;

import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;
import android.util.Printer;

import de.evrizo.im.base.IMplusApp;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;

/**
 * Static facade that writes each message both to logcat under the tag "IMPLUS" and to a rolling
 * log4j file.
 */
public class Logger {

    private static String intlogsDirectory;
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Logger.class);
    private static boolean isEnableVerboseLog;

    /**
     * May be called again. Earlier appenders are removed first so messages are not written twice.
     * Directories must be set before the log path is computed, because the path falls back to the
     * internal directory.
     */
    public static void initLogger(Context context, boolean isVerboseMode) {

        initLogsDirectories(context);
        enableVerboseLog(isVerboseMode);
        String logPath = getCurrentLogsDirectory() + "/Implus.log";
        logger.setLevel(Level.DEBUG);
        String logLayoutPattern = "%d{HH:mm:ss,SSS} %properties{appPID}/[%t] %p %m%n";
        // Goes to logcat directly, since the file appender is not attached yet.
        Log.d("IMPLUS", "Initializing logger with pattern: " + logLayoutPattern);

        final EnhancedPatternLayout layout = new EnhancedPatternLayout(logLayoutPattern);
        try {
            logger.removeAllAppenders();
        } catch (Exception ex) {
            e("Unable to remove logger uppenders.");
        }
        try {
            // This appender fills the appPID property that the pattern's %properties{appPID}
            // prints.
            RollingFileAppender appender = new RollingFileAppenderWithAppPIDProperty(layout, logPath);
            // With a 750 KB limit and 3 backups, one directory holds at most Implus.log plus
            // Implus.log.1 to .log.3, about 3000 KB. Changing the backup count also needs the
            // filter in getLogs to change.
            appender.setMaxFileSize("750KB"); // 750 KB
            appender.setMaxBackupIndex(3);
            logger.addAppender(appender);
        } catch (IOException e) {
            // Without a file appender, messages still reach logcat.
            Log.e("IMPLUS", "unable to create log file: " + logPath);
        }

        d("Current log stored to " + logPath);
    }

    public static void enableVerboseLog(final boolean enable) {
        isEnableVerboseLog = enable;
    }

    public static boolean isVerboseModeEnabled() {
        return isEnableVerboseLog;
    }

    private static void initLogsDirectories(Context context) {
        intlogsDirectory = context.getFilesDir() + "/logs";
    }

    /**
     * External storage is used only when it is available and reports a non-empty directory.
     * Otherwise the internal files directory is used.
     */
    public static String getCurrentLogsDirectory() {
        if (Utils.externalStorageAvailable()) {
            String exStorageDir = Utils.getExternalStorageDir();
            if (StringUtils.isNotEmpty(exStorageDir)) {
                return exStorageDir + "/logs";
            }
        }
        return intlogsDirectory;
    }

    public static boolean isUsingExternalStorage() {
        return Utils.externalStorageAvailable() && StringUtils.isNotEmpty(Utils.getExternalStorageDir());
    }

    /**
     * The internal directory comes first. The external one is added on the same condition as in
     * getCurrentLogsDirectory, so files written to either place are found.
     */
    public static File[] getLogsDirectories() {
        if (Utils.externalStorageAvailable()) {
            String exStorageDir = Utils.getExternalStorageDir();
            if (StringUtils.isNotEmpty(exStorageDir)) {
                return new File[]{
                    new File(intlogsDirectory),
                    new File(exStorageDir + "/logs"),
                };
            }
        }
        return new File[]{new File(intlogsDirectory)};
    }

    public static File[] getAllLogs() {
        List<File> logs = new ArrayList<File>();
        for (File logsDirectory : getLogsDirectories()) {
            // Directories that do not exist yet are skipped, so the result can be empty but is
            // never null.
            if (logsDirectory.exists()) {
                logs.addAll(Arrays.asList(getLogs(logsDirectory)));
            }
        }
        return logs.toArray(new File[logs.size()]);
    }

    /**
     * Return only logs which located in internal storage.
     *
     * @return logs from internal storage
     */
    public static File[] getInternalLogs() {
        // Can return null when the internal logs directory does not exist.
        return getLogs(new File(intlogsDirectory));
    }

    private static File[] getLogs(File directory) {
        // A regular file at this path is rejected; a missing directory makes listFiles return
        // null.
        if (directory.isFile()) {
            throw new IllegalArgumentException("direcrory is not folder " + directory.getAbsolutePath());
        }
        return directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                // Matches, case-insensitively, the current log and the rolled backups .log.1 to
                // .log.3. Higher suffixes are ignored.
                if (filename != null && filename.toLowerCase().endsWith(".log")) {
                    return true;
                }
                for (int i = 1; i <= 3; i++) { // TODO: replace with constant value of backups
                    if (filename != null && filename.toLowerCase().endsWith(".log." + i)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Log a message with the error priority.
     *
     * @param message  The message you would like logged.
     */
    public static void e(String message) {
        e(message, (Throwable) null);
    }

    /**
     * Log a message with the warning priority.
     *
     * @param message  The message you would like logged.
     */
    public static void w(String message) {
        w(message, (Throwable) null);
    }

    /**
     * Log a message with the info priority.
     *
     * @param message  The message you would like logged.
     */
    public static void i(String message) {
        i(message, (Throwable) null);
    }

    /**
     * Log a message with the debug priority.
     *
     * @param message  The message you would like logged.
     */
    public static void d(String message) {
        d(message, (Throwable) null);
    }

    /**
     * Log a message with the verbose priority.
     * !!! IT WILL LOG ONLY IF VERBOSE LOG IS ENABLED
     *
     * @param message  The message you would like logged.
     */
    public static void v(String message) {
        v(message, (Throwable) null);
    }

    /**
     * Log a message with the error priority.
     *
     * @param message  The message you would like logged.
     * @param append   Text appended to the message.
     */
    public static void e(String message, String append) {
        e(message + append);
    }

    /**
     * Log a message with the warning priority.
     *
     * @param message  The message you would like logged.
     * @param append   Text appended to the message.
     */
    public static void w(String message, String append) {
        w(message + append);
    }

    /**
     * Log a message with the info priority.
     *
     * @param message  The message you would like logged.
     * @param append   Text appended to the message.
     */
    public static void i(String message, String append) {
        i(message + append);
    }

    /**
     * Log a message with the debug priority.
     *
     * @param message  The message you would like logged.
     * @param append   Text appended to the message.
     */
    public static void d(String message, String append) {
        d(message + append);
    }

    public static void e(String message, Throwable t) {
        if (t != null) {
            // Every error message is prefixed with "LOG_ERR: ", with or without a throwable.
            message = "LOG_ERR: " + message;
            logger.error(message, t);
            Log.e("IMPLUS", message, t);
        } else {
            message = "LOG_ERR: " + message;
            logger.error(message);
            Log.e("IMPLUS", message);
        }
    }

    public static void w(String message, Throwable t) {
        if (t != null) {
            logger.warn(message, t);
            Log.w("IMPLUS", message, t);
        } else {
            logger.warn(message);
            Log.w("IMPLUS", message);
        }
    }

    public static void i(String message, Throwable t) {
        if (t != null) {
            logger.info(message, t);
            Log.i("IMPLUS", message, t);
        } else {
            logger.info(message);
            Log.i("IMPLUS", message);
        }
    }

    public static void d(String message, Throwable t) {
        if (t != null) {
            logger.debug(message, t);
            Log.d("IMPLUS", message, t);
        } else {
            logger.debug(message);
            Log.d("IMPLUS", message);
        }
    }

    /**
     * Verbose messages are written at debug level, so they look like d() output. When verbose is
     * off they are dropped entirely.
     */
    public static void v(String message, Throwable t) {
        if (isEnableVerboseLog) {
            if (t != null) {
                logger.debug(message, t);
                Log.d("IMPLUS", message, t);
            } else {
                logger.debug(message);
                Log.d("IMPLUS", message);
            }
        }
    }

    public static void logMemoryState(String upTimeStr, boolean compactModeFlag, boolean smiliesFlag, Integer totalContacts) {
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long nativeAlloc = Debug.getNativeHeapAllocatedSize();

        // Each value is logged both as raw bytes and in rounded form.
        String totalMemStr = " (" + Utils.roundMemorySize(totalMem) + ")";
        String freeMemStr = " (" + Utils.roundMemorySize(freeMem) + ")";
        String nativeAllocStr = " (" + Utils.roundMemorySize(nativeAlloc) + ")";

        Logger.i("^^^ Runtime.totalMemory: " + totalMem + totalMemStr);
        Logger.i("^^^ Runtime.freeMemory: " + freeMem + freeMemStr);
        Logger.i("^^^ nativeHeapAllocatedSize: " + nativeAlloc + nativeAllocStr);
        Logger.i("^^^ full ContactList size: " + totalContacts);
        Logger.i("^^^ upTime: " + upTimeStr + ",  compactMode: " + compactModeFlag + ", smilesEnabled: " + smiliesFlag);
    }

    // Method for checking GetJar problem
    public static void dumpMainLooper(final String orientationChanged, final IMplusApp context) {
        // Check if Looper exists
        Looper looper = null;
        // Any Throwable from the looper lookup is logged and ends the dump instead of reaching the
        // caller.
        try {
            looper = context.getMainLooper();
        } catch(Throwable th) {
            Logger.d("Main Thread " + orientationChanged + " get Looper error", th);
            return;
        }

        if (looper != null) {
            Logger.d("Main Thread " + orientationChanged + " Looper:");
            try {
            looper.dump(new Printer() {
                public void println(String message) {
                    // Logged as "- " followed by the dump line.
                    Logger.d("- ", message);
                    // Search com.beltetor.sdk.rewards.GetJarService; PACKAGE_ADDED; PACKAGE_REMOVED
                    searchGetJarServiceMessage(message, context);
                }
            }, "");
            } catch(Throwable th) {
                Logger.d("Main Thread " + orientationChanged + " Looper error", th);
            }
        } else {
            Logger.e("Main Thread " + orientationChanged + " Looper is NULL");
        }
    }

    private static void searchGetJarServiceMessage(String message, IMplusApp context) {
        // Search the looper dump line for GetJarService, PACKAGE_ADDED and PACKAGE_REMOVED
        if (StringUtils.contains(message, "com.beltetor.sdk.rewards.GetJarService") ||
                StringUtils.contains(message, "android.intent.action.PACKAGE_ADDED") ||
                StringUtils.contains(message, "android.intent.action.PACKAGE_REMOVED")) {
            // Disable reconnect timer and push
            context.disableReconectTimerAndPush();
        }
    }
}
