package de.evrizo.im.net;

import android.content.Intent;
import android.net.Uri;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.VKCAPTCHAActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Routes gate commands to the registered NetListeners and keeps per-account statuses and transport
 * descriptors, each keyed by account.
 */
public class TransportManager {

    private GateListener gateListener;
    private Vector<NetListener> listeners = new Vector<NetListener>();
    private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
    private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();

    private Poster poster = null;
    private boolean redirectedRequest = false;
    private boolean fbConnectAvailable = true;
    private long lastConnected2GateTimestamp = 0;

    
    /**
     * Receives the events of the current Poster; a redirect replaces both.
     */
    private class GateListener implements PosterListener {

        private void processMsgCommand(ProtocolCommand cmd) {
            char tr = cmd.getTr();
            String id = cmd.getId();
            String lgn = cmd.getLgn();
            String dlgID = null;
            if (cmd.hasParam("dlgid")) {
                dlgID = cmd.getDlgID();
            }

            String cleKey = ContactListElement.getCLEKey(tr, id, lgn);
            // ignore messages for accounts that are offline
            if (getCurrentStatus(tr, lgn) == (byte) 6) {
                Logger.i("Ignoring msg because account is offline, from cle: " + cleKey);
                return;
            }

            // Transport 'B' is exempt. An unknown sender passes only when the command carries a
            // dlgid, and a known element that is not from the contact list is always skipped.
            if (SettingsManager.isBlockOutsideCLMessagesEnabled() && tr != 'B') {
                ContactListElement c = IMplusApp.getContactList().getElement(cleKey);
                if (c == null && !cmd.hasParam("dlgid")) {
                    Logger.i("Skip message from outside CL lgn: " + lgn);
                    return;
                } else if (c != null && !c.isFromCL()) {
                    Logger.i("Skip message from outside CL lgn: " + lgn);
                    return;
                }
            }

            //send acknowledgment to GATE (if we can do it via msgId)
            if (cmd.hasParam("msgId")) {
                // The ack goes out before the blocked-contact, missing-dialog and OTR checks, so
                // the gate is acknowledged even for messages that are then dropped; messages
                // skipped by the offline or outside-contact-list checks above are never
                // acknowledged.
                sendMsgAck(tr, lgn, cmd.getStringParam("msgId"));
                //save msgId for Mamba transport
                if (tr == '8') {
                    updateMambaLastMsgId(cmd.getStringParam("msgId"), lgn);
                }
            }
            ContactListElement cle = null;
            boolean direction = cmd.getDirection();

            // A true direction means a message from the contact (type byte 0). Otherwise it is our
            // own outgoing message (type byte 1), which gets a temporary element that is not added
            // to the contact list.
            if (direction) { // msg from some cle

                if (!IMplusApp.getContactList().containsKey(cleKey)) {

                    // An unknown sender gets a new element marked as not from the contact list,
                    // announced to listeners before the message.
                    cle = new ContactListElement(tr, id, lgn, false);
                    if (TransportDescriptor.isServiceSupportXMPPConference(tr)) {
                        try {
                            // A conference id of the form "room/nick" yields the name "nick"; with
                            // no slash, indexOf gives -1 and the whole id is kept. The catch falls
                            // back to the raw id.
                            cle.setName(id.substring(id.indexOf("/") + 1));
                        } catch (Exception exc) {
                            cle.setName(id);
                        }
                    } else {
                        cle.setName(id);
                    }
                    String undefinedGr = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
                    cle.setGroupID(cmd.hasParam("grpid") ? cmd.getStringParam("grpid") : undefinedGr);
                    cle.setFromCL(false);
                    //send request to GATE to include added contact into BEEP contact list
                    if (tr == 'B' && DeviceContactsManager.isContactExist(id)) {
                        sendBeepContactList(lgn, false, "message-from-unknowncontact");
                    }

                    // notify listeners about the new contact list element
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.elementAt(i).contactListElementReceived(cle);
                    }
                } else {
                    cle = IMplusApp.getContactList().get(cleKey);
                }
            } else { // msg to some cle => need temporary cle to store in msg
                cle = new ContactListElement(tr, id, lgn, false);
            }
            // update the contact's nickname and display name from the message
            if (cle != null) {
                // The nick and display name from the command override the stored names, also for
                // existing contacts.
                if (cmd.hasParam("nick")) {
                    cle.setName(cmd.getStringParam("nick"));
                }
                if (cmd.hasParam("displayName")) {
                    cle.setDisplayName(cmd.getStringParam("displayName"));
                }
            }

            if (cle != null && !cle.isBlocked()) {
                DialogContent dialog = findAndUpdateDialogProperties(cle, dlgID);
                // Without a dialog the message is dropped.
                if (dialog == null) {
                    return;
                }
                String dialogID = dialog.getDialogID();
                long tm = cmd.getTime();
                Message msg = null;
                if (direction) {
                    // A gate time of 0 means the gate sent no time, so the local clock is used;
                    // otherwise gate time is shifted by the gate difference, e.g. tm 1000 with a
                    // difference of 200 gives 800.
                    msg = new Message(cmd.getMsgId(), (byte) 0, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(),
                            cmd.getText(), (tm == 0 ? System.currentTimeMillis() : tm - Utils.getGateDiff()), false, true);
                } else {
                    msg = new Message(cmd.getMsgId(), (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(),
                            cmd.getText(), (tm == 0 ? System.currentTimeMillis() : tm - Utils.getGateDiff()), false, true);
                }

                String otrMessage = null;
                // OTR messages are marked saved and encrypted before decryption; without a
                // purchase otrMessage stays null, so every OTR message is dropped below.
                if (OTRManager.getInstance().isOTRMessage(dialog, msg.getText())) {
                    msg.setSaved(true);
                    msg.setEncrypted(true);
                    if (OTRManager.getInstance().isOTRPurchased()) {
                        otrMessage = OTRManager.getInstance().receiveMessage(dialog, msg);
                        if (otrMessage != null) {
                            msg.setText(otrMessage);
                        }
                    }
                    // Do not display OTR query messages
                    if (OTRManager.getInstance().isOTRQuery(msg.getText())) {
                        return;
                    }
                    // Do not display messages that could not be decrypted
                    if (otrMessage == null) {
                        return;
                    }
                } else if (dialog.isOTREnabled()) {
                    msg.setSaved(true);
                    msg.setText(IMplusApp.getInstance().getString(R.string.otr_unencrypted_message) + ": " + msg.getText());
                }

                // Any failure here is swallowed so the message is still delivered as a normal
                // message. A dialog id equal to the sender id marks a message from the conference
                // itself.
                try {
                    //Detect conference system message
                    if (StringUtils.equals(cmd.getDlgID(), id)
                            && TransportDescriptor.isServiceSupportXMPPConference(tr)) {
                        msg.changeTypeToSystem();
                    }
                } catch (Throwable t) {
                }

                for (int i = 0; i < listeners.size(); i++) {
                    // Listener slots are null-checked here because delivery must not stop at an
                    // empty slot.
                    if (listeners.elementAt(i) != null) {
                        listeners.elementAt(i).messageReceived(msg, tr, lgn, dialogID, false);
                    }
                }
                updateDialogView(dialog);
            } else {
                Logger.d("Message from blocked (or unknown) contact ignored, cle: " + cle);
            }
        }

        private void processGoTo(ProtocolCommand cmd) throws Exception {
            char transport = cmd.getTr();
            String lgn = cmd.getLgn();

            // For transport 'F' the stored session and long-lived tokens are cleared first, so the
            // next login has to authenticate again.
            if (transport == 'F') {
                SettingsManager.setSessionTokenId(lgn, "");
                SettingsManager.setFBLongLiveToken(lgn, "");
                TransportDescriptor desc = getDescriptor(transport, lgn);
                if (desc == null) {
                    Logger.w("Transport Descriptor in NULL: " + cmd);
                    setTransportToOffline(transport, lgn);
                    return;
                }
                String errorMsg = getFbConnectErrorMessage(transport, lgn);
                // The account is marked with status 6, which the message handler treats as
                // offline, before its contact list is cleared and listeners get the failure with
                // code 4.
                currentStatuses.put(getAccountKey(transport, lgn), Byte.valueOf((byte) 6));
                setTransportDescriptorState(desc, (byte) 0);
                IMplusApp.getContactList().clear(transport, lgn);

                for (int i = 0; i < listeners.size(); i++) {
                    NetListener nl = listeners.elementAt(i);
                    nl.connectionFailed(transport, lgn, errorMsg, false, 4, null);
                }
                // The whole gate session is dropped only when no other account is connected or
                // connecting.
                if (!hasConnectedOrInProgress()) {
                    disconnectAll(false);
                }
            } else {
                // Other transports only get a notification pointing at the given auth host.
                String authHost = cmd.getStringParam("url");
                displayGotoNotification(transport, lgn, authHost);
            }
        }

        private void processParamsCommand(ProtocolCommand cmd) throws Exception {
            // Only the first matching parameter group is handled; a command carrying several
            // groups stores just the first.
            if (cmd.hasParam("sessionKey")) {
                String sessionToken = (String) cmd.getParam("sessionKey");
                String lgn = cmd.getLgn();
                if (sessionToken != null) {
                    // The session key is stored per login under a key built from the login.
                    String key = "FB_APPLICATION_KEY:" + lgn + ":com.facebook.TokenCachingStrategy.Token";
                    SettingsManager.setStringProperty(key, sessionToken);
                }
                Logger.d("processParamsCommand SessionKey:: " + sessionToken);
            } else if (cmd.hasParam("accessToken") || cmd.hasParam("refreshToken")) {
                String accessToken = (String) cmd.getParam("accessToken");
                String refreshToken = (String) cmd.getParam("refreshToken");
                Logger.d("processParamsCommand accessToken: " + accessToken + ", refreshToken: " + refreshToken);
                String lgn = cmd.getLgn();
                if (StringUtils.isNotEmpty(accessToken)) {
                    SettingsManager.setAccesToken("gtalk_accestoken", lgn, accessToken);
                }
                if (StringUtils.isNotEmpty(refreshToken)) {
                    SettingsManager.setRefreshToken("gtalk_refreshtoken", lgn, refreshToken);
                }
            } else if (cmd.hasParam("imphToken")) {
                String historyToken = (String) cmd.getParam("imphToken");
                Logger.d("processParamsCommand historyToken: " + historyToken);
                getDescriptor(cmd.getTr(), cmd.getLgn()).setHistoryToken(historyToken);
            }
        }

        private void processFeatureCommand(ProtocolCommand cmd) throws Exception {

            // Empty defaults keep the name comparisons below null-free when a parameter is
            // missing.
            String name = "";
            String on = "";

            if (cmd.hasParam("name")) {
                name = (String) cmd.getParam("name");
            }
            if (cmd.hasParam("on")) {
                on = (String) cmd.getParam("on");
            }

            if ("fbConnect".equalsIgnoreCase(name)) {
                // Only the literal "false" disables it; nothing in this method enables it again.
                if (on != null && on.equals("false")) {
                    fbConnectAvailable = false;
                }

                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);

                String key;
                String secret;

                Hashtable<String, String> prop = parseExtOpts(extOpts);

                key = prop.get("apikey");
                secret = prop.get("secret");

                SettingsManager.setStringProperty("FB_APPLICATION_KEY", key);
                SettingsManager.setStringProperty("FB_SECRET_KEY", secret);
                if (prop.containsKey("fbAppId")) {
                    SettingsManager.setStringProperty("FB_APP_ID", prop.get("fbAppId"));
                }
            }

            if ("writeReview".equalsIgnoreCase(name) && on != null) {
                // The rate dialog flag is the inverse of "on".
                SettingsManager.setBooleanProperty("ratedialog", !"true".equalsIgnoreCase(on));
            }
            if ("clientStat".equalsIgnoreCase(name)) {
                // Any value other than "true", including a missing one, disables client stats.
                SettingsManager.setBooleanProperty("clientStatsEnabled", "true".equalsIgnoreCase(on));
            }
            if ("typingNotif".equalsIgnoreCase(name)) {

                ArrayList<Character> list = cmd.getTrs();
                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> prop = parseExtOpts(extOpts);
                String typingMode = prop.get("typeNotif");
                // Applies to every transport listed in the command; an unrecognised mode leaves
                // the current typing settings unchanged.
                if ("withStop".equalsIgnoreCase(typingMode)) {
                    for (Character trChar : list.toArray(new Character[list.size()])) {
                        setTransportTypingSupport(trChar.charValue(), TransportTypingMode.WithStop);
                    }
                } else if ("withoutStop".equalsIgnoreCase(typingMode)) {
                    for (Character trChar : list.toArray(new Character[list.size()])) {
                        setTransportTypingSupport(trChar.charValue(), TransportTypingMode.WithoutStop);
                    }
                }
            }

            if ("fetionAddBuddyUrl".equalsIgnoreCase(name)) {
                String extOpts = cmd.getExtOpts();
                extOpts = Utils.decode(extOpts);
                Hashtable<String, String> prop = parseExtOpts(extOpts);
                String fetionAddBuddyUrl = prop.get("url");
                SettingsManager.setFetionAddBuddyUrl(fetionAddBuddyUrl);
            }

            if ("gtalkOAuth".equalsIgnoreCase(name)) {
                if (cmd.hasParam("extOpts")) {
                    String extOpts = cmd.getExtOpts();
                    extOpts = Utils.decode(extOpts);
                    Hashtable<String, String> prop = parseExtOpts(extOpts);
                    String gtalkOAuth2Scope = prop.get("scope");
                    String gtalkOAuth2ClientId = prop.get("clientId");
                    String gtalkOAuth2ClientSecret = prop.get("clientSecret");
                    SettingsManager.setStringProperty("oauth2_scope", gtalkOAuth2Scope);
                    SettingsManager.setStringProperty("oauth2_clientId", gtalkOAuth2ClientId);
                    SettingsManager.setStringProperty("oauth2_clientSecret", gtalkOAuth2ClientSecret);
                }
            }

            if ("oauth".equalsIgnoreCase(name)) {
                if (on != null && cmd.getTr() == 'K') {
                    boolean isSkypeOAuth = "true".equalsIgnoreCase(on);
                    SettingsManager.setBooleanProperty("skype_oauth2", isSkypeOAuth);
                    // With OAuth off or no extOpts, the stored Skype OAuth values are reset to
                    // empty strings.
                    if (cmd.hasParam("extOpts") && isSkypeOAuth) {
                        String extOpts = cmd.getExtOpts();
                        extOpts = Utils.decode(extOpts);
                        Hashtable<String, String> prop = parseExtOpts(extOpts);
                        String skypeOAuth2Scope = prop.get("scopes");
                        String skypeOAuth2ClientId = prop.get("clientId");
                        String skypeOAuth2RedirectUrl = prop.get("clientSecret");
                        SettingsManager.setStringProperty("skype_oauth2_scope", skypeOAuth2Scope);
                        SettingsManager.setStringProperty("skype_oauth2_clientId", skypeOAuth2ClientId);
                        SettingsManager.setStringProperty("skype_oauth2_redirect_url", skypeOAuth2RedirectUrl);
                    } else {
                        SettingsManager.setStringProperty("skype_oauth2_scope", "");
                        SettingsManager.setStringProperty("skype_oauth2_clientId", "");
                        SettingsManager.setStringProperty("skype_oauth2_redirect_url", "");
                    }
                }

                if (on != null && cmd.getTr() == '4') {
                    // VK values are stored only when extOpts is present; otherwise the previous
                    // values stay.
                    if (cmd.hasParam("extOpts")) {
                        String extOpts = cmd.getExtOpts();
                        extOpts = Utils.decode(extOpts);
                        Hashtable<String, String> prop = parseExtOpts(extOpts);
                        String vkScopes = prop.get("scopes");
                        String vkOAuthClientId = prop.get("clientId");
                        String vkOAuthClientSecret = prop.get("clientSecret");
                        SettingsManager.setStringProperty("vk_scopes", vkScopes);
                        SettingsManager.setStringProperty("vk_oauth2_clientId", vkOAuthClientId);
                    }
                }
            }

            if ("captchaUrl".equalsIgnoreCase(name)) {
                Intent showWebView = new Intent(IMplusApp.getInstance(), VKCAPTCHAActivity.class);
                // The URL is assumed to already have a query string, since "&flow=client" is
                // appended.
                showWebView.setData(Uri.parse(cmd.getStringParam("url") + "&flow=client"));
                // Needed because the activity is started from the application context, not from an
                // activity.
                showWebView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IMplusApp.getInstance().startActivity(showWebView);
            }

        }

        /**
         * Stop transport and start it again with select server
         *
         * @param server
         * @param port
         * @param wasRedirect true if redirect sent from server
         */
        private void redirect(String server, String port, boolean wasRedirect) {
            // Joins host and port as "host:port", e.g. "h" and "80" give "h:80".
            redirect(server + ":" + port, wasRedirect);
        }

        /* Stop transport and start it again with select server */
        private void redirect(String gateHost, boolean wasRedirect) {
            // The flag records whether this restart was asked for by the server.
            redirectedRequest = wasRedirect;
            //stop any remaining transport
            stopTransport(false);
            // Each Poster gets its own GateListener. The old transport is stopped first so only
            // the new pair reports events.
            gateListener = new GateListener();
            poster = new Poster(gateListener, gateHost);
            poster.posterStart();
            startGateSession();
        }

        @Override
        public void gateConnected() {
            Logger.d("Connected to GATE");
            checkAndChangeConnectionStatus();
        }

        @Override
        public void sidReceived() {
            Logger.i("SID received callback, SID: " + poster.getSessionID());
        }

        @Override
        public void gateConnectionFailed(byte reason) {
            Logger.d("Gate Connection Failed: " + reason);
            boolean connectedOrInProgress = hasConnectedOrInProgress();

            switch (reason) {
                case 21:
                    Logger.e("Gate connection canceled");
                    disconnectAll(false);
                    break;

                case 22:
                    Logger.e("Gate connection failed");
                    // Reason 22 first saves the open chat's message so a pending draft survives
                    // the disconnect.
                    if (lastConnected2GateTimestamp > 0) {
                        long now = System.currentTimeMillis();
                        long connectionTime = now - lastConnected2GateTimestamp;
                    }
                    //saving messages
                    ChatFragment cf = ChatFragment.getInstance();
                    if (cf != null) {
                        cf.saveMessage();
                    }
                    //do not disconnect if at least one transport is connected or connecting
                    if (!connectedOrInProgress) {
                        disconnectAll(false);
                        Informer.displayConnErrorNotification(IMplusApp.getInstance().getResources().getString(R.string.conn_err_msg));
                    } else {
                        // With other transports still connected or connecting, only the gate
                        // transport is restarted. Connected descriptors (state 1) move to
                        // reconnecting (2) with the disconnect time recorded.
                        stopTransport(false);
                        Enumeration<TransportDescriptor> iter = transports.elements();
                        while (iter.hasMoreElements()) {
                            TransportDescriptor desc = iter.nextElement();
                            //switch connected transports to the reconnecting state
                            if (desc != null) {
                                if (desc.getState() == 1) {
                                    setTransportDescriptorState(desc, (byte) 2);
                                    desc.setLastDisconnectTime(System.currentTimeMillis());
                                }
                            }
                        }

                        connect2Gate();
                    }

                    break;

                case 23:
                    Logger.e("Gate connection attempts limit");
                    disconnectAll(false);
                    Informer.displayConnErrorNotification(IMplusApp.getInstance().
                            getResources().getString(R.string.conn_err_msg));
                    break;

            }
            // Runs for every reason, including unhandled ones, which get only this common tail.
            lastConnected2GateTimestamp = 0;
            Informer.setIconInStatusBar();
            if (BeepConfActivity.isDisplayed() && BeepConfActivity.getLastVisualInstance() != null) {
                BeepConfActivity.getLastVisualInstance().setError(IMplusApp.getInstance().
                        getResources().getString(R.string.conn_err_msg));
            }
        }
    }

    /**
     * The typingNotif feature sets only WithStop or WithoutStop.
     */
    public enum TransportTypingMode {

        None, WithStop, WithoutStop
    }
}
