/*
 * Connects upload events to the upload screen and the chat. uploadStarted marks the descriptor as
 * in progress, stores it and a new status-bar notification in static fields of
 * UploadDetailsActivity, and returns that notification to the uploader. uploadSucceed,
 * uploadFailed and uploadCanceled then change that same stored descriptor. On success the link is
 * sent as a chat message to the dialog's contact, and the descriptor is moved from uploadAction to
 * uploadFinishedAction. Every callback that gets past its early checks ends by posting a refresh
 * of the upload screen.
 */
package de.evrizo.im.newvisual;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;

class HttpFileListenerImpl implements HttpFileListener {
  @Override
  public HttpUploadNotification uploadStarted(HttpFileDescriptor uploadDesc) {
    Logger.d("uploadStarted(), fileName=" + uploadDesc.fileName + "; fileSize=" + uploadDesc.fileSize);
    uploadDesc.state = HttpFileDescriptor.UploadingStates.IN_PROGRESS;
    // The descriptor is stored here because the later callbacks and updateUploadData read it from
    // this static field.
    UploadDetailsActivity.uploadAction = uploadDesc;
    UploadDetailsActivity.notification = new HttpUploadNotification(IMplusApp.getInstance(), 4377, uploadDesc);
    Informer.setIconInStatusBar();
    updateUploadData();
    return UploadDetailsActivity.notification;
  }

  @Override
  public void uploadSucceed(String uri) {
    Logger.d("Got response from server " + uri);
    // With no URI or no stored upload the method returns at once, leaving uploadAction set and
    // posting no refresh.
    if (uri == null || UploadDetailsActivity.uploadAction == null) return;

    UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.FINISHED;
    UploadDetailsActivity.uploadAction.progress = 100;
    UploadDetailsActivity.uploadAction.targetUri = uri;

    final DialogContent dialogCnt = DialogManager.getDialogByKey(UploadDetailsActivity.uploadAction.dialogKey);
    // The message is sent only when the dialog still exists and its owner is still in the contact
    // list; otherwise the upload is still marked finished and cleared below.
    if (dialogCnt != null && IMplusApp.getContactList().containsKey(dialogCnt.getCleOwnerDialog())) {
      final ContactListElement cle = IMplusApp.getContactList().get(dialogCnt.getCleOwnerDialog());

      UploadDetailsActivity.updateProgress(100);

      final Message msg = new Message("", (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(),
          cle.getName(),
          IMplusApp.getInstance().getResources().getString(R.string.unploadmessage, UploadDetailsActivity.uploadAction.targetUri),
          System.currentTimeMillis(), false, true);
      // save file path
      msg.setUploadSourcePath(UploadDetailsActivity.uploadAction.filePath);

      MessageManager.getInstance().sendMessage(cle, msg, dialogCnt);

      // Only the chat that is currently open gets the message added to its adapter, and that
      // change is posted to the app handler rather than made on the calling thread.
      if (ChatFragment.isCurrentDialog(UploadDetailsActivity.uploadAction.dialogKey)) {
        IMplusApp.mHandler.post(new Runnable() {
          @Override
          public void run() {
            ChatMessageAdapter msgAdapter = ChatFragment.getInstance().getMessageAdapter();
            if (msgAdapter != null) {
              msgAdapter.add(msg);
              msgAdapter.notifyDataSetChanged();
            }
          }

        });
      }
    }

    // The finished descriptor stays reachable after uploadAction is cleared, and the refresh is
    // posted after the clearing so that it sees the new state.
    UploadDetailsActivity.uploadFinishedAction = UploadDetailsActivity.uploadAction;
    UploadDetailsActivity.uploadAction = null;
    updateUploadData();
  }


  @Override
  public void uploadFailed() {
    if (UploadDetailsActivity.uploadAction != null)
      UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.FAILED;
    updateUploadData();
  }

  @Override
  public void uploadCanceled() {
    if (UploadDetailsActivity.uploadAction != null)
      UploadDetailsActivity.uploadAction.state = HttpFileDescriptor.UploadingStates.CANCELLED;
    updateUploadData();
  }

  /**
   * The runnable calls getUploadDescriptor when it runs, not when it is posted, and it does
   * nothing if no UploadDetailsActivity instance exists.
   */
  private void updateUploadData() {
    IMplusApp.mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (UploadDetailsActivity.getInstance() != null) {
          UploadDetailsActivity.getInstance().updateButtons(UploadDetailsActivity.getUploadDescriptor());
          UploadDetailsActivity.getInstance().updateProgressText(UploadDetailsActivity.getUploadDescriptor());
        }
      }
    });
  }
}
