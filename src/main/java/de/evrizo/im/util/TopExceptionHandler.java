/*
 * Logs diagnostics and saves state when a thread dies from an uncaught exception, then passes the
 * exception to the handler that was the default when this one was constructed. Before logging, a
 * guarded emergency routine records the crash time, logs all settings, marks accounts disconnected
 * and saves the messages of open dialogs. It then logs the current activity, the visible fragments
 * on tablets, and the full stack trace of the exception and each of its causes.
 */
package de.evrizo.im.util;

import android.app.Activity;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.FragmentTransactionHelper;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Captured at construction, so it holds whatever handler was the default at that moment. That
	 * handler receives every crash at the end of uncaughtException.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Blocks re-entry into the emergency routine. The flag is cleared only on the routine's last
	 * line, so if any step throws it stays true and later crashes skip the routine.
	 */
	private static volatile boolean isEmergencyProcedureRunning = false;

	public TopExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread exceptionThread, Throwable throwable) {

		// A failure inside the routine is caught and logged here, so the report and the hand-off
		// below still happen.
		if (isEmergencyProcedureRunning == false) 
			try {
				emergencyProcedure();
			} catch (Throwable err) {
				Logger.e("!!! Fatal exception in emergencyProcedure() method! Some data may be lost", err);
			}

		Activity currentActivity = IMplusApp.getActiveActivity();
		String activityName = null;
		if (currentActivity != null) activityName = currentActivity.getClass().getName();		

		if (IMplusApp.isTabletUI()) {
			java.util.List<String> displayedFragments = FragmentTransactionHelper.getActiveFragmentsForActivity(activityName);
			for (String fragment : displayedFragments) {
				Logger.e("uncaughtException, displayable fragment: " + fragment);				
			}
		}

		Logger.e("uncaughtException, current activity: " + activityName,throwable);
		Logger.i("upTime: " + IMplusApp.getUpTimeStr() + ", " +
							" appVer: " + Utils.getApplicationVersion());

		Logger.e("exception thread: " + exceptionThread);
		StackTraceElement arr[] = throwable.getStackTrace();
		StringBuilder report = new StringBuilder(2000);
		report.append("\n\n");
		report.append(throwable.toString());
		report.append("\n\n");
		report.append("--------- Stack trace ---------\n");
		for (int i = 0; i < arr.length; i++) {
			report.append("    ");
			report.append(arr[i].toString());
			report.append("\n");
		}
		report.append("-------------------------------\n\n");
		Logger.e(report.toString());

		// Walks the cause chain and logs each cause as a separate entry with its own stack trace.
		Throwable cause = throwable.getCause();
		while (cause != null) {
			report = new StringBuilder(2000);			
			report.append("--------- Cause ---------\n\n");
			report.append(cause.toString());
			report.append("\n");
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				report.append("    ");
				report.append(arr[i].toString());
				report.append("\n");
			}
			report.append("-------------------------------\n\n");
			Logger.e(report.toString());
			cause = cause.getCause();
		}

		// Comes last, after all logging, because the previous handler may end the process.
		defaultUEH.uncaughtException(exceptionThread, throwable);
	}

	private void emergencyProcedure() {
		isEmergencyProcedureRunning = true;
		// Stored in seconds: 1700000000123 ms becomes 1700000000.
		SettingsManager.setLongProperty("last_app_srash_time", System.currentTimeMillis()/1000);
		Logger.d("Starting emergency procedure...");
		// a) print all settings to log
		try {
			// Wrapped on its own so a failure here does not stop the disconnect and the flush.
			// Those later steps are not guarded, and an exception in them reaches the catch in
			// uncaughtException.
			SettingsManager.printAllSettingsToLog();
		} catch (Throwable err) {
			Logger.e("error printAllSettingsToLog in crush",err);
		}
		// b) disconnect all accounts
		Logger.d("Disconnecting all accounts");
		TransportManager.setAllAccountsDisconnected();
		// c) flush write buffers for open dialogs
		Logger.d("Flushing message buffers in all opened dialogs ");
		ArrayList<String> list = DialogManager.getOpenedDialogKeys();
		for (int i=0;i<list.size();i++) {
			DialogContent dialog = DialogManager.getDialogByKey( list.get(i) );
			// Keys whose lookup returns null are skipped.
			if ( dialog != null ) dialog.saveMessages();
		}
		Logger.d("... emergency procedure completed");
		isEmergencyProcedureRunning = false;
	}

}
