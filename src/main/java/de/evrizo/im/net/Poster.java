/*
 * Maintains one TCP connection to the gate on its own "Poster" thread. The thread chooses a host,
 * connects over plain, SSL or proxied sockets, and on a reconnect re-sends the ID command. It then
 * reads framed responses and passes them to the listener until the connection fails, after which
 * it reconnects with growing delays. Outgoing text goes through PosterQueue, whose thread calls
 * doSend, so writes and reads happen on separate threads. Both directions use one frame layout:
 * byte 0xfc, a type byte (1 = UTF-8 text, 2 = compressed), a 4-byte length, then the payload.
 * stopPoster ends both threads.
 */
package de.evrizo.im.net;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.zip.DataFormatException;

import org.apache.commons.lang.StringUtils;

public class Poster implements Runnable {
	private Thread thread;
	private String sessionID = "";
	/**
	 * Volatile because stopPoster sets it from another thread while run and the read loop poll it.
	 */
	private volatile boolean aborting = false;
	private PosterListener listener = null;
	private ConnectionInterface conn = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	/**
	 * Set after the first successful connection, so backOnline re-authenticates only on later
	 * reconnects.
	 */
	private boolean wasconnected = false;
	/**
	 * Read by the PosterQueue thread to decide whether to send or wait.
	 */
	public volatile boolean connected = false;
	/**
	 * Cleared after a SecurityException; run then exits and doSend stops writing.
	 */
	public boolean allowed = true;
	private PosterQueue sendQueue =null;
	private String baseUrl;
	/**
	 * Static, so the count carries across Poster instances; each successfully read frame resets it
	 * to 0.
	 */
	private static int attempts = 0;
	/**
	 * Static, so SSL port alternation continues across instances.
	 */
	private static int lastSSLConnectPort = 443;

	public Poster(PosterListener listener) {
		this.listener = listener;
	}
	public Poster(PosterListener listener, String baseUrl) {
		this.listener = listener;
		this.baseUrl=baseUrl;
	}

	/**
	 * The queue thread starts first; requests passed to sendRequest before this call are dropped
	 * because sendQueue is still null.
	 */
	public void posterStart(){
		sendQueue = new PosterQueue(this);
		sendQueue.startThread();
		thread = new Thread(this, "Poster");
		thread.start();
	}
	
	public void setSessionID(String id) {
		this.sessionID = id;
		listener.sidReceived();
	}

	public String getSessionID() {
		return sessionID;
	}

	public synchronized boolean isSessionEstablished() {
		return sessionID != null && !sessionID.equals("");
	}

	public String getBaseUrl(){
		return baseUrl;
	}
	public void sendRequest(String s) {
		if (sendQueue!=null)
			sendQueue.sendRequest(new Request(RequestType.STANDARD, s));
	}

	public void sendCompressedRequest(String s) {
		if (sendQueue!=null)
			sendQueue.sendRequest(new Request(RequestType.COMPRESSED, s));
	}
	
	private void writeRequest(Request request, DataOutputStream dataOutputStream) throws IOException {

		if (dataOutputStream == null) {
			throw new IOException("Can't send request: " + request);
		}

		// Log command
		String cmd = request.getText();
		// hide password
		if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Login ")) {
			// Only the logged copy is masked; the full text is still sent below. Example: "Login
			// lgn(u) pwd(p) x" logs as "Login lgn(u)  x".
			int i = cmd.indexOf("pwd(");
			cmd = cmd.substring(0, i) + cmd.substring(cmd.indexOf(") ", i) + 1);
			// extOpts of a Login carries session tokens (Yahoo crumb, Y, T, B), so it is left out
			if (cmd.indexOf(" extOpts(") >= 0) cmd = cmd.substring(0, cmd.indexOf(" extOpts("));
		}
		if (!IMplusApp.loggingWithPrivateDataEnabled && cmd.startsWith("Msg ")) {
			int i = cmd.indexOf("text(");
			// Cuts from "text(" up to the space before " lgn(", so "Msg to(a) text(hi) lgn(b)"
			// logs as "Msg to(a)  lgn(b)".
			cmd = cmd.substring(0, i) + cmd.substring(cmd.indexOf(") lgn(", i) + 1);
		}
		Logger.d((request.getType() == RequestType.COMPRESSED ? "*Send ZIP cmd: " : "*Send cmd: ") + cmd);

		try {
			if (request.getType() == RequestType.STANDARD) {	
					dataOutputStream.writeByte(0xfc);
					dataOutputStream.writeByte(1);
					byte[] cmdToSend = request.getText().getBytes("UTF-8");
					dataOutputStream.writeInt(cmdToSend.length);
					dataOutputStream.write(cmdToSend);

			} else if (request.getType() == RequestType.COMPRESSED) {
					dataOutputStream.writeByte(0xfc);
					dataOutputStream.writeByte(2);
					byte[] cmdToSend = Compressor.compress(request.getText());
					dataOutputStream.writeInt(cmdToSend.length);
					dataOutputStream.write(cmdToSend);
			} else {
				throw new IOException("unknown type: " + request.getType());
			}
			
			dataOutputStream.flush();

		} catch (IOException ioe) {
			Logger.d("can't writeRequest: " + ioe.toString());
			// The stream is closed before rethrowing; doSend passes the error to PosterQueue,
			// which then aborts the poster.
			dataOutputStream.close();
			throw ioe;
		}
	}

	public static int getGateConnectPort(){
		return 30000; 
	}
	/**
	 * Tries to establish a connection to the Gate.
	 * 
	 * @return true if established connection or false otherwise
	 */
	private boolean tryToConnect() {
		boolean connected = false;

		// Only one attempt is made per call; run provides the retries and backoff.
		int attemptsCounter = 1;

		while (attemptsCounter > 0 && !connected) {
			try {
				// Drops any ":port" suffix, since the port is chosen separately below.
				if (baseUrl.indexOf(':') > 0) {
					baseUrl = baseUrl.substring(0, baseUrl.indexOf(':'));
				}

				boolean useSSL = SettingsManager.connectWithSSL();
				boolean useProxy = SettingsManager.connectWithProxy();
				int port = getGateConnectPort();

				if (useSSL) {
					// alternate the SSL port between 443 and 30000 on each attempt
					port = lastSSLConnectPort;
					// Example: the first SSL try uses 443 and stores 30000, the next uses 30000
					// and stores 443.
					lastSSLConnectPort = port != 443 ? 443 : 30000;

				} else if (URLProvider.isCustomGateEnabled()) {
					// The custom gate port applies only to non-SSL connections.
					port = SettingsManager.getIntProperty("customgateport", port);
				}
				
				Logger.d("tryToConnect(host:port) " + baseUrl + ":" + port + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

				if (useSSL) {
					if (useProxy) {
						String urlProxy = SettingsManager.getProxyUrl();
						int portProxy = SettingsManager.getProxyPort();
						
						Logger.d("SSL Proxy: " + urlProxy + ":" + portProxy);
						
						conn = new SSLProxyConnection(urlProxy, portProxy, baseUrl, port);
					} else {
						conn = new SSLConnection(baseUrl, port);
					}
				} else {
					if (useProxy) {
						String urlProxy = SettingsManager.getProxyUrl();
						int portProxy = SettingsManager.getProxyPort();
						
						Logger.d("Proxy: " + urlProxy + ":" + portProxy);
						
						conn = new ProxyConnection(urlProxy, portProxy, baseUrl, port);
					} else {
						conn = new Connection(baseUrl, port);
					}
				}

				in = new DataInputStream(conn.getInputStream());
				out = new DataOutputStream(conn.getOutputStream());

				connected = true;
				SettingsManager.setLastGateConnected(baseUrl, port);
				Logger.d("socket connected: " + baseUrl + ":" + port + "; useSSL=" + useSSL + "; useProxy=" + useProxy);

				connected = true;
			} catch (SecurityException ex) {
				Logger.d("tryToConnect :: Err-81. " + ex);
				allowed = false;
				attemptsCounter = 0;
			} catch (Exception ex) {
				attemptsCounter--;
				// closeConnection runs on its own thread; the 3-second sleep follows it before the
				// method returns.
				closeConnection();
				try {
					Thread.sleep(3000);
				} catch (Exception ignored) {
				}

				Logger.d("tryToConnect Attempt failed. next attempt..." + attemptsCounter + "\n Err-825. " + ex.toString());
			}
			Thread.yield();
		}

		return connected;
	}

	/**
	 * Tries to login with previous settings to Gate after connection been
	 * established
	 */
	private void backOnline() throws IOException {
		// Sends the ID command, checks the license and reads one reply synchronously, before
		// PosterQueue is woken and the read loop starts.
		if (wasconnected) {
			Logger.w("backOnline: logging in to gate");
			try {
				// send auth command first

				writeRequest(IMplusApp.getTransport().generateIDGateCmd(), out);
				LicenseManager.checkLicenseIfNeeded();
				readCommand();
			} catch (Exception ex) {
				Logger.w("Login Err-6: " + ex.toString());
				// Any failure becomes a bare IOException, which run only logs before continuing as
				// connected.
				throw new IOException();
			}
		}

	}

	/**
	 * Reads commands directly from gate via input stream and give them to
	 * listener
	 * 
	 * @throws IOException
	 */

	private void readCommand() throws IOException {
		int first = in.read();
		// Skips bytes until the 0xfc frame marker; -1 means the peer closed the stream.
		while (first != 0xfc && first != -1)
			first = in.read();
		if (first == -1) {
			Logger.i("readCommand - TCP/IP connection is closed (1)");
			throw new IOException("readCommand - TCP/IP connection is closed");
		}

		byte type = in.readByte();
		if (type <= 0) {
			Logger.i("readCommand - type is less zero");
			throw new IOException("readCommand - wrong type, " + type);
		}

		int size = in.readInt();
		if (size <= 0) {
			Logger.i("readCommand - lenght of response string from gate is less zero");
			throw new IOException("readCommand - wrong size of string, " + size);
		}

		// The whole payload is read even for types other than 1 or 2, which are then dropped, so
		// the stream stays aligned on frame boundaries.
		byte[] buffer = readFrame(size);
		String s = null;
		if (type == 1) {
			try {
				s = new String(buffer, "UTF-8");
				listener.receiveResponse(s);
			} catch (OutOfMemoryError ex) {
				// specially catch out of memory error
				String memErrorMessage = "Can't create string from buffer, expected size: " + size + ", actual buffer size: " + buffer.length;
				throw new OutOfMemoryError(memErrorMessage);
			}
			
		} else if (type == 2) {
			try {
				s = Compressor.decompress(buffer);
				listener.receiveResponse(s);
			} catch (DataFormatException e) {
				Logger.i("readCommand - wrong format");
				throw new IOException("readCommand - wrong format, " + size);
			} catch (OutOfMemoryError ex) {
				// specially catch out of memory error
				String memErrorMessage = "Can't create decompressed string from buffer, expected size: " + size
						+ ", actual buffer size: " + buffer.length;
				throw new OutOfMemoryError(memErrorMessage);
			}
		}
	}

	/**
	 * Reads exactly size bytes from the input stream, growing the buffer as data arrives
	 */
	private byte[] readFrame(int size) throws IOException {
		// Example: size 20000 uses an 8192-byte chunk and reads at most 8192, 8192 and 3616 bytes,
		// with more reads if the socket returns less each time.
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream frame = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read == -1) {
				throw new EOFException();
			}
			frame.write(chunk, 0, read);
			remaining -= read;
		}
		return frame.toByteArray();
	}

	/**
	 * Main thread loop
	 */
	@Override
	public void run() {
		Logger.d("Starting Poster Thread...; poster hash: " + this.hashCode());

		// In push mode the last gate connected is tried first; otherwise, or if none is stored,
		// URLProvider supplies the address.
		if (StringUtils.isEmpty(baseUrl) && SettingsManager.isPushEnabled()){
			baseUrl = SettingsManager.getLastGateConnected();
			if (StringUtils.isNotEmpty(baseUrl)) 
				Logger.i("Push mode. Connect to last used gate ", baseUrl);
		}
		
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = URLProvider.getConnectAddress();
		} 
		
		while (!aborting) {
			// Test if connectivity (WLAN, Internet) is available
			if (!IMplusApp.getTransport().isConnectivityAvailable()) {
				// no internet
				listener.gateConnectionFailed((byte) 22);
				break;
			}

			// Stop trying after 100 attempts to connect to the gate.
			if (attempts == 100) {
				listener.gateConnectionFailed((byte) 23);
				break;
			}
			attempts++;
			Logger.d("Attempt N: " + attempts);
			connected = tryToConnect();

			if (!allowed) {
				break;
			}
			if ((attempts < 100 || connected) && !aborting) {

				if (attempts > 1) {
					// No delay before the first attempt; later ones back off as sleep describes.
					sleep(attempts);
				}

				if (!connected) {
					if (!aborting) {
						Logger.w("Try other URL");
						// A failed attempt switches to whatever address URLProvider returns next.
						baseUrl = URLProvider.getConnectAddress();
					}
					Logger.d("Back to \"Connecting\"...");
				} else if (!aborting) {
					// successfully connected, proceed to "Connected" step
					try {
						backOnline();
					} catch (Exception e) {
						Logger.w("Connecting Err-10: " + e.toString());
					}
					Logger.d("Trying to wake up PosterQueue");
					// Lets PosterQueue flush requests that queued up while disconnected.
					sendQueue.wakeUpPosterQueue();
					wasconnected = true;
					listener.gateConnected();
					while (!aborting) {
						try {
							readCommand();
							attempts = 0;
						} catch (InterruptedIOException e) {
							// read timed out, keep reading
						} catch (Exception ex) {
							if (!aborting) {
								Logger.w("readCommand Err-20: " + ex.toString());
								// After reporting failure and closing the socket, the outer loop
								// tries to reconnect unless aborting.
								listener.gateConnectionFailed((byte) 22);
								try {
									conn.close();
								} catch (Exception ignored) {
								}
								break;
							}
						}
					}
					Thread.yield();
				}
			}
		}
		Logger.d("Ending... aborting = " + aborting + "; poster hash: " + this.hashCode());
	}

	private void sleep(int attemptNumber) {
		// wait longer with every attempt
		long w = 0L;

		// Delays: attempt 2 waits 5 s, 3 waits 10 s, 4 waits 15 s, 5 waits 20 s, and later
		// attempts 30 s. An interrupt from stopPoster ends the wait early.
		if (attemptNumber == 2) {
			w = 5000L;
		} else if (attemptNumber == 3) {
			w = 10000L;
		} else if (attemptNumber == 4) {
			w = 15000L;
		} else if (attemptNumber == 5) {
			w = 20000L;
		} else if (attemptNumber > 5) {
			w = 30000L;
		}

		try {
			Logger.d("Sleep " + w + "ms");
			Thread.sleep(w);
		} catch (InterruptedException ex) {
		}
	}

	void doSend(Request request)throws Exception{
		if (!allowed) {
			Logger.w("SecurityError! connection is not allowed");
			return;
		}
		try {
			writeRequest(request, out);

		} catch (Exception ex) {
			Logger.w("doSend Err-21. " + ex
					+ ("Nop back(true)".equals(request.getText())? "ping": ""));
			// Rethrown so the PosterQueue thread aborts the poster and notifies the listener.
			throw ex;
		}
	}

	/**
	 *  Closes the connection in a separate thread
	 * */
	public void closeConnection() {
		// Closing happens asynchronously, so the streams and socket may still be open when this
		// method returns.
		Thread t = new Thread("closeConnection"){
			@Override
			public void run() {
				connected = false;

				if (out != null) {
					try {
						out.close();
					} catch (Exception ignore) {} finally {
						out = null;
					}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {	} finally {
						in = null;
					}
				}

				if (conn != null) {
					try {
						conn.close();
					} catch (Exception ignore) {	} finally {
						conn = null;
					}
				}
				Logger.d("Connection closed");
			}
		};
		t.start();
	}
	/**
	 *  Stop Poster thread, stop gate connection ans close it
	 *  @param closeOutputMessageBuffer - wait up to 10 sec until queued requests are sent, otherwise stop at once
	 * */
	public void stopPoster(boolean closeOutputMessageBuffer) {
		//If closeOutputMessageBuffer == true and the queue is not empty we wait <= 10sec
		if (connected && !sendQueue.isEmpty() && closeOutputMessageBuffer) {
			// Waits only while connected with queued requests, checking once a second for at most
			// 10 seconds.
			int counter = 0;
			while (counter < 10) {
				try {
					Logger.d("Wait sendQueue send all messages");
					Thread.sleep(1000);
					if (sendQueue.isEmpty()) {
						break;
					} else {
						counter++;
					}
				} catch (InterruptedException ex) {
					break;
				}

			}

		}
		aborting = true;
		if (sendQueue!=null){
			sendQueue.stop();
		}

		if (thread != null)	{
			// The interrupt ends a backoff sleep early.
			thread.interrupt();
		}

		closeConnection();
		Logger.d("Poster stoped");

	}

	/** stop poster without waiting */
	public void abort() {
		stopPoster(false);
	}

	/** 
	 * abort and notify about failure.
	 * Called from other threads e.g. failure of sending from PosterQueue
	 * */
	public void abortAndNotify() {
		stopPoster(false);
		// Reports code 22 after stopping, which is the same code used for lost connectivity and
		// read failures.
		listener.gateConnectionFailed((byte) 22);
	}

}
