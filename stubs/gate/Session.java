package gate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One client connection (plain or TLS): a reader thread that hands every command line to the Gate
 * and a writer thread that frames queued lines, sending Nop after a quiet spell. Its fields other
 * than the queue are read and written under the Gate's lock.
 */
final class Session {

    /** No frame from the client for this long closes the link; the client sends one every 150 s. */
    static final int IDLE_TIMEOUT_MS = 300000;
    /** Nop is sent after this much outbound silence. */
    static final long NOP_AFTER_MS = 120000;

    /** Queued by close() to wake the writer; compared by identity. */
    private static final String CLOSE = new String("close");

    final Gate gate;
    final Socket socket;
    final boolean tls;
    final String remote;

    String sid;
    String inst;
    boolean msgAck = true;
    boolean ignoreNonCL;
    boolean typingNotif;
    boolean avatars = true;
    String onDisconnect = "close";
    final Set<Gate.Account> accounts = new LinkedHashSet<Gate.Account>();

    private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
    private volatile boolean closed;

    Session(Gate gate, Socket socket, boolean tls) {
        this.gate = gate;
        this.socket = socket;
        this.tls = tls;
        this.remote = socket.getRemoteSocketAddress() + (tls ? " (tls)" : "");
    }

    void start() {
        Thread reader = new Thread(this::readLoop, "gate-read " + remote);
        reader.setDaemon(true);
        reader.start();
        Thread writer = new Thread(this::writeLoop, "gate-write " + remote);
        writer.setDaemon(true);
        writer.start();
    }

    /** Queues one command line for this client. */
    void send(String line) {
        if (!closed) {
            gate.logSent(this, line);
            out.add(line);
        }
    }

    /** The label used in logs and by the console: the session id, or the address before one. */
    String label() {
        return sid != null ? sid : remote;
    }

    private void readLoop() {
        try {
            socket.setSoTimeout(IDLE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (!closed) {
                String frame = Wire.readFrame(in);
                if (frame == null) break;
                if (frame.length() == 0) continue;
                for (String line : frame.split("\n")) {
                    line = line.trim();
                    if (line.length() > 0) gate.handle(this, line);
                }
            }
        } catch (SocketTimeoutException e) {
            gate.log("session " + label() + ": idle for " + IDLE_TIMEOUT_MS / 1000 + " s, closing");
        } catch (IOException e) {
            if (!closed) gate.log("session " + label() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            gate.log("session " + label() + ": " + e);
        }
        close();
    }

    private void writeLoop() {
        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (!closed) {
                String line = out.poll(NOP_AFTER_MS, TimeUnit.MILLISECONDS);
                if (line == CLOSE || closed) break;
                if (line == null) {
                    line = "Nop";
                    gate.logSent(this, line);
                }
                Wire.writeFrame(dos, line);
            }
        } catch (IOException e) {
            if (!closed) gate.log("session " + label() + ": write failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    /** Closes the socket once; the Gate then signs out every account of this session. */
    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        out.add(CLOSE);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        gate.sessionClosed(this);
    }
}
