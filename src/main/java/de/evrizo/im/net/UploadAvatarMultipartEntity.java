/*
 * Wraps the output stream of a multipart upload so that each chunk written is counted and reported
 * to an HttpUploadNotification. A finished callback fires once the running total reaches the
 * entity's content length. writeTo builds a new counter on each call, so every write pass counts
 * from zero.
 */
package de.evrizo.im.net;

import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Enhancement for MultipartEntity that provides callbacks events 
 * on http progress data send 
 *
 */
public class UploadAvatarMultipartEntity extends MultipartEntity {

	/**
	 * This counter is counting uploaded bytes 
	 */
	static public class CountingOutputStream extends FilterOutputStream {

		private final HttpUploadNotification notification;
		private int transferred;
		private float length;

		public CountingOutputStream(final OutputStream out, final HttpUploadNotification listener, float contentLength) {
			super(out);
			this.notification = listener;
			this.transferred = 0;
			this.length = contentLength;
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;

			if (notification != null) {
				notification.update(transferred);
				// Fires only on exact equality, so a negative (unknown) content length never
				// triggers finished.
				if (transferred == length) {
					notification.finished();
				}
			}
		}
	}
	
	private final HttpUploadNotification listener;

	public UploadAvatarMultipartEntity(HttpUploadNotification listener) {
		this.listener = listener;
	}	
		
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		//nothing is written to a null stream
		if (outstream == null) {
			return;
		}
		// getContentLength supplies the total that the counter compares its running byte count
		// against.
		CountingOutputStream out = new CountingOutputStream(outstream, listener, getContentLength());		
		super.writeTo(out);		
	}
	
}
