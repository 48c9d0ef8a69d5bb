/*
 * STAND-IN for ca.uwaterloo.crysp.otr.crypt.KeyPair of the Java OTR library (CrySP), which no
 * registry serves: a DSA private key with its public key.
 */
package ca.uwaterloo.crysp.otr.crypt;

import ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPrivateKey;
import ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPublicKey;

public class KeyPair {

    private final JCADSAPrivateKey privateKey;
    private final JCADSAPublicKey publicKey;

    public KeyPair(JCADSAPrivateKey privateKey, JCADSAPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public JCADSAPrivateKey getPrivateKey() {
        return privateKey;
    }

    public JCADSAPublicKey getPublicKey() {
        return publicKey;
    }
}
