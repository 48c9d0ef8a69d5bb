package de.evrizo.im.net;

import java.io.IOException;

/**
 * A TLS connection to host:port through an HTTP proxy tunnel (CONNECT).
 */
public class SSLProxyConnection extends Connection {

    public SSLProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {
        super(SSLConnection.startTls(ProxyConnection.openTunnel(proxyHost, proxyPort, host, port), host, port));
    }
}
