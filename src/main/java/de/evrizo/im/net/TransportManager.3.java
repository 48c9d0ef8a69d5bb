package de.evrizo.im.net;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.net.authhelpers.MSNAuthorizationHelper;
import de.evrizo.im.net.authhelpers.YahooAuthorizationHelper;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.inappbilling.LicenseManager;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {
	
	private Vector<NetListener> listeners = new Vector<NetListener>();
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
	private final Hashtable<String, TransportDescriptor> transports = new Hashtable<String, TransportDescriptor>();	
	private Poster poster = null;
	private boolean redirectedRequest = false;
	private byte currentGlobalStatus = 1;
	private String currentGlobalStatusPsm;
	private YahooAuthorizationHelper yahooAuthorizationHelper = new YahooAuthorizationHelper(this);
	private MSNAuthorizationHelper msnAuthorizationHelper = new MSNAuthorizationHelper(this);

	private int cleDBCount(char trID, String lgn) {
		return ContactListStore.getInstance().cleDBCount(trID, lgn);
    }

    /**
     * Returns false when the account has no descriptor or the DB returns null. Avatar paths and
     * blocked flags are filled in before import, so the contact list receives complete elements.
     */
    private boolean loadContactListElementsFromDB(char trID, String lgn) {
        TransportDescriptor userDescriptor = getDescriptor(trID, lgn);
        if (userDescriptor == null) {
            return false;
        }

        ArrayList<ContactListElement> matrixContacts = ContactListStore.getInstance().getContactListElementsFromDB(trID, lgn);
        if (matrixContacts == null) {
            return false;
        }

        final String transportName = getTransportName(trID);

        long startTime = System.currentTimeMillis();
        Logger.i("Loaded CLE list from DB; transport = " + transportName + "; login = " + lgn +
                       "; contactCount = " + matrixContacts.size() + "; time = " +
                       (System.currentTimeMillis() - startTime) + " ms");

        AvatarManager.getInstance().fillAvatarPaths(matrixContacts, trID);
        userDescriptor.setAvatarPathAndCacheAvatar((String) AvatarPathHelper.getAvatarPath(userDescriptor.getLogin(),
                                                                                           userDescriptor.getTrID()).first);
        MessageManager.getInstance().fillIsBlocked(matrixContacts);
        IMplusApp.getContactList().importContacts(trID, lgn, matrixContacts);
        Logger.i("All Contacts imported to contact list; transport = " + transportName + "; login = " + lgn +
                       "; time = " + (System.currentTimeMillis() - startTime) + " ms");
        return true;
    }

    /**
     * Saves the previous status and psm before overwriting them. Listeners are told even when
     * isDoDispatch is false; only per-transport dispatch depends on it.
     */
    public void setGlobalStatus(byte newStatus, String psm, boolean isDoDispatch) {
		// the global status is never set to disconnected
		if (newStatus == 6)
				return;
		SettingsManager.setPrevGlobalPsm(currentGlobalStatusPsm);
		SettingsManager.setPrevGlobalStatus(currentGlobalStatus);
		currentGlobalStatus = newStatus;
		currentGlobalStatusPsm = psm;
		SettingsManager.setLastGlobalStatus(currentGlobalStatus);
		// A psm set together with status 5 is never saved as the last psm.
		if(currentGlobalStatus != 5)
			SettingsManager.setLastGlobalPsm(currentGlobalStatusPsm);
		if (isDoDispatch) {
			Enumeration<TransportDescriptor> enumTransp = transports.elements();
			while (enumTransp.hasMoreElements()) {
				TransportDescriptor trDescr = enumTransp.nextElement();
				// Only descriptors in state 1 are updated here; others pick up the global status
				// when they log in.
				if(trDescr != null && trDescr.getState() == 1) {
					// Transports that cannot show status 5 or 3 get status 1 with the same psm, so
					// they never receive a status they do not support.
					if ((newStatus == 5 && !trDescr.isSupportInvisibleStatus())
					 || (newStatus == 3 && !trDescr.isSupportDNDStatus())) {
						setCurrentStatus(trDescr.getTrID(), trDescr.getLogin(), (byte) 1, psm);
					} else {
						setCurrentStatus(trDescr.getTrID(), trDescr.getLogin(), newStatus, psm);
					}
				}
			}
		}
		// Listeners are iterated on a copy, so a listener may register or unregister during its
		// callback without breaking the loop.
		Vector<NetListener> listenersClone = (Vector<NetListener>) listeners.clone();
		for (NetListener listener : listenersClone)
			listener.globalStatusChanged(newStatus, psm);
		Logger.i("Set global status: " + ContactListElement.status2str(currentGlobalStatus)
				+ "(" + ContactListElement.getProtocolStatus(currentGlobalStatus) + ") psm: "
				+ (currentGlobalStatus != 7 ? currentGlobalStatusPsm :
				IMplusApp.getInstance().getString(R.string.st_iamhere)) + " doDispatch : " + isDoDispatch);
	}

	public byte getGlobalStatus() {
		return currentGlobalStatus;
	}

	public String getGlobalStatusPsm() {
		return currentGlobalStatusPsm;
	}
	
	/**
	 * Values of 1 or less return the psm unchanged. With 10 and a 15-character psm the result is
	 * 10 characters plus "...", 13 in all.
	 */
	public String getGlobalStatusPsm(int maxStatusPsmLengthToShow) {
		String sttPsm = getGlobalStatusPsm();
		if (maxStatusPsmLengthToShow > 1) {
			if(sttPsm.length() > maxStatusPsmLengthToShow)
				sttPsm = sttPsm.substring(0, maxStatusPsmLengthToShow) + "...";
		}
		return sttPsm;		
	}

	public void sendMsgAck(char trID, String lgn, String msgid) {
		sendSafeRequest("MsgAck tr(" + trID + ") lgn(" + lgn + ") msgId(" + msgid + ")");
	}

	public void sendMessage(ContactListElement cle, String msg, String dialogKey, String msgId) {
		if (cle == null) {
			return;
		}
		char trId = cle.getTransport();
		StringBuilder cmd = new StringBuilder();
		cmd.append("Msg").
			append(" tr(").append(trId).append(")").
			append(" id(").append(ProtocolCommand.escape(cle.getID())).append(")").
			append(" text(").append(ProtocolCommand.escape(msg)).append(")").
			append(" lgn(").append(ProtocolCommand.escape(cle.getLgn())).append(")").
			append(" msgId(").append(msgId).append(")");

		// Buffered before sending, so the message is kept for sendBuffer even if the request is
		// dropped for lack of a poster.
		OutputMessagesBuffer.addMessageToBuffer(cle, msg, dialogKey, msgId);
		String dlID = DialogContent.generateDialogKey(trId,cle.getLgn(),dialogKey);

		// For transports other than 'A' and 'I' the dialog id is always sent when the service
		// supports conferences. For those two it is sent only if the known dialog is a conference.
		boolean isDetection = true;
		if (dlID != null && !dlID.equals("") && (trId == 'A' || trId == 'I')) {
			  DialogContent dc = DialogManager.getDialogByKey(dlID);
			  isDetection = dc != null && dc.isConference();
		  }
		
		if (TransportDescriptor.isServiceSupportConference(trId) && isDetection && StringUtils.isNotEmpty(dialogKey)){
			cmd.append(" dlgid(").append(ProtocolCommand.escape(dialogKey)).append(")");
		}
		sendSafeRequest(cmd.toString());
	}

	/**
	 * Yields between messages so a long buffer does not monopolise the thread.
	 */
	public void sendBuffer(char trId, String lgn) {
		ArrayList<OutputMessage> messages = OutputMessagesBuffer.getMessageForSend(trId, lgn);
		for (OutputMessage m : messages) {
			ContactListElement cle = m.getUser();
			sendMessage(cle, m.getMessage(), m.getDialogID(), m.getMsgID());
			Thread.yield();
		}
	}
	/**
	 * Sends a request to the gate through the poster.
	 * Logs an error if there is no poster.
	 * @param cmdStr command to gate request string
	 */
	public final void sendSafeRequest(String cmdStr) {
		try {
			if (poster != null) {
				poster.sendRequest(cmdStr);
			}
			else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: "
					+ cmdStr);
			}
		}
		catch (Exception e) {
			Logger.d("error in sendSafeRequest()", e);
		}
	}
	/**
	 * Sends a compressed request to the gate through the poster.
	 * Logs an error if there is no poster.
	 * @param cmdStr command to gate request string
	 */
	public final void sendSafeCompressedRequest(String cmdStr) {
		try {
			if (poster != null) {
				poster.sendCompressedRequest(cmdStr);
			}
			else {
				Logger.e("poster is null or not in session state! Probably we are not connected to gate, can't send cmd: "
					+ cmdStr);
			}
		}
		catch (Exception e) {
			Logger.d("error in sendSafeCompressedRequest()", e);
		}
	}

	/**
	 * Order matters: every account is disconnected before auto-connect starts again.
	 */
	public void relogon(){
		Logger.d("relogon()");
		disconnectAll(true);
		startAutoConnect(false);
	}

	public void startGateSession() {
		if (this.poster == null) {
			updateConnection();
		}

		Logger.d("Start Gate Session");
		String instID = SettingsManager.getInstID();
		String licence = SettingsManager.getLicence();
		// redirectedRequest must be set before the Id command is built, since generateIDGateCmd
		// reads it. It is never reset to false here.
		boolean gateCheck = SettingsManager.getIntProperty("CONNECT_VIA", 0) != 0;
		if (gateCheck) {
			this.redirectedRequest = true;
		}
		// An empty install id means registration; a stored licence on an unlicensed install sends
		// the update-register request instead of logging on.
		if (instID == null || instID.equals("")) { //first time
			sendRegisterRequest();
		} else {
			if (SettingsManager.isLicenced() || licence == null || licence.equals("")) {
				logonToServer();
				LicenseManager.checkLicenseIfNeeded();
			} else {
				sendUpdateRegisterRequest();
			}
		}
		IMplusApp.getConnectionToGateManager().startConnectionToGateProgress();
	}

	public void logonToServer() {
		sendSafeRequest(generateIDGateCmd().getText());
	}

	/**
	 * Optional parts (country, cleHashMap) are appended only when non-empty. The country is
	 * URL-encoded and the process id goes into extOpts as pInfo.
	 */
	public Request generateIDGateCmd() {
		String inst = SettingsManager.getInstID();
		String imei = IMplusApp.device_imei;

		StringBuilder cmd = new StringBuilder();
		cmd.append("Id").
				append(" inst(").append(inst).append(")").
				append(" imei(").append(ProtocolCommand.escape(imei)).append(") ").
				append(Branch.getName()).
				append(" rdr(").append(redirectedRequest).append(")").
				append(" cversion(").append(ProtocolCommand.escape(Utils.getApplicationVersion())).append(")").
				append(" prtcl(").append("447").append(")");

		String curCountry = IMplusApp.getTelephonyManagerAssistant().getDeviceNetworkCountryIso();

		if (StringUtils.isNotEmpty(curCountry)) {
			cmd.append(" country(").append(Utils.urlEncoding(curCountry)).append(")");
		}
		String clHashMap = createCLHashMap();

		if (StringUtils.isNotEmpty(clHashMap)) {
			cmd.append(" cleHashMap(").append(clHashMap).append(")");
		}

		cmd.append(" extOpts(pInfo=").
				append(android.os.Process.myPid()).
				append(")");

		Request requestIdGateCmd = new Request(RequestType.STANDARD, cmd.toString());

		return requestIdGateCmd;
	}
	
	/**
	 * Logs in only accounts in state 2 that are not disabled. With isDoStatusCheck, transports
	 * reported unavailable are skipped.
	 */
	private void loginToTransports(boolean isDoStatusCheck) {
		Enumeration<TransportDescriptor> enumTransp = transports.elements();
		while (enumTransp.hasMoreElements()) {
			TransportDescriptor trDescr = enumTransp.nextElement();
			if (trDescr == null) {
				continue;
			}
			if (trDescr.getState() == 2 && !trDescr.isDisable()
					&& (!isDoStatusCheck || isTransportAvailable(trDescr.getTrID()))) {
				char trId = trDescr.getTrID();
				String lgn = trDescr.getLogin();
				// 'M' accounts, and 'Y' accounts without japserveryahoo, log in through their auth
				// helpers with the stored password hash instead of a direct gate request.
				if (trId == 'M') {
					String paswordHash = trDescr.getString("password");
					msnAuthorizationHelper.login(lgn, paswordHash);
				} else if (trId == 'Y' && !trDescr.getBool("japserveryahoo")) {
					String paswordHash = trDescr.getString("password");
					yahooAuthorizationHelper.login(lgn, paswordHash);
				} else {
					Logger.d("send request to login : " + trId +
							"; lgn: " + lgn);
					// -1 disables psm truncation, so the full psm is sent.
					sendSafeRequest(getLoginRequest(trId, lgn, getGlobalStatus(), getGlobalStatusPsm(-1), null, null));
				}
			}
		}
	}
	
	
	
	
	public void processUpdateAvailable(final ProtocolCommand cmd, final boolean fromPush) {
		// All three params are required, so the "unknown" version fallback is never reached from
		// this path.
		if (cmd.hasParam("ulevel") && cmd.hasParam("uversion") && cmd.hasParam("uurl"))
			processUpdateCmd(cmd, fromPush);
	}
	
	/**
	 * This never updates lastUpdShowTime. With no stored time the default 0 makes the difference
	 * huge, so the first command of a known level always shows.
	 */
	private void processUpdateCmd(ProtocolCommand cmd, boolean fromPush) {
		Logger.d("processUpdateCmd: " + cmd+", isFromPush: " + fromPush);
		long lastUpdateShowTime = SettingsManager.getLongProperty("lastUpdShowTime",0L);
		long tpDiff =  System.currentTimeMillis() - lastUpdateShowTime;
		
		int updateLevel = cmd.getIntParam("ulevel");
		Logger.d("NOW() - lastUpdateShowTime = " + tpDiff);
		boolean useUpdate;
		// Minimum gap since the last shown notice: level 0 is 5 days (432000000 ms), level 1 is 2
		// days, level 2 is 1 day. Unknown levels never show.
		switch (updateLevel) {
		case 0:
			useUpdate = tpDiff > 432000000L;
			break;
		case 1:
			useUpdate = tpDiff > 172800000L;
			break;
		case 2:
			useUpdate = tpDiff > 86400000L;
			break;
		default:
			useUpdate = false;
			Logger.w("Warning: unknow ulevel in UpdateAvail cmd: " + updateLevel);
		}

		String version = cmd.hasParam("uversion") ? cmd.getStringParam("uversion") : "unknown";

		// nothing is shown or stored for a version the user chose to ignore
		if (!version.equals(SettingsManager.getStringProperty("ignoreupdatetoversion", ""))) {
			// needUpdate and the stored updateversion happen even when the time gap suppresses the
			// notification.
			if (useUpdate) {
				Logger.d("Scheduling IM+ update notification for version " + version);
				Informer.displayUpdateNotification(updateLevel,
						cmd.hasParam("unote") ? cmd.getStringParam("unote") : null,
						cmd.getStringParam("uurl"), version, fromPush);
			}

			IMplusApp.getInstance().needUpdate();
			SettingsManager.setStringProperty("updateversion", version);
		}
	}

	public void sendEmailNotificationFeature(TransportDescriptor trDesc, boolean isNotify) {
		if (trDesc != null) {
			StringBuilder cmd = new StringBuilder();
			cmd.append("Feature").
					append(" name(").append("pushMail").append(")").
					append(" on(").append(isNotify ? "true" : "false").append(")").
					append(" tr(").append(trDesc.getTrID()).append(")").
					append(" lgn(").append(ProtocolCommand.escape(trDesc.getLogin())).append(")");
			sendSafeRequest(cmd.toString());
		}
	}

	/**
	 * Stored on the account row keyed by transport '8' and this login.
	 */
	public void updateMambaLastMsgId(String lastMsgId, String lgn) {
		ContentValues cv = new ContentValues();
		cv.put("tr", String.valueOf('8'));
		cv.put("login", lgn);
		cv.put("mambalastmsgid", lastMsgId);
		TransportSettings.getInstance().addOrUpdateAccount(cv, null);
	}

	private void displayGotoNotification(char trID, String lgn, String gotoURL) {
		if (StringUtils.isNotEmpty(gotoURL)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if(gotoURL.startsWith("https://") || gotoURL.startsWith("http://")) {
				intent.setData(Uri.parse(gotoURL));
			} else {
				intent.setData(Uri.parse("http://"+gotoURL));
			}			
			intent.putExtra("trtoconfigure", String.valueOf(trID));
			intent.putExtra("login", lgn);
			Informer.displayConnErrorNotification(IMplusApp.getInstance().getString(R.string.goto_request_info, lgn, getTransportName(trID)), 
					intent, Intent.FLAG_ACTIVITY_NEW_TASK, 0, 4370);
		}
	}
	

	/**
	 * The account is marked disconnected (6) and its dialogs and contacts hidden before listeners
	 * run, so they see the final state.
	 */
	public void onConnectionFailed(char trID, String lgn, TransportDescriptor descr, byte errCode, String errStr, String gotoURL) {
		IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();

		currentStatuses.put(getAccountKey(trID, lgn), (byte) 6); //disconnected
		setDisconnectedAndExitFromPush(this,descr);
		DialogManager.removeDialogExceptUnread(trID, lgn);
		IMplusApp.getContactList().setVisible(trID, lgn, false, true, false, true);
		for (int i = 0; i < listeners.size(); i++) {
			// Only error codes 4, 9 and 10 ask listeners to send stats.
			boolean needSendStats = errCode == 4 
					|| errCode == 9
					|| errCode == 10; 
			listeners.elementAt(i).connectionFailed(trID, lgn, errStr, needSendStats, errCode, gotoURL);
		}
	}
	
	/**
	 * The hidden flag is stored off the calling thread. Only conferences persist it to
	 * ConferenceStore.
	 */
	public static void updateDialogView(final DialogContent dialog) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.setHidden(false);
					if (dialog.isConference()) {
						ConferenceStore.getInstance().updateHiddenField(dialog.getDialogID(), dialog.getTransport(), dialog.getLogin(), dialog.isHidden());
					}
				}
			}
		}, "unhide-group-chat-on-msg");
		t.start();
	}
	
	public static DialogContent findAndUpdateDialogProperties(ContactListElement contact,String dialog) {
		return findAndUpdateDialogProperties(contact, dialog,null);
	}
	
	/**
	 * The dialog from findDialog is used without a null check. When the contact is not yet in it
	 * and the service supports conferences, a dialog that already has users becomes a conference.
	 * Returns null only for a message from one's own login into an empty non-XMPP dialog, so
	 * callers must handle null.
	 */
	public static DialogContent findAndUpdateDialogProperties(ContactListElement contact,String dialog,Boolean cont) {
		DialogContent d = null;
		d = DialogManager.findDialog(contact, dialog,cont);
		d.setHidden(false);
		String did=d.getDialogID();
		if (!d.hasUser(contact) && TransportDescriptor.isServiceSupportConference(contact.getTransport())) {
			  if(d.getUsers().size()>0)
					d.setConference(true);
				  if (!contact.getLgn().toLowerCase().equals(contact.getID().toLowerCase())) {
				  	d.addUser(contact.getKey());				
					contact.addDialogToList(did, d);
					if(!TransportDescriptor.isServiceSupportContinousConference(contact.getTransport())){
						d.setContinuable(false);
					}	
				  } else {
					  	if (TransportDescriptor.isServiceSupportXMPPConference(contact.getTransport())) {
					  		Logger.w("Received message in XMPP room");
					  	} else {
					  		if (StringUtils.equals(contact.getLgn().toLowerCase(), contact.getID().toLowerCase()) && 
					  			d.getUsers().isEmpty()) {
							  Logger.w("Skip message, because we get message from myself and participants" +
							  		" in conference 0");
							  return null;
						  }
					  	}
				  }				 
		}	
			// Any dialog that is a conference at this point always leaves continuable, whatever
			// was set above.
			if(d.isConference() && !d.isContinueable()){
				d.setContinuable(true);
			}			
			return d;
	}	
	
	public Poster getPoster() {
		return this.poster;
	}
	
	/**
	 * Stops the poster, if there is one, and drops it.
	 */
	public void stopTransport(boolean forced) {
		Logger.d("Stop transport(waitForQueue=" + forced + ");");
		// Stopping and dropping the poster happen together under the instance lock. Afterwards
		// sendSafeRequest only logs and drops commands.
		synchronized (this) {
			if (poster != null) {
				poster.stopPoster(forced);
				poster = null;
			}
		}
	}
	
	public void sendAddContact(char trID, String lgn, String id, String nick, String groupId) {
		try {
			StringBuilder sup = new StringBuilder();
			sup.append("Add").
			append(" tr(").append(trID).append(")").
			append(" id(").append(ProtocolCommand.escape(id)).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")");
			// The group is omitted when groupId is null or empty.
			if (groupId != null && !groupId.equals("")) {
				sup.append(" grpid(").append(ProtocolCommand.escape(groupId)).append(")");
			}
			sendSafeRequest(sup.toString());
		
		} catch (Exception e) {
			Logger.e("Error sendAddContact()", e);
		}
	}
	
	public void inviteUserToConference(char trID, String lgn, String id, String dlgId) {
		StringBuilder cmd = new StringBuilder();
		cmd.append("Invite").
				append(" tr(").append(trID).append(")").
				append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
				append(" id(").append(ProtocolCommand.escape(id)).append(")").
				append(" dlgid(").append(ProtocolCommand.escape(dlgId)).append(")");
		sendSafeRequest(cmd.toString());
	}
	
	public void createXMPPConferenceRoom(char transportId, String lgn,
										 String nick, String roomName, boolean persistentVal, boolean isPublic) {
		StringBuilder createChatCmd = new StringBuilder(200);
		createChatCmd.append("Chat").
			append(" action(create)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")").
			append(" dlgid()").
			append(" extOpts(").append("persistent").append("=").append(persistentVal);

		createChatCmd.append("&" + "public" +
				"=" + isPublic);

		if (StringUtils.isNotEmpty(roomName)) {
			// the room name is URL-encoded, since options are separated by '&'
			createChatCmd.append("&" + "name" +
					"=" + URLEncoder.encode(roomName));
		}
		createChatCmd.append(")");

		sendSafeRequest(createChatCmd.toString());
	}
	
	public void destroyXMPPConferenceRoom(char transportId, String lgn, String roomID) {
		StringBuilder destroyChatCmd = new StringBuilder(200);
		destroyChatCmd.append("Chat").
			append(" action(destroy)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" dlgid(").append(ProtocolCommand.escape(roomID)).append(")");
		sendSafeRequest(destroyChatCmd.toString());
	}
	
	public void joinXMPPConferenceRoom(char transportId, String lgn, String nick,
										String roomID, String password, long lastMessageTimestamp) {
		StringBuilder joinChatCmd = new StringBuilder(200);

		joinChatCmd.append("Chat").
			append(" action(join)").
			append(" tr(").append(transportId).append(")").
			append(" lgn(").append(ProtocolCommand.escape(lgn)).append(")").
			append(" nick(").append(ProtocolCommand.escape(nick)).append(")").
			append(" dlgid(").append(ProtocolCommand.escape(roomID)).append(")");
		// extOpts is omitted when there is neither a password nor a timestamp; a timestamp of 0
		// means none.
		if (StringUtils.isNotEmpty(password) || lastMessageTimestamp != 0) {
			joinChatCmd.append(" extOpts(");
			if (StringUtils.isNotEmpty(password)) {
				joinChatCmd.append("password").append("=").append(password).append("&");
			}
			if (lastMessageTimestamp != 0) {
				joinChatCmd.append("lastMessageTimestamp").append("=").append(lastMessageTimestamp);
			}
			joinChatCmd.append(")");
		}
		sendSafeRequest(joinChatCmd.toString());
	}

}
