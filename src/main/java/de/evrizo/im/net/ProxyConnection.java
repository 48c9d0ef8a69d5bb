package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A plain connection to host:port through an HTTP proxy tunnel (CONNECT).
 */
public class ProxyConnection extends Connection {

    public ProxyConnection(String proxyHost, int proxyPort, String host, int port) throws IOException {
        super(openTunnel(proxyHost, proxyPort, host, port));
    }

    /**
     * Connects to the proxy and asks it for a tunnel to host:port. The reply is read byte by
     * byte up to its blank line, so no byte of the tunnelled stream is consumed.
     */
    static Socket openTunnel(String proxyHost, int proxyPort, String host, int port) throws IOException {
        Socket socket = openSocket(proxyHost, proxyPort);
        try {
            String target = host + ":" + port;
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + target + " HTTP/1.0\r\nHost: " + target + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();

            InputStream in = socket.getInputStream();
            String statusLine = readLine(in);
            String[] status = statusLine.split(" ");
            if (status.length < 2 || !status[0].startsWith("HTTP/") || !status[1].equals("200")) {
                throw new IOException("Proxy refused tunnel to " + target + ": " + statusLine);
            }
            while (readLine(in).length() > 0) {
                // skip the reply headers
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Proxy closed the connection");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
