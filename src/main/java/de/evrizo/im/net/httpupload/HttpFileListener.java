package de.evrizo.im.net.httpupload;

import de.evrizo.im.newvisual.HttpUploadNotification;

/**
 * Told by an uploader (HttpFileUploader, AvatarUploader) how its upload goes.
 */
public interface HttpFileListener {

	/**
	 * @return the status bar notification that shows the upload's progress
	 */
	HttpUploadNotification uploadStarted(HttpFileDescriptor uploadDesc);

	/**
	 * @param uri the address of the uploaded file as the upload host answered it
	 */
	void uploadSucceed(String uri);

	void uploadFailed();

	void uploadCanceled();
}
