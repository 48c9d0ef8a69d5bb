/*
 * STAND-IN for ca.uwaterloo.crysp.otr.iface.OTRInterface of the Java OTR library (CrySP), which
 * no registry serves: what a UserState offers; OTRCallbacks.newFingerprint names the UserState by
 * it.
 */
package ca.uwaterloo.crysp.otr.iface;

import ca.uwaterloo.crysp.otr.OTRException;

public interface OTRInterface {

    OTRContext getContext(String accountName, String protocol, String recipient);

    String messageSending(String accountName, String protocol, String recipient, String message,
            Object[] tlvs, int fragPolicy, OTRCallbacks callbacks) throws OTRException;

    StringTLV messageReceiving(String accountName, String protocol, String sender, String message,
            OTRCallbacks callbacks) throws OTRException;
}
