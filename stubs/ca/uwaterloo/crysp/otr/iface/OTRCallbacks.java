/*
 * STAND-IN for ca.uwaterloo.crysp.otr.iface.OTRCallbacks of the Java OTR library (CrySP), which
 * no registry serves: what the messaging client supplies to the OTR library (OTRManager
 * implements it). Event numbers follow libotr's.
 */
package ca.uwaterloo.crysp.otr.iface;

public interface OTRCallbacks {

    int OTRL_ERRCODE_ENCRYPTION_ERROR = 1;
    int OTRL_ERRCODE_MSG_NOT_IN_PRIVATE = 2;
    int OTRL_ERRCODE_MSG_UNREADABLE = 3;
    int OTRL_ERRCODE_MSG_MALFORMED = 4;

    int OTRL_SMPEVENT_ERROR = 1;
    int OTRL_SMPEVENT_ABORT = 2;
    int OTRL_SMPEVENT_CHEATED = 3;
    int OTRL_SMPEVENT_ASK_FOR_ANSWER = 4;
    int OTRL_SMPEVENT_ASK_FOR_SECRET = 5;
    int OTRL_SMPEVENT_IN_PROGRESS = 6;
    int OTRL_SMPEVENT_SUCCESS = 7;
    int OTRL_SMPEVENT_FAILURE = 8;

    int OTRL_MSGEVENT_ENCRYPTION_REQUIRED = 1;
    int OTRL_MSGEVENT_ENCRYPTION_ERROR = 2;
    int OTRL_MSGEVENT_CONNECTION_ENDED = 3;
    int OTRL_MSGEVENT_SETUP_ERROR = 4;
    int OTRL_MSGEVENT_RCVDMSG_NOT_IN_PRIVATE = 7;
    int OTRL_MSGEVENT_RCVDMSG_UNREADABLE = 8;
    int OTRL_MSGEVENT_RCVDMSG_GENERAL_ERR = 12;
    int OTRL_MSGEVENT_RCVDMSG_UNENCRYPTED = 13;

    /** The OTR policy bits (libotr's values) for the conversation. */
    int getOtrPolicy(OTRContext context);

    /** 1 if the recipient is thought online, 0 if not, -1 if unknown. */
    int isLoggedIn(String accountName, String protocol, String recipient);

    /** Sends msg to the recipient; the first (or only) piece of an outgoing message. */
    void injectMessage(String accountName, String protocol, String recipient, String msg);

    /** Sends msg to the recipient; a further piece of a message too long for one. */
    void injectFragmentMessage(String accountName, String protocol, String recipient, String msg);

    /** The conversations or their states changed. */
    void updateContextList();

    /** A fingerprint not seen before for this conversation. */
    void newFingerprint(OTRInterface userState, String accountName, String protocol, String userName,
            byte[] fingerprint);

    /** The known fingerprints changed. */
    void writeFingerprints();

    /** The conversation became private. */
    void goneSecure(OTRContext context);

    /** The keys of a private conversation were renewed; isReply is 1 if this side started it. */
    void stillSecure(OTRContext context, int isReply);

    /** The conversation is no longer private. */
    void goneUnsecure(OTRContext context);

    /** The longest message the protocol carries; longer ones are sent in pieces. */
    int maxMessageSize(OTRContext context);

    /** The text sent to the recipient for an error (OTRL_ERRCODE_*); null for the default text. */
    String errorMessage(OTRContext context, int errorCode);

    /** A step of the Socialist Millionaires' Protocol (OTRL_SMPEVENT_*). */
    void handleSmpEvent(int smpEvent, OTRContext context, int progressPercent, String question);

    /** A message event (OTRL_MSGEVENT_*). */
    void handleMsgEvent(int msgEvent, OTRContext context, String message);
}
