/*
 * Serves as a base listener for network events. The events cover presence and status changes,
 * incoming messages and their delivery status, typing, contact-list streaming and deletion, avatar
 * updates, transport connect and disconnect results, global status, connectivity, group-chat rooms
 * and their members, invitations and topics, registration results, user info, and the end of
 * status lists. Every method has an empty body, so a subclass overrides only the events it handles
 * and the rest are ignored.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.xmpp.XMPPRoom;

import java.util.List;

public class NetListener {

    public void statusChanged(TransportDescriptor cle, String userStatus, byte icqstatus, String icqStatusDescription, String oilStatusDescription, boolean gui) {

    }

    /**
     * The transport char, the account and the screen name identify where the message came from.
     * The flag tells whether it is an inbox message, which is passed through unchanged.
     */
    public void messageReceived(Message msg, final char tr, String account, String screenname, boolean inbox) {

    }

    public void messageStatusReceived(String nameOfService, String msgId, int msgStatus){

    }

    public void typingStarted(char tr, String nameOfService, String screenName, String transportName) {

    }

    public void typingFinished(char tr, String nameOfService, String screenName, String transportName) {

    }

    public void contactListElementReceived(ContactListElement clei) {

    }

    public void avatarUpdated(ContactListElement clei, String hash) {

    }

    public void transportAvatarUpdated(char transport, String name) {

    }

    public void transportStateChanged(TransportDescriptor transportDescriptor) {

    }

    public void cleHashReceived(TransportDescriptor transportDescriptor) {

    }

    public void contactListElementEndReceived(TransportDescriptor transportDescriptor) {

    }

    public void contactDeleted(char tr, String nameOfService, String name) {

    }

    public void connectionSuccessful(char tr, String nameOfService, byte statusCode) {

    }

    public void transportDisconnected(char tr, String nameOfService) {

    }

    /**
     * Carries both a raw error code and a displayable message, plus whether the failure is
     * temporary and which server reconnect type applies.
     */
    public void connectionFailed(char tr, String nameOfService, String errorCode, boolean temporary, int serverReconnectType, String displayableMessage) {

    }

    public void globalStatusChanged(byte statusCode, String clientStatusField) {
    }

    public void connectivityStateChange(boolean online) {

    }

    public void roomCreated(String nameOfService, long id) {

    }

    /**
     * The paired join and leave callbacks take the same arguments: the room element, the member's
     * screen name, whether it is the own user, and an id.
     */
    public void elementJoined(ContactListElement clei, String screenName, boolean own, long id) {
    }

    public void elementLeft(ContactListElement clei, String screenName, boolean own, long id) {
    }

    public void invitationtToXMPPConferenceReceived(ContactListElement conference, String inviter) {
    }

    public void chatTopicChanged(String nameOfChat, String newTopic) {
    }


    public void roomListReceived(char tr, String nameOfService, List<XMPPRoom> roomList) {
    }

    public void registrationErrorOccured(String errorMessage) {
    }

    public void registrationSuccesful() {
    }

    public void userInfoReceived(UserInfo userInfo) {
    }

    public void endStatusListReceived(char tr, String account) {
    }
}
