package de.evrizo.im.net;

/**
 * Receives the events of a Poster: the gate's replies and the state of the gate connection.
 */
public interface PosterListener {

    /**
     * @param response the text of one frame from the gate, one command per line
     */
    void receiveResponse(String response);

    void gateConnected();

    void sidReceived();

    /**
     * @param reason 22 for a lost or missing connection, 23 when the attempt limit is reached
     */
    void gateConnectionFailed(byte reason);
}
