package de.evrizo.im.net;

import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.TransportSettings;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This class holds the parameters and capabilities of one transport
 * (account). For every transport we have one TransportDescriptor object.
 * </p>
 *
 */
public class TransportDescriptor {

	/**
	 * Indicates the state of the transport that may be one of the following:
	 * <ul>
	 * <li>0 - the transport is disconnected</li>
	 * <li>1 - the transport is connected successfully</li>
	 * <li>2 - the connection process is in progress</li>
	 * </ul>
	 */
	private byte state = 0;

	/**
	 * This counter is incremented for each reconnection attempt.
	 */
	private int reconnectCount;

	/**
	 * Delay before next reconnection
	 */
	private int reconnectDelay;

	/**
	 * Keeps the params received for this transport (like tr, name, ssl, host,
	 * port, login, etc)
	 */
	private Hashtable<String, String> params;

	/**
	 * Group names in insertion order, without duplicates; getGroups hands out a filtered copy,
	 * never this list.
	 */
	private final ArrayList<String> groups = new ArrayList<String>();

	private String cleHash;

	private boolean rosterReceived;
	private boolean endStatusReceived;
	
	// indicates the pathname of the avatar
	private String avatarPath = "";
	private BitmapDrawable avatarBitmap = null;
	
	// holds the time when the disconnection from transport occured
	// we'll calculate whether enough time has passed since the disconnection
	// time
	private long lastDisconnectTime = 0;
	
	// keeps info to ask for relogin or reconnect when it will be possible
	private boolean restoreConnection;
	//if transport is in push mode this flag should be true.
	private boolean isInPush = false;
	//whether the conference should be joined
	private boolean mJoinConference = true;
	//caches the name used as outgoing message author name
	private String cachedOutgoingMsgAuthorName = null;

	// capabilities:
	// add friend; delete friend; rename friend
	// offline messages
	// busy status
	// invisible status
	// avatar set/remove
	private boolean supportContactAdd;
	private boolean supportContactDelete;
	private boolean supportContactRename;
	private boolean supportOfflineMessages;
	private boolean supportDNDStatus;
	private boolean supportInvisibleStatus;
	private boolean supportAvatarManage;
	private boolean supportAvatarRemove;

	private boolean supportContactBlocking;
	
	/**
	 * Cleared by setState whenever the state becomes 0 or 2, so every new connection must report
	 * the auth again.
	 */
	private boolean authWasReceived;
	
	private boolean supportAwayStatus;

	
	// when set, the last message id is not looked up in the message database
	private String mambaLastMsgId;

	/**
	 * Creates the object with values from the received Hashtable. In the
	 * constructor we have to set all capabilities for all supported services
	 * 
	 * @param params
	 *            Pairs with values for the current transport like: tr => char,
	 *            name => String, etc
	 */
	public TransportDescriptor(Hashtable<String, String> params) {
		// The table is kept by reference: the put calls in this class write into the caller's
		// table, and updateAccount saves all of it.
		this.params = params;
		
		if (params.containsKey("mambalastmsgid")) {
			mambaLastMsgId = params.get("mambalastmsgid");
		}
		
		// Must be read before the state block, which consults getIsInPush. Only a value that
		// parses to 1 means push; a value that is not an integer throws NumberFormatException.
		if(params.containsKey("isinpush")) {
			setIsInPush(Integer.parseInt(params.get("isinpush")) == 1);
		} else {
			setIsInPush(false);
		}
		
		if (params.containsKey("state")) {
			
			state = Byte.parseByte(params.get("state"));
			
			// The restore decision uses the stored state before it is reset below, so an account
			// saved as connected or connecting is reconnected even though its live state starts at
			// 0.
			if (state == 1 || state == 2) {
				restoreConnection = true;
				Logger.d("Do restore connection to: " + params.get("login") + " state: " + state);
			}
			
			// A stored connection state is kept only for push-mode accounts and for 'B'; every
			// other transport starts disconnected. Example: state 1, isinpush 0, tr 'J' gives
			// state 0 with restoreConnection true.
			if (state != 0 && !getIsInPush() && getTrID() != 'B') {
				state = 0;
			}
		}

		// Every capability starts enabled; the switch on the transport id below only turns
		// features off or restates them. Ids without a case keep all of them.
		supportContactAdd = true;
		supportContactDelete = true;
		supportContactRename = true;
		supportOfflineMessages = true;
		supportDNDStatus = true;
		supportInvisibleStatus = true;
		supportAvatarManage = true;
		supportAvatarRemove = true;
		supportContactBlocking = true;
		authWasReceived = false;
		supportAwayStatus = true;
		
		// this is the character starting the descriptor and identifying the
		// transport name
		switch (getTrID()) {
		case 'G':
			break;
		case 'X':
			supportInvisibleStatus = false;
			supportAvatarRemove = false;
			break;
		case '3':
			supportOfflineMessages = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case 'K':
			supportAvatarManage = false;
			break;
		case 'P':
			supportAvatarManage = false;
			break;
		case 'R':
			supportAvatarManage = false;
			break;
		case 'J':
			supportInvisibleStatus = false;
			break;
		case 'V':
		case '4':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportAvatarManage = false;
			supportAwayStatus = false;
			break;
		case 'O':
			supportContactAdd = false;
			supportAvatarManage = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportContactRename = false;
			supportContactDelete = false;
			supportAwayStatus = false;
			break;
		case 'F':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportAvatarManage = false;
			supportAwayStatus = false;
			break;
		case 'A':
			supportDNDStatus = false;
			break;
			
		case '1':
			supportOfflineMessages = true;
			supportContactDelete = true;
			supportContactRename = false;
			supportContactAdd = true;
			supportDNDStatus = true;
			supportInvisibleStatus = true;
			supportContactBlocking = true;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case 'D':
			supportContactRename = false;
			supportContactAdd = false;
			supportInvisibleStatus = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case 'H':
			supportContactRename = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case 'U':
			supportContactDelete = false;
			supportContactRename = false;
			supportContactAdd = false;
			supportContactBlocking = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case '9':
			supportOfflineMessages = true;
			supportContactDelete = false;
			supportContactRename = false;
			supportContactAdd = false;
			supportInvisibleStatus = false;
			supportDNDStatus = false;
			supportContactBlocking = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			break;
		case '8':
			supportContactDelete = false;
			supportContactRename = false;
			supportContactAdd = false;
			supportDNDStatus = false;
			supportInvisibleStatus = false;
			supportContactBlocking = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			supportAwayStatus = false;
			break;
		case 'B':
			supportContactAdd = false;
			supportContactDelete = false;
			supportContactRename = false;
			supportDNDStatus = false;
			supportInvisibleStatus = false;
			supportAvatarManage = false;
			supportAvatarRemove = false;
			supportContactBlocking = false;
			supportAwayStatus = false;
			break;
		case 'E':
		case 'C':
		case 'T':
		case 'I':
		case 'M':
		default:
			break;
		}
	}

	// reconnect session

	/**
	 * Zeroes the reconnectCount counter
	 */
	public void resetReconnectCount() {
		reconnectCount = 0;
	}

	/**
	 * @return The actual number of reconnection attempts
	 */
	public int getReconnectCount() {
		return reconnectCount;
	}

	/**
	 * @return The value of reconnectDelay in millis. This delay depends on
	 *         reconnectCount
	 */
	public int getReconnectDelay() {
		return reconnectDelay;
	}

	/** Counts the actuall reconnect delay (between open connection attempts) */
	public void countReconnectDelay() {
		// Linear backoff that also advances the attempt counter: the first call gives 5000 ms, the
		// second 10000 ms, the fifth 25000 ms. There is no upper limit; resetReconnectCount
		// restarts from the first step.
		reconnectDelay = ++reconnectCount * 5000;
	}

	public boolean doRestoreConnection() {
		return restoreConnection;
	}

	// -------------------------------

	/**
	 * @return Number of groups this transport has (so far)
	 */
	public int getGroupsCount() {
		if (groups == null)
			return 0;
		return groups.size();
	}

	/**
	 * @return Has this transport finished delivering its buddylist
	 */
	public boolean isRosterReceived() {
		return rosterReceived;
	}

	public void setRosterReceived(boolean received) {
		rosterReceived = received;
	}

	/**
	 * @return Has this transport finished delivering status info for its
	 *         buddies
	 */
	public boolean isEndStatusReceived() {
		return endStatusReceived;
	}

	public void setEndStatusReceived(boolean received) {
		endStatusReceived = received;
	}

	/**
	 * @return char representation of transport
	 */
	public char getTrID() {
		// Requires a non-empty "tr" param: getString returns "" when it is missing, and charAt(0)
		// then throws StringIndexOutOfBoundsException. Only the first character is used.
		return getString("tr").charAt(0);
	}

	/**
	 * @return String representation of User name in current Transport.
	 */
	public String getLogin() {
		return getString("login");
	}

	/**
	 * @return String representation of User screen name in current Transport.
	 */
	public String getScreen() {
		return getString("screen");
	}

	/**
	 * @return String which shortly describes the current transport for user
	 */
	public String getTransportDescriptorName() {
		// Fallback order is name, then screen, then login; the result is "" when none of the three
		// is set.
		String name = null;
		name = getString("name");

		if (StringUtils.isNotEmpty(name)) {
			return name;
		}
		
		if (StringUtils.isNotEmpty(getScreen())) {
			return getScreen();
		}
		
		name = getLogin();
		return name;
	}
	
	/**
	 * @return String which shortly describes the current transport for user
	 */
	public String getTDNameExcludeScreenName() {
		// Like getTransportDescriptorName, but the screen name is skipped: name, else login.
		String name = null;
		name = getString("name");

		if (StringUtils.isNotEmpty(name)) {
			return name;
		}
		name = getLogin();
		return name;
	}
	
	/**
	 * The result is cached until setParams replaces the table; changes made with params.put do not
	 * clear it. With no name, or a name equal to the login, the result is the localized you_l text
	 * followed by the login in parentheses; 'B' wraps its name the same way; other transports use
	 * the name as is.
	 */
	public String getOutgoingMsgAuthorName() {
		//if author name is cached - return it directly
		if (StringUtils.isNotEmpty(cachedOutgoingMsgAuthorName)) {
			return cachedOutgoingMsgAuthorName;
		}
		
		String youStatus = IMplusApp.getInstance().getString(R.string.you_l);
		final String name = getTransportDescriptorName();
		String userName = null;
		if (StringUtils.isEmpty(name) || StringUtils.equals(name, getLogin())) {
			userName = youStatus + " (" + getLogin() + ")";
		} else if (getTrID() == 'B') {
			userName = youStatus + " (" + name + ")";
		} else {
			userName = name;
		}
		
		cachedOutgoingMsgAuthorName = userName;
		
		return userName;
	}

	/**
	 * @param key
	 * @return The true/false value stored in params keyed by 'key'
	 */
	public boolean getBool(String key) {
		// Only the exact, case-sensitive string "true" counts; "TRUE", "1" or a missing key give
		// false.
		return (params.containsKey(key)) && "true".equals(params.get(key));
	}

	/**
	 * @param key
	 * @return The String value stored in params keyed by 'key'
	 */
	public String getString(String key) {
		if (params.containsKey(key))
			return params.get(key);
		return "";
	}

	/**
	 * @param key
	 * @return The byte value stored in params keyed by 'key'
	 */
	private byte getByte(String key) {
		// A missing key gives 0; a value that is not a number in -128..127 throws
		// NumberFormatException.
		if (params.containsKey(key))
			return Byte.parseByte(params.get(key));
		return 0;
	}

	/**
	 * @return The state of this transport
	 */
	public byte getState() {
		return state;
	}

	public void setState(byte s) {
		state = s;
		// Moving to disconnected or connecting discards the previous authorization.
		if (s == 0 || s == 2) {
			authWasReceived = false;
		}
	}

	/**
	 * @return Is the current transport connected
	 */
	public boolean isConnected() {
		return state == 1;
	}

	
	/**
	 * @return Is the current transport connected or in progress
	 */
	public boolean isConnectedORInProgress() {
		return state == 1 || state == 2;
	}

	/**
	 * @return Is the current transport connected or in progress or in push
	 */
	public boolean isConnectedExtended() {
		// Push mode counts as connected even while state is 0.
		return state == 1 || state == 2 || getIsInPush();	
	}
	
	/**
	 * @return Is the current transport in process of LogOn.
	 */
	public boolean isInProgress() {
		return state == 2;
	}

	/**
	 * @return Is the account status of the current transport 5 (disabled).
	 */
	public boolean isDisable() {
		return getByte("status") == 5;
	}

	/**
	 * @return A copy of the group names of this transport, without the
	 *         service-specific groups that should not be shown
	 */
	public ArrayList<String> getGroups() {
		String addressBook = IMplusApp.getInstance().getString(R.string.address_book);
		char transport = getTrID();
		
		// for yahoo contacts there should not be Address book contacts !!! 
		boolean isYahoo = transport == 'Y';
		// ICQ's "not in list" group is hidden in any letter case, because the name is lowercased
		// before comparing.
		boolean isICQ = transport == 'I';
		
		// A new list is built on every call, so callers may change it without touching the stored
		// groups.
		ArrayList<String> groupsCopy = new ArrayList<String>();
		for (String group : groups) {
			if ((isYahoo && addressBook.equals(group)) || (isICQ && StringUtils.equals(group.toLowerCase(), "not in list"))){
				continue;
			}
			groupsCopy.add(group);
		}
		
		return groupsCopy;
	}

	public void addGroup(String g) {
		if (groups == null)
			return;
		// Duplicates are detected with equals; the first insertion position is kept.
		if (groups.indexOf(g) < 0)
			groups.add(g);
	}

	public String getCleHash() {
		return cleHash;
	}
	
	public void setCleHash(String cleHash) {
		this.cleHash = cleHash;
	}

	public Hashtable<String, String> getParams() {
		// Returns the live table; changes made through it are seen by this object and saved by the
		// next updateAccount.
		return params;
	}
	
	public void setParams(Hashtable<String, String> params) {
		// The cached author name is derived from params, so it is dropped whenever the table is
		// replaced.
		cachedOutgoingMsgAuthorName = null;
		this.params = params;
	}

	/**
	 * @return A short but complete description of the current transport
	 */
	@Override
	public String toString() {
		return "[ trID=" + getTrID() + "[ login=" + getLogin() + "[ trName="
				+ getTransportDescriptorName() + "[ state=" + state
				+ "[ encodind=" + getString("encoding") + "[ ssl="
				+ getBool("ssl") + "[ host=" + getString("host") + "[ port="
				+ getString("port") + " ]";
	}
	
	public void setAccountStatus(byte status) {
		// The table is changed before updateAccount copies it, so the new status is part of what
		// gets saved.
		params.put("status", String.valueOf(status));
		updateAccount(null, true);
	}

	/**
	 * Unlike setState, this also writes the state into params, where a later updateAccount saves
	 * it and the constructor reads it back. It leaves authWasReceived untouched and saves nothing
	 * by itself.
	 */
	public void storeState(byte state_) {
			// update connection state
			state = state_;
			params.put("state", String.valueOf(state_));
	}
	
	public void storeIsInPush(boolean inPush_, Bundle updateContactInfo, boolean updateUI) {
		setIsInPush(inPush_);
			
		// Stored as "1" or "0", the form the constructor parses back.
		params.put("isinpush", inPush_ ? "1" : "0");		
		updateAccount(updateContactInfo, updateUI);
	}
	
	/**
	 * The path is built lazily from transport id and login. When no path can be built the default
	 * avatar is returned without caching, so the next call tries again.
	 */
	public BitmapDrawable getAvatar() {
		synchronized (this){
			if (avatarBitmap == null) {
				if (StringUtils.isEmpty(avatarPath)) {
					avatarPath = AvatarPathHelper.composeAvatarPath(getTrID(), getLogin());
				}
				
				if (StringUtils.isNotEmpty(avatarPath)) {
					// The called method locks this object again; Java monitors are reentrant, so
					// the nested lock does not block.
					setAvatarPathAndCacheAvatar(avatarPath);
				} else {
					return AvatarManager.AVATAR_DEF;
				}
			}
			return avatarBitmap;
		}
	}
	
	public void setAvatarPathAndCacheAvatar(String path) {
		avatarPath = path;
		synchronized (this) {
			avatarBitmap = AvatarManager.getAvatarMedium(avatarPath);
		}
	}
	
	/**
	 * 120000 ms is two minutes. Until a disconnect time is set the stored time is 0, so this
	 * returns true.
	 */
	public boolean canShowTicker() {
		//try to give a chance for user to read the message and decide whether the 
		//disconnection from service was a success 
		return System.currentTimeMillis() - lastDisconnectTime > 120000L;
	}
	
	public void setLastDisconnectTime(long lastDisconnectTime) {
		this.lastDisconnectTime = lastDisconnectTime;
	}

	public boolean isSupportOfflineMessages() {
		return supportOfflineMessages;
	}

	public boolean isSupportContactDelete() {
		return supportContactDelete;
	}
	
	public boolean isSupportContactRename() {
		return supportContactRename;
	}
	
	
	public boolean isSupportContactAdd() {
		return supportContactAdd;
	}

	public boolean isSupportDNDStatus() {
		return supportDNDStatus;
	}

	
	public boolean isSupportInvisibleStatus() {
		return supportInvisibleStatus;
	}

	
	public boolean isSupportAvatarManage() {
		return supportAvatarManage;
	}

	
	public boolean isSupportAvatarRemove() {
		return supportAvatarRemove;
	}

	
	public boolean isSupportContactBlocking() {
		return supportContactBlocking;
	}

	public boolean isSupportAwayStatus() {
		return supportAwayStatus;
	}
	
	/**
	 * Checks if tr id provided as parameter supports conference
	 * @param trId char of service
	 * @return true if supports, else false
	 */
	public static boolean isServiceSupportConference(char trId) {
		return isServiceSupportNonContinousConference(trId) || isServiceSupportContinousConference(trId) || isServiceSupportXMPPConference(trId);
	}
	
	/**
	 * Checks if contacts can be added to a conference of the service given by tr id
	 * @param trId char of service
	 * @return true if supports, else false
	 */
	public static boolean isServiceSupportAddContactsToConference(DialogContent dialog, char trId) {
		// Non-XMPP conference services always allow adding; for XMPP services it depends on the
		// dialog already being a conference. The dialog is dereferenced only in the XMPP case.
		if (isServiceSupportNonContinousConference(trId) || isServiceSupportContinousConference(trId)) {
			return true;
		}
		
		if (isServiceSupportXMPPConference(trId)) {
			return dialog.isConference();
		}
		
		return false;
	}

	/**
	 * Checks if tr id provided as parameter supports continous conference
	 * @param trId char of service
	 * @return true if supports, else false
	 */
	public static boolean isServiceSupportContinousConference(char trId) {
		return trId == 'K';
	}
	
	/**
	 * Checks if tr id provided as parameter supports non continous conference
	 * @param trId char of service
	 * @return true if supports, else false
	 */
	public static boolean isServiceSupportNonContinousConference(char trId) {
		return trId == 'M' || trId == 'I' || trId == 'A';
	}
	
	/**
	 * Checks if tr id provided as conference type of xmpp conference
	 * @param trId char of service
	 * @return true if supports, else false
	 */
	public static boolean isServiceSupportXMPPConference(char trId) {
		return trId == 'G' || trId == 'J' || trId == 'X';
	}
	
	/**
	 * Checks if email notification could be set to protocol given by trId
	 * @param trId trId - transport 
	 * @return true iff supported
	 */
	public static boolean isSupportEmailNotifications(char trId) {
		
		if (trId == 'M' || trId == 'G' || trId == 'Y' || trId == 'A' || trId == 'R') {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks if the protocol given by trId is supported.
	 * @param trId - char of service
	 * @return true of supported
	 */
	public static boolean isSupportedIMService(char trId) {
		
		if (trId == 'M'
			|| trId == 'I'
			|| trId == 'A'
			|| trId == 'J'
			|| trId == 'Y'
			|| trId == 'G'
			|| trId == 'P'
			|| trId == 'K'
			|| trId == 'F'
			|| trId == '4'
			|| trId == 'V'
			|| trId == 'X'
			|| trId == 'R'
			|| trId == 'B'
			|| trId == 'O'
			|| trId == 'D'
			|| trId == '3'
			|| trId == '8'
			|| trId == 'U'
			|| trId == 'H'
			|| trId == '9'
			|| trId == '1'
			) {
			return true;	
		}
		
		return false;
	}
	
	/**
	 * @return Phone number for BEEP contact
	 */
	public String getBeepPhone() {
		return getString("reallogin");
	}
	
	/**
	 * Method for getting beep state
	 * @return beep state
	 */
	public byte getBeepState() {
		return getByte("beepstate");
	}

	public String getBeepCountryCode() {
		return getString("countrycode");
	}
	
	public void setBeepState(byte beep) {
		params.put("beepstate", String.valueOf(beep));
		updateAccount(null, true);
	}

	public void setAuthWasReceived() {
		authWasReceived = true;
	}
	
	public boolean isAuthWasReceived() {
		return authWasReceived;
	}
	
	private void setIsInPush(boolean p) {
		isInPush = p;
	}
	
	public boolean getIsInPush() {
		return isInPush;
	}
	
	public void updateAccount(Bundle updateContactInfo, boolean updateUI) {
		
		// Every param is copied as a string column. With updateUI the save goes through
		// addOrUpdateAccountAsync, otherwise through the synchronous addOrUpdateAccount.
		ContentValues cv = new ContentValues();
		
		Enumeration<String> keys = params.keys();
		
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			cv.put(key, params.get(key));
		}
		
		if (updateUI) {
			TransportSettings.getInstance().addOrUpdateAccountAsync(cv, updateContactInfo);
		} else {
			TransportSettings.getInstance().addOrUpdateAccount(cv, updateContactInfo);
		}
	}

	public String getMambaLastMsgId() {
		// A value from the constructor's "mambalastmsgid" param wins over the database lookup;
		// there is no setter, so it stays fixed for this object.
		if (mambaLastMsgId != null) {
			return mambaLastMsgId;
		}
		
		return MessageManager.getLastMessageId(getTrID(), getLogin());
	}
	
	public void setHistoryToken(String historyToken) {
		params.put("historytoken", historyToken);
		updateAccount(null, true);
	}
	
	public void setSaveHistory(boolean save) {
		params.put("savehistory", String.valueOf(save));
		updateAccount(null, true);
	}
	
	public String getHistoryToken() {
		return getString("historytoken");
	}
	
	public boolean isOauthAccount() {
		return getBool("isoauth");
	}
	
	public void setNeedJoinToConference(boolean toNeed) {
		mJoinConference = toNeed;
	}
	
	public boolean isNeedJoinToConference() {
		return mJoinConference;
	}
	
	public void connectionRestored() {
		// One-shot: once cleared, doRestoreConnection stays false for this object.
		if (doRestoreConnection()) {
			restoreConnection = false;
		}
	}
}
