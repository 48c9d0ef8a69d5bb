/*
 * Relays Base64-encoded traffic between the transport layer and raw TCP proxy sockets, keeping one
 * ProxyConnection per id in mPull. makeRequest decodes a request and writes its bytes to the
 * socket for that id, creating and connecting a socket first if none is stored. Each connection's
 * own read thread encodes whatever it reads and passes it back through TransportManager.sendProxy
 * with the same transport, login, proxy address and id. disconnect closes a connection and forgets
 * it.
 */
package de.evrizo.im.net.authhelpers;

import android.util.Base64;

import de.evrizo.im.net.Connection;
import de.evrizo.im.net.ConnectionInterface;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;

public class ProxySocketHelper {

    /**
     * Connections by id. An entry stays here until disconnect, even after its socket failed to
     * connect or the peer closed it; in that state sendData only logs.
     */
    private Hashtable<String, ProxyConnection> mPull = new Hashtable<String, ProxyConnection>();
    private TransportManager mTransportManager;

    public ProxySocketHelper(TransportManager tM) {
        mTransportManager = tM;
    }

    /**
     * The first request for an id connects on the caller's thread. That call blocks for the
     * connect and, if the connect fails, for a further 3 s sleep before the request is handed to
     * sendData.
     */
    public void makeRequest(char tr, String login, String proxyIp, String proxyPort, String id, String request) {
        ProxyConnection socket = mPull.get(id);

        if (socket != null) {
            socket.sendData(request);
        } else {
            socket = new ProxyConnection(tr, login, proxyIp, proxyPort, id);
            mPull.put(id, socket);
            socket.sendData(request);
        }
    }

    public void disconnect(String id) {
        ProxyConnection socket = mPull.get(id);
        if (socket != null) {
            socket.closeConnection();
        }
        // Removes the id whether or not a connection was found, so an unknown id does nothing.
        mPull.remove(id);
    }

    /**
     * One proxy socket with its own read thread, started in the constructor. The connected flag is
     * shared by the calling thread, the read thread and the thread that closeConnection starts.
     */
    class ProxyConnection implements Runnable {

        private boolean connected;
        private Thread thread;
        private char mTr;
        private String mLogin, mPproxyIp, mProxyPort, mId;

        private ConnectionInterface conn = null;
        private DataInputStream in = null;
        private DataOutputStream out = null;

        public ProxyConnection(char tr, String login, String proxyIp, String proxyPort, String id) {

            mTr = tr;
            mLogin = login;
            mPproxyIp = proxyIp;
            mProxyPort = proxyPort;
            mId = id;

            // connected is always false on a new object, so this branch always runs. The read
            // thread starts even when the connect failed, and its loop then ends at once.
            if (!connected) {
                connected = connectToServer(proxyIp, proxyPort);
                thread = new Thread(this, "Read Thread");
                thread.start();
            }
        }

        private boolean connectToServer(String host, String port) {

            // Makes a single attempt: a failure drops the count to 0 and ends the loop after the
            // sleep. A non-numeric port throws NumberFormatException, which is caught and handled
            // like an I/O failure.
            int attemps = 1;
            boolean connected = false;

            while (attemps > 0 && !connected) {
                try {

                    conn = new Connection(host, Integer.parseInt(port));
                    in = new DataInputStream(conn.getInputStream());
                    out = new DataOutputStream(conn.getOutputStream());
                    connected = true;

                    Logger.d("Proxy socket connected: " + host + ":" + port);
                    connected = true;

                } catch (Exception ioex) {
                    attemps--;
                    closeConnection();
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (Exception e) {
                    }
                    Logger.d("tryToConnect Attempt failed. next attempt..." + attemps + "\n" +
                            " Err-825. " + ioex.toString());
                }
            }
            return connected;
        }

        /**
         * Decodes the Base64 text (flag 2 is Base64.NO_WRAP) and sends the bytes with one write
         * and a flush; for example, 8 Base64 characters give 6 bytes. A write failure closes the
         * connection, while a malformed Base64 string is only logged and the connection stays
         * open.
         */
        public void sendData(String data) {

            if (connected) {
                try {
                    byte[] baData = Base64.decode(data, 2);
                    writeRequest(baData, out);
                } catch (IOException e) {
                    Logger.d("Proxy write failed: " + e.toString());
                    closeConnection();
                } catch (Exception e) {
                    Logger.d("Proxy request not sent: " + e.toString());
                }
            } else {
                Logger.d("Connection already closed");
            }
        }

        private void writeRequest(byte[] request, DataOutputStream oD) throws IOException {
            if (oD != null) {
                oD.write(request);
                oD.flush();
            }
        }

        @Override
        public void run() {

            // Each successful read of up to 1024 bytes is forwarded at once as one Base64 string,
            // and the buffer is then reset so no byte is sent twice. For example, 2500 incoming
            // bytes may arrive as reads of 1024, 1024 and 452, giving three sendProxy calls.
            int read = 0;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);

            while (connected) {
                try {

                    if (in != null) {
                        read = in.read(buffer);
                        // end of stream: the proxy peer closed the socket
                        if (read < 0) {
                            closeConnection();
                            break;
                        }
                        bo.write(buffer, 0, read);

                        Logger.d("Proxy read " + read);

                        mTransportManager.sendProxy(mTr, mLogin, mPproxyIp, mProxyPort,
                                Base64.encodeToString(bo.toByteArray(), 2), mId);
                        bo.reset();
                    }

                } catch (InterruptedIOException ex) {
                    // read timed out (Connection.READ_TIMEOUT), keep reading
                } catch (Exception ex) {
                    // An exception while still connected closes the connection; in either case
                    // the loop ends.
                    if (connected)
                        closeConnection();
                    break;
                }
            }
        }

        /**
         * Runs on its own thread so the caller, including the read thread, never blocks on close.
         * It clears connected first so run and sendData stop, then closes output, input and
         * connection in turn, ignoring errors and nulling each reference. The method returns
         * before closing is done. A later call finds the references already null and only logs.
         */
        public void closeConnection() {
            new Thread("closeConnection") {
                @Override
                public void run() {

                    connected = false;

                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {
                        } finally {
                            out = null;
                        }
                    }

                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                        } finally {
                            in = null;
                        }
                    }

                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception ex) {
                        } finally {
                            conn = null;
                        }
                    }
                    Logger.d("Proxy connection closed");
                }
            }.start();
        }
    }
}
