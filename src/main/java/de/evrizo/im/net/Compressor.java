/*
 * Converts strings to compressed bytes and back. It offers raw zlib deflate at best-speed level
 * with UTF-8 encoding, a GZIP variant, and zlib inflate back to a UTF-8 string. Empty or null
 * input to either compressor is rejected with InvalidParameterException.
 */
package de.evrizo.im.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class Compressor {

    public static byte[] compress(String str) throws IOException {
        if (str == null || str.length() == 0) {
            throw new InvalidParameterException();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_SPEED);
        deflater.setInput(str.getBytes("UTF-8"));
        deflater.finish();
        byte[] buffer = new byte[512];
        // Because finish() was called, deflate keeps producing output in 512-byte chunks until the
        // whole stream, including its trailer, is written.
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buffer);
            out.write(buffer, 0, byteCount);
        }
        // Releases the Deflater's native memory, which is not freed until end() or finalization.
        deflater.end();
        out.close();
        return out.toByteArray();
    }
 
    public static byte[] compressGZIP(String str) throws IOException {
        if (str == null || str.length() == 0) {
            throw new InvalidParameterException();
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
        // Unlike compress, this uses the platform default charset, so non-ASCII text may not
        // encode as UTF-8.
        gzip.write(str.getBytes());
        gzip.close();
        byte[] compressed = outputStream.toByteArray();
        outputStream.close();
        return compressed;
    }

    /**
     * Expects the zlib format that compress produces, not the GZIP output of compressGZIP. The
     * buffer starts at twice the input size as a growth guess.
     */
    public static String decompress(byte[] bytes) throws IOException, DataFormatException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(bytes);
        byte[] buffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 2);
        // Decompress the bytes
        while (!decompresser.finished()) {
            int count = decompresser.inflate(buffer);
            // Zero output while the inflater wants more input means the stream is truncated; zero
            // output while it wants a dictionary means a preset dictionary is required, which this
            // method does not supply. Throwing here prevents an endless loop. An empty array fails
            // this way at once.
            if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                decompresser.end();
                throw new DataFormatException();
            }
            out.write(buffer, 0, count);
        }
        decompresser.end();
        out.close();
        return out.toString("UTF-8");
    }
}
