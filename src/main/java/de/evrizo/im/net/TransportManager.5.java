package de.evrizo.im.net;
import android.content.res.Resources;
import android.os.Bundle;

import de.evrizo.BuildConfig;
import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.net.authhelpers.ProxySocketHelper;
import de.evrizo.im.newvisual.AccountsFragment;
import de.evrizo.im.protocol.ProtocolCommand;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.TransportSettings;
import de.evrizo.inappbilling.PurchaseStore;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang.StringUtils;

public class TransportManager {

	private boolean mBeepAccountExist;
	private Vector<NetListener> listeners = new Vector<>();
	private final Hashtable<String, Byte> currentStatuses = new Hashtable<>();
	private final Hashtable<String, TransportDescriptor> transports = new Hashtable<>();
	private Poster poster = null;
	private boolean connectivityAvailable = false;
	private boolean isSkypePurchased = false;
	private boolean isBeepPurchased = false;
	private ProxySocketHelper proxyServerConnection = new ProxySocketHelper(this);

	public static void setAllAccountsDisconnected() {
		TransportManager tr_manager = IMplusApp.getTransport();
		if (tr_manager == null) {
			return;
		}
		Enumeration<TransportDescriptor> trDescriptors = tr_manager.transports
				.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if (tr_desc == null) {
				Logger.e("setAllAccountsDisconnected tr_desc is null");
				continue;
			}
			// Disabled accounts and the Beep ('B') account keep their current state.
			if (tr_desc.isDisable() || tr_desc.getTrID() == 'B') {
				continue;
			}

			setDisconnectedAndExitFromPush(tr_manager, tr_desc);
			// Status 6 is the code that getStatusMessage maps to "offline".
			tr_manager.currentStatuses.put(
					getAccountKey(tr_desc.getTrID(), tr_desc.getLogin()),
					(byte) 6);

		}
	}

	/**
	 * Push state is cleared into a fresh bundle, and that bundle is passed with state 0.
	 */
	private static void setDisconnectedAndExitFromPush(
			TransportManager tr_manager, TransportDescriptor tr_desc) {

		Bundle bundleWithFeatures = new Bundle();
		if (tr_desc != null) {
			tr_desc.storeIsInPush(false, bundleWithFeatures, false);
			tr_manager.setTransportDescriptorState(tr_desc, (byte) 0, bundleWithFeatures);
		}
	}

	public String getStatusMessage() {
		byte principalStatus = getGlobalStatus();
		String status;
		Resources resources = IMplusApp.getInstance().getResources();
		if (principalStatus == 5) {
			status = resources.getString(R.string.st_invisible);
		} else if (principalStatus == 7){
			status = resources.getString(R.string.st_iamhere);
		} else{
			status = getGlobalStatusPsm();
		}
		if(StringUtils.isEmpty(status)){
			switch (principalStatus) {
			case 1:
				status = resources.getString(R.string.st_online);
				break;
			case 4:
				status = resources.getString(R.string.st_na);
				break;
			case 2:
				status = resources.getString(R.string.st_away);
				break;
			case 3:
				status = resources.getString(R.string.st_dnd);
				break;
			case 8:
				status = resources.getString(R.string.st_onmobile);
				break;
			case 6:
				status = resources.getString(R.string.st_offline);
				break;
			}
		}
		return status;
	}

	public void sendBeepRegisterRequest(char transportId, String loginName, String countryCode, boolean tryRegisterForOneModeAttempt) {
		checkConnectionAvailability();
		// connect2Gate may still leave no established session, so the request below is queued
		// until the session is up.
		if (poster == null) {
			connect2Gate();
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Reg").append(" tr(")
				.append(transportId)
				.append(")").append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")")
				.append(" extOpts(supportRereg=true&country=").append(countryCode);
		// reassign=true is added only for a one-mode registration attempt.
		if (tryRegisterForOneModeAttempt) {
			builder.append("&reassign=true");
		}
		builder.append(")");

		if (poster != null && poster.isSessionEstablished()) {
			sendSafeRequest(builder.toString());
		} else {
			addToDelayedTasks(builder.toString());
		}
	}

	public void confirmBeepRegistration(String loginName, String confirmationCode) {
		checkConnectionAvailability();
		if (poster == null) {
			connect2Gate();
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Login").append(" tr(").append('B').append(")")
				.append(" lgn(")
				.append(ProtocolCommand.escape(loginName)).append(")")
				.append(" pwd()")
				.append(" extOpts(secretCode=").append(confirmationCode).append(")");
		sendSafeRequest(builder.toString());
	}

	/**
	 * Refreshes connectivity and notifies listeners only when the network is unavailable.
	 */
	private void checkConnectionAvailability() {
		checkConnectivityStatus(true);
		if (!connectivityAvailable) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).connectivityStateChange(false);
			}
		}
	}

	public void sendBeepContactList(String beepLogin, boolean incrementalUpdate, String hashFullSyncValue){
		int currentContactCountInDb = DeviceContactsManager.getInstance().getPhoneContactsCount();
		int lastSyncedCount = SettingsManager.getBeepLastSyncContactsCount();
		// An incremental sync is skipped when the address-book count matches the last synced
		// count; -1 means no sync has been recorded yet, so the first sync always goes through.
		if ((lastSyncedCount != -1) && (currentContactCountInDb == lastSyncedCount) && incrementalUpdate) {
			Logger.d("Count of contacts from DB same as before and update is incremental, so ignoring this CL sync");
			return;
		}
		ArrayList<DeviceContact> deviceContacts = DeviceContactsManager.getInstance().getAllContacts();
		Logger.d("Loaded contacts from address book, count: " + deviceContacts.size());
		String deviceContactsString = formatDeviceContacts(deviceContacts);
		String hash = SettingsManager.getBeepLastSyncHash();

		// Only incremental syncs are deduplicated by hash; a full sync is always sent even when
		// the contact string is unchanged.
		if (incrementalUpdate && StringUtils.equals(hash, Utils.getMD5(deviceContactsString))) {
			Logger.i("Hash of CL sync request is exactly the same as sent before, ignore");
			return;
		}

		// The initial capacity assumes about 40 characters per contact.
		StringBuilder cl = new StringBuilder(deviceContacts.size() * 40);
		cl.append("SyncCL");
		if (incrementalUpdate) {
			cl.append(" incremental(true)");
		}
		cl.append(" tr(B)").append(" lgn(").append(ProtocolCommand.escape(beepLogin)).append(")")
				.append(deviceContactsString);
		sendSafeCompressedRequest(cl.toString());

		// Hash and count are stored only after the request has been handed to
		// sendSafeCompressedRequest, so the next incremental call compares against what was
		// actually sent.
		SettingsManager.setBeepLastSyncHash(Utils.getMD5(deviceContactsString));
		SettingsManager.setBeepLastSyncContactsCount(currentContactCountInDb);
		Date current = new Date();
		SettingsManager.setLastBeepSyncCL(current);
		if (!incrementalUpdate) {
			SettingsManager.setLastBeepFullRefreshCLDate(current);
		}
		// After a full sync the local Beep contacts are hidden and all cached Beep data is
		// cleared.
		if (!incrementalUpdate) {
			IMplusApp.getContactList().setVisible('B', beepLogin, false, false, true, false);
			ContactListStore.getInstance().clearBeepTable();
			DeviceContactsManager.getInstance().clearAllBeepData();
		}
	}

	private String formatDeviceContacts(List<DeviceContact> deviceContacts) {
		StringBuilder cl = new StringBuilder(deviceContacts.size() * 40);
		cl.append(" cl(id|nick=");
		for (DeviceContact deviceContact : deviceContacts) {
			String phoneNumber = deviceContact.getPhoneNumber();
			String name = deviceContact.getName();
			// Contacts without a phone number are left out; a missing name falls back to the phone
			// number.
			if (StringUtils.isEmpty(phoneNumber)) {
				continue;
			}
			if (StringUtils.isEmpty(name)) {
				name = phoneNumber;
			}
			// Both fields are URL-encoded so that '|' and '&' inside a number or name do not break
			// the id|nick&id|nick layout.
			cl.append(URLEncoder.encode(phoneNumber)).append("|").append(URLEncoder.encode(name)).append("&");
		}
		// Drops the '&' written after the last entry before the list is closed with ')'.
		cl.deleteCharAt(cl.length() - 1);
		cl.append(")");
		return cl.toString();
	}

	public boolean isBeepAccountExist() {
		return mBeepAccountExist;
	}

	/**
	 * Only the first 'B' descriptor is checked; beep state 9 counts as registered.
	 */
	public boolean isBeepAccountRegistered() {
		Vector<TransportDescriptor> trDescList = IMplusApp.getTransport().getDescriptorsForTransport('B');
		if (trDescList.size() < 1) {
			return false;
		}
		TransportDescriptor desc = trDescList.firstElement();
		return desc.getBeepState() == 9;
	}

	public void unregBeepAccount(char truId, String loginName) {
		Logger.d("Unregister beep lgn: " + loginName);
		checkConnectionAvailability();
		if (poster == null) {
			connect2Gate();
		}
		// The account is disconnected and listeners are told before the Unreg request is sent or
		// queued.
		disconnectAccount(truId, loginName, true);
		for (int i = 0; i < listeners.size(); i++){
			listeners.elementAt(i).transportDisconnected(truId, loginName);
		}
		StringBuilder builder = new StringBuilder(100);
		builder.append("Unreg");
		builder.append(" tr(").append('B').append(")");
		builder.append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")");

		if (poster != null && poster.isSessionEstablished()) {
			sendSafeRequest(builder.toString());
		} else {
			addToDelayedTasks(builder.toString());
		}
	}

	/**
	 * Handles the server's unregister acknowledgement by removing Beep data, dialogs except unread
	 * ones, the contact list entries and the stored account. If no other account is connected or
	 * connecting, everything is disconnected.
	 */
	private void unregackBeepAccount(char truId, String loginName) {
		DeviceContactsManager.getInstance().unregister();
		DeviceContactsManager.getInstance().clearAllBeepData();
		if (IMplusApp.getContactList().size() > 0) {
			DialogManager.removeDialogExceptUnread(truId, loginName);
			IMplusApp.getContactList().clear(truId, loginName);
		}
		if (TransportSettings.deleteAccount(truId, loginName)) {
			IMplusApp.getTransport().removeTransport(truId, loginName);
		}
		ContactListStore.getInstance().dropBeepTable();
		if (!hasConnectedOrInProgress()) {
			disconnectAll(false);
		}
	}

	public boolean hasTransportsBesidesBeep() {
		Enumeration<TransportDescriptor> trDescriptors = transports.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if (tr_desc == null) {
				continue;
			}
			if (tr_desc.getTrID() != 'B') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failure is logged and leaves the previous purchase flag unchanged.
	 */
	public void checkSkypePurchasedForLite() {
		try {
			isSkypePurchased = PurchaseStore.checkSkypePurchasedForLite();
		} catch (Throwable e){
			Logger.e("Check Product Skype failed", e);
		}
	}

	public void checkBeepPurchased() {
		try {
			isBeepPurchased = PurchaseStore.checkBeepPurchased();
		} catch (Throwable e){
			Logger.e("Check Product Beep failed", e);
		}
	}

	public boolean isSkypePurchased() {
		return isSkypePurchased;
	}

	public boolean isBeepPurchased(){ return isBeepPurchased; }

	public void updateSkypePurchasedForLite(){
		AccountsFragment.reInvalide = true;
		checkSkypePurchasedForLite();
	}

	/**
	 * The Beep purchase is re-checked only in builds with useBeep; reInvalide is set in either
	 * case.
	 */
	public void updateBeepPurchased(){
		AccountsFragment.reInvalide = true;
		if(BuildConfig.useBeep){
			checkBeepPurchased();
		}
	}

	/**
	 * Returns a comma-separated list of transport names that cannot show the requested status (5
	 * invisible, 3 DND, 2 away). Each name appears once. For example "X, Y, " becomes "X, Y". A
	 * status outside these three gives "".
	 */
	public String getTransportsWithoutStatusSupport(byte status){
		StringBuilder builder = new StringBuilder();
		Enumeration<TransportDescriptor> trDescriptors = transports.elements();
		while (trDescriptors.hasMoreElements()) {
			TransportDescriptor tr_desc = trDescriptors.nextElement();
			if ((status == 5 && !tr_desc.isSupportInvisibleStatus())
					|| (status == 3 && !tr_desc
					.isSupportDNDStatus())
					|| (status == 2 && !tr_desc
					.isSupportAwayStatus())) {
				String trName = getTransportName(tr_desc.getTrID());
				if (builder.indexOf(trName) == -1) {
					builder.append(trName).append(", ");
				}
			}
		}
		if (builder.length() > 2) {
			int lastComa = builder.lastIndexOf(", ");
			if (lastComa >= 0) {
				builder = builder.delete(lastComa, builder.length());
			}
		}
		return builder.toString();
	}

	public String getPositionOnMap() {
		String iAmHerePrefix = IMplusApp.getInstance().getString(R.string.st_iamhere) + " ";
		String psm = getGlobalStatusPsm();
		try {
			int startPosition = iAmHerePrefix.length();
			if (psm.length() > startPosition) {
				return psm.substring(startPosition);
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public void sendProxy(char truId, String loginName, String host, String port, String isProxy, String idDialog) {
			StringBuilder builder = new StringBuilder(100);
			builder.append("Proxy");
			builder.append(" tr(").append(truId).append(")");
			builder.append(" lgn(").append(ProtocolCommand.escape(loginName)).append(")");
			builder.append(" ip(").append(host).append(")");
			builder.append(" port(").append(port).append(")");
			builder.append(" id(").append(idDialog).append(")");
			builder.append("  data(").append(isProxy).append(")");
			sendSafeRequest(builder.toString());
		}

	public boolean hasAccountsWithDisabledHistory() {
		Enumeration<TransportDescriptor> accountsDescriptors = transports.elements();
		while (accountsDescriptors.hasMoreElements()) {
			TransportDescriptor descriptor = accountsDescriptors.nextElement();
			if (descriptor != null && !descriptor.getBool("savehistory")) {
				return true;
			}
		}
		return false;
	}

	public void enableHistoryForAccount(char trId, String login) {
		TransportDescriptor trInstance = getDescriptor(trId, login);
		if (trInstance != null) {
			trInstance.setSaveHistory(true);
			sendFeaturesForHistory(trInstance.getBool("savehistory"),
					trInstance.getTrID(), trInstance.getLogin());
		}
	}

	/**
	 * Returns -1 for an unknown transport id; '4' and 'V' share one name.
	 */
	public static int getDisplayableTransportNameRes(char trId) {
		return trId == 'M' ? R.string.service_detailed_name_msn :
				trId == 'I' ? R.string.service_detailed_name_icq :
				trId == 'A' ? R.string.service_detailed_name_aol :
				trId == 'Y' ? R.string.service_detailed_name_yahoo :
				trId == 'G' ? R.string.service_detailed_name_hangouts :
				trId == 'J' ? R.string.service_detailed_name_jabber :
				trId == 'P' ? R.string.service_detailed_name_myspace :
				trId == 'K' ? R.string.service_detailed_name_skype :
				trId == 'F' ? R.string.service_detailed_name_facebook :
				(trId == '4' || trId == 'V') ? R.string.service_detailed_name_vkontakte :
				trId == 'X' ? R.string.service_detailed_name_yandex :
				trId == 'R' ? R.string.service_detailed_name_mailru :
				trId == 'B' ? R.string.service_detailed_name_beep :
				trId == 'O' ? R.string.service_detailed_name_odnoklasniki :
				trId == 'D' ? R.string.service_detailed_name_renren :
				trId == '3' ? R.string.service_detailed_name_mig33 :
				trId == '8' ? R.string.service_detailed_name_mamba :
				trId == 'U' ? R.string.service_detailed_name_weibo :
				trId == 'H' ? R.string.service_detailed_name_fetion :
				trId == '9' ? R.string.service_detailed_name_meinvz :
				trId == '1' ? R.string.service_detailed_name_gadugadu :
				trId == 't' ? R.string.service_detailed_name_telegram :
				trId == 'i' ? R.string.service_detailed_name_instagram :
				trId == 'l' ? R.string.service_detailed_name_linkedin :
				trId == 'z' ? R.string.service_detailed_name_gmail :
				trId == 'w' ? R.string.service_detailed_name_twitter :
				trId == 'n' ? R.string.service_detailed_name_tinder :
				trId == 'm' ? R.string.service_detailed_name_snapmap :
				trId == 'h' ? R.string.service_detailed_name_chatwork :
				trId == 's' ? R.string.service_detailed_name_slack :
				trId == 'r' ? R.string.service_detailed_name_reddit :
				trId == 'p' ? R.string.service_detailed_name_pinterest :
				trId == 'a' ? R.string.service_detailed_name_whatsapp :
				-1;
	}

	/**
	 * Per-transport message length limit; any transport not listed allows 60000 characters.
	 */
	public static int getMaximumLengthForMessage(char trID){
		switch (trID){
			case 'K':
				return 29999;
			case 'I':
				return 7000;
			case 'F':
				return 10000;
			case 'A':
				return 7000;
			default:
				return 60000;
		}
	}

	public static boolean isWebTransport(char trID) {
		return  trID == 'u' ||
				trID == 'F' ||
				trID == 't' ||
				trID == 'i' ||
				trID == 'K' ||
				trID == 'l' ||
				trID == 'z' ||
				trID == 'r' ||
				trID == 'p' ||
				trID == 's' ||
				trID == 'n' ||
				trID == 'h' ||
				trID == 'm' ||
				trID == 'e' ||
				trID == '4' ||
				trID == 'w' ||
				trID == 'a';
	}

	/**
	 * Receives raw Gate responses and dispatches each line by command name.
	 */
	private class GateListener implements PosterListener {
		@Override
		public void receiveResponse(String response) {

			int newLineIndex = 0;

			// Splits the response on '\n' and runs one command per line. A last line without a
			// trailing newline is still processed. newLineIndex is moved past the '\n' so the next
			// pass starts on the following line.
			for (int i = 0; i < response.length(); i = newLineIndex){
				newLineIndex = response.indexOf('\n', i);
				String nextLine;
				if (newLineIndex < 0) {
					nextLine = response.substring(i);
					newLineIndex = response.length();
				} else {
					nextLine = response.substring(i, newLineIndex);
					newLineIndex++;
				}
				if (nextLine != null) {
					processNextCommand(nextLine.trim());
				}
				// Yields between commands so that a long batch does not hold the thread.
				Thread.yield();
			}

		}

		private void processNextCommand(String nextLine) {
			try {
				ProtocolCommand cmd = new ProtocolCommand(nextLine);
				String command = cmd.getName();

				Logger.d("*cmd: " + cmd);

				// Builds below the minimal Beep version drop every command addressed to transport
				// 'B'.
				if (IMplusApp.isBelowMinimalBeepVersion() && cmd.hasParam("tr") && (cmd.getTr() == 'B')) {
					Logger.w("Get command from Gate with Beep transport for the version < 590");
					return;
				}

				if ("Id".equals(command)) {
					processId(cmd);
				} else if ("Transp".equals(command)) {
					processTransp(cmd);
				} else if ("Auth".equals(command)) {
					processAuth(cmd);
				} else if ("Cle".equals(command)) {
					processCle(cmd);
				} else if ("St".equals(command)) {
					processSt(cmd);
				} else if ("Msg".equals(command)) {
					processMsg(cmd);
				} else if ("Rem".equals(command)) {
					processRem(cmd);
				} else if ("Err".equals(command)) {
					processErr(cmd);
				} else if ("Fail".equals(command)) {
					processFail(cmd);
				} else if ("AReq".equals(command)) {
					processAuthRequest(cmd);
				} else if ("Rdr".equals(command)) {
					processRdr(cmd);
				} else if ("UpdAvail".equals(command)) {
					processUpdateAvailable(cmd, false);
				} else if ("AvatarHash".equals(command)) {
					processAvatarHash(cmd);
				} else if ("AvatarReady".equals(command)) {
					processAvatarReady(cmd);
				} else if ("GoTo".equals(command)) {
					processGoTo(cmd);
				} else if ("Params".equals(command)) {
					processParamsCommand(cmd);
				} else if ("Feature".equals(command)) {
					processFeatureCommand(cmd);
				} else if ("SrvInfo".equals(command)) {
					processSrvInfo(cmd);
				} else if ("DlgSync".equals(command)) {
					processDlgSync(cmd);
				} else if ("Nop".equals(command)) {
					// keep-alive, nothing to do
				} else if ("Chat".equals(command)) {
					processChat(cmd);
				} else if ("Invite".equals(command)) {
					processInvite(cmd);
				} else if ("Join".equals(command)) {
					processJoin(cmd);
				} else if ("Bye".equals(command)) {
					processBye(cmd);
				} else if ("Typing".equals(command)) {
					processTyping(cmd);
				} else if ("CleHash".equals(command)) {
					processCleHash(cmd);
				} else if ("UserInfo".equals(command)) {
					processUserInfo(cmd);
				} else if ("RegAck".equals(command)) {
					processBeepReg(cmd);
				} else if ("MsgStatus".equals(command)) {
					processMsgStatus(cmd);
				} else if ("MsgAck".equals(command)) {
					processMsgAck(cmd);
				} else if ("UnregAck".equals(command)) {
					processBeepUnreg(cmd);
				} else if ("Alert".equals(command)) {
					processAlert(cmd);
				} else if ("ReqSyncCL".equals(command)) {
					processReqSyncCL(cmd);
				} else if ("Proxy".equals(command)) {
					processProxy(cmd);
				} else {
					Logger.e(" Unknown Command: " + nextLine);
				}
			} catch (Exception e) {
				Logger.e("Error parsing command: " + nextLine, e);
			}
		}

		private void processProxy(ProtocolCommand cmd) {
			if (cmd.hasParam("lgn") && cmd.hasParam("tr")) {
				final String login = cmd.getLgn();
				final char transportTrue = cmd.getTr();
				final String idProxy = cmd.getStringParam("id");
				// A command carrying "end" closes the proxy connection with that id. Any other
				// command opens a request to the given ip and port.
				boolean isEnd = cmd.hasParam("end") && cmd.getEnd();
				if (isEnd) {
					proxyServerConnection.disconnect(idProxy);
				} else {
					final String host = cmd.getStringParam("ip");
					final String port = cmd.getStringParam("port");
					final String data = cmd.getStringParam("data");
					proxyServerConnection.makeRequest(transportTrue, login, host, port, idProxy, data);
				}
			}
		}
	}
}
