package de.evrizo.im.net;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS connection over the platform's default SSLSocketFactory, so the default trust store
 * decides which certificates are accepted.
 */
public class SSLConnection extends Connection {

    public SSLConnection(String host, int port) throws IOException {
        super(startTls(openSocket(host, port), host, port));
    }

    /**
     * Layers TLS over an open socket (direct or through a proxy tunnel) and completes the
     * handshake.
     */
    static Socket startTls(Socket socket, String host, int port) throws IOException {
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
            sslSocket.startHandshake();
            return sslSocket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
