/*
 * STAND-IN for ca.uwaterloo.crysp.otr.crypt.jca.JCAProvider of the Java OTR library (CrySP),
 * which no registry serves: the provider over the Java Cryptography Architecture. Keys are made
 * the way otr4j, the engine behind the stand-in, makes them (DSA, 1024 bits).
 */
package ca.uwaterloo.crysp.otr.crypt.jca;

import ca.uwaterloo.crysp.otr.OTRException;
import ca.uwaterloo.crysp.otr.crypt.KeyPair;
import ca.uwaterloo.crysp.otr.crypt.Provider;

import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import net.java.otr4j.crypto.OtrCryptoEngineImpl;

public class JCAProvider extends Provider {

    @Override
    public KeyPair generateDSAKeyPair() throws OTRException {
        try {
            java.security.KeyPair pair = new OtrCryptoEngineImpl().generateDSAKeyPair();
            return new KeyPair(new JCADSAPrivateKey((DSAPrivateKey) pair.getPrivate()),
                    new JCADSAPublicKey((DSAPublicKey) pair.getPublic()));
        } catch (RuntimeException e) {
            throw new OTRException(e);
        }
    }
}
