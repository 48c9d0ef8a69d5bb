/*
 * STAND-IN for ca.uwaterloo.crysp.otr.crypt.Provider of the Java OTR library (CrySP), which no
 * registry serves: the crypto provider a UserState is built with. The stand-in needs of it only
 * the generation of an account's long-term key pair.
 */
package ca.uwaterloo.crysp.otr.crypt;

import ca.uwaterloo.crysp.otr.OTRException;

public abstract class Provider {

    /**
     * @return a new long-term OTR key pair (DSA, 1024 bits)
     */
    public abstract KeyPair generateDSAKeyPair() throws OTRException;
}
