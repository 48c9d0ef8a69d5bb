package de.evrizo.im.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a multipart MIME body (multipart/mixed, as the gate's get_avatar answers) part by part.
 * The boundary is taken from the body itself: the first line that starts with "--" opens the
 * first part. Each part is "--boundary", header lines, an empty line, then the data, which ends
 * after Content-Length bytes or, without that header, before the next boundary line. The body ends
 * with "--boundary--" or at the end of the stream.
 * <p>
 * Use: while (nextPart()) { getPartHeader(); getPartDataAsBytes(); }. A part whose data is not
 * read is skipped by the next nextPart().
 */
public class SimpleMimeReader {

	private final PushbackInputStream in;
	/** "--" + boundary, as bytes; null until the first boundary line is read. */
	private byte[] delimiter;
	private String partHeader;
	private boolean partDataRead = true;
	private boolean finished = false;

	public SimpleMimeReader(InputStream stream) {
		// room to push back "\r\n" + the delimiter when data without Content-Length ends at it
		this.in = new PushbackInputStream(stream, 1024);
	}

	/**
	 * Moves to the next part and reads its header.
	 * 
	 * @return false when the body has no more parts
	 */
	public boolean nextPart() throws IOException {
		if (finished) {
			return false;
		}
		if (delimiter == null) {
			String line;
			do {
				line = readLine();
				if (line == null) {
					finished = true;
					return false;
				}
			} while (!line.startsWith("--"));
			delimiter = rtrim(line).getBytes("ISO-8859-1");
		} else {
			if (!partDataRead) {
				int length = getContentLength();
				if (length >= 0) {
					skipFully(length);
				}
				partDataRead = true;
			}
			// the rest of the data line, then up to the next boundary line
			while (true) {
				String line = readLine();
				if (line == null) {
					finished = true;
					return false;
				}
				String trimmed = rtrim(line);
				String boundaryLine = new String(delimiter, "ISO-8859-1");
				if (trimmed.equals(boundaryLine + "--")) {
					finished = true;
					return false;
				}
				if (trimmed.equals(boundaryLine)) {
					break;
				}
			}
		}
		StringBuilder header = new StringBuilder();
		String line;
		while ((line = readLine()) != null && line.length() > 0) {
			if (header.length() > 0) {
				header.append("\r\n");
			}
			header.append(line);
		}
		if (line == null && header.length() == 0) {
			finished = true;
			return false;
		}
		partHeader = header.toString();
		partDataRead = false;
		return true;
	}

	/**
	 * @return the header lines of the current part, separated by "\r\n"
	 */
	public String getPartHeader() {
		return partHeader;
	}

	/**
	 * Reads the data of the current part: Content-Length bytes if the header gives the length,
	 * else everything up to the next boundary line.
	 */
	public byte[] getPartDataAsBytes() throws IOException {
		if (partDataRead) {
			return new byte[0];
		}
		partDataRead = true;
		int length = getContentLength();
		if (length >= 0) {
			byte[] data = new byte[length];
			int off = 0;
			while (off < length) {
				int n = in.read(data, off, length - off);
				if (n < 0) {
					throw new EOFException("MIME part ends after " + off + " of " + length + " bytes");
				}
				off += n;
			}
			return data;
		}
		// no length: the data ends with the line break in front of the next boundary line
		byte[] end = new byte[delimiter.length + 2];
		end[0] = '\r';
		end[1] = '\n';
		System.arraycopy(delimiter, 0, end, 2, delimiter.length);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// the last end.length bytes read, as a ring
		byte[] window = new byte[end.length];
		int count = 0;
		int b;
		while ((b = in.read()) >= 0) {
			data.write(b);
			window[count % window.length] = (byte) b;
			count++;
			if (count >= window.length && windowEquals(window, count, end)) {
				byte[] all = data.toByteArray();
				// give the boundary line back to nextPart, without the line break before it
				in.unread(delimiter);
				byte[] result = new byte[all.length - end.length];
				System.arraycopy(all, 0, result, 0, result.length);
				return result;
			}
		}
		return data.toByteArray();
	}

	/**
	 * @return the value of the named header line (name compared ignoring case), trimmed; null if
	 *         the header has no such line
	 */
	public static String getHeaderValue(String header, String name) {
		if (header == null || name == null) {
			return null;
		}
		for (String line : header.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private int getContentLength() {
		String value = getHeaderValue(partHeader, "Content-Length");
		if (value == null) {
			return -1;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Reads one line as ISO-8859-1 without its "\n" or "\r\n"; null at the end of the stream.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		boolean any = false;
		while ((b = in.read()) >= 0) {
			any = true;
			if (b == '\n') {
				break;
			}
			line.write(b);
		}
		if (!any) {
			return null;
		}
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		if (len > 0 && bytes[len - 1] == '\r') {
			len--;
		}
		return new String(bytes, 0, len, "ISO-8859-1");
	}

	private void skipFully(int count) throws IOException {
		int left = count;
		while (left > 0) {
			if (in.read() < 0) {
				return;
			}
			left--;
		}
	}

	/**
	 * @return true if the ring, whose oldest byte is at count % length, holds exactly end
	 */
	private static boolean windowEquals(byte[] window, int count, byte[] end) {
		int start = count % window.length;
		for (int i = 0; i < end.length; i++) {
			if (window[(start + i) % window.length] != end[i]) {
				return false;
			}
		}
		return true;
	}

	private static String rtrim(String s) {
		int len = s.length();
		while (len > 0 && (s.charAt(len - 1) == ' ' || s.charAt(len - 1) == '\t')) {
			len--;
		}
		return s.substring(0, len);
	}
}
