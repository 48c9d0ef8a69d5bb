/*
 * Wraps a multipart HTTP entity so that every byte written while sending it is counted and
 * reported to an upload notification. The static HttpFileUploader.wasCancelled flag is checked
 * before each write and after the whole entity is written, so a cancellation aborts the send with
 * an IOException.
 */
package de.evrizo.im.net;

import de.evrizo.im.net.httpupload.HttpFileUploader;
import de.evrizo.im.newvisual.HttpUploadNotification;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {
    private final HttpUploadNotification mNotification;
    
    public CustomMultiPartEntity(final HttpUploadNotification mNotification) {
        this.mNotification = mNotification;
    }
    
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, mNotification));
        // Checked again after the write, so a cancellation that arrives after the last chunk still
        // fails the request.
        if (HttpFileUploader.wasCancelled)
            throw new IOException("wasCancelled");
    }

    /**
     * Only the two write overloads are overridden. FilterOutputStream routes write(byte[]) through
     * write(byte[], int, int), so every byte is counted. The notification must be non-null because
     * update is called on each write.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private final HttpUploadNotification mNotification;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final HttpUploadNotification notification) {
            super(out);
            mNotification = notification;
            this.transferred = 0;
        }

        public void write(byte[] b, int off, int len) throws IOException {
            if (HttpFileUploader.wasCancelled)
                throw new IOException("wasCancelled");
            
            out.write(b, off, len);
            this.transferred += len;
            // Reports the cumulative byte count, not the chunk size. The cast to int wraps for
            // totals above Integer.MAX_VALUE bytes.
            mNotification.update((int) transferred);
        }

        public void write(int b) throws IOException {
            if (HttpFileUploader.wasCancelled)
                throw new IOException("wasCancelled");
            
            out.write(b);
            this.transferred++;
            mNotification.update((int) transferred);
        }
    }
}
