/*
 * Builds a diagnostic report for sending or removal of logs: a header of app, device and memory
 * details, followed by every log file from the internal and any external log directory,
 * concatenated in the order getLogs sorts them. writeZippedCurrentLog wraps this report in gzip.
 * removeAllLogs and tryRemoveInternalLogs delete log files through removeFiles, which reports each
 * deletion through Logger itself.
 */
package de.evrizo.im.util;

import android.content.pm.ApplicationInfo;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPOutputStream;

public class LogCollector {

    /**
     * finish() writes the gzip trailer without closing the stream, so the caller still owns output
     * and must close it.
     */
    public static void writeZippedCurrentLog(OutputStream output) throws IOException {
        GZIPOutputStream zip = new GZIPOutputStream(output);
        writeCurrentLog(zip);
        zip.finish();
    }

    /**
     * Remove all log files and re-initialize the logger.
     */
    public static void removeAllLogs() {
        removeFiles(Logger.getAllLogs());
        // initLogger resets the verbose flag to its argument, so the current value is read first
        // to carry it over the re-initialization.
        boolean wasVerbose = Logger.isVerboseModeEnabled();
        // Re-running initLogger removes the old appenders and attaches a fresh rolling appender,
        // so logging continues into a new Implus.log after the files are deleted.
        Logger.initLogger(IMplusApp.getInstance(), wasVerbose);
    }

    /**
     * When external storage is in use, getCurrentLogsDirectory points there, so the files under
     * the internal directory are only leftovers that are no longer written.
     */
    public static void tryRemoveInternalLogs() {
        // don't do anything if external storage is not used
        if (!Logger.isUsingExternalStorage()) {
            return;
        }
        // Deletion runs on a new thread so the caller is not blocked by file I/O.
        new Thread(new Runnable() {
            public void run() {
                removeFiles(Logger.getInternalLogs());
            }
        }).start();
    }

    private static void removeFiles(final File[] files) {
        // Logger.getInternalLogs returns listFiles directly, which is null when the internal logs
        // directory does not exist.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            // A failed delete is logged as a warning and the loop continues with the remaining
            // files.
            if (!file.delete()) {
                Logger.w("Unable to remove log file: " + file.getAbsolutePath());
            } else {
                Logger.d("Log file was removed: " + file.getAbsolutePath());
            }
        }
        Logger.i("All files where removed: " + files.length);
    }

    private static File[] getLogs() {
        File[] files = Logger.getAllLogs();
        // Orders files by lastModified through Utils.compareLong, so backup parts and the current
        // log are glued together by modification time rather than by directory or name.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(final File obj1, final File obj2) {
                return Utils.compareLong(obj1.lastModified(), obj2.lastModified());
            }
        });
        return files;
    }

    private static void writeCurrentLog(OutputStream output) throws IOException {

        // The header goes straight to the raw stream before the PrintWriter exists, so it precedes
        // all log content.
        output.write(getAdditionInfo().getBytes());

        final File[] files = getLogs();
        Logger.i("Gluing together log files (" + files.length + "): " + Arrays.toString(files));
        PrintWriter pw = new PrintWriter(output);
        for (File log : files) {
            pw.print("---=== adding logfile part: "); pw.print(log.getAbsolutePath()); pw.println(" ===---");
            // The reader is closed in finally, so a read error on one file does not leave it open
            // while the IOException propagates.
            BufferedReader reader = new BufferedReader(new FileReader(log));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    pw.println(line);
                }
            } finally {
                reader.close();
            }
        }
        // PrintWriter buffers its output; without this flush the log text would not reach the
        // stream before the caller finishes or closes it.
        pw.flush();
    }

    private static String getAdditionInfo() {
        StringBuilder info = new StringBuilder(1000);
        info.append("App name: ").append(IMplusApp.APP_NAME).append("\n");
        info.append("App BRANCH: ").append(IMplusApp.getBranchModif()).append("\n");
        info.append("App version: ").append(Utils.getApplicationVersion()).append(";  ").append(IMplusApp.appBuildDate()).append("\n");
        info.append("IMEI: ").append(SettingsManager.getIMEI()).append("\n");
        info.append("instID: ").append(SettingsManager.getInstID()).append("\n");
        // The license line is added only when the stored license is non-empty.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(SettingsManager.getLicence())) {
            info.append("License: ").append(SettingsManager.getLicence()).append("\n");
        }
        info.append("Widget enabled: ").append(SettingsManager.isWidgetEnabled()).append("\n");

        ApplicationInfo appInfo = Utils.getApplicationInfo();
        // The directory lines are skipped when Utils.getApplicationInfo returns null.
        if (appInfo != null) {
            info.append("App dir: ").append(appInfo.dataDir).append("\n");
            info.append("App source dir: ").append(appInfo.sourceDir).append("\n");
            info.append("App public source dir: ").append(appInfo.publicSourceDir).append("\n");
        }

        if (IMplusApp.getTransport().isBeepAccountRegistered()) {
            // This takes the first 'B' descriptor, so it requires at least one such descriptor
            // whenever a Beep account is registered. The line has no trailing newline; the leading
            // "\n" of the device section ends it.
            TransportDescriptor descr = IMplusApp.getTransport().getDescriptorsForTransport('B').firstElement();
            info.append("Beep number: ").append(descr.getBeepPhone());
        }

        info.append("\n------- Device -----------\n")
                .append("Brand: ").append(android.os.Build.BRAND).append("\n")
                .append("Board: ").append(android.os.Build.BOARD).append("\n")
                .append("Device: ").append(android.os.Build.DEVICE).append("\n")
                .append("Model: ").append(android.os.Build.MODEL).append("\n")
                .append("Id: ").append(android.os.Build.ID).append("\n")
                .append("Product: ").append(android.os.Build.PRODUCT).append("\n")
                .append("Display: ").append(android.os.Build.DISPLAY).append("\n")
                .append("--------- Firmware ------------\n")
                .append("SDK: ").append(android.os.Build.VERSION.SDK).append("\n")
                .append("Release: ").append(android.os.Build.VERSION.RELEASE).append("\n")
                .append("Tags: ").append(android.os.Build.TAGS).append("\n")
                .append("Incremental: ").append(android.os.Build.VERSION.INCREMENTAL).append("\n")
                .append("--------- Misc -------------\n");
        info.append("upTime: ").append(IMplusApp.getUpTimeStr()).append("\n");
        info.append("Total space: ").append(Utils.roundMemorySize(Utils.getTotalInternalMemorySize())).append("\n");
        info.append("Avail space: ").append(Utils.roundMemorySize(Utils.getAvailableInternalMemorySize())).append("\n");
        info.append("Total memory: ").append(Utils.roundMemorySize(Runtime.getRuntime().totalMemory())).append("\n");
        info.append("Avail memory: ").append(Utils.roundMemorySize(Runtime.getRuntime().freeMemory())).append("\n");
        info.append("Native memory: ").append(Utils.roundMemorySize(android.os.Debug.getNativeHeapAllocatedSize())).append("\n");
        info.append("Screen size: ").append(IMplusApp.getScreenSizeAsString()).append("\n");
        info.append("DPI: ").append(IMplusApp.getDPIAsString()).append("\n");
        info.append("-------------------------------\n\n");

        return info.toString();
    }

}
