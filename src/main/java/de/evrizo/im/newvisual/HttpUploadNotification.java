/*
 * Keeps one status-bar notification in step with a single upload. The constructor builds a custom
 * layout with an icon, a text and a progress bar whose maximum is the file size in bytes. It makes
 * a tap open UploadDetailsActivity and posts the notification under the given id. update,
 * finished, failed and canceled then change the same layout and either repost it or cancel it
 * under that id. update also reports the percentage to UploadDetailsActivity. Each notification
 * call sits in a try block whose exceptions are swallowed.
 */
package de.evrizo.im.newvisual;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;

/**
 * Status bar notification showing the progress of a file upload.
 */
public class HttpUploadNotification extends Notification {

  /**
   * Notification id used for every notify and cancel call; it is set from the constructor's
   * requestCode.
   */
  private int id = 0;
  /**
   * Bytes written so far, clamped to the file size; this is also the progress bar's current value.
   */
  private int progress = 0;
  /**
   * Threshold for the next refresh. It rises by 5 on each refresh, so an upload gets at most 20
   * refreshes before the threshold reaches 100.
   */
  private int currPercent = 0;
  private NotificationManager manager;
  private HttpFileDescriptor uploadDesc;
  
  public HttpUploadNotification(Context context, int requestCode, HttpFileDescriptor uploadDesc) {
    Logger.d("New upload notification");
    this.currPercent = 0;
    this.id = requestCode;
    this.uploadDesc = uploadDesc;
    try {
      String uploadingStr = IMplusApp.getInstance().getResources().getString(R.string.uploading);
      manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      icon = android.R.drawable.stat_sys_upload;
      tickerText = uploadingStr + " " + uploadDesc.fileName;
      // keep the notification from being cleared while uploading
      flags |= Notification.FLAG_ONGOING_EVENT;
      contentView = new RemoteViews(context.getPackageName(), de.evrizo.impluslite.R.layout.uploadfile);
      Intent intent = new Intent(context, UploadDetailsActivity.class);
      contentIntent = PendingIntent.getActivity(context, Informer.generateRandomRequestCode(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
      contentView.setImageViewResource(de.evrizo.impluslite.R.id.uploadImage, android.R.drawable.stat_sys_upload);
      contentView.setTextViewText(de.evrizo.impluslite.R.id.notificationUploadText, uploadingStr + " " + uploadDesc.fileName);
      // The progress bar's maximum and value are byte counts cast to int, not percentages.
      contentView.setProgressBar(de.evrizo.impluslite.R.id.notificationUploadBar, (int) uploadDesc.fileSize, progress, false);
      manager.notify(requestCode, this);
    } catch(Exception e){
      // notification errors are ignored
    }
  }

  /**
   * Update method for handling progress of uploading.
   */
  public void update(int bytesWritten){
    this.progress = bytesWritten;
    if(progress > uploadDesc.fileSize) this.progress = (int) uploadDesc.fileSize;
    // For example, with fileSize 1000 and bytesWritten 120 this gives 12. With currPercent at 0
    // the method refreshes and currPercent becomes 5. Then 130 bytes gives 13, which is above 5,
    // so it refreshes again and currPercent becomes 10.
    int currentPercent = Math.round(progress / (float)uploadDesc.fileSize * 100);
    if(currentPercent <= currPercent) return; // too small to be noticeable
    currPercent += 5;
    UploadDetailsActivity.updateProgress(currentPercent);
    try {
      icon = android.R.drawable.stat_sys_upload;
      String uploadStr = IMplusApp.getInstance().getResources().getString(R.string.uploading);
      contentView.setTextViewText(de.evrizo.impluslite.R.id.notificationUploadText, uploadStr + " " + uploadDesc.fileName);
      contentView.setProgressBar(de.evrizo.impluslite.R.id.notificationUploadBar, (int) uploadDesc.fileSize, progress, false);
      manager.notify(id, this);
    } catch(Exception e){
      // notification errors are ignored
    }
  }
  
  /**
   * Unless cancelled, changes the icon in the notification bar and sets the progress bar to 100%,
   * then removes the notification.
   */
  public void finished(){
    try{
      Logger.d("Finish upload notification");
      // wasCancelled is a static flag on HttpFileUploader. When it is set, the finished look is
      // skipped and only the removal below runs.
      if (!HttpFileUploader.wasCancelled) {
        // Dropping the ongoing flag and adding auto-cancel makes the notification dismissible
        // again.
        flags &= ~android.app.Notification.FLAG_ONGOING_EVENT;
        flags |= Notification.FLAG_AUTO_CANCEL;
        icon = android.R.drawable.stat_sys_upload_done;
        UploadDetailsActivity.updateProgress(100);
        contentView.setImageViewResource(de.evrizo.impluslite.R.id.uploadImage, android.R.drawable.stat_sys_upload_done);
        String uploadedStr = IMplusApp.getInstance().getResources().getString(R.string.uploaded);
        contentView.setTextViewText(de.evrizo.impluslite.R.id.notificationUploadText, uploadedStr + uploadDesc.fileName);
        contentView.setProgressBar(de.evrizo.impluslite.R.id.notificationUploadBar, (int) uploadDesc.fileSize, (int) uploadDesc.fileSize, false);
        manager.notify(id, this);
      }
    } catch(Exception e){
      // notification errors are ignored
    }
    // This runs even after an exception, so the notification is cancelled right after the finished
    // state has been posted.
    remove();
  }

  /**
   * Shows a failure indication for the upload.
   */
  public void failed() {
    try {
      Logger.d("Fail upload notification");
      // Unlike finished, this method does not remove the notification. It stays with a warning
      // icon and an empty bar until it is dismissed.
      flags &= ~android.app.Notification.FLAG_ONGOING_EVENT;
      flags |= Notification.FLAG_AUTO_CANCEL;
      icon = android.R.drawable.stat_sys_warning;
      
      contentView.setImageViewResource(de.evrizo.impluslite.R.id.uploadImage, android.R.drawable.stat_sys_warning);
      String failedStr = IMplusApp.getInstance().getResources().getString(R.string.upload_failed);
      contentView.setTextViewText(de.evrizo.impluslite.R.id.notificationUploadText, failedStr + " " + uploadDesc.fileName);
      // reset the progress bar to zero
      contentView.setProgressBar(de.evrizo.impluslite.R.id.notificationUploadBar, (int) uploadDesc.fileSize, 0, false);
      manager.notify(id, this);
    } catch(Exception e){
      // notification errors are ignored
    }
  }
  
  /**
   * No indication is shown on cancel; the notification is just removed.
   */
  public void canceled(){
    // No end state is drawn here; the notification is only cancelled by its id.
    Logger.d("Cancel upload notification");
    remove();
  }
  
  /**
   * Removes the notification from the notification area.
   */
  private void remove() {
    try {
      Logger.d("Remove upload notification");
      manager.cancel(id);
    } catch(Exception e){
      // notification errors are ignored
    }
  }
  
}
