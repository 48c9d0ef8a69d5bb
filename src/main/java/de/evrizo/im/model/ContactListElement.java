package de.evrizo.im.model;

import android.os.Bundle;
import android.util.Pair;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarPathHelper;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.MessageManager;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * See getInternalStatus() for the list of possible statuses and
 * their constant ids
 *
 */
public class ContactListElement implements Comparable<ContactListElement> {
	
	private static final Pattern pattern = Pattern.compile("^tr=(.);id=(.*);p=(.*)$");
	
	private byte status = 6;
	private String psm;
	
	private final String id;
	private final String lgn;
	private String id2;
	private String name;
	private String displayName = "";
	private String groupId;
	private Vector<String> groupIds = null;
	private int idInDeviceCLStore = -1;
	
	private boolean isFromSearch;
	private boolean isFromCL = true;
	
	private final char transportType;
	private char nativeTransportType;
	
	/**
	 * true if can be shown inside contact list
	 */
	private boolean visibleInCL;
	
	private String avatarPath;
	private String avatarHash;
	
	/**
	 * new chat session structure
	 */
	private Hashtable<String, DialogContent> dialogs;
	/**
	 * contains the number of new messages for a dialog
	 */
	private Hashtable<String, Integer> newMessages;
	
	
	private final String cleKey;
	
	private byte isBlocked = -1;
	
	public boolean isChatOpened;
	
	private static String imhere_string_translated = null;
	
	/** setting for contact list */
	private boolean hasOnlineNotification = false;
	private boolean isAutoOTREnable = false;
	
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	private int searchCount;
	private boolean avatarNotNeedReloading;
	private boolean connectedToBeep;
	
	/**
	 * This is a temporary buffer used for faster construction of the toString() result
	 */
	private StringBuffer toStringBuffer = new StringBuffer(0);
	
	private boolean isFavorite = false;

	public ContactListElement(char transport_type, String id,
			String lgn, boolean isVisibleInCl) {
		this(transport_type, id, lgn, id, (byte) 6, null, isVisibleInCl, false);
	}
	
	public ContactListElement(char transport_type, String id,
			String lgn, String nick, byte status, String psm, boolean visibleInCl, boolean isFavorite) {
		transportType = transport_type;
		this.id = id;
		this.lgn = lgn;
		name = nick;
		setStatus(status, false);
		this.psm = psm;
		this.isFavorite = isFavorite;

		setVisibleInCL(visibleInCl);

		dialogs = new Hashtable<String, DialogContent>();
		newMessages = new Hashtable<String, Integer>();
		
		nativeTransportType = transport_type;
		cleKey = getCLEKey(transportType, id, lgn);
		
		if (StringUtils.isNotEmpty(id)) {
			final char firstChar = id.charAt(0);
			if (firstChar == '#') {
				processPrefix();
			}
		}
		
	}
	
	private void processPrefix() {
		String prefixForId = "";
		char protocolPrefixForSelectedTr = '-';
		switch (transportType) {
		case 'A':
			prefixForId = "##icq##";
			protocolPrefixForSelectedTr = 'I';
			break;
		case 'I':
			prefixForId = "##aim##";
			protocolPrefixForSelectedTr = 'A';
			break;
		case 'M':
			prefixForId = "##yahoo##";
			protocolPrefixForSelectedTr = 'Y';
			break;
		case 'Y':
			prefixForId = "##msn##";
			protocolPrefixForSelectedTr = 'M';
			break;
		default:
			return;
		}
		
		if (id.indexOf(prefixForId) != -1) {
			nativeTransportType = protocolPrefixForSelectedTr;
		}
	}
	
	public boolean isFromSearch() {
		return isFromSearch;
	}
	
	public void setFromSearch(boolean isFromSearch) {
		this.isFromSearch = isFromSearch;
	}
	
	/**
	 * Refreshes the Dialog hashtable and the newMessages counter for this contact.
	 */
	public void cleUpdated(ContactListElement newCle) {
		dialogs = newCle.getDialogs();
		Enumeration<DialogContent> en = newCle.getDialogs().elements();
		while (en.hasMoreElements()) {
			DialogContent d = en.nextElement();
			d.setCleOwnerDialog(this);
		}
		newMessages = newCle.getNewMessages();
	}
	
	/**
	 * increase the new messages counter for a particular dialog.
	 * 
	 * @param dialogID
	 *            chat id
	 */
	public void incNewMessages(String dialogID) {
		int num = 0;
		
		if (newMessages.containsKey(dialogID)) {
			num = newMessages.get(dialogID).intValue();
		}
		newMessages.put(dialogID, ++num);
	}
	
	/**
	 * get the new messages counter for a particular dialog.
	 * 
	 * @param dialogID
	 *            chat id
	 * @return pending messages
	 */
	public int getNewMessagesCount(String dialogID) {
		int num = 0;
		
		if (newMessages.containsKey(dialogID)) {
			num = newMessages.get(dialogID).intValue();
		}
		
		return num;
	}
	
	/**
	 * get the new messages counter for a whole contact.
	 * 
	 * @return all pending messages
	 */
	public int getNewMessagesCount() {
		Enumeration<String> en = newMessages.keys();
		int cnt = 0;
		while (en.hasMoreElements()) {
			String did = en.nextElement();
			cnt += getNewMessagesCount(did);
		}
		return cnt;
	}
	
	/**
	 * decrease the new messages counter for a particular dialog.
	 * 
	 * @param dialogID
	 *            chat id
	 */
	public void decNewMessages(String dialogID) {
		int num = 0;
		
		if (newMessages.containsKey(dialogID)) {
			num = newMessages.get(dialogID).intValue();
			// never goes below zero
			newMessages.put(dialogID, num > 1 ? num - 1 : 0);
		}
	}
	
	/**
	 * reset the new messages counter for a particular dialog.
	 * 
	 * @param dialogID
	 *            the chat id
	 */
	public void resetNewMessagesCount(String dialogID) {
		newMessages.remove(dialogID);
		
		Bundle b = new Bundle();
		b.putBoolean("forceUpdateUnreadCount", true);
		
		IMplusApp.getInstance().updateAllWidgets(b);
	}
	
	public void replaceMessageCount(String fromKey, String toKey) {
		int iCnt = 0;
		if (newMessages.containsKey(fromKey)) {
			iCnt = newMessages.get(fromKey).intValue();
			newMessages.remove(fromKey);
		}
		newMessages.put(toKey, iCnt);
	}
	
	/**
	 * get how many chats are open to this contact
	 */
	public int getCountOfDialogs() {
		return dialogs.size();
	}
	
	/**
	 * updates the dialog key for a chat session
	 *
	 * @param oldDialKey
	 *            old dialog key
	 * @param newDialKey
	 *            new dialog key
	 * @return if update was successfully
	 */
	public boolean replaceDialog(String oldDialKey, String newDialKey) {
		DialogContent dial = dialogs.remove(oldDialKey);
		if (dial != null) {
			dialogs.put(newDialKey, dial);
			return true;
		}
		return dialogs.containsKey(newDialKey);
	}
	
	/**
	 * get all dialog from this contact
	 * 
	 * @return session hastable
	 */
	public Hashtable<String, DialogContent> getDialogs() {
		return dialogs;
	}
	
	/**
	 * get hash table with pending messages per dialogId
	 */
	public Hashtable<String, Integer> getNewMessages() {
		return newMessages;
	}
	
	/**
	 * Append the dialog to the hashtable<br/>
	 * only in case when dialog with the same key is no exists
	 * 
	 * @param dialogID
	 *            the dialogid for conference - room jid<br/>
	 *            P - dialogid for private dialogs<br/>
	 *            D - dialogid for dialogs
	 * @param content
	 *            Chat
	 * @return String actually adding dialog key<br/>
	 */
	public String addDialogToList(String dialogID, DialogContent content) {
		if (!content.isConference()) {
			final String cleID = content.getCleOwnerDialog();
			final Enumeration<String> dialogsEnum = dialogs.keys();
			while (dialogsEnum.hasMoreElements()) {
				final String storeddialogID = dialogsEnum.nextElement();
				DialogContent dCurrent = dialogs.get(storeddialogID);
				
				final String cleSecondID = dCurrent.getCleOwnerDialog();
				// dialog with same cle id is already inserted
				if (StringUtils.equals(cleSecondID, cleID)) {
					return storeddialogID;
				}
			}
		}
		
		dialogs.put(dialogID, content);

		return dialogID;
	}

	
	/**
	 * removes the dialog with the given id
	 * 
	 * @param dialogID
	 *            chat id
	 */
	public void removeDialogByID(String dialogID) {
		dialogs.remove(dialogID);
	}
	
	/** @return contacts's status */
	public byte getStatus() {
		return status;
	}
	
	/**
	 * Sets contact's status <br/>
	 * Optionally updates status in contact list database
	 */
	public void setStatus(byte status, boolean isUpdateDatabase) {
		if (getTransport() == 'B') {
			if (status != 1 && status != 8) {
				return;
			} else {
				this.status = status;
			}
		}
		this.status = status;
		if (isUpdateDatabase) {
			ContactListStore.getInstance().updateContactStatus(this);
		}
	}
	
	/**
	 * Retrieves contact's identifier as it displayed in contact list, like
	 * someusername@msn.com
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * method uses to get primary key for contact
	 */
	public String getID2() {
		return id2;
	}
	
	public void setID2(String id2) {
		this.id2 = id2;
	}
	/**
	 * Retrieves account login through which contact exists
	 */
	public String getLgn() {
		return lgn;
	}
	
	public boolean hasMultigroup() {
		return (groupIds != null && groupIds.size() > 0);
	}
	
	public Vector<String> getGroupIDs() {
		return groupIds;
	}
	
	public boolean getIsFavorite() {
		return isFavorite;
	}
	
	public void setIsFavorite(boolean isFavorite) {
		 this.isFavorite = isFavorite;
	}

	public boolean isGroipDefined() {
		return groupId != null && !groupId.equals("");
	}
	
	/**
	 * Retrieves contact's group identifier (group name) as it displayed in
	 * contact list
	 */
	public String getGroupID() {
		if (StringUtils.isEmpty(groupId)) {
			groupId = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
		}
		return groupId;
	}
	
	/**
	 * Sets contact's group identifier (group name) as it displayed in contact
	 * list
	 */
	public void setGroupID(String groupID) {
		parseMultipleGroups(groupID);
		
		if (StringUtils.isEmpty(groupID)) {
			this.groupId = IMplusApp.getInstance().getResources().getString(R.string.undefined_gr_l);
		} else {
			final String stTempGroupId = groupID.toLowerCase();
			if (stTempGroupId.equals("ungrouped contacts") || stTempGroupId.equals("ungrouped")) {
				this.groupId = IMplusApp.getInstance().getResources().getString(R.string._Ungrouped_contacts);
			} else {
				this.groupId = groupID;
			}
		}
	}
	
	private String parseMultipleGroups(String groupId) {
		if (StringUtils.isNotEmpty(groupId)) {
			// parsing multi-group 
			String ungroupedDelim = "&";
			boolean bContinue = true;
			int idx = 0;
			int curIdx = 0;
			while (bContinue) {
				idx = groupId.indexOf(ungroupedDelim, curIdx);
				if (idx >= 0) {
					if (groupIds == null) {
						groupIds = new Vector<String>();
					}
					if (idx > curIdx) {
						groupIds.add(groupId.substring(curIdx, idx));
					}
					curIdx = idx + ungroupedDelim.length();
				} else  {
					bContinue = false;
				}
			}
		}
		return groupId;
	}
	
	/**
	 * Retrieves contact's nick-name as it displayed in contact list
	 */
	public String getName() {
		if (StringUtils.isNotEmpty(name)) {
			if (StringUtils.equals(name, id) && StringUtils.isNotEmpty(displayName)) {
				return displayName;
			} else {
				return name;
			}
		} else if (StringUtils.isNotEmpty(displayName)) {
			return displayName;
		} else {
			return id;
		}
	}
	
	/**
	 * Sets contacts's nick-name as it displayed in contact list
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Retrieves contacts's personal status message (PSM)
	 */
	public String getPsm() {
		return psm;
	}
	
	public int getIdInDeviceCLStore() {
		return idInDeviceCLStore;
	}
	
	/**
	 * Set contacts's personal status message text <br/>
	 * Updates PSM in contact list database when the contact is not offline
	 */
	public void setPsm(String m) {
		psm = m;
		if (getStatus() != 6 && StringUtils.isNotEmpty(m) && !StringUtils.equals("null", m)) {
			ContactListStore.getInstance().updateContactPSM(this);
		}
	}
	
	public void setIdInDeviceCLStore(int contactId) {
		idInDeviceCLStore = contactId;
	}
	
	/**
	 * Retrieves contact protocol type value
	 */
	public char getTransport() {
		return transportType;
	}
	
	public char getNativeTransport() {
		return nativeTransportType;
	}
	
	/** get unique cle identificator for contact (support multi-accounts) */
	public String getKey() {
		return cleKey;
	}
	
	public static String getCLEKey(char transport, String cli, String clLg) {
		return ("tr=" + transport + ";id=" + cli + ";p=" + clLg);
	}
	
	public static char getTrFromContactKey(String contactKey) {
		String tr = "";
		Matcher m = pattern.matcher(contactKey);
		if (m.matches() && m.groupCount() == 3) {
			tr = m.group(1);
		}
		
		return StringUtils.isNotEmpty(tr) ? tr.charAt(0) : '?';
	}
	
	public static String getIdFromContactKey(String contactKey) {
		Matcher m = pattern.matcher(contactKey);
		
		return m.matches() && m.groupCount() == 3 ? m.group(2) : null;
	}
	
	public static String getLoginFromContactKey(String contactKey) {
		Matcher m = pattern.matcher(contactKey);
		
		return m.matches() && m.groupCount() == 3 ? m.group(3) : null;
	}
	
	/** @return contact short key */
	public String getShortKey() {
		return getKey();
	}
	
	/** @return do we have unread messages from this contact */
	public boolean hasUnread() {
		return getNewMessagesCount() > 0;
	}
	
	public static byte getInternalStatus(String strProtocolStatus, String psm) {
		byte status = 6;
		if (StringUtils.isEmpty(strProtocolStatus)) {
			return status;
		}
		
		if ("ONL".equals(strProtocolStatus)) {
			status = 1;
			if (imhere_string_translated == null) {
				imhere_string_translated = IMplusApp.getInstance().getString(R.string.st_iamhere);
			}
			
			if (psm != null && psm.startsWith(imhere_string_translated)) {
				status = 7;
			}
		} else if ("AWY".equals(strProtocolStatus)) {
			status = 2;
		} else if ("DND".equals(strProtocolStatus)) {
			status = 3;
		} else if ("N/A".equals(strProtocolStatus)) {
			status = 4;
		} else if ("INV".equals(strProtocolStatus)) {
			status = 5;
		} else if ("OFL".equals(strProtocolStatus)) {
			status = 6;
		} else if ("MOBILE".equals(strProtocolStatus)) {
			status = 8;
		} else if ("UNKNOWN".equals(strProtocolStatus)) {
			status = -1;
		}
		
		return status;
	}
	
	public boolean isFromCL() {
		return isFromCL;
	}
	
	public void setFromCL(boolean isFromCL) {
		this.isFromCL = isFromCL;
		if (!isFromCL) {
			setStatus((byte) 6, true);
		}
	}
	
	@Override
	public String toString() {
		toStringBuffer.setLength(0);
		return toStringBuffer
				.append("CLE[ ").append("id=").append(id).append(", tr=").append(transportType)
				.append(", lgn=").append(lgn).append(", nick=").append(name).append(", isFromCL=")
				.append(isFromCL).append(", grpid=").append(groupId).append(", status=")
				.append(status2str(status)).append(", psm=").append(psm).append(", visibleInCL=")
				.append(isVisibleInCL()).append(", favorite=").append(getIsFavorite()).append(" ]")
				.toString();
	}
	
	public int compareTo(ContactListElement obj) {
		return -obj.getName().toLowerCase().compareTo(name.toLowerCase());
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof ContactListElement) {
			return ((ContactListElement) obj).getKey().equals(getKey());
		} else {
			return super.equals(obj);
		}
	}
	
	public void setIsBlocked(byte isBlocked) {
		this.isBlocked = isBlocked;
	}
	
	public byte getIsBlocked() {
		if (isBlocked == -1) {
			if (MessageManager.getInstance().isBlocked(this)) {
				isBlocked = 1;
			} else {
				isBlocked = 0;
			}
		}
		return isBlocked;
	}
	
	public boolean isBlocked() {
		return getIsBlocked() == 1;
	}
	
	public void setAvatarPath(String path) {
		avatarPath = path;
	}
	
	public String getAvatarPath() {
		if (avatarPath != null) {
			return avatarPath;
		}
		executor.execute(new Runnable() {
			public void run() {
				Pair pair = AvatarPathHelper.getAvatarPath(id, transportType);
				avatarPath = (String) pair.first;
				avatarHash = (String) pair.second;
				if (StringUtils.isNotEmpty(avatarPath)) {
					Vector<NetListener> listeners = IMplusApp.getTransport().getListeners();
					if (listeners != null) {
						for (int i = 0; i < listeners.size(); i++) {
							NetListener netListener = listeners.elementAt(i);
							netListener.avatarUpdated(ContactListElement.this, avatarPath);
						}
					}
				}
			}
		});
		
		return avatarPath;
	}
	
	public void setAvatarHash(String hash) {
		avatarHash = hash;
	}
	
	public String getAvatarHash() {
		return avatarHash;
	}
	
	
	public String generateBeepAvatarHash(int avatarsCount) {
		return String.valueOf(idInDeviceCLStore) + "-" + getName() + "-" + String.valueOf(avatarsCount);
	}
	
	private static class ContactListSearchComparator implements Comparator<ContactListElement> {
		public int compare(ContactListElement object1, ContactListElement object2) {
			if (object1 == null && object2 == null) {
				return 0;
			} else if (object1 == null && object2 != null) {
				return -1;
			} else if (object1 != null && object2 == null) {
				return 1;
			} else {
				if (object1 == null || object2 == null) {
					return 0;
				}
				if (object1.equals(object2)) {
					return 0;
				}
				return object2.searchCount - object1.searchCount;

			}
		}
	}
	
	public static Comparator<? super ContactListElement> getSearchComparator() {
		return new ContactListSearchComparator();
	}
	
	public void setSearchCounter(int count) {
		searchCount = count;
	}
	
	public void setVisibleInCL(boolean visibleInCL) {
		this.visibleInCL = visibleInCL;
	}
	
	public boolean isVisibleInCL() {
		return visibleInCL;
	}
	
	public void updateDialogs(String oldDialogId, String newDialogId) {
		int msgs = 0;
		if (newMessages.containsKey(oldDialogId)) {
			msgs = newMessages.get(oldDialogId).intValue();
			newMessages.remove(oldDialogId);
		}
		int msgs2 = 0;
		
		if (newMessages.containsKey(newDialogId)) {
			msgs2 = newMessages.get(newDialogId).intValue();
		}
		newMessages.put(newDialogId, msgs2 + msgs);
	}
	
	public void setConnectedToBeep(boolean connectedToBeep) {
		this.connectedToBeep = connectedToBeep;
	}
	
	public boolean isConnectedToBeep() {
		return connectedToBeep;
	}
	
	/**
	 * @return the hasOnlineNotification
	 */
	public boolean hasOnlineNotification() {
		return hasOnlineNotification;
	}
	
	/**
	 * @param hasOnlineNotification
	 *            the hasOnlineNotification to set
	 */
	public void setHasOnlineNotification(boolean hasOnlineNotification) {
		this.hasOnlineNotification = hasOnlineNotification;
	}
	
	public void setAvatarNotNeedReloading(boolean val) {
		avatarNotNeedReloading = val;
	}
	
	public boolean avatarNotNeedReloading() {
		return avatarNotNeedReloading;
	}
	
	public boolean isAutoOTREnable() {
		return isAutoOTREnable;
	}
	
	public void setAutoOTREnable(boolean isAutoOTREnable) {
		this.isAutoOTREnable = isAutoOTREnable;
	}
	
	public static String getProtocolStatus(byte status) {
		switch (status) {
		case 1:
			return "ONL";
		case 8:
			return "MOBILE";
		case 7:
			return "ONL";
		case 2:
			return "AWY";
		case 3:
			return "DND";
		case 4:
			return "N/A";
		case 5:
			return "INV";
		case 6:
			return "OFL";
		case -1:
			return "OFL";
		default:
			return "OFL";
		}
	}
	
	public static String status2str(int status) {
		switch (status) {
		case 6:
			return "Offline";
		case 1:
			return "Online";
		case 7:
			return "I am here";
		case 3:
			return "DND";
		case 2:
			return "Away";
		case 5:
			return "Invisible";
		case 4:
			return "N/A";
		case 8:
			return "On mobile";
		default:
			return "Offline";
		}
	}
}
