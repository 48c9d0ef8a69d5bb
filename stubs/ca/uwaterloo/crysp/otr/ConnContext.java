/*
 * Part of the STAND-IN for the Java OTR library (CrySP): the conversation that
 * UserState.getContext returns (in the library, ca.uwaterloo.crysp.otr.ConnContext). It drives
 * one otr4j session (net.java.otr4j.session.SessionImpl) and turns otr4j's host calls and
 * session events into the OTRCallbacks of the call in progress:
 * injected messages to injectMessage / injectFragmentMessage, the policy, the maximum message
 * size, the key of UserState.getPrivKey, a new fingerprint of the other side, going secure or
 * unsecure, the steps of the Socialist Millionaires' Protocol and message events.
 */
package ca.uwaterloo.crysp.otr;

import ca.uwaterloo.crysp.otr.iface.OTRCallbacks;
import ca.uwaterloo.crysp.otr.iface.OTRContext;
import ca.uwaterloo.crysp.otr.iface.StringTLV;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.otr4j.OtrEngineHost;
import net.java.otr4j.OtrEngineListener;
import net.java.otr4j.OtrException;
import net.java.otr4j.OtrPolicy;
import net.java.otr4j.OtrPolicyImpl;
import net.java.otr4j.crypto.OtrCryptoEngineImpl;
import net.java.otr4j.crypto.OtrCryptoException;
import net.java.otr4j.io.messages.QueryMessage;
import net.java.otr4j.session.FragmenterInstructions;
import net.java.otr4j.session.InstanceTag;
import net.java.otr4j.session.SessionID;
import net.java.otr4j.session.SessionImpl;
import net.java.otr4j.session.SessionStatus;

/**
 * Every entry point stores the callbacks it is given before it touches the otr4j session, because
 * the session calls back into this object (injectMessage, getSessionPolicy, status changes) during
 * that same call, and those calls are answered through the stored callbacks. sessionStatusChanged
 * compares the new status with lastStatus: entering ENCRYPTED gives goneSecure, ENCRYPTED again
 * gives stillSecure with initiated as isReply, and leaving ENCRYPTED gives goneUnsecure. initiated
 * is cleared after each encrypted status. The remote key's fingerprint reaches newFingerprint only
 * the first time its string form enters knownFingerprints.
 */
class ConnContext implements OTRContext, OtrEngineHost, OtrEngineListener {

    private final String accountName;
    private final String protocol;
    private final String recipient;
    private final UserState userState;
    private final SessionImpl session;

    /** The callbacks of the call in progress; otr4j reports through them. */
    private OTRCallbacks callbacks;
    private SessionStatus lastStatus = SessionStatus.PLAINTEXT;
    private final Set<String> knownFingerprints = new HashSet<String>();
    /** Whether this side sent the query of the current key exchange. */
    private boolean initiated;

    ConnContext(String accountName, String protocol, String recipient, UserState userState) {
        this.accountName = accountName;
        this.protocol = protocol;
        this.recipient = recipient;
        this.userState = userState;
        session = new SessionImpl(new SessionID(accountName, recipient, protocol), this);
        session.addOtrEngineListener(this);
    }

    static byte[] fingerprint(PublicKey key) throws OTRException {
        try {
            return new OtrCryptoEngineImpl().getFingerprintRaw(key);
        } catch (OtrCryptoException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public String getAccountName() {
        return accountName;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getRecipient() {
        return recipient;
    }

    synchronized String messageSending(String message, OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        SessionStatus status = session.getSessionStatus();
        try {
            if (message.startsWith("?OTR?") || message.startsWith("?OTRv")) {
                // A query: start the key exchange (again, if already private). otr4j's own query
                // (startSession) offers versions 2 and 3 whatever the policy; offer what it allows.
                initiated = true;
                if (status == SessionStatus.ENCRYPTED) {
                    session.endSession();
                }
                OtrPolicy policy = getSessionPolicy(null);
                List<Integer> versions = new ArrayList<Integer>();
                if (policy.getAllowV2()) {
                    versions.add(2);
                }
                if (policy.getAllowV3()) {
                    versions.add(3);
                }
                session.injectMessage(new QueryMessage(versions));
                return null;
            }
            String[] parts = session.transformSending(message);
            if (parts != null) {
                for (int i = 0; i < parts.length; i++) {
                    if (i == 0) {
                        callbacks.injectMessage(accountName, protocol, recipient, parts[i]);
                    } else {
                        callbacks.injectFragmentMessage(accountName, protocol, recipient, parts[i]);
                    }
                }
            }
            return null;
        } catch (OtrException e) {
            if (status == SessionStatus.ENCRYPTED) {
                // Nothing is sent in the clear instead.
                callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_ENCRYPTION_ERROR, this, null);
                return null;
            }
            throw new OTRException(e);
        }
    }

    synchronized StringTLV messageReceiving(String message, OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        try {
            String text = session.transformReceiving(message);
            return text == null ? null : new StringTLV(text);
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public synchronized void disconnect(OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        try {
            session.endSession();
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public synchronized void initiateSmp(String secret, OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        try {
            session.initSmp(null, secret);
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public synchronized void initiateSmp_q(String question, String secret, OTRCallbacks callbacks)
            throws OTRException {
        this.callbacks = callbacks;
        try {
            session.initSmp(question, secret);
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public synchronized void respondSmp(String secret, OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        try {
            session.respondSmp(null, secret);
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    @Override
    public synchronized void abortSmp(OTRCallbacks callbacks) throws OTRException {
        this.callbacks = callbacks;
        try {
            session.abortSmp();
        } catch (OtrException e) {
            throw new OTRException(e);
        }
    }

    // --- otr4j session events ---

    @Override
    public void sessionStatusChanged(SessionID sessionID) {
        SessionStatus status = session.getSessionStatus();
        SessionStatus previous = lastStatus;
        lastStatus = status;
        callbacks.updateContextList();
        if (status == SessionStatus.ENCRYPTED) {
            reportRemoteFingerprint();
            if (previous == SessionStatus.ENCRYPTED) {
                callbacks.stillSecure(this, initiated ? 1 : 0);
            } else {
                callbacks.goneSecure(this);
            }
            initiated = false;
        } else if (previous == SessionStatus.ENCRYPTED) {
            callbacks.goneUnsecure(this);
        }
    }

    private void reportRemoteFingerprint() {
        PublicKey remoteKey = session.getRemotePublicKey();
        if (remoteKey == null) {
            return;
        }
        try {
            byte[] fingerprint = fingerprint(remoteKey);
            if (knownFingerprints.add(new OtrCryptoEngineImpl().getFingerprint(remoteKey))) {
                callbacks.newFingerprint(userState, accountName, protocol, recipient, fingerprint);
                callbacks.writeFingerprints();
            }
        } catch (Exception e) {
            // no fingerprint to report
        }
    }

    @Override
    public void multipleInstancesDetected(SessionID sessionID) {
    }

    @Override
    public void outgoingSessionChanged(SessionID sessionID) {
    }

    // --- otr4j host ---

    @Override
    public void injectMessage(SessionID sessionID, String msg) {
        callbacks.injectMessage(accountName, protocol, recipient, msg);
    }

    @Override
    public void unreadableMessageReceived(SessionID sessionID) {
        callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_RCVDMSG_UNREADABLE, this, null);
    }

    @Override
    public void unencryptedMessageReceived(SessionID sessionID, String msg) {
        callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_RCVDMSG_UNENCRYPTED, this, msg);
    }

    @Override
    public void showError(SessionID sessionID, String error) {
        callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_RCVDMSG_GENERAL_ERR, this, error);
    }

    @Override
    public void smpError(SessionID sessionID, int tlvType, boolean cheated) {
        callbacks.handleSmpEvent(cheated ? OTRCallbacks.OTRL_SMPEVENT_CHEATED : OTRCallbacks.OTRL_SMPEVENT_ERROR,
                this, 0, null);
    }

    @Override
    public void smpAborted(SessionID sessionID) {
        callbacks.handleSmpEvent(OTRCallbacks.OTRL_SMPEVENT_ABORT, this, 0, null);
    }

    @Override
    public void finishedSessionMessage(SessionID sessionID, String msgText) {
        callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_CONNECTION_ENDED, this, msgText);
    }

    @Override
    public void requireEncryptedMessage(SessionID sessionID, String msgText) {
        callbacks.handleMsgEvent(OTRCallbacks.OTRL_MSGEVENT_ENCRYPTION_REQUIRED, this, msgText);
    }

    @Override
    public OtrPolicy getSessionPolicy(SessionID sessionID) {
        return new OtrPolicyImpl(callbacks.getOtrPolicy(this));
    }

    @Override
    public FragmenterInstructions getFragmenterInstructions(SessionID sessionID) {
        return new FragmenterInstructions(FragmenterInstructions.UNLIMITED, callbacks.maxMessageSize(this));
    }

    @Override
    public KeyPair getLocalKeyPair(SessionID sessionID) throws OtrException {
        try {
            ca.uwaterloo.crysp.otr.crypt.KeyPair pair = userState.getPrivKey(new Account(accountName, protocol), true)
                    .getKeyPair();
            return new KeyPair(pair.getPublicKey().getDSAPublicKey(), pair.getPrivateKey().getDSAPrivateKey());
        } catch (OTRException e) {
            throw new OtrException(e);
        }
    }

    @Override
    public byte[] getLocalFingerprintRaw(SessionID sessionID) {
        try {
            return fingerprint(getLocalKeyPair(sessionID).getPublic());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void askForSecret(SessionID sessionID, InstanceTag receiverTag, String question) {
        if (question == null || question.length() == 0) {
            callbacks.handleSmpEvent(OTRCallbacks.OTRL_SMPEVENT_ASK_FOR_SECRET, this, 25, null);
        } else {
            callbacks.handleSmpEvent(OTRCallbacks.OTRL_SMPEVENT_ASK_FOR_ANSWER, this, 25, question);
        }
    }

    @Override
    public void verify(SessionID sessionID, String fingerprint, boolean approved) {
        callbacks.handleSmpEvent(OTRCallbacks.OTRL_SMPEVENT_SUCCESS, this, 100, null);
    }

    @Override
    public void unverify(SessionID sessionID, String fingerprint) {
        callbacks.handleSmpEvent(OTRCallbacks.OTRL_SMPEVENT_FAILURE, this, 100, null);
    }

    @Override
    public String getReplyForUnreadableMessage(SessionID sessionID) {
        String reply = callbacks.errorMessage(this, OTRCallbacks.OTRL_ERRCODE_MSG_UNREADABLE);
        return reply != null ? reply : "You transmitted an unreadable encrypted message.";
    }

    /**
     * The text after an OTR query, for clients without OTR. It ends with a full stop: the app
     * collects incoming OTR text until a piece ends with "." or ",".
     */
    @Override
    public String getFallbackMessage(SessionID sessionID) {
        return "\n" + accountName + " has requested an Off-the-Record private conversation.";
    }

    @Override
    public void messageFromAnotherInstanceReceived(SessionID sessionID) {
    }
}
