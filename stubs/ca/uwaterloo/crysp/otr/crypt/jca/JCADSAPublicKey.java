/*
 * STAND-IN for ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPublicKey of the Java OTR library (CrySP),
 * which no registry serves: wraps a JCA DSA public key.
 */
package ca.uwaterloo.crysp.otr.crypt.jca;

import java.security.interfaces.DSAPublicKey;

public class JCADSAPublicKey {

    private final DSAPublicKey key;

    public JCADSAPublicKey(DSAPublicKey key) {
        this.key = key;
    }

    public DSAPublicKey getDSAPublicKey() {
        return key;
    }
}
