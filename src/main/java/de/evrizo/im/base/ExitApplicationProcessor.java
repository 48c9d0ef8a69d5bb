/*
 * Runs the app's shutdown. exit may first wait for a one-time alert; exipAppAndNotifyUI then sets
 * exitState, shows a progress dialog when an activity is visible and starts a thread for exitApp.
 * exitApp disconnects and stops receivers, then posts cleanup to IMplusApp.mHandler. That cleanup
 * ends either in a process kill or, when a dialog was shown, in finishing activities. exitState is
 * never cleared, so later exit calls and BootUpReceiver do nothing.
 */
package de.evrizo.im.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.newvisual.ChatFragmentActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

public class ExitApplicationProcessor {
	
	/**
	 * Stays false while the first-exit alert waits for its click; it is set once shutdown really
	 * starts.
	 */
	private boolean exitState = false;
	/**
	 * Lets killImplussProcess start its kill thread at most once.
	 */
	private boolean killingState = false;
	
	private static ExitApplicationProcessor instance;
	
	SafeProgressDialog progressDialog;
	
	/**
	 * Lazily creates the single instance under the class lock.
	 */
	public static synchronized ExitApplicationProcessor getInstance(){
		if(instance == null){
			instance = new ExitApplicationProcessor();
		}
			
		return instance;
	}
	
	private ExitApplicationProcessor(){}

	
	public synchronized void exit(final String source){	
		exit(source, true);
	}
	
	public synchronized void exit(final String sourceDescription, final boolean clearNotifications) {	
		
		if(exitState) return;
		
		// Until exit_alert_shown is stored, a live or pending connection plus a non-finishing
		// activity shows the alert and defers the exit to its button.
		if(!SettingsManager.getBooleanProperty("exit_alert_shown") 
				&& IMplusApp.getTransport().hasConnectedOrInProgress()) {
			
			if(IMplusApp.getActiveActivity() != null && !IMplusApp.getActiveActivity().isFinishing()){
				
				IMplusApp.getInstance().displayInfoAlert(IMplusApp.getInstance().getString(R.string.first_exit_app_alert), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Locks the instance so that the click starts shutdown under the same
						// monitor as exit.
						synchronized(ExitApplicationProcessor.getInstance()){
							
							SettingsManager.setBooleanProperty("exit_alert_shown", true);
							exipAppAndNotifyUI(sourceDescription, clearNotifications);
						}							
					}					
				});
				
				return;								
			}
		}			

		exipAppAndNotifyUI(sourceDescription, clearNotifications);		
	}
	
    /**
     * Exits only when nothing is in push, Beep isn't the only connection and all transports are
     * down. For example, one account connected without push just moves the task to the back.
     */
    public synchronized void processGoToBackground(Activity activity, final String source) {

        if(!IMplusApp.getTransport().isAnyInPush() && !IMplusApp.getTransport().isOnlyBeepConnected()) {

            if (IMplusApp.getTransport().alltransportsDisconnected() || IMplusApp.getTransport().isOnlyBeepConnected()) {

                exit(source);

            } else {

                activity.moveTaskToBack(true);
            }
        } else {

            activity.moveTaskToBack(true);
        }

    }
	


	/**
	 * True with no transport or with an established poster session. Otherwise it is false only if
	 * some transport is in push and Beep isn't the only connection.
	 */
	public synchronized boolean exitAvaliable(){
		
		if(IMplusApp.getTransport() == null){
			return true;
		}

        if(IMplusApp.getTransport().getPoster() != null && IMplusApp.getTransport().getPoster().isSessionEstablished()) {

            return true;
        }

        if (IMplusApp.getTransport().isAnyInPush() && !IMplusApp.getTransport().isOnlyBeepConnected()) {

            return false;
        }
		
		return true;
	}	
	
	private void exipAppAndNotifyUI(final String sourceDescription, final boolean clearNotifications) {

        exitState = true;
		
		// With no visible activity there is no dialog to dismiss, so exitApp ends in the
		// synchronous kill.
		boolean asynchKillProcess = true;
		
		if(IMplusApp.getActiveActivity() == null || IMplusApp.getActiveActivity().isFinishing()){
			
			asynchKillProcess = false;			
		} else {
			
			showProgressExitDialog();			
		}
				
		final boolean asynchKillProcess2 = asynchKillProcess; 
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				 exitApp(sourceDescription, asynchKillProcess2, clearNotifications);
			}
		}, "exit_app").start();		
	}
	
	private synchronized void exitApp(String sourceDescription, final boolean asynchKillProcess, final boolean clearNotifications) {
			
		Logger.d("+ IMplusApp.exit(); source: " + sourceDescription + ", upTime: " + IMplusApp.getUpTimeStr() + ", clearNotifs: " + clearNotifications + ", currentDate: " + Utils.getCurrentDateStr());

		DialogManager.storeDialogsWithUnreadInfo();

		// Connections are dropped only when BootUpReceiver's shouldStart is false, including when
		// the receiver never ran.
		if(IMplusApp.getTransport().hasConnectedOrInProgress() && !BootUpReceiver.getShouldStart()){

			DialogManager.finishAllOTRSessions();
			IMplusApp.getTransport().disconnectAll(false, false, false);
		}		

		IMplusApp.getTransport().stopConnectivityReceiver();
		IMplusApp.getInstance().stopScreenReceiver();
		
		// Errors in this cleanup are logged, and the kill step below still runs.
		IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.setBundle(null);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isAppExit", true);
                IMplusApp.getInstance().updateAllWidgets(bundle);

                if(BuildConfig.useBeep) {

                    IMplusApp.getInstance().getBillingProcessor().destroy();
                }

                try {

                    IMplusApp.cancelTaskReconnect("Exit");
                    Logger.d("Timer Reconnect was canceled");

                    MessageManager.getInstance().stopWatchBackgroundTimer("exit()");
                    MessageManager.getInstance().closeAllDialogsByExitApp();

                    IMplusApp.stopLockService();

                    ChatFragmentActivity.finishInstance();

                    if(clearNotifications) {

                        Informer.getInformer().clearMessageNotifications();
                        Informer.cancelAll();
                    }

                    Informer.hideIconFromStatusBar();
                } catch (Throwable e) {

                    Logger.e("Some error while exiting app!", e);
                }

                if (asynchKillProcess) {

                    killImplusProcessAcynch();

                } else {

                    killImplusProcessSynch();
                }
            }
        });
	}
	
	/**
	 * Waits 750 ms and closes the database on its own thread. It then dismisses the dialog and
	 * finishes the remaining activities on the handler; killImplussProcess is not called on this
	 * path.
	 */
	private void killImplusProcessAcynch() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					
					Thread.sleep(750);
				} catch (InterruptedException e) {

					Logger.w("Error while sleeping in exit thread", e);
				}				

			 DBManager.finish();

			 IMplusApp.mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
				}
					BaseFragmentActivity.finishUndestroyedActivities();
				}
			 });	
			}
		}, "Exit_db").start();
	}
	
	/**
	 * Sleeps 750 ms on the handler's thread, closes the database, then kills the process.
	 */
	private void killImplusProcessSynch() {
				
		try {
			
			Thread.sleep(750);
			
		} catch (InterruptedException e) {

			Logger.w("Error while sleeping in exit thread", e);
		}	
		
		DBManager.finish();
		
		killImplussProcess();
	}
	
	/**
	 * killingState makes repeat calls return at once; killing the app's own pid runs on a separate
	 * thread.
	 */
	public synchronized void killImplussProcess() {
		
		if(killingState) return;
		
		killingState = true;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				Logger.dumpMainLooper("Exit", IMplusApp.getInstance());				
				int appPid = Process.myPid();
			
				Logger.i("-------------------- killing IM+ process, pid: " + appPid);
								
				Process.killProcess(appPid);

				Logger.d("..[Testing logger after process kill]..");
			}
		}, "jvm-kill-thread").start();			
	}
	
	private void showProgressExitDialog() {
		
		IMplusApp.mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				// Read when the task runs; if there is no activity then, no dialog is created.
				Activity activity = IMplusApp.getActiveActivity();
				
				if(activity != null) {
					
					progressDialog = new SafeProgressDialog(activity);
					progressDialog.setIndeterminate(true);
					String message = IMplusApp.getInstance().getString(R.string.msg_signing_out); 			
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}				
			}
		});
	}
	
	public boolean checkExitStateAndShowProgress(){
		
		// Posts a fresh signing-out dialog on each call while shutdown is under way.
		if(exitState) {

			showProgressExitDialog();
		}
		
		return exitState;
	}
	
	public boolean isExitState(){
		
		return exitState;
	}
}
