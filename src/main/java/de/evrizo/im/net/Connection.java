/*
 * Wraps one TCP socket as a ConnectionInterface. openSocket connects within 15 s and sets a 60 s
 * read timeout; the stream getters and close pass straight to that socket.
 */
package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain TCP connection. The read timeout surfaces as an InterruptedIOException, on which the
 * Poster keeps reading.
 */
public class Connection implements ConnectionInterface {

    static final int CONNECT_TIMEOUT = 15000;

    static final int READ_TIMEOUT = 60000;

    private final Socket socket;

    public Connection(String host, int port) throws IOException {
        this(openSocket(host, port));
    }

    /**
     * Takes a socket that is already set up, so a subclass can supply its own.
     */
    protected Connection(Socket socket) {
        this.socket = socket;
    }

    static Socket openSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // With this timeout, a read on a silent peer waits at most 60 s instead of blocking
            // indefinitely.
            socket.setSoTimeout(READ_TIMEOUT);
        } catch (IOException e) {
            // A failed connect closes the socket before rethrowing, so no half-open socket is left
            // and the caller sees the original IOException.
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
