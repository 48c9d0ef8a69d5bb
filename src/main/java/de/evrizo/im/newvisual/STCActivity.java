/*
 * Checks the device's MSISDN and its STC service status on a background task before the user can
 * go on. A progress dialog (id 1) shows during the check. An info alert (id 2) shows when the
 * device is offline or the check fails, and its OK button exits the application. On success the
 * main activity switches to the contacts tab and this activity finishes. Across configuration
 * changes the running task is handed to the next activity instance, detached and reattached, so
 * its result reaches whichever instance is current. The static flags isProgressShown and
 * isPassAllChecks are shared between the task and every activity instance.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.STCServiceAPI;
import de.evrizo.impluslite.R;

public class STCActivity extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
    /** Set true if progress dialog is shown */
    private static boolean isProgressShown = false;
    
    private RotationAwareTask task;
    /**
     * Read by displayInfoAlert when dialog 2 is built, so it must be set before showDialog(2) is
     * called.
     */
    private String errorMessage;    

    /** Set true if account can pass all STC checks */
    private static boolean isPassAllChecks = false;
    
	/**
	 * Only button of the non-cancelable info alert: it leaves the activity and exits the whole
	 * application.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onClick");
	}

	
    /**
     * Reached when the user cancels the progress dialog, which also exits the application.
     */
    public void onCancel(DialogInterface arg0)
    {
        finish();
        ExitApplicationProcessor.getInstance().exit("STCActivity->onCancel");
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.d("+++ " + getClass().getSimpleName() + ".onCreate();");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stc_dialog);

        // Without a connection the task is never started, so the alert is the only way out.
        if (!isOnline()) {
            errorMessage = getString(de.evrizo.R.string.stc_network_problems);
            
            /**
             * not allow to display dialog if activity is going to be finished
             */
            if (!isFinishing()) {
                // info alert dialog
                showDialog(2);
            }
        } else {
            // Non-null only after a configuration change, when it returns the task handed over by
            // onRetainNonConfigurationInstance.
            task = (RotationAwareTask) getLastNonConfigurationInstance();
            if (task == null)
            {
                task = new RotationAwareTask(this);
                task.execute();
            }
            else {
                // The retained flag was cleared on detach, so a still-running task needs the
                // progress dialog shown again on this instance.
                if (task.getStatus() != RotationAwareTask.Status.FINISHED) {
                    if (!isFinishing()) {
                        // progress dialog
                        showDialog(1);
                    }
                    isProgressShown = true;
                }
                // Must run even for a finished task, because attach then delivers the result that
                // came in while no activity was attached.
                task.attach(this);
            }
        }
    }

    @Override
    protected void onStart() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onStart();");
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onRestart();");
        super.onRestart();
    }
    
    @Override
    protected void onResume() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onResume();");
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onPause();");
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onStop();");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Logger.d("+++ " + getClass().getSimpleName() + ".onDestroy();");
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) 
    {
    	Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
    	
        // Ids 1 and 2 are the only ones used here; any other id yields no dialog.
        switch (id) {
        case 1:
            return getConnectionProgresDialog();
        case 2:
            return displayInfoAlert();
        default:
            return null;
        }
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        if(task != null)
        {
            // After detach, onPostExecute skips the callback, so a result that arrives between
            // instances is held until attach.
            task.detach(); //detach activity from task, the task survives and is attached to the next activity instance
            isProgressShown = false;      
            return task;
        }
        return null;
    }    
    
    
    /**
     * Creates progress connect dialog
     * 
     * @return progress dialog
     */
    private SafeProgressDialog getConnectionProgresDialog()
    {
        try
        {
            SafeProgressDialog pd = new SafeProgressDialog(this);
            pd.setIndeterminate(true);
            // Cancelling routes to onCancel, which exits the application.
            pd.setCancelable(true);
            pd.setOnCancelListener(this);
            Resources resources = IMplusApp.getInstance().getResources();
            pd.setMessage(resources.getString(de.evrizo.R.string.connecting_wait));
            return pd;
        }
        catch(Exception e)
        {
            Logger.w("STCActivity.getConnectionProgresDialog()", e);
            return null;
        }
    }
       

    /**
     * Creates alert dialog with informational message
     * 
     * @return alert dialog
     */
    private AlertDialog displayInfoAlert()
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        // Not cancelable, so the OK button (handled by onClick) is the only way to dismiss it.
        ab.setMessage(errorMessage).setCancelable(false).setPositiveButton(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.ok), this);
        AlertDialog alert = ab.create();
        return alert;
    }
    
    
    public boolean isOnline() {
        ConnectivityManager cm = 
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Runs on the UI thread, called either from onPostExecute or from attach.
     */
    private void onTaskComplete(String errorMessage, boolean isError)
    {
        if(isProgressShown)
        {
            /** Dismiss the progress dialog */
            try
            {
                // dismissDialog throws IllegalArgumentException for a dialog this instance never
                // showed, and that case is ignored.
                dismissDialog(1);
            }
            catch (IllegalArgumentException ignore)
            {
            }
        }

        if(isError)
        {
            this.errorMessage = errorMessage;
            if (!isFinishing()) {
                showDialog(2);
            }
        }
        else
        {
            // The main activity may not exist, in which case only finish() runs.
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().setTab("contacts", null);
            }
            finish();
        }
    }
    
    /**
     * @return isPassAllChecks
     */
    public static boolean isPassedAllChecks()
    {
        return isPassAllChecks;
    }


    static class RotationAwareTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Null while detached between configuration changes; every callback checks it first.
         */
        STCActivity activity = null;
        Context appContext = null;
        boolean error = false;
        String message = "";
        
        
        public RotationAwareTask(STCActivity activity)
        {
            this.activity = activity;
            // Strings are loaded through the application context, so the background work does not
            // depend on an activity that may be destroyed.
            appContext = activity.getApplicationContext();
        }

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is shown only when the activity is not finishing, and the flag
            // is set only in that case.
            if (!activity.isFinishing()) {
                activity.showDialog(1);
                isProgressShown = true;
            }
        }

        /**
         * Checks the MSISDN and its STC service status
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            String msisdn = STCServiceAPI.getMSISDN();
            // A one-character MSISDN that parses to zero, for example "0", is rejected as invalid
            // without contacting the status service.
            if (msisdn.length() == 1 && Integer.parseInt(msisdn) == 0) {
                message = appContext.getString(de.evrizo.R.string.stc_invalid_msisdn);
                error = true;
            }
            else {
                // The status reply is parsed as an integer, and STCServiceAPI.isCodeError decides
                // whether it means failure.
                int responseCode = Integer.parseInt(STCServiceAPI.checkStatus(msisdn));
                Logger.i("Response code: " + responseCode);
            
                if (STCServiceAPI.isCodeError(responseCode)) {
                    message = appContext.getString(de.evrizo.R.string.stc_invalid_code);
                    error = true;
                }
                else {
                    isPassAllChecks = true;
                }
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (activity != null) {
                notifyActivityTaskCompleted();
            }
        }

        private void detach()
        {
            this.activity = null;
        }

        /**
         * A task can finish while it is detached, so attaching to a finished task reports the
         * result at once.
         */
        private void attach(STCActivity activity)
        {
            this.activity = activity;
            
            if (getStatus() == AsyncTask.Status.FINISHED) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted()
        {
            if (activity != null) {
                activity.onTaskComplete(message, error);
            }
        }
    }
}
