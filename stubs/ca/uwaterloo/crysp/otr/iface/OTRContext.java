/*
 * STAND-IN for ca.uwaterloo.crysp.otr.iface.OTRContext of the Java OTR library (CrySP), which no
 * registry serves: the conversation of one account (on one protocol) with one recipient, as
 * UserState.getContext returns it. Each call takes the callbacks that receive its results.
 */
package ca.uwaterloo.crysp.otr.iface;

import ca.uwaterloo.crysp.otr.OTRException;

public interface OTRContext {

    String getAccountName();

    String getProtocol();

    String getRecipient();

    /** Ends the private conversation; the recipient is told. */
    void disconnect(OTRCallbacks callbacks) throws OTRException;

    /** Starts the Socialist Millionaires' Protocol with a shared secret. */
    void initiateSmp(String secret, OTRCallbacks callbacks) throws OTRException;

    /** Starts the Socialist Millionaires' Protocol with a question whose answer is the secret. */
    void initiateSmp_q(String question, String secret, OTRCallbacks callbacks) throws OTRException;

    /** Answers the recipient's Socialist Millionaires' Protocol request. */
    void respondSmp(String secret, OTRCallbacks callbacks) throws OTRException;

    void abortSmp(OTRCallbacks callbacks) throws OTRException;
}
