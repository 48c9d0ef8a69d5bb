/*
 * STAND-IN for ca.uwaterloo.crysp.otr.PrivKey of the Java OTR library (CrySP), which no registry
 * serves: an account's long-term OTR (DSA) key pair.
 */
package ca.uwaterloo.crysp.otr;

import ca.uwaterloo.crysp.otr.crypt.KeyPair;

public class PrivKey {

    private final KeyPair keyPair;

    public PrivKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }
}
