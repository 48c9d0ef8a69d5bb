/*
 * STAND-IN for ca.uwaterloo.crysp.otr.UserState of the Java OTR library (CrySP, University of
 * Waterloo), which no registry serves. It holds the members OTRManager and StoreableOTRUserState
 * use: the private keys (field privkeys, getPrivKey), the conversations (getContext), the own
 * fingerprint, and the sending and receiving of messages.
 *
 * The protocol itself (query, authenticated key exchange, encryption and decryption,
 * fragments, the Socialist Millionaires' Protocol, ending a conversation) is done by otr4j
 * (org.jitsi:org.otr4j, net.java.otr4j), one otr4j session per conversation; see ConnContext.
 */
package ca.uwaterloo.crysp.otr;

import ca.uwaterloo.crysp.otr.crypt.Provider;
import ca.uwaterloo.crysp.otr.iface.OTRCallbacks;
import ca.uwaterloo.crysp.otr.iface.OTRContext;
import ca.uwaterloo.crysp.otr.iface.OTRInterface;
import ca.uwaterloo.crysp.otr.iface.StringTLV;

import java.util.Hashtable;

public class UserState implements OTRInterface {

    /** The crypto provider that makes new private keys. */
    protected Provider crypt;

    /** The private keys by account. */
    protected Hashtable<Account, PrivKey> privkeys = new Hashtable<Account, PrivKey>();

    /** The conversations by account, protocol and recipient. */
    private final Hashtable<String, ConnContext> contexts = new Hashtable<String, ConnContext>();

    public UserState(Provider cryptoProvider) {
        crypt = cryptoProvider;
    }

    /**
     * @return the account's private key; a new one (kept in privkeys) if there is none and
     *         create is true; otherwise null
     */
    public PrivKey getPrivKey(Account account, boolean create) throws OTRException {
        PrivKey key = privkeys.get(account);
        if (key == null && create) {
            key = new PrivKey(crypt.generateDSAKeyPair());
            privkeys.put(account, key);
        }
        return key;
    }

    /**
     * @return the conversation, made on first use
     */
    public OTRContext getContext(String accountName, String protocol, String recipient) {
        return getConnContext(accountName, protocol, recipient);
    }

    /**
     * @return the fingerprint (20 bytes) of the account's own public key, or null if the account
     *         has no key yet
     */
    public byte[] getFingerprint(String accountName, String protocol) {
        try {
            PrivKey key = getPrivKey(new Account(accountName, protocol), false);
            return key == null ? null : ConnContext.fingerprint(key.getKeyPair().getPublicKey().getDSAPublicKey());
        } catch (OTRException e) {
            return null;
        }
    }

    /**
     * Hands an outgoing message to the conversation. All that is to be sent, the message
     * (encrypted in a private conversation, with the whitespace tag otherwise) or the messages
     * of the key exchange that an OTR query ("?OTR?", "?OTRv...") starts, goes to the callbacks'
     * injectMessage and injectFragmentMessage, as the fragment policy 0 (send all) that the app
     * passes asks; null is returned. Extra TLVs are not supported: tlvs must be null.
     */
    public String messageSending(String accountName, String protocol, String recipient, String message,
            Object[] tlvs, int fragPolicy, OTRCallbacks callbacks) throws OTRException {
        return getConnContext(accountName, protocol, recipient).messageSending(message, callbacks);
    }

    /**
     * Hands a received message to the conversation.
     *
     * @return the text to show to the user, or null for a message of the protocol only (or an
     *         incomplete piece)
     */
    public StringTLV messageReceiving(String accountName, String protocol, String sender, String message,
            OTRCallbacks callbacks) throws OTRException {
        return getConnContext(accountName, protocol, sender).messageReceiving(message, callbacks);
    }

    private ConnContext getConnContext(String accountName, String protocol, String recipient) {
        String key = accountName + "\n" + protocol + "\n" + recipient;
        synchronized (contexts) {
            ConnContext context = contexts.get(key);
            if (context == null) {
                context = new ConnContext(accountName, protocol, recipient, this);
                contexts.put(key, context);
            }
            return context;
        }
    }
}
