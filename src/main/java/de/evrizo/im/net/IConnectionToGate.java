package de.evrizo.im.net;

/**
 * A screen that shows the progress of the connection to the gate; see ConnectionToGateManager.
 */
public interface IConnectionToGate {

    void startConnectionToGateAnimation();

    void stopConnectionToGateAnimation();
}
