package de.evrizo.im.net;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.xmpp.XMPPRoom;
import de.evrizo.im.xmpp.XMPPRoomParser;
import de.evrizo.inappbilling.LicenseManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

/** This class processes GateCommands, receives data from Accounts and from
 * Gate and manages it. It provides all data about transports and their
 * features used in whole session. This is "communication" point after the GateCommands
 * were processed 
 */
public class TransportManager {
	//list of all listeners that will be notified about some events
	private Vector<NetListener> listeners = new Vector<NetListener>();
	private final Hashtable<Character, String> availableTransportList = new Hashtable<Character, String>();
	//hashtable with informations about connection status for all transports accounts. AccountKey -> status
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<String, Byte>();
	private Poster poster = null;
	private byte currentGlobalStatus = 1;
	//the timestamp for last connection to Gate.
	private long lastConnected2GateTimestamp = 0;

	/** Implementation of PosterListener. Listens data received from Gate */
	private class GateListener implements PosterListener {

		private void processChat(ProtocolCommand command) {
			String action = (String)(command.hasParam("action") ? command.getParam("action") : null);
			if (StringUtils.isEmpty(action))
				return;

			if ("join".equals(action)) {
				 try {
					 char tr = command.getTr();
					 // Commands without a dlgid, or for transports without conference support, are
					 // dropped without notifying listeners.
					 if (!command.hasParam("dlgid") || !TransportDescriptor.isServiceSupportConference(tr)) {
						return;
					 }
					 String id = command.getId();
					 String lgn = command.getLgn();
					 String actorNick = command.getActorNick();
					 // If the joining id equals the account login (ignoring case), the account
					 // itself joined, so listeners get roomCreated instead of elementJoined.
					 if(StringUtils.equalsIgnoreCase(id, lgn)) {
					 	ContactListElement ce = new ContactListElement(tr, id, lgn, false);
					 	DialogContent dialog = findAndUpdateDialogProperties(ce, command.getDlgID(), Boolean.valueOf(true));
						//Should use updatable timestamp
					 	long timestamp = command.getTime();
					 	// A zero time means the gate sent none, so the local clock is used;
					 	// otherwise the offset from Utils.getGateDiff() is subtracted. For
					 	// example, a gate time of 10000 with a diff of 2000 becomes 8000.
					 	if (timestamp == 0) {
					 		timestamp = System.currentTimeMillis();	
					 	} else {
					 		timestamp = timestamp - Utils.getGateDiff();	
					 	}
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).roomCreated(dialog.getDialogKey(), timestamp);
						 }
					 }
					 else {
						 String clel = ContactListElement.getCLEKey(tr, id, lgn);
						 ContactListElement ce = IMplusApp.getContactList().getElement(clel);
						 // An unknown participant gets a temporary element that is named after the
						 // actor nick and marked as not from the contact list.
						 if (ce == null) {
							 ce = new ContactListElement(tr, id, lgn, true);
							 ce.setStatus((byte) 6, true);
							 ce.setName(actorNick);
							 ce.setFromCL(false);
							 IMplusApp.getContactList().addElement(ce, true);
						 }
						 String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
						 DialogContent dialog = DialogManager.findDialog(ce, command.getDlgID(), Boolean.valueOf(true));
						 // This has to run before addUser so that listeners learn whether the user
						 // was already in the dialog before this join.
						 boolean isChatJoined = dialog.hasUser(ce);
						 dialog.addUser(ce.getKey());
						 ce.addDialogToList(dialog.getDialogID(), dialog);
						 
						 //Should use updatable timestamp
						 long timestamp = command.getTime();
						 if (timestamp == 0) {
							 timestamp = System.currentTimeMillis();	
						 } else {
							 timestamp = timestamp - Utils.getGateDiff();	
						 }
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).elementJoined(ce, dialogKey, isChatJoined, timestamp);
						 }
					 }
				 } catch (Exception e) {
					 Logger.e("TransportManager Process Join error: ", e);
				 }
				
			} else if ("kick".equals(action) || "leave".equals(action)) {
				 try {
					 char tr = command.getTr();
					 if (!command.hasParam("dlgid") || !TransportDescriptor.isServiceSupportConference(tr)) {
						return;
					 }
					 String id = command.getId();
					 String lgn = command.getLgn();
					 // A kick or leave of the account itself is not reported here.
					 if(!StringUtils.equalsIgnoreCase(id, lgn)) {
						 String clel = ContactListElement.getCLEKey(tr, id, lgn);
						 ContactListElement ce = IMplusApp.getContactList().getElement(clel);
						 String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
						 DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
						 boolean iskicked = "kick".equals(action);
						 // The element or dialog may be missing; listeners are still told of the
						 // leave, possibly with a null element.
						 if (ce!=null && dialog!=null) {
							dialog.userLeftConversation(ce);
						 }
						 //Should use updatable timestamp
						 long timestamp = command.getTime();
						 if (timestamp == 0) {
						 	timestamp = System.currentTimeMillis();	
						 } else {
						 	timestamp = timestamp - Utils.getGateDiff();	
						 }
						 for (int i = 0; i < listeners.size(); i++) {
							 listeners.elementAt(i).elementLeft(ce, dialogKey, iskicked, timestamp);
						 }
					}

				} catch (Exception e) {
					Logger.e("TransportManager Process Join error: ", e);	
				}	

			} else if ("roster".equals(action)) {

			} else if ("setTopic".equals(action)) {
				String dialogKey = DialogContent.generateDialogKey(command.getTr(),command.getLgn(), command.getDlgID());
				DialogContent dialog = DialogManager.getDialogByKey(dialogKey);
				if (dialog == null){
					return;
				}
				String newTopic = command.hasParam("topic") ? (String) command.getParam("topic") : "";
				// A blank topic, or one equal to the current topic, changes nothing and notifies
				// no one.
				if (!StringUtils.isNotBlank(newTopic) || StringUtils.equals(newTopic, dialog.getTopic())){
					return;
				}
				dialog.setTopic(newTopic);
				for (int i = 0; i < listeners.size(); i++) {				
					NetListener netListener = listeners.elementAt(i);
					if (netListener != null){
						netListener.chatTopicChanged(newTopic, dialogKey);
					}
				}
								
			} else if ("dlgSync".equals(action) ||
					   "rosterChanged".equals(action))
			{
				
			}
			else if ("create".equals(action)) {
				String dialogID = command.getDlgID();
				String dialogKey = DialogContent.generateDialogKey(command.getTr(), command.getLgn(), command.getDlgID());
				String dialogDisplayName = null;
				boolean isPersistentRoom = false;
				// Without extOpts the room is created with a null display name and as not
				// persistent.
				if (command.hasParam("extOpts")) {
					Hashtable<String,String> extendedParams = parseExtOpts(command.getExtOpts());
					isPersistentRoom = StringUtils.equals(extendedParams.get("persistent"), "true");
					dialogDisplayName = URLDecoder.decode(extendedParams.get("name"));
				}
				DialogManager.createXMPPRoom(command.getTr(), command.getLgn(), dialogID, dialogDisplayName, true, isPersistentRoom);
				
				//Should use updatable timestamp
				long timestamp = command.getTime();
				if (timestamp == 0) {
					timestamp = System.currentTimeMillis();	
				} else {
					timestamp = timestamp - Utils.getGateDiff();	
				}
				for (int i = 0; i < listeners.size(); i++) {					
					listeners.elementAt(i).roomCreated(dialogKey, timestamp);
				}
			} else if ("discover".equals(action)) {
				char tr = command.getTr();
				String lgn = command.getLgn();
				String host = command.hasParam("host") ? (String)command.getParam("host") : "";
				String roomsList = command.hasParam("ids") ? (String)command.getParam("ids") : "";
				List<XMPPRoom> rooms = null;
				XMPPRoomParser roomParser = new XMPPRoomParser(tr, lgn, host);
				// Only the text after the first '=' is parsed. If ids is non-empty but has no '='
				// or fails to parse, listeners receive null. An empty ids value gives them an
				// empty list.
				if (StringUtils.isNotEmpty(roomsList)) {
					try {
						if (roomsList.indexOf('=') != -1) {
							rooms = roomParser.parse(roomsList.substring(roomsList.indexOf('=')+1));
						}
					} catch (Exception e) {
						Logger.e("Exception while parsing rooms list from GATE");
					}
				}
				else { //an empty ids list means that the list of public rooms is empty
					rooms = new ArrayList<XMPPRoom>();
				}
				
				for (int i = 0; i < listeners.size(); i++) {					
					listeners.elementAt(i).roomListReceived(tr, lgn, rooms);
				}	
			} else if ("destroy".equals(action)) {
				try {
					Logger.i("Destroyed room with dialogID = " + command.getParam("dlgid"));
				} catch (Exception e) {
					Logger.e("Exception while parsing destroy room from GATE"); 
				}
			}
		}

		private void processId(ProtocolCommand command) {
			// An "inst" command completes registration; a "sid" command starts a session. The
			// licensed flag is set from whether a licence is already stored.
			if (command.hasParam("inst")) {
				String instID = null;
				if (command.hasParam("inst")) {
					instID = command.getInstId();
				}
				String temp = SettingsManager.getLicence();
				if (instID != null && !instID.equals("")) {
					SettingsManager.setLicenced(!temp.equals(""));
					SettingsManager.setInstID(instID);
					//Remember the branch of the app
					SettingsManager.setStringProperty("APP_BRNCH", Branch.getName());
					for (int i = 0; i < listeners.size(); i++) {
						listeners.elementAt(i).registrationSuccesful();
					}
				}
				if (temp.equals("")) {
					Logger.d("->>> REGISTRATION IS OK ");
				} else {
					Logger.d("->>> REGISTRATION IS OK ");
					Logger.d("->>> LICENSE: " + SettingsManager.getLicence());
				}
				//connect to server if registration was required
				if (poster != null && (!poster.isSessionEstablished())) {
					logonToServer();
                    LicenseManager.checkLicenseIfNeeded();
				}
			} else if (command.hasParam("sid")) {
				IMplusApp.getConnectionToGateManager().stopConnectionToGateProgress();
				// The connect time and session id are recorded before feature options are sent, so
				// those options go out under the new session.
				lastConnected2GateTimestamp = System.currentTimeMillis();
				poster.setSessionID(command.getStringParam("sid"));
				sendFeatureOpts();
			}
		}

		private void processTransp(ProtocolCommand command) {
			availableTransportList.put(command.getTr(), command.getDesc());
			// Each command adds one transport. Options, delayed tasks and transport logins run
			// only once, on the command flagged as end.
			if (command.hasParam("end") && command.getEnd()) {
				//called at the end of the transport list
				sendModeOpts();
				sendAvatarOpts();
				sendDelayedTasks();
				loginToTransports(true);
			}
		}

		private void processAuth(ProtocolCommand command) {
			//end of auth info
			if (command.hasParam("end") && command.getEnd()) {
				// The push-offline flag is consumed here, at the end of auth, and disconnects
				// everything instead of logging in.
				if (IMplusApp.isSetOfflineFromPush) {
					IMplusApp.isSetOfflineFromPush = false;
					disconnectAll(false);
					return;
				}
				if (IMplusApp.isKeepSelectedStatus) {
					IMplusApp.isKeepSelectedStatus = false;
				}
				sendModeOpts();
				sendAvatarOpts();
				loginToTransports(false);				
				checkAndChangeConnectionStatus();
				return;
			}
			
			//if by any reason we came to going offline by Auth, we won't process more auths
			if (IMplusApp.isSetOfflineFromPush) {
				return;
			}
			char tr = command.getTr();
			final String lgn = command.getLgn();
			String trAccID = getAccountKey(tr, lgn);
			final TransportDescriptor tr_desc = getDescriptor(tr, lgn);
			if (tr_desc == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// History features and the reconnect reset run before the state check, so they also
			// apply to a repeated auth.
			sendFeaturesForHistory(tr_desc.getBool("savehistory"), tr, lgn);
			tr_desc.resetReconnectCount();
			tr_desc.connectionRestored();
			tr_desc.setAuthWasReceived();
			// A descriptor already set to state 1 below has processed an auth before, so a
			// repeated auth stops here.
			if (tr_desc.getState() == 1) {
				return;
			}
			//Current account is disabled, but we have auth from Gate for him. Sending disconnect command...
			if (tr_desc.isDisable()) {
				Logger.w("Auth for disabled account received. Send disconnect");
				disconnectAccount(tr, lgn, true);
				return;
			}
			// This is captured before the state changes to 1 because it decides later whether
			// stored contacts are loaded from the database.
			boolean isCLENotLoaded = tr_desc.getState() == 0;
			setTransportDescriptorState(tr_desc, (byte) 1);
			//send pending "emailnotification" FEATURES commands if needed
			if (TransportDescriptor.isSupportEmailNotifications(tr))
			{
				sendEmailNotificationFeature(tr_desc, tr_desc.getBool("emailnotifications"));
			}				
			String clehash = command.getStringParam("clehash");
			String storedCleHash = SettingsManager.getCleHash(trAccID);				
			Logger.d("Process Auth, lgn: " + lgn + ", tr: " + tr + ", cleHash: " + clehash + ", storedCleHash: " + storedCleHash);
			// A missing or changed hash discards cached contacts, except for transport 'B'. Tables
			// are created only when the gate sent a hash.
			if (clehash == null || storedCleHash == null || !storedCleHash.equals(clehash)) { //hash change, new groups must be loaded
				Logger.i("Contact List should be received from server");
				if(tr != 'B') {
					ContactListStore.getInstance().clear(tr, lgn);
					IMplusApp.getContactList().setVisible(tr, lgn, false, false, true, true);
				}
				if (StringUtils.isNotEmpty(clehash)) {
					tr_desc.setCleHash(clehash);
					ContactListStore.getInstance().createCLTable(tr, lgn);
					MessageManager.createMsgTable(tr, lgn);
				} else {
					//VERY bad idea to use this table without actual hash
					Logger.w("Gate didn't sent clehash!");
				}
			} else {
				if (isCLENotLoaded) {
					loadContactListElementsFromDB(tr_desc.getTrID(), tr_desc.getLogin());
				}
				if (StringUtils.isNotEmpty(clehash)) {
					ContactListStore.getInstance().createCLTableIfNotExists(tr, lgn);
					MessageManager.createMsgTable(tr, lgn);
				}
			}						
			byte internalStatus = ContactListElement.getInternalStatus(command.getStStr(), command.hasParam("psm") ? command.getPsm() : null);
			String statusPsm;
			// This flag is cleared at the end of auth, so it overrides the gate status only for
			// auths that arrive before the end marker.
			if (IMplusApp.isKeepSelectedStatus) {
				internalStatus = getGlobalStatus();
				statusPsm = getGlobalStatusPsm();
			}
			else {
				statusPsm = command.hasParam("psm") ? command.getPsm() : "";
			}
			currentStatuses.put(trAccID, internalStatus);
			final byte newStatus = internalStatus;
			final String newPsm = statusPsm;
			// Runs later on the handler, so the connection is checked again at that time. The
			// global status follows this account only if the descriptor supports both DND and
			// invisible, or the global status is neither 3 nor 5. For 'B' it follows only while
			// the global status is 1.
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					if (tr_desc.isConnected()) {
						setCurrentStatus(tr, lgn, newStatus, newPsm);
						//if account does not support DND status and has current status DND
						boolean isGlobalStatusAllowed = (tr_desc.isSupportDNDStatus() && tr_desc.isSupportInvisibleStatus())
														|| (currentGlobalStatus != 3 && currentGlobalStatus != 5);
						if (tr_desc.getTrID() == 'B' && currentGlobalStatus != 1) {
							isGlobalStatusAllowed = false;
						}
						if (isGlobalStatusAllowed) {
							setGlobalStatus(newStatus, newPsm, false);
						}
					}
				}
			});
			//set connection Status - disconnected -> connected and set status from Gate
			for (int i = 0; i < listeners.size(); i++) {
				// Listeners are told synchronously, before the posted status update has run.
				listeners.elementAt(i).connectionSuccessful(tr, lgn, internalStatus);
			}
		}

		private void checkAndChangeConnectionStatus() {
			int connectionStatusLastChange = getConnectionLastChange();
			// A last change of 0 or 1 becomes 2, a last change of 3 becomes 4, and any other value
			// stays as it is.
			if (connectionStatusLastChange != 0 && connectionStatusLastChange != 1) {
				if (connectionStatusLastChange == 3) {
					setConnectionLastChange(4);
				}
			} else {
				setConnectionLastChange(2);
			}
			IMplusApp.mHandler.post(new Runnable() {
				public void run() {
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().updateConnectingMessage();
					}
				}
			});
			
		}

		private void processCle(ProtocolCommand command) {
			char tr = command.getTr();
			String lgn = command.getLgn();
			TransportDescriptor transportDescriptor = getDescriptor(tr, lgn);
			if (transportDescriptor == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// Contact entries that arrive while the account is neither connected nor connecting
			// are dropped, but an end marker is still processed.
			if (!transportDescriptor.isConnectedORInProgress()) {
				return;
			}
			if (command.hasParam("id")) {
				ContactListElement element = new ContactListElement(tr, command.getId(), lgn, true);
				if (command.hasParam("id2")) {
					element.setID2(command.getId2());
				}
				String nick = null;
				if (command.hasParam("displayName")) {
					nick = command.getDisplayName();
					element.setDisplayName(nick);					
				} else if (command.hasParam("nick")) {
					nick = command.getNick();
				}
				element.setName(nick);
				
				//by default the undefined group name will be used
				String groupName = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l); 
				// update CL group name for CL element
				ContactListElement oldContactListElement = IMplusApp.getContactList().getElement(element.getKey());
				// The in-memory element takes precedence and the old database copy is the
				// fallback, so local flags such as favorite, notification and OTR survive a
				// reload.
				ContactListElement oldContactListElement2Offline = ContactListStore.getInstance().getContactListElementFromOldDB(transportDescriptor.getTrID(), transportDescriptor.getLogin(), element.getID());
				if (oldContactListElement != null) {
					groupName = setOldClePropertiesToNewCleFromGate(command, element, groupName, oldContactListElement);
				} else if (oldContactListElement2Offline != null) {
					groupName = setOldClePropertiesToNewCleFromGate(command, element, groupName, oldContactListElement2Offline);
				}
				
				if (element.getTransport() == 'B')
				{
					element.setStatus((byte) 1, true);
				}
				// Group ids from the gate override both the default group and the group kept from
				// an old element.
				groupName = command.hasParam("grpids") ? URLDecoder.decode(command.getStringParam("grpids")) : groupName;
				element.setGroupID(groupName);
				if (element.hasMultigroup()) {
					for (String group : element.getGroupIDs()) {
						transportDescriptor.addGroup(group);	
					}
				} else {
					transportDescriptor.addGroup(element.getGroupID());
				}
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).contactListElementReceived(element);
				}
			}	

			// Once the list is complete, online-notification features are sent again for every
			// element that has them enabled.
			if (command.hasParam("end") && command.getEnd()) {
				ArrayList<ContactListElement> cleList = IMplusApp.getContactList().getContactLists(tr, lgn);
				int length = cleList.size();
				Logger.i("contact list received: " + tr + "/" + lgn + ", size: " + length);
				for (int i = 0; i < length; i++) {
					ContactListElement cle = cleList.get(i);
					if (cle.hasOnlineNotification()) {
						sendFeaturesForContact(true, cle.getTransport(), cle.getLgn(), cle.getID());
					}
				}
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).contactListElementEndReceived(transportDescriptor);
				}
			}
		}

		/** Sets properties of old ContactList (with local informations) to new CL element from Gate
		*/
		private String setOldClePropertiesToNewCleFromGate(ProtocolCommand command, ContactListElement newCleElement, String groupName, ContactListElement oldCle) {
			newCleElement.setHasOnlineNotification(oldCle.hasOnlineNotification());
			newCleElement.setIsFavorite(oldCle.getIsFavorite());
			newCleElement.setAutoOTREnable(oldCle.isAutoOTREnable());
			// The old element's group replaces the default group name passed in.
			if (!oldCle.getGroupID().equals(groupName)) {
				groupName = oldCle.getGroupID();
			}
			// Status and psm are copied from the old element only when the gate command does not
			// carry them.
			if (!command.hasParam("st")) {
				newCleElement.setStatus(oldCle.getStatus(), true);	
			}
			if (!command.hasParam("psm")) {
				newCleElement.setPsm(oldCle.getPsm());
			}
			return groupName;
		}

		private void processSt(ProtocolCommand command) {
			char tr = command.getTr();
			String lgn = command.getLgn();
			TransportDescriptor transportDescriptor = getDescriptor(tr, lgn);
			if (transportDescriptor == null) {
				Logger.w("Transport Descriptor in NULL: " + command);
				setTransportToOffline(tr, lgn);
				return;
			}
			// The end marker is recorded even if the account is not connected; single statuses in
			// that case are dropped below.
			if (command.hasParam("end") && command.getEnd()) {
				transportDescriptor.setEndStatusReceived(true);
				for (int i = 0; i < listeners.size(); i++) {
					listeners.elementAt(i).endStatusListReceived(tr, lgn);
				}
				return;
			}
			if (!transportDescriptor.isConnectedORInProgress()) {
				return;
			}
			// A missing st is treated as "UNKNOWN"; conn counts only when it is exactly "true".
			String stStr = command.hasParam("st") ? command.getStStr() : "UNKNOWN";
			boolean conn = command.hasParam("conn") && command.getConnStr().equals("true");
			String psm = command.hasParam("psm") ? command.getStringParam("psm") : null;
			byte status = ContactListElement.getInternalStatus(stStr, psm);
			// When showmobileasoffline is set, status 8 is reported as 6.
			if (status == 8) {
				boolean isShowMobileStatus = transportDescriptor.getBool("showmobileasoffline");
				if (isShowMobileStatus) {
					status = 6; 
				}
			}
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).statusChanged(transportDescriptor, ContactListElement.getCLEKey(tr, command.getId(), lgn),
					status, psm, command.hasParam("displayName") ?
						command.getStringParam("displayName") : "", conn);
			}
		}
	}
}
