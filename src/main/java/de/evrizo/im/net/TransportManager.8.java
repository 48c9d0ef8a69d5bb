package de.evrizo.im.net;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import de.evrizo.R;
import de.evrizo.common.GCMIntentService;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.AuthRequestActivity;
import de.evrizo.im.newvisual.BeepConfActivity;
import de.evrizo.im.newvisual.GateConnectErrorAlert;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.OreoPushUtils;
import de.evrizo.im.util.avatars.AvatarDownloader;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.SettingsManager;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/**
 * Network transport
 */
public class TransportManager {

	/**
	 * Shared by every TransportManager instance and never trimmed here. It holds each auth request
	 * already notified, keyed by AuthRequest.getKey(), so repeat requests are not shown twice. The
	 * capacity of 5 is only the initial size, not a limit.
	 */
	private static final Vector<AuthRequest> authRequests = new Vector<AuthRequest>(5);
	private Vector<NetListener> listeners = new Vector<NetListener>();
	/**
	 * Status byte per account, keyed by getAccountKey(tr, lgn); handleFailLogin writes 6 while a
	 * login retry is pending.
	 */
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
	private Poster poster = null;

	/**
	 * Dispatches gate commands and works directly on the outer manager's listeners and poster.
	 */
	private class GateListener implements PosterListener {

		private static final String REASON = "rsn";

		/**
		 * After the message is handled, widgets are refreshed with forceUpdateUnreadCount so their
		 * unread counter includes it.
		 */
		private void processMsg(ProtocolCommand command) {
			processMsgCommand(command);
			Bundle info = new Bundle();
			info.putBoolean("forceUpdateUnreadCount", true);
			IMplusApp.getInstance().updateAllWidgets(info);
		}

		private void processRem(ProtocolCommand command) {
			for (int i = 0; i < listeners.size(); i++)
				listeners.elementAt(i).contactDeleted(command.getTr(), command.getId(),	command.getLgn());
		}

		/**
		 * Any exception raised while handling an error is logged here and not rethrown, so the
		 * caller never receives it.
		 */
		private void processErr(ProtocolCommand command) throws Exception {
            try {
                byte errCode = command.getCode();

                Logger.e(">>> Gate ERROR received. Code " + errCode + " Description: " + command.getDesc());

                // Runs before the switch so the connect progress ends for every code, including
                // the ignored 34 and unknown codes.
                IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

                // Codes are bytes, so every case value must lie in -128..127; 102 and 115 fit.
                switch(errCode) {
                    case 1:
                        handleErrSidLost();
                        break;
                    case 4:
                    case 23:
                    case 25:
                        handleErrUnknownCommand(command);
                        break;
                    case 10:
                        handleErrLoginUnregistered(command);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 37:
                        handleErrRegistration(command);
                        break;
                    case 30:
                        handleErrLoginForbidden();
                        break;
                    case 31:
                    case 33:
                        handleErrLicense(command);
                        break;
                    case 32:
                        handleErrTrialExpired();
                        break;
                    case 34:
                        // ignored
                        break;
                    case 41:
                        TransportManager.this.disconnectAll(false, true, false);
                        showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources().getString(R.string.system_overload));
                        break;
                    case 43:
                        handleErrInvalidInstId();
                        break;
                    case 48:
                        handleErrAnotherSessionDetected(command);
                        break;
                    case 102:
                        handleErrConnectionDenied();
                        break;
                    case 115:
                        TransportManager.this.disconnectAll(false,true,false);
                        break;
                    default:
                        Logger.e("Unprocessed error!");
                        showGateConnErrorNotification((byte) 4, command.getDesc());
                }
            } catch (Exception e) {
                Logger.e("Process Err command: ", e);
            }
		}

        /**
         * The stored installation id is cleared between disconnecting and reconnecting, so
         * connect2Gate runs without the rejected id.
         */
        private void handleErrInvalidInstId() {
            disconnectAll(true);
            SettingsManager.setInstID(null);
            connect2Gate();
        }

        private void handleErrConnectionDenied() {
            Logger.e("Connection denied (Not allowed IP)");
            TransportManager.this.disconnectAll(false, true,false);
            showGateConnErrorNotification((byte) 4, IMplusApp.getInstance().getResources().getString(R.string.not_allowed_ip));
        }

        private void handleErrAnotherSessionDetected(ProtocolCommand command) {
            Logger.w("Another session detected");
            TransportManager.this.disconnectAll(false,true,false);
            Informer.displayConnErrorNotification(command.getDesc());
        }

        private void handleErrTrialExpired() {
            Logger.e("TRIAL EXPIRED ERROR");
            SettingsManager.setBooleanProperty("TRIAL_EXPIRED", true);
            TransportManager.this.disconnectAll(false,true,false);
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(IMplusApp.getInstance().getString(R.string.trial_expired_msg));
        }

        /**
         * Both the installation id and the licensed flag are reset. A new registration is sent
         * only while a poster exists without an established session; otherwise nothing is sent.
         */
        private void handleErrLoginForbidden() {
            Logger.e("TO SUPPORT : RECEIVE LOGIN NOT ALLOWED FOR USER, reset instID" +
                    (SettingsManager.isLicenced()?" , reset licenced installation":" , reset TRIAL installation"));
            SettingsManager.setInstID(null);
            SettingsManager.setLicenced(false);
            //try to register again
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.sendRegisterRequest();
        }

        /**
         * Codes 22, 28, 29 and 37 get a local message in place of the gate's description. Any
         * other code passes getDesc() to listeners unchanged.
         */
        private void handleErrRegistration(ProtocolCommand command) {
            Logger.e("!!GATE REGISTRATION ERROR");
            int resId = -1;
            switch (command.getCode()) {
                case 22:
                    resId = R.string.wrong_lic_entered_msg;
                    break;
                case 28:
                    resId = R.string.unknown_reg_err_msg;
                    break;
                case 29:
                    resId = R.string.lic_is_used_msg;
                    break;
                case 31:
                    resId = R.string.lic_canceled_msg;
                    break;
                case 33:
                    resId = R.string.lic_exp_msg;
                    break;
                case 37:
                    resId = R.string.another_ver_lic_msg;
                    break;
                default:
                    // no local message, the gate's description is shown
                    break;
            }
            // Disconnects only before a session is established; an error during a live session
            // leaves accounts connected.
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.disconnectAll(false,true,false);
            String errmsg = command.getDesc();
            if (resId!=-1) {
                errmsg = IMplusApp.getInstance().getResources().getString(resId);
            }
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(errmsg);
        }

        /**
         * The licensed flag is cleared even when a session is live; listeners always get the
         * gate's own description.
         */
        private void handleErrLicense(ProtocolCommand command) {
            Logger.e("TO SUPPORT: !!! Receive license exp error and reset licenced flag");
            Logger.e("USED LICENSE: " + SettingsManager.getLicence());
            SettingsManager.setLicenced(false);
            if (TransportManager.this.poster!=null && !TransportManager.this.poster.isSessionEstablished())
                TransportManager.this.disconnectAll(false,true,false);
            String errmsg = command.getDesc();
            for (int i = 0; i < TransportManager.this.listeners.size(); i++)
                TransportManager.this.listeners.elementAt(i).registrationErrorOccured(errmsg);
        }

        private void handleErrLoginUnregistered(ProtocolCommand command) {
            TransportManager.this.disconnectAll(false, true,false);
            // Type 3 marks an unregistered login. When the command has no "desc", an empty message
            // is passed.
            showGateConnErrorNotification((byte) 3, command.hasParam("desc")?command.getDesc():"");
        }

        private void handleErrUnknownCommand(ProtocolCommand command) {
            showGateConnErrorNotification((byte) 4, command.hasParam("desc")?command.getDesc():"");
        }

        /**
         * Unlike the other error handlers, this one passes true as the first argument to
         * disconnectAll before reconnecting.
         */
        private void handleErrSidLost() {
            //try to restore our session and connect to gate again
            TransportManager.this.disconnectAll(true, true,false);
            connect2Gate();
        }

        /**
         * Each case either returns early, which skips both onConnectionFailed and the final
         * disconnect check, or breaks to that shared tail.
         */
        private void processFail(ProtocolCommand command) {
			// whether onConnectionFailed is called
			boolean trErr = true;
			// whether everything is disconnected when nothing else is connected
			boolean disconnect = true;
			char tr = command.getTr();
			String rsn = command.hasParam(REASON) ? command.getStringParam(REASON) : "";
			// A Fail without "code" gets 0 and falls to default: logged, not reported as a
			// connection failure.
			byte code = command.hasParam("code") ? command.getCode() : 0;
			String lgn = command.hasParam("lgn") ? command.getLgn() : null;
			String url = command.hasParam("url") ? command.getStringParam("url") : null;

            TransportDescriptor transportDescriptor = TransportManager.this.getDescriptor(tr, lgn);

            // For tr 'B' a missing descriptor is tolerated without forcing the account offline.
            if (transportDescriptor == null && tr != 'B') {
                Logger.w("Transport Descriptor in NULL: " + command);
                setTransportToOffline(tr, lgn);
            }

			Logger.w(">>> Connection failed: " + rsn + ". tr: " + tr + ", code: " + code + ", lgn: " + lgn
                    + ", SID: " + (TransportManager.this.poster!=null?poster.getSessionID():"posterNULL"));

			switch(code) {
                case 2:
                    rsn = IMplusApp.getInstance().getResources()
                            .getString(R.string.another_device_signedin, TransportManager.getTransportName(command.getTr()));
                    break;
                case 3: {
                    // Depends on the gate's exact English reason text. If that text changes, the
                    // Facebook tokens are no longer cleared.
                    if (tr == 'F' && StringUtils.indexOf(rsn, "Authorization failed, please check your login/password") != -1) {
                        SettingsManager.setSessionTokenId(lgn, "");
                        SettingsManager.setFBLongLiveToken(lgn, "");
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.autorization_failed);
                    }
                    break;
                }
                case 4:
                    // True means a retry was scheduled, so the failure is neither reported nor
                    // allowed to disconnect everything.
                    if (handleFailLogin(tr, lgn, transportDescriptor)) {
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    TransportManager.this.disconnectAll(false,true,false);
                    showGateConnErrorNotification((byte) 2, rsn);
                    return;
                case 8:
                case 43:
                case 44:
                    if (tr == 'B' && BeepConfActivity.getLastVisualInstance()!=null)
                        BeepConfActivity.getLastVisualInstance().registrationFailed(tr, lgn, rsn, code);
                    // These codes never trigger the disconnect-all at the end, even when no other
                    // account is connected.
                    disconnect = false;
                    break;
                case 9:
                case 10:
                case 17:
                case 18:
                case 41:
                case 42:
                    break;
                case 11:
                case 15:
                case 20:
                    IMplusApp.getInstance().displayInfoAlert(rsn, null);
                    // continue as connection failed only while the beep conf activity is shown
                    if (tr != 'B' || !BeepConfActivity.isDisplayed())
                        return;
                    break;
                case 12:
                    // Code 12 counts as a connection failure only for 'F'; for other transports it
                    // just reaches the disconnect check.
                    if (tr != 'F')
                        trErr = false;
                    break;
                case 14:
                    if (tr != 'B') {
                        IMplusApp.getInstance().displayInfoAlert(rsn, null);
                        return;
                    }
                    break;
                case 16:
                    handleFailCantInviteToConf(command);
                    return;
                case 19:
                case 21: {
                    if (tr == 'F') {
                        SettingsManager.setSessionTokenId(lgn, "");
                        SettingsManager.setFBLongLiveToken(lgn, "");
                        rsn = getFbConnectErrorMessage(tr, lgn);
                    }
                    if (tr == 'K') {
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.skype_account_token_invalid);
                        SettingsManager.setAccesToken("skype_accestoken", lgn, "");
                        SettingsManager.setRefreshToken("skype_refreshtoken", lgn, "");
                    }
                    if(tr == 'G'){
                        SettingsManager.setAccesToken("gtalk_accestoken", lgn, "");
                        SettingsManager.setRefreshToken("gtalk_refreshtoken", lgn, "");
                    }
                    break;
                }
                case 22:
                case 23:
                case 24:
                    IMplusApp.getInstance().displayInfoAlert(rsn, null);
                    return;
                case 48:
                    // Code 48 resets the descriptor state to 0 without reporting a failure.
                    setTransportDescriptorState(transportDescriptor, (byte) 0);
                    trErr = false;
                    break;
                case 57: {
                    if (tr == 'K' && StringUtils.isEmpty(rsn)) {
                        rsn = IMplusApp.getInstance().getResources().getString(R.string.skype_account_not_linked);
                    }
                    break;
                }
                case 120:
                    // Code 120 replaces the push token; it is not reported as a transport failure.
                    GCMIntentService.dropInvalidTokenAndRegisterNew();
                    trErr = false;
                    break;
                default:
                    Logger.w(">>> Unknown Fail command! tr: " + tr + ", lgn: " + lgn + ", code: " + code
                            + ", reason: " + rsn);
                    trErr = false;
                    break;
            }
            if (trErr) {
                TransportManager.this.onConnectionFailed(tr, lgn, transportDescriptor, code, rsn, url);
            }
			// Everything is disconnected only once no account is connected or still connecting.
			if (disconnect && !TransportManager.this.hasConnectedOrInProgress())
                TransportManager.this.disconnectAll(false, true, false);
		}

        private void handleFailCantInviteToConf(ProtocolCommand command) {
            // When "id" is missing, concatenation puts the text "null" into the message.
            String failedLogin = (command.hasParam("id")) ? command.getId() : null;
            String rsn = IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_1) + failedLogin +
                    IMplusApp.getInstance().getResources().getString(R.string.INVITE_FAILED_2);
            IMplusApp.getInstance().displayInfoAlert(rsn, null);
        }

        /**
         * Returns true when a retry was scheduled, while getReconnectCount() is below 3. The
         * caller then returns at once.
         */
        private boolean handleFailLogin(char tr, String lgn, TransportDescriptor transportDescriptor) {
            if (transportDescriptor.getReconnectCount() < 3) {
                // retry a few more times before giving up
                transportDescriptor.countReconnectDelay();
                // Status 6 and state 0 are set before reconnecting. The account's contact list is
                // cleared so the new login rebuilds it from scratch.
                currentStatuses.put(TransportManager.getAccountKey(tr, lgn), (byte) 6);
                setTransportDescriptorState(transportDescriptor, (byte) 0);
                int timeDelay = transportDescriptor.getReconnectDelay();
                IMplusApp.getContactList().clear(tr, lgn); //clean previous structure
                TransportManager.this.startConnecting(tr, lgn, timeDelay);
                return true;
            }
            return false;
        }

        private void processAuthRequest(ProtocolCommand command) {
            String id = command.getId(); //id who send auth request to me
            char tr = command.getTr();
            String lgn = command.getLgn(); //login which make a such request
            // For ICQ, when ICQBLOCKAUTHMESSAGE is on (the default), requests from contacts
            // missing from the list, or present but not from the list, are dropped.
            if (tr == 'I') {
                ContactListElement cle = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(tr, id, lgn));
                if (SettingsManager.getBooleanProperty("ICQBLOCKAUTHMESSAGE", true) &&
                        (cle == null || !cle.isFromCL())) {
                    Logger.i("Ignoring auth requst not from CL for ICQ: " + lgn + ", id: " + id);
                    return;
                }
            }
            showAuthRequestNotification(id, lgn, tr);
        }

        private void processRdr(ProtocolCommand command) {
			// The stored last gate is reset to ("", 0) before the client follows the redirect to
			// the given ip and port.
			SettingsManager.setLastGateConnected("", 0);
            redirect(command.getStringParam("ip"),
                    command.getStringParam("port"), true);
        }

        private void processAvatarHash(ProtocolCommand command) {
            String hash = command.getStringParam("hash");
            char tr = command.getTr();
            String id = command.getId();
            String lgn = command.getLgn();

            // An empty hash means the contact has no avatar, so the local copy is removed.
            // Otherwise one is requested only if it is not cached and compact mode is off.
            if (StringUtils.isNotEmpty(hash)) {
                if (!AvatarManager.hasAvatar(id, tr, hash) && SettingsManager.isCompactModeDisabled()) {
                    TransportManager.this.sendSafeRequest("AvatarReq tr(" + tr + ") id(" + ProtocolCommand.escape(id)
                            + ") lgn(" + ProtocolCommand.escape(lgn) + ")");
                }
            } else {
                AvatarManager.removeAvatar(lgn, id, tr);
            }
        }

        private void processAvatarReady(ProtocolCommand command) {
            String ip = poster.getBaseUrl();
            // Keeps the host part of the base url, e.g. "gate:8080" becomes "gate".
            if (ip.indexOf(':') >= 0) {
                ip = ip.substring(0, ip.indexOf(':'));
            }
            AvatarDownloader.loadAvatar(ip, poster.getSessionID(), command, listeners);
        }

		/**
         * Shows the gate connection error notification that opens {@link GateConnectErrorAlert}.
         * @param errorType error type passed as the <b>"errtype"</b> extra
         * @param param error message
         */
        private void showGateConnErrorNotification(byte errorType, String param) {
            // Callers pass errtype 2, 3 or 4; every such notification uses id 4373.
            final Intent i = new Intent(IMplusApp.getInstance(), GateConnectErrorAlert.class);
            i.putExtra("errmsg", param);
            i.putExtra("errtype", errorType);
            Informer.displayConnErrorNotification(param, i,
                    Intent.FLAG_ACTIVITY_NEW_TASK, Notification.FLAG_AUTO_CANCEL, 4373);
        }

        /**
         * Shows notification on newly received {@link AuthRequest}
         * @param contact - String which will be displayed in notification as sender of authorization request
         * @param login - user's login
         * @param tr - transport character
         */
        private void showAuthRequestNotification(String contact, String login, char tr) {
            AuthRequest authRequest = new AuthRequest(contact, login, tr);

            // isNew becomes true when a request with the same key is already stored; only then is
            // the notification skipped.
            Boolean isNew = false;
            String req = authRequest.getKey();

            // Walks from the newest entry and skips null slots.
            for (int i = authRequests.size()-1; i >= 0; i--) {
                if (authRequests.get(i) == null) {
                    continue;
                }
                if (StringUtils.equals(authRequests.get(i).getKey(), req)) {
                    isNew = true;
                    break;
                }
            }

            if (!isNew) {
                //add new auth request
                authRequests.add(authRequest);

                String textToAdd = IMplusApp.getInstance().getResources().getString(R.string.ver6_authorization_request_text, String.valueOf(contact), String.valueOf(login));

                final Intent i = new Intent(IMplusApp.getInstance(), AuthRequestActivity.class);
                // A random request code keeps this PendingIntent from matching an existing one
                // with an equal intent.
                final PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(), Informer.generateRandomRequestCode(), i, 0);

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
                builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_auth_request);
                builder.setTicker(textToAdd);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(IMplusApp.APP_NAME);
                builder.setContentText(textToAdd);
                builder.setContentIntent(contentIntent);
                final Notification notif = builder.build();
                Informer.setSystemNotificationProperties(notif);

                // Posted through the app handler. All auth request notifications share id 4374.
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Informer.notify(4374, notif);
                    }
                });

                Informer.setIconInStatusBar();
            }

        }

    }
}
