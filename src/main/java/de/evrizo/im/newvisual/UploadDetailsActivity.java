/*
 * Shows the progress and outcome of one HTTP file upload and lets the user retry, cancel or jump
 * to the chat it belongs to. State lives in static fields. uploadAction is the current upload, and
 * uploadFinishedAction is the fallback read when no current upload is set. instance points at the
 * last created screen, so the static updateProgress can refresh its views. The uploader side
 * obtains the shared listener through getListener, which also stores the executor that Retry later
 * submits to. onResume redraws everything from the descriptor, and updateButtons maps its state to
 * the buttons that show.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.httpupload.HttpFileDescriptor;
import de.evrizo.im.net.httpupload.HttpFileListener;
import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.impluslite.R;

import java.util.concurrent.ExecutorService;

public class UploadDetailsActivity extends IMplusActivity {

	private static UploadDetailsActivity instance;
	public static HttpFileDescriptor uploadAction;
	public static HttpUploadNotification notification;

	public static HttpFileDescriptor uploadFinishedAction;
	private static ExecutorService queue;
	private static HttpFileListener listener = new HttpFileListenerImpl();

	/**
	 * Each call replaces the stored executor, so Retry uses the queue from the latest call; the
	 * same listener object is returned every time.
	 */
	public static HttpFileListener getListener(ExecutorService queue1) {
		queue = queue1;
		return listener;
	}

	public static UploadDetailsActivity getInstance() {
		return instance;
	}

	@Override
	public void onResume() {
		super.onResume();
		HttpFileDescriptor action = getUploadDescriptor();
		if (action != null) {
			// The header with the dialog owner's name and avatar is filled only when both the
			// dialog and its contact are found; the avatar is first sized to AVATAR_W_H_BIG in
			// both dimensions.
			final DialogContent dlg = DialogManager.getDialogByKey(action.dialogKey);
			if (dlg != null) {
				final String cle = dlg.getCleOwnerDialog();
				final ContactListElement cl = IMplusApp.getContactList().getElement(cle);
				final TextView textView = (TextView) findViewById(R.id.contactinfo);
				final ImageView imageView = (ImageView) findViewById(R.id.avatarimage);
				imageView.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
				imageView.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;

				if (cl != null) {
					if (textView != null) textView.setText(cl.getName());
					imageView.setImageDrawable(AvatarManager.getAvatarForContactInfo(cl));
				}
			}
			updateProgressText(action);

			updateProgressCounter(action);

			ProgressBar uploadBar = (ProgressBar) findViewById(R.id.uploadBar);
			uploadBar.setProgress(action.progress);
		}
		// Called even with no descriptor, so both action buttons get hidden.
		updateButtons(action);
	}

	public void updateProgressCounter(HttpFileDescriptor action) {
		if (action != null) {
			final TextView progressCounter = (TextView) findViewById(R.id.uploadCounter);
			// Progress is shown as the raw number plus a percent sign, for example 42 becomes 42%.
			progressCounter.setText(action.progress + "%");
		}
	}

	public void updateProgressText(HttpFileDescriptor action) {
		final TextView textView = (TextView) findViewById(R.id.uploadText);
		String text = "";
		// Each listed state adds a localized prefix and a space; a state not listed, such as
		// NOT_STARTED, leaves the prefix empty so only the file name shows. Example: FAILED with
		// fileName a.jpg gives the upload_failed text, a space, then a.jpg.
		switch (action.state) {
			case IN_PROGRESS:
				text = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.uploading) + " ";
				break;
			case CANCELLED:
				text = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.upload_canceled) + " ";
				break;
			case FAILED:
				text = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.upload_failed) + " ";
				break;
			case FINISHED:
				text = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.uploaded) + " ";
				break;
		}
		text += action.fileName;
		textView.setText(text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		HttpFileDescriptor action = getUploadDescriptor();

		String dialogKey = null;
		if (action != null) {
			dialogKey = action.dialogKey;
		}

		// A snapshot for the switch button; Retry and Cancel instead read the static uploadAction
		// at click time.
		final HttpFileDescriptor uploadDescriptor = action;

		Button but = (Button) findViewById(R.id.switch_but);
		// With no dialog key all three buttons are hidden, though their listeners are still
		// attached.
		if (dialogKey == null) {
			but.setVisibility(View.GONE);
		}
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploadDescriptor != null) {
					Intent intent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
					intent.putExtra("open_tab", "chat");
					intent.putExtra("DIALOG_ID", uploadDescriptor.dialogKey);
					// Needed because the activity is started from the application context rather
					// than from an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					IMplusApp.getInstance().startActivity(intent);
				}
				finish();
			}
		});

		but = (Button) findViewById(R.id.retry_but);
		if (dialogKey == null) {
			but.setVisibility(View.GONE);
		}
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploadAction != null) {
					// Submits a fresh uploader for the same descriptor to the executor stored by
					// getListener, reusing the shared listener.
					queue.execute(new HttpFileUploader(queue, uploadAction, getListener(queue), 0));
				}
			}
		});

		but = (Button) findViewById(R.id.cancel_but);
		if (dialogKey == null) {
			but.setVisibility(View.GONE);
		}
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploadAction != null) {
					// An upload that is still running or not started is only flagged through the
					// static wasCancelled field, and the screen stays open. A failed one is marked
					// CANCELLED, redrawn and closed. Other states ignore the click.
					if ((uploadAction.state == (HttpFileDescriptor.UploadingStates.IN_PROGRESS)) ||
							(uploadAction.state == (HttpFileDescriptor.UploadingStates.NOT_STARTED))) {
						HttpFileUploader.wasCancelled = true;
						Toast.makeText(UploadDetailsActivity.this, "Cancelling", Toast.LENGTH_LONG).show();
					} else if (uploadAction.state == (HttpFileDescriptor.UploadingStates.FAILED)) {
						uploadAction.state = HttpFileDescriptor.UploadingStates.CANCELLED;
						if (getInstance() != null) {
							updateButtons(getUploadDescriptor());
							updateProgressText(getUploadDescriptor());
						}
						finish();
					}
				}
			}
		});
		// Published only after the views are wired; from then on updateProgress and the cancel
		// handler refresh this screen.
		instance = this;
	}

	public void updateButtons(HttpFileDescriptor action) {

		Button retryButton = (Button) findViewById(R.id.retry_but);
		Button cancelButton = (Button) findViewById(R.id.cancel_but);

		if (action == null) {
			retryButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		} else {
			// FAILED shows Retry and Cancel, FINISHED and CANCELLED hide both, and any other
			// state, such as IN_PROGRESS, leaves only Cancel.
			if (action.state == (HttpFileDescriptor.UploadingStates.FAILED)) {
				retryButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			} else if ((action.state == (HttpFileDescriptor.UploadingStates.FINISHED)) ||
					(action.state == (HttpFileDescriptor.UploadingStates.CANCELLED))) {
				retryButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			} else {
				retryButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public static HttpFileDescriptor getUploadDescriptor() {
		// The running upload wins; the finished one is returned only while uploadAction is null.
		HttpFileDescriptor action = (uploadAction != null) ? uploadAction : uploadFinishedAction;
		return action;
	}

	@Override
	public void onStart() {
		super.onStart();
		Informer.cancel(4370);
	}

	public static void setUploadAction(HttpFileDescriptor uploadAction2) {
		uploadAction = uploadAction2;
	}

	public static void updateProgress(int progress) {
		// The value is stored at once on the calling thread, while the view refresh is posted to
		// IMplusApp.mHandler. The Runnable rereads uploadAction when it runs, so it shows whatever
		// progress is current then.
		uploadAction.progress = progress;
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					ProgressBar uploadBar = (ProgressBar) instance.findViewById(R.id.uploadBar);
					if (uploadBar != null && uploadAction != null) {
						uploadBar.setProgress(uploadAction.progress);
					}
					instance.updateProgressCounter(uploadAction);
				}
			}
		});
	}

	/**
	 * Only the avatar id is handled: it opens contact info for the owner of the upload's dialog,
	 * passing the contact lookup result as it is.
	 */
	public void clickHandler(View v) {
		int id = v.getId();
		if (id == R.id.avatarimage) {
			HttpFileDescriptor action = getUploadDescriptor();
			if (action != null) {
				final DialogContent dlg = DialogManager.getDialogByKey(action.dialogKey);
				if (dlg != null) {
					String cle = dlg.getCleOwnerDialog();
					ContactListElement cl = IMplusApp.getContactList().getElement(cle);
					showContactInfo(this, cl);
				}
			}
		}
	}

}
