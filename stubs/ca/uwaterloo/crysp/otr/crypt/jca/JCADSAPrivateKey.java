/*
 * STAND-IN for ca.uwaterloo.crysp.otr.crypt.jca.JCADSAPrivateKey of the Java OTR library
 * (CrySP), which no registry serves: wraps a JCA DSA private key.
 */
package ca.uwaterloo.crysp.otr.crypt.jca;

import java.security.interfaces.DSAPrivateKey;

public class JCADSAPrivateKey {

    private final DSAPrivateKey key;

    public JCADSAPrivateKey(DSAPrivateKey key) {
        this.key = key;
    }

    public DSAPrivateKey getDSAPrivateKey() {
        return key;
    }
}
