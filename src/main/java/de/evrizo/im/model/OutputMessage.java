/*
 * Holds one outgoing text with its recipient, dialog ID and message ID until it is sent to the
 * server. The expiry time is fixed at construction.
 */
package de.evrizo.im.model;

import de.evrizo.im.newvisual.model.DialogContent;

/**
 * Class that represents messages that should be sent to IM server.
 */
public class OutputMessage {
    private ContactListElement user = null;
    private String dialogID = null;
    private String message = null;
    private String msgID = null;
    private long expiredTime = 0;


    public OutputMessage(ContactListElement user, String message, String dialogID, String msgID) {
        this.user = user;
        setMessage(message);
        setDialogID(dialogID);
        this.msgID = msgID;
        // 15 * 60000 = 900000 ms after creation, the same span Message uses for its expiry window;
        // no setter changes it.
        this.expiredTime = System.currentTimeMillis() + 15 * 60000; // + 15 min in ms
    }

    public ContactListElement getUser() {
        return user;
    }

    public String getMsgID() {
        return msgID;
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String dialogId) {
        this.dialogID = dialogId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    /**
     * Built anew from the user and the current dialog ID on each call, so it follows setDialogID.
     */
    public String getDialogKey() {
        return DialogContent.generateDialogKey(user, dialogID);
    }
}
