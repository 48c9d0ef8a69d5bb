package de.evrizo.im.net.httpupload;

import android.graphics.Bitmap;

/**
 * One file or avatar upload: what is sent, where it stands and where it ended up. The fields are
 * filled by the code that starts the upload (ChatFragment, AvatarManager) and updated by the
 * uploader and its listener; UploadDetailsActivity shows them.
 */
public class HttpFileDescriptor {

	public enum UploadingStates {
		NOT_STARTED,
		IN_PROGRESS,
		FINISHED,
		FAILED,
		CANCELLED
	}

	/** Path of the file to send; the uploader replaces it with the converted copy. */
	public String filePath;
	/** Name shown to the user and sent with the file. */
	public String fileName;
	/** Size in bytes of the file at filePath. */
	public long fileSize;
	/** Image size setting (SettingsManager.getResizeImages) to convert a picture to; 0 sends it as it is. */
	public int convertion;
	/** Key of the dialog the file goes to; null for an avatar. */
	public String dialogKey;
	/** Avatar picture to send instead of the file at filePath; null to read the file. */
	public Bitmap bitmap;
	/** Progress in percent. */
	public int progress;
	/** Address of the uploaded file, as the upload host answered. */
	public String targetUri;
	/** Set by the upload thread and by the cancel button on the main thread. */
	public volatile UploadingStates state = UploadingStates.NOT_STARTED;
}
