package de.evrizo.im.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open stream connection to a host: the gate socket of Poster or a relay socket of
 * ProxySocketHelper.
 */
public interface ConnectionInterface {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void close() throws IOException;
}
