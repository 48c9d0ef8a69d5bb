/*
 * Lets the user send the app's log to support in one of two ways, each run as an AsyncTask.
 * supportFeedback uploads the gzipped log and opens a support web form in the browser with device
 * details and the log's URL. emailDebugLogsToSupport uploads the log and opens an email chooser
 * whose body ends with that URL. Both share static state: the calling context, one progress dialog
 * and the two task references. A new task starts only when neither is running, and cancelling the
 * dialog cancels whichever task is active.
 */
package de.evrizo.im.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.managers.SettingsManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class FeedbackUtility {
    
    /**
     * Kept so checkRunningTasks can refuse a second start and cancellRunningTasks can stop this
     * task.
     */
    private static StartSupportFeedbackScreenTask supportFeedbackTask;
    
    private static SendLogEmailTask sendlogMailTask;
    
    /**
     * Context of the latest start, used by the dialogs and startActivity. It is set just before a
     * task runs and set to null in onPostExecute, so it is usable only while a task is in
     * progress.
     */
    private static Context context;
    
    private static SafeProgressDialog mProgressDialog;
    
    /**
     * Does nothing while either task is running; synchronized with tryStartSendLogMailTask, so the
     * check and the start cannot interleave.
     */
    public static synchronized void supportFeedback(Context context){
        if(!checkRunningTasks()) {
            return;
        }
        FeedbackUtility.context = context;
        supportFeedbackTask = new StartSupportFeedbackScreenTask();
        supportFeedbackTask.execute();
    }

    // email logs to support.
    public static void emailDebugLogsToSupport(Context context){
        
        // Builds the subject from the app name, " for Android v.", the version and " Debug Logs";
        // the body comes from a string resource, and the log URL is appended to it later.
        StringBuilder subj = new StringBuilder(IMplusApp.APP_NAME)
            .append(" for Android v.")
            .append(Utils.getApplicationVersion())
            .append(" Debug Logs");
        
        String bodyMessage = context.getString(R.string.crash_body_message_header_5_0_3_short);
        
        tryStartSendLogMailTask(context, "android@mail.example", subj.toString(), bodyMessage);
    }
    
    /**
     * True when neither task is in RUNNING status; a pending or finished task does not block a new
     * one.
     */
    private static boolean checkRunningTasks(){
        if(supportFeedbackTask != null && supportFeedbackTask.getStatus() == AsyncTask.Status.RUNNING){
            return false;
        }
        
        if(sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING){
            return false;
        }
        
        return true;
    }
    
    /**
     * The address, subject and body go into one MailInfo, because the task accepts exactly one
     * argument.
     */
    private static synchronized void tryStartSendLogMailTask(Context context, String to, 
            String subj, String body){
        
        if(!checkRunningTasks()) {
            return;
        }
        FeedbackUtility.context = context;
        sendlogMailTask = new SendLogEmailTask();
        sendlogMailTask.execute(new MailInfo(to, subj, body));
    }
    
    /**
     * Shows an alert titled with the app name and one OK button.
     */
    private static void showErrorDialog(String message){
        try {
            new AlertDialog.Builder(context)
               .setTitle(IMplusApp.APP_NAME)
               .setMessage(message)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface daialog, int whichButton) {
                       try{
                           // An IllegalArgumentException while cancelling the dialog is ignored.
                           UIUtils.safeDialogCancel(daialog);   
                       } catch (IllegalArgumentException e){                    
                       }
                   }
               })
               .show();
            
        } catch(Throwable e){
            // Just in case if context was null or something.
        }
    }
    
    /**
     * Replaces mProgressDialog; cancelling it, for example with the back key, cancels the running
     * tasks.
     */
    private static void showProgressDialog(String status){
        mProgressDialog = new SafeProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(status);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancellRunningTasks();
            }
        });
        mProgressDialog.show();
    }
    
    
    /**
     * Cancels the dialog only if it is showing; the field is cleared only when the cancel
     * succeeds.
     */
    private static void dismissProgressDialog(){    
        if (mProgressDialog != null && mProgressDialog.isShowing()){
            try{
                UIUtils.safeDialogCancel(mProgressDialog);
                mProgressDialog = null;
            } catch (IllegalArgumentException e){                    
            }
        }
    }
    
    public static class StartSupportFeedbackScreenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
        }
        
        /**
         * Prints all settings to the log, uploads the log, builds the form URL and starts the
         * browser, all on the background thread. Any exception is logged and returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            
            try{
                SettingsManager.printAllSettingsToLog();
                String url = uploadLog();
                String version = Utils.getApplicationVersion();
                String letterTheme = URLEncoder.encode("IM+ Market for Android " + 
                        Utils.getApplicationVersion() + " Feedback");
                String device = Build.MODEL;
                String os = Build.VERSION.RELEASE;
                String locale = String.valueOf(Locale.getDefault());
                String deviceLang = Locale.getDefault().getLanguage();
                String imei = SettingsManager.getIMEI();
                
                // The letter theme, device model and log URL are URL-encoded. The version, OS
                // release, locale, language and IMEI are appended as they are, and the release
                // follows the word android with no separator.
                String REPORT_URL = new StringBuilder("https://www.support.example/en/support_device/support_form_android.php?form_type=gen&app_shname=im&platform_shname=android&app_ver=")
                    .append(version)
                    .append("&support_email=")
                    .append("android@mail.example")
                    .append("&letter_theme=")
                    .append(letterTheme)
                    .append("&device=")
                    .append(URLEncoder.encode(device))
                    .append("&os=android")
                    .append(os)
                    .append("&locale=")
                    .append(locale)
                    .append("&device_lang=")
                    .append(deviceLang)
                    .append("&branch=")
                    .append("Market")
                    .append("&imei=")
                    .append(imei)
                    .append("&gzlog_url=")
                    .append(URLEncoder.encode(url))
                    .toString();

                // The BROWSABLE category restricts handlers to activities that can open web links.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(REPORT_URL));
                
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                
                context.startActivity(i);
                Logger.i("Support form has oppened");
            } catch(Exception e){
                Logger.e("Log Upload Error", e);
                return false;
            }

            return true;
        }
        
        
        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            
            // Only a failed upload or launch shows the error dialog; success just dismisses the
            // progress dialog.
            if(!result){
                showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
            }
            context = null;
        }

        @Override
        protected void onCancelled() {
            // cancellRunningTasks has already set the task field to null, so this check passes
            // unless the other task is running; in that case the shared context and dialog are
            // left to that task.
            if (checkRunningTasks()) {
                context = null;
                mProgressDialog = null;
            }
        }
        
    }

    
    private static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent> {
        
        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
        }
        
        @Override
        protected Intent doInBackground(MailInfo... args) {
            // Expects exactly one non-null MailInfo and throws before any upload otherwise.
            if (args == null) {
                throw new NullPointerException("mailInfoArray");
            }
            
            if (args.length != 1) {
                throw new IllegalArgumentException("mailInfo");
            }
    
            MailInfo mailInfo = args[0];
            
            if (mailInfo == null) {
                throw new NullPointerException("mailInfo");
            }
    
            // The address, subject and type are set now; the body is added only once the upload
            // returns a URL, joined to it with CRLF.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailInfo.getTo()});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailInfo.getSubj());
            sendIntent.setType("text/plain");
            
            try{
                String logFileUrl = uploadLog();
                sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo.getMailBody() + "\r\n" + logFileUrl);
            } catch(IOException e){
                return null;
            } catch (Exception e){
                Logger.e("Unable to upload the Log file", e);
                return null;
            }
            
            return sendIntent;
        }
        
        @Override
        protected void onPostExecute(Intent result) {
            dismissProgressDialog();
            
            if(result != null){
                try {
                    // intentCall is set before the chooser starts and reset only when no activity
                    // can handle it.
                    IMplusApp.intentCall = true;
                    context.startActivity(Intent.createChooser(result, "Send mail:"));
                } catch (ActivityNotFoundException e) {
                    IMplusApp.intentCall = false;
                    IMplusApp.getInstance().displayInfoAlert(context.getString(R.string.cant_start_activity), null);
                    Logger.e("Activity not found:", e);
                }
                Logger.i("Crash intent was send");
            } else {
                showErrorDialog(context.getString(R.string.failed_to_upload_log_message_5_0_3));
            }
            context = null;
        }

        @Override
        protected void onCancelled() {
            if (checkRunningTasks()) {
                context = null;
                mProgressDialog = null;
            }
        }
        
    }

    /**
     * Cancels each running task with interruption and sets its field to null, which lets
     * onCancelled release the shared context and dialog.
     */
    private static void cancellRunningTasks(){
        if(supportFeedbackTask != null && supportFeedbackTask.getStatus() == AsyncTask.Status.RUNNING){
            supportFeedbackTask.cancel(true);
            supportFeedbackTask = null;
        }
        
        if(sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING){
            sendlogMailTask.cancel(true);
            sendlogMailTask = null;
        }
    }
    
    /**
     * Posts the gzipped current log as multipart/form-data with one file part named userfile, and
     * returns the first line of the response, which is the log's URL. The boundary token in the
     * header must match the one in the body delimiters, and the closing delimiter adds a trailing
     * "--". An empty answer becomes an IOException; every IOException is logged and rethrown, and
     * the connection is disconnected in every case.
     */
    private static String uploadLog() throws IOException{
        Logger.i("Uploading logs to support servers...");
                
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.support.example/en/support_device/logs_uploader.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type",
                    new StringBuilder().append("multipart/form-data")
                            .append(';').append("boundary=").append("432473wW45234859345IM")
                            .toString());

            DataOutputStream request = new DataOutputStream(conn.getOutputStream());

            request.writeBytes(new StringBuilder()
                .append("--")
                .append("432473wW45234859345IM")
                .append("\r\n")
                .toString());

            request.writeBytes(new StringBuilder()
                .append("Content-Disposition: form-data; name=\"userfile\"; filename=\"implus_android_log.gz\"")
                .append("\r\n")
                .toString());
            
            // The blank line ends the part headers; the compressed bytes follow it directly.
            request.writeBytes("\r\n");

            LogCollector.writeZippedCurrentLog(request);

            // This CRLF separates the file data from the closing boundary.
            request.writeBytes("\r\n");

            request.writeBytes(new StringBuilder()
                .append("--")
                .append("432473wW45234859345IM")
                .append("--")
                .append("\r\n")
                .toString());

            request.flush();
            request.close();
            Logger.i("Logs successfully uploaded");

            InputStream is = conn.getInputStream();
            // the answer is the log's URL, read up to its end: available() may count none of it yet
            String logFileUrl = new BufferedReader(new InputStreamReader(is)).readLine();
            Logger.d("logFileUrl = " + logFileUrl);

            if (StringUtils.isEmpty(logFileUrl)) {
                throw new IOException("Unable to upload log file");
            }
            return logFileUrl;
        } catch (IOException e) {
            Logger.e("Log Upload Error", e);
            throw e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }
    
    /**
     * Holds the mail's address, subject and body; only the address is checked.
     */
    private static class MailInfo {
        
        private String to;
        
        private String subj;
        
        private String mailBody;
        
        public MailInfo(String to, String subj, String mailBody) {
            // A null or empty address throws NullPointerException while the arguments for execute
            // are built, so the new task is never executed.
            if (StringUtils.isEmpty(to)) {
                throw new NullPointerException("to");
            }
            
            this.to = to;
            this.subj = subj;
            this.mailBody = mailBody;
        }
        
        public String getTo() {
            return to;
        }
        
        public String getSubj() {
            return subj;
        }
        
        public String getMailBody() {
            return mailBody;
        }
        
    }

}
