package de.evrizo.im.newvisual.model;

import android.annotation.SuppressLint;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.ConferenceStore;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.DialogStore;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class DialogContent {
	private char transport = '?';
	private String login;
	private volatile int newMessageCount = 0;

	public static enum SortParameter {
		TIME_ASCENDING, TIME_DESCENDING, NAME_ASCENDING, NAME_DESCENDING
	}

	private boolean isPersistent;

	private String dialogID;
	private String dialogKey; // tr +login+dialogId
	private String whereCreated;
	private Vector<String> users; // cleKey's
	// if users hold only one element its not conference and owner is KEPT IN
	// INDEX - 0 !
	private Vector<Message> messages;
	private boolean modifided, isInvited, isHidden, isFromSearch;
	private boolean isContinueable;
	private boolean isConference;
	private long lastModified; // for sort
	private long lastSendTyping;
	private LinkedBlockingQueue<Message> bufferMessages = null;
	private String lastUnreadMessage = null;
	private String conferenceTopic = null;
	// name of conference

	private String lastTypingUserCleKey = "";
	private long lastTypingUserTime = 0;

	private int countRecordsInDB = 0;

	private static int MESSAGES_TO_COMPARE = 20;

	private boolean isOTREnabled;

	private boolean checked;

	public DialogContent(String usr, char tr, String tempLgn, String dialogId, String src) {
		// INFO: user must be exists in CL before create dialog
		whereCreated = src;
		users = new Vector<String>(1, 2);

		messages = new Vector<Message>(30, 30);

		if (!StringUtils.isEmpty(usr))
			addUser(usr);

		dialogID = dialogId;
		isContinueable = true;
		lastModified = System.currentTimeMillis();
		lastSendTyping = 0;

		transport = tr;
		login = tempLgn;
		// Transport and login are assigned after addUser, so the constructor arguments win over
		// the values addUser copies from the first contact. The key is built only after both are
		// final.
		dialogKey = generateDialogKey(transport, login, dialogID);

		Logger.d("ctor DlgCntnt: dlgId=" + dialogID + ", src: " + src);

		setModifided(true);
		setChecked(true);
	}

	public boolean isOTREnabled() {
		// The flag is returned as stored even when OTR is not purchased; that case is only logged.
		if (isOTREnabled && !OTRManager.getInstance().isOTRPurchased()) {
			Logger.w("OTR enabled for dialog with ID: " + dialogID + ", but OTR-package isn't purchased");
		}

		return isOTREnabled;
	}

	public void setOTREnabled(boolean isOTREnabled) {
		this.isOTREnabled = isOTREnabled;
	}

	public DialogContent(char tr, String tempLgn, String dialogId, String src) {
		this(null, tr, tempLgn, dialogId, src);
	}

	public boolean isModifided() {
		return modifided;
	}

	public void setModifided(boolean modif) {
		modifided = modif;
	}

	public String getDialogID() {
		return dialogID;
	}

	public static String generateDialogKey(char transport, String login, String dlgId) {
		// The login length keeps keys distinct when login or ID contain '-'. For example,
		// transport 'x' with login "a-b" and ID "c" gives "***x3-a-b-c", but login "a" with ID
		// "b-c" gives "***x1-a-b-c". The login must not be null.
		return "***" + transport + login.length() + "-" + login + "-" + dlgId;
	}

	public static String generateDialogKey(ContactListElement contact, String dlgId) {
		return generateDialogKey(contact.getTransport(), contact.getLgn(), dlgId);
	}

	public boolean isFromSearch() {
		return isFromSearch;
	}

	public void setFromSearch(boolean flag) {
		isFromSearch = flag;
	}

	public String getDialogKey() {
		return dialogKey;
	}

	public void setDialogID(String id) {
		if (!StringUtils.equals(this.dialogID, id))
			setModifided(true);

		dialogID = id;
		// The key is rebuilt with the current transport and login, so any map keyed by the old
		// dialogKey no longer matches.
		if (transport == TR_OF_UNINITIALIZED_DIALOG || StringUtils.isEmpty(dialogID)) {
			Logger.d("Set dialogId for dialog with tr: " + transport + " ID: " + dialogID);
		}
		dialogKey = generateDialogKey(transport, login, dialogID);
	}

	public void addUser(String usr) {
		if (IMplusApp.getContactList().containsKey(usr)) {
			synchronized (users) {
				if (!users.contains(usr)) {
					// The first user added sets login and transport. Contacts missing from the
					// contact list and users already present are ignored.
					if (users.isEmpty()) {
						ContactListElement CLE = IMplusApp.getContactList().get(usr);
						login = CLE.getLgn();
						transport = CLE.getTransport();
					}
					users.add(usr);
					setModifided(true);
				}
			}
		}
	}

	public boolean hasUser(ContactListElement contact) {
		return users.contains(contact.getKey());
	}

	public boolean isConference() {
		// Even with several users or the conference flag set, this is false if the transport has
		// no conference support.
		return (isConference || users.size() > 1) && TransportDescriptor.isServiceSupportConference(transport);
	}

	public Vector<String> getUsers() {
		return users;
	}

	public void setConference(boolean flag) {

		if (isConference != flag)
			setModifided(true);

		isConference = flag;

		if (flag) {
			// A conference drops all OTR state listeners registered for this dialog.
			OTRManager.getInstance().removeAllOnOTRStateChangedListener(this);
		}
	}

	public boolean isContinueable() {
		return isContinueable;
	}

	// persistent conferences are not left when the transport supports continuous conferences
	public boolean isPersistent() {
		return isPersistent;
	}

	public void setContinuable(boolean flag) {
		if (isContinueable != flag)
			setModifided(true);

		isContinueable = flag;
	}

	public boolean addMessage(Message m) {
		setModifided(true);

		synchronized (messages) {

			// A message from the user shown as typing ends the typing indicator.
			if (m.getKey().equals(getCleKeyOfLastTypingUser()))
				stopAllTyping();

			// Only the last 20 messages are searched for a duplicate, and a repeat older than that
			// is inserted again. A match needs the same msgId and the same type. If the new text
			// is longer it replaces the stored text; otherwise the message is dropped. Either way
			// the result is false and nothing is buffered.
			if (StringUtils.isNotEmpty(m.getMsgId())) {

				int startIndex = 0;

				if (messages.size() < MESSAGES_TO_COMPARE)
					startIndex = 0;
				else
					startIndex = messages.size() - MESSAGES_TO_COMPARE;

				for (int i = messages.size() - 1; i >= startIndex; i--) {
					Message compareM = messages.get(i);

					if (StringUtils.isNotEmpty(compareM.getMsgId()) && compareM.getMsgId().equals(m.getMsgId()) && compareM.getType() == m.getType()) {
						if (m.getText().length() > compareM.getText().length()) {
							Logger.d("Message text expanded, msgID: " + m.getMsgId());
							compareM.setText(m.getText());
						} else {
							Logger.w("Duplicate message detected and skipped with msgID:" + m.getMsgId() + " from " + m.getKey());
						}
						return false;
					}
				}
			}

			long newMsgDate = m.getDate();

			int i;
			// Messages stay sorted by date. An equal date goes after the existing ones. With dates
			// [10,20,30]: a new 20 stops at index 1 and is inserted at 2; a new 5 leaves i at -1,
			// so it goes to index 0; a new 40 gives i == size, so it is appended.
			for (i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).getDate() <= newMsgDate)
					break;
			}
			i++;

			if (i >= 0 && i < messages.size())
				messages.insertElementAt(m, i);
			else
				messages.add(m);

			// Messages already saved, such as those restored from the DB, do not move the dialog
			// up in the time sort and are not buffered again.
			if (!m.isSaved())
				updateLastModified();

			addMsgToBuffer(m);

			return true;
		}
	}

	/**
	 * Only the last message can be removed, and only if its msgId equals the given one; a null
	 * msgId does nothing.
	 */
	public void removeSystemMessage(String msgId) {

		if (msgId == null) {
			return;
		}

		synchronized (messages) {

			Message lastMsg = null;

			if (!messages.isEmpty()) {
				lastMsg = messages.lastElement();
			}

			// only a system message (type 2) is removed
			if (lastMsg == null || lastMsg.getType() != 2) {
				return;
			}

			String lastMsgId = lastMsg.getMsgId();

			if (lastMsgId == null || !msgId.equals(lastMsgId)) {
				return;
			}
			messages.remove(lastMsg);
		}
	}

	public Vector<Message> getMessages() {
		return messages;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void incDlgNewMessageCount(int count) {
		// The flag is computed before the increment, so it is true only when this dialog goes from
		// zero unread to some unread.
		MainActivity.incTotalNewMessageCount(count, newMessageCount == 0 && count > 0);
		newMessageCount += count;
	}

	public void decDlgNewMessageCount(int count) {
		newMessageCount -= count;
		// The flag is computed after the decrement, so it reports whether this dialog has no
		// unread messages left.
		MainActivity.decTotalNewMessageCount(count, newMessageCount <= 0);
	}

	public void resetNewMessagesCount() {
		MainActivity.decTotalNewMessageCount(newMessageCount, newMessageCount > 0);
		newMessageCount = 0;

		boolean hasUnreadMsgs = false;
		Enumeration<Message> messagesEnumeration = messages.elements();
		while (messagesEnumeration.hasMoreElements()) {
			Message currentMessage = messagesEnumeration.nextElement();
			if (!currentMessage.isRead()) {
				hasUnreadMsgs = true;
			}
			currentMessage.setRead(true);
		}
		// The DB read state is updated on a separate thread, and only when at least one message
		// was unread.
		if (hasUnreadMsgs) {
			setModifided(true);

			new Thread(new Runnable() {
				public void run() {
					MessageManager.getInstance().updateReadState(getDialogID(), transport, login, true);
				}

			}, "reset-new-msg-count").start();
		}
	}

	public String getCleOwnerDialog() {
		synchronized (users) {
			return users.size() > 0 ? users.get(0) : null;
		}
	}

	public void setCleOwnerDialog(ContactListElement CLE) {
		// for single chat set user to 0th index
		if (IMplusApp.getContactList().containsKey(CLE.getKey())) {

			synchronized (users) {
				// Moves or inserts the contact at index 0, which is the owner slot, without
				// creating a duplicate entry.
				if (users.size() > 0) {
					if (hasUser(CLE)) {
						int idx = users.indexOf(CLE.getKey());
						users.remove(idx);
						users.add(0, CLE.getKey());
					} else {
						users.add(0, CLE.getKey());
					}
				} else {
					users.add(CLE.getKey());
				}

				transport = CLE.getTransport();
				login = CLE.getLgn();
				// For a single chat the topic becomes the owner's name.
				if (!isConference()) {
					// set topic to nickName of user (owner cle)
					setTopic(CLE.getName());
				}

				setModifided(true);
			}
		}
	}

	public String getLastUnreadMessage() {
		return lastUnreadMessage;
	}

	public void setLastUnreadMessage(String lastUnreadMessage) {
		this.lastUnreadMessage = lastUnreadMessage;
	}

	public String getDialogUser() {
		// Returns a user only when the dialog has exactly one user; otherwise null.
		if (users.size() == 1)
			return getCleOwnerDialog();

		return null;
	}

	private String createTitleText() {

		// Iterates a copy of users. The "{n}" count includes users missing from the contact list,
		// although their names are skipped.
		Vector<String> tempV = (Vector<String>) users.clone();
		StringBuilder sb;

		Enumeration<String> enumer = tempV.elements();
		boolean isFirst = true;
		String cleKey;

		int contactsNumber = tempV.size();
		sb = new StringBuilder(contactsNumber * 20);

		while (enumer.hasMoreElements()) {
			cleKey = enumer.nextElement();

			ContactListElement CLE = IMplusApp.getContactList().getElement(cleKey);

			if (CLE == null)
				continue;

			// info: {2} / Name1 / Name2
			if (contactsNumber > 1) {
				if (isFirst) {
					sb.append("{");
					sb.append(contactsNumber);
					sb.append("} ");
				} else
					sb.append(" / ");
			}

			sb.append(CLE.getName());
			isFirst = false;
		}

		// Before any users are known, a conference is titled by its dialog ID.
		if (contactsNumber == 0 && isConference()) // for conference sync if
													// topic not ready
			return dialogID;
		else
			return sb.toString();
	}

	public void setTopic(String topicName) {

		if (!StringUtils.equals(this.conferenceTopic, topicName))
			setModifided(true);

		// The modified flag may be set above, but a topic equal to the dialog ID is never stored,
		// so getTopic falls back to the generated title.
		if (!StringUtils.equals(topicName, dialogID))
			this.conferenceTopic = topicName;
	}

	public String getTopic() {

		if (StringUtils.isEmpty(conferenceTopic))
			return createTitleText();
		else
			return conferenceTopic;
	}

	private void addMsgToBuffer(Message msg) {
		// add msg to buffer for saving in DB
		// - first if buffer contains 5 or more messages they will be saved in
		// db
		// - second when go to onPause() or onClose() for dialog
		// - last when app go to background

		if (msg == null || msg.isSaved()) {
			return;
		}

		if (!SettingsManager.isSaveHistoryEnabled()) { // if user turn off
														// 'Save history' option
														// in Settings - drop
														// all messages
			Logger.i("Message will NOT be saved, because saving of history is disabled in Settings, msg: " + msg);
			return;
		}

		if (bufferMessages == null) {
			bufferMessages = new LinkedBlockingQueue<Message>();
		}

		// The contains check keeps one message from being queued twice. The buffer is flushed at 5
		// queued messages or at once when the app is in the background.
		if (!bufferMessages.contains(msg))
			bufferMessages.add(msg);

		if (bufferMessages.size() >= 5 || Utils.isApplicationInBackground()) {
			saveMessages();
		}
	}

	public void saveMessages() {
		// save msgs in DB

		if (users.size() == 0) {
			// The buffer is left untouched here, so these messages are written by a later call
			// once the dialog has users.
			Logger.w("can't save buffered messages in DB because users size == 0, dialog: " + toString());
			return;
		}

		if (bufferMessages != null && bufferMessages.size() > 0) {

			final ArrayList<Message> msgs2save = new ArrayList<Message>(5);

			// The queue is drained fully before storing. Saved and type 2 messages are dropped
			// from it, and the store runs on its own thread.
			for (; bufferMessages.size() > 0;) {
				Message m = bufferMessages.poll();
				// system messages (type 2) are not stored
				if (m != null && !m.isSaved() && m.getType() != 2) {
					msgs2save.add(m);
				}
			}

			if (msgs2save.size() > 0) {
				Thread history_save2db = new Thread("save-msgs-in-dlg") {
					public void run() {
						Logger.d("saveMessages in dlg: " + dialogID + ", msgCnt:  " + msgs2save.size());
						MessageManager.getInstance().storeMessages(DialogContent.this, msgs2save);
					}
				};
				history_save2db.start();
			}
		}
	}

	// info this fun is called for single dialogs and for conferences
	public Thread onPauseDialog(boolean is1On1Chat) {

		// The returned thread, if any, lets the caller wait for the store. The modified flag is
		// not cleared here.
		if (!isModifided()) {
			return null;
		}

		saveMessages();

		Thread dlgGoBgTH = null;

		if (isConference()) {
			dlgGoBgTH = new Thread("on-pause-conf-dialog") {
				@Override
				public void run() {
					Logger.d("Saving conf: " + dialogID);
					ConferenceStore.getInstance().saveDialog(DialogContent.this);
				}
			};
			dlgGoBgTH.start();

		} else { // single chat

			// A single chat is stored only when it has messages and the caller marks it as a
			// 1-on-1 chat; otherwise null is returned.
			if (messages.size() > 0 && is1On1Chat) {
				dlgGoBgTH = new Thread("on-pause-dialog") {
					@Override
					public void run() {
						Logger.d("Saving single-chat: " + dialogID);
						DialogStore.getInstance().saveDialog(DialogContent.this);
					}
				};
				dlgGoBgTH.start();
			}
		}

		return dlgGoBgTH;
	}

	public Thread onCloseDialog(boolean is1On1Chat) {

		// Same save rules as onPauseDialog.
		if (!isModifided()) { // all changes are saved
			return null;
		}

		saveMessages();

		Thread dlgEndTH = null;

		if (isConference()) {
			dlgEndTH = new Thread("on-close-conf-dialog") {
				@Override
				public void run() {

					Logger.d("Saving conf: " + dialogID);

					if (TransportDescriptor.isServiceSupportXMPPConference(transport)) {
						isPersistent();
					}

					ConferenceStore.getInstance().saveDialog(DialogContent.this);
				}
			};
			dlgEndTH.start();
		} else { // single chat

			if (messages.size() > 0 && is1On1Chat) {
				dlgEndTH = new Thread("on-close-dialog") {
					@Override
					public void run() {
						Logger.d("Saving single-chat: " + dialogID);
						DialogStore.getInstance().saveDialog(DialogContent.this);
					}
				};
				dlgEndTH.start();
			}
		}

		return dlgEndTH;
	}

	public void userLeftConversation(ContactListElement sourceCLE) {
		synchronized (users) {
			if (users.indexOf(sourceCLE.getKey()) != -1) {
				users.remove(sourceCLE.getKey());
				// When the last user leaves, an XMPP room stays continuable; on other transports
				// the conference ends.
				if (users.size() == 0) {
					if (TransportDescriptor.isServiceSupportXMPPConference(transport)) {
						Logger.d("XMPP room is empty now");

						isContinueable = true;
					} else
						isContinueable = false;
				}

				// The contact's reference to this dialog and its unread count for it are removed
				// only if the contact was a member.
				sourceCLE.removeDialogByID(dialogID);
				sourceCLE.decNewMessages(dialogID);
				setModifided(true);
			}
		}
	}

	private static final char TR_OF_UNINITIALIZED_DIALOG = '?';

	public String getLogin() {
		return login;
	}

	public char getTransport() {
		return transport;
	}

	public boolean needToLeaveConference() {
		// A continuable conference must be left unless the transport keeps continuous conferences
		// and this one is persistent.
		return isConference() && isContinueable && (!TransportDescriptor.isServiceSupportContinousConference(transport) || !isPersistent());
	}

	public void leaveConference() {

		Logger.d("Leave Conf, id: " + getDialogID() + ", lgn: " + getLogin() + ", tr: " + getTransport() + ", topic: " + getTopic());

		if (getMessages() != null) {
			Logger.d(" - conf msg's: " + getMessages().size() + ", conf new msg's: " + getNewMessageCount());
		}

		IMplusApp.getTransport().leaveConference(transport, login, dialogID);
		// The dialog is marked not continuable before it is removed, so it is not treated as an
		// active conference afterwards.
		setContinuable(false);

		DialogManager.removeDialog(this, true);
	}

	public void destroyRoom() {

		Logger.d("Destroy room, id: " + getDialogID() + ", lgn: " + getLogin() + ", tr: " + getTransport() + ", topic: " + getTopic());

		if (getMessages() != null) {
			Logger.d(" - conf msg's: " + getMessages().size() + ", conf new msg's: " + getNewMessageCount());
		}

		IMplusApp.getTransport().destroyXMPPConferenceRoom(transport, login, dialogID);
		setContinuable(false);

		DialogManager.removeDialog(this, true);
	}

	public Message getLastMessage() {
		Message ret = null;
		if (!messages.isEmpty()) {
			ret = messages.lastElement();
		}

		return ret;
	}

	public long getLastMessageTimeStamp() {
		long ret = 0;
		if (!messages.isEmpty()) {
			ret = messages.lastElement().getDate();
		}

		return ret;
	}

	public void setHidden(boolean flag) {
		if (isHidden != flag) {
			setModifided(true);
		}

		isHidden = flag;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public static Comparator<? super DialogContent> getComparator() {
		return getComparator(SortParameter.TIME_DESCENDING, SortParameter.NAME_ASCENDING);
	}

	private static Comparator<DialogContent> getComparator(SortParameter... sortParametrs) {

		return new DialogRowComparator(sortParametrs);
	}

	private static class DialogRowComparator implements Comparator<DialogContent> {

		private final SortParameter[] parametersForSort;

		public DialogRowComparator(SortParameter[] parametersForSort) {
			if (parametersForSort.length < 1) {
				throw new IllegalArgumentException("Can't create DialogRowComparator without parameters");
			}

			this.parametersForSort = parametersForSort;
		}

		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(DialogContent row1, DialogContent row2) {

			// Null rows sort before non-null ones.
			if (row1 == null || row2 == null) {
				if (row1 == null && row2 != null) {
					return -1;
				} else if (row1 != null && row2 == null) {
					return 1;
				} else {
					// they both are null
					return 0;
				}
			} else {
				// Parameters are applied in order and the first non-zero difference decides. The
				// default is the newest lastModified first, then the title ascending.
				for (SortParameter sortParameter : parametersForSort) {

					int difference = 0;

					switch (sortParameter) {
					case TIME_DESCENDING:
						difference = Utils.compareLong(row2.getLastModified(), row1.getLastModified());
						break;

					case TIME_ASCENDING:
						difference = Utils.compareLong(row1.getLastModified(), row2.getLastModified());
						break;

					case NAME_DESCENDING:
						difference = getTitleSafe(row2).compareTo(getTitleSafe(row1));
						break;

					case NAME_ASCENDING:
						difference = getTitleSafe(row1).compareTo(getTitleSafe(row2));
						break;
					}

					if (difference != 0) {
						return difference;
					}
				}
			}

			return 0;
		}

		@SuppressLint("DefaultLocale")
		private static String getTitleSafe(DialogContent row) {
			if (StringUtils.isEmpty(row.getTopic())) {
				return "";
			} else {
				// Titles are compared in lower case under the default locale.
				return row.getTopic().toLowerCase();
			}
		}
	}

	// for sort
	public long getLastModified() {
		return lastModified;
	}

	public void updateLastModified() {
		setModifided(true);
		this.lastModified = System.currentTimeMillis();
	}

	public long getLastSendTyping() {
		return lastSendTyping;
	}

	public void updateLastSendTyping() {
		lastSendTyping = System.currentTimeMillis();
	}

	public void resetLastSendTyping() {
		lastSendTyping = 0;
	}

	public void restoreLastMessagesFromDB() {

		String ownerKey = getCleOwnerDialog();
		ContactListElement ownerCLE = null;

		if (ownerKey != null && IMplusApp.getContactList().containsKey(ownerKey))
			ownerCLE = IMplusApp.getContactList().get(ownerKey);

		this.countRecordsInDB = MessageManager.getInstance().countMessagesInDB(ownerCLE, this);

		if (countRecordsInDB > 0) {
			// The DB list is walked from its end. Order does not matter because addMessage sorts
			// by date and drops duplicates.
			LinkedList<Message> messsagesFromDB = MessageManager.getInstance().getMessagesFromDB(ownerCLE, this, Long.MAX_VALUE);
			if (messsagesFromDB != null) {
				try {
					for (int i = messsagesFromDB.size() - 1; i >= 0; i--) {
						Message m = messsagesFromDB.get(i);
						if (m != null) {
							addMessage(m);
						}
					}
				} catch (Exception e) {
					Logger.e("Restoring messages error", e);
				}
			}
		}

		// Cleared last, because every addMessage above sets the flag.
		setModifided(false);
	}

	public void userStartTyping(String cleKey) {
		lastTypingUserCleKey = cleKey;
		lastTypingUserTime = System.currentTimeMillis();
	}

	public void userStopTyping(String cleKey) {
		if (StringUtils.equals(cleKey, lastTypingUserCleKey)) {
			stopAllTyping();
		}

	}

	public void stopAllTyping() {
		lastTypingUserTime = 0;
		lastTypingUserCleKey = "";
	}

	public String getCleKeyOfLastTypingUser() {
		return isPeerTyping() ? lastTypingUserCleKey : "";
	}

	public boolean isPeerTyping() {
		boolean result = false;
		if (lastTypingUserTime != 0) {
			long currentTime = System.currentTimeMillis();
			// The typing indicator expires after 60,000 ms. A start at time t still counts at
			// t+60000 but not at t+60001.
			result = (lastTypingUserTime + 1 * 60 * 1000 >= currentTime);
		}

		return result;
	}

	public String toString() {
		return "ID:" + dialogID + ", from " + whereCreated + ", tr: " + transport + ", lgn: " + login + ", Conf: " + isConference + ", msgCount:" + messages.size();
	}

	public void setLastModified(long data) {
		lastModified = data;
	}

	public Message findMessageById(String msgId) {

		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);

			if (m == null) {
				continue;
			}

			if (StringUtils.equals(m.getMsgId(), msgId)) {
				return m;
			}
		}
		return null;
	}

	public Message findOutgoingMessageById(String msgId) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message m = messages.get(i);

			if (m == null) {
				continue;
			}

			// outgoing messages have type 1
			if (StringUtils.equals(m.getMsgId(), msgId) && m.getType() == 1) {
				return m;
			}
		}
		return null;
	}

	public boolean hasDialogMessageWithMsgId(String msgId) {
		return findMessageById(msgId) != null;
	}

	public void setMessageStatus(String msgId, int status) {
		// Only outgoing (type 1) messages get a status. The DB is written only when the status
		// actually changes.
		Message m = findOutgoingMessageById(msgId);
		if (m != null) {
			int oldStatus = m.getMessageStatus();
			m.setMessageStatus(status);
			if (m.getMessageStatus() != oldStatus) {
				// with OTR enabled the saved flag of the message is left as it is
				if (!isOTREnabled) {
					m.setSaved(false);
				}
				MessageManager.getInstance().setMessageStatus(m);
			}
		} else {
			Logger.d("Message with msgId " + msgId + " not found");
		}
	}

	public void mergeData(DialogContent dialog) {
		Vector<Message> source = dialog.getMessages();
		int size = source.size();
		for (int i = 0; i < size; i++) {
			addMessage(source.get(i));
		}
		// The other dialog's count is moved here and zeroed there, so the total is not counted
		// twice. Conference flags, topic and last unread text are taken from the other dialog,
		// overwriting this one.
		MainActivity.mergeCounter(dialog.getNewMessageCount(), newMessageCount);
		newMessageCount = dialog.getNewMessageCount() + newMessageCount;
		dialog.newMessageCount = 0;
		isConference = dialog.isConference;
		isContinueable = dialog.isContinueable;
		conferenceTopic = dialog.conferenceTopic;
		lastUnreadMessage = dialog.lastUnreadMessage;
		dialog.setModifided(true);
		setModifided(true);
		whereCreated += " && " + dialog.whereCreated;
	}

	public boolean isTodayDialog(Calendar calendar) {
		Calendar dialogCal = Calendar.getInstance();

		dialogCal.setTimeInMillis(lastModified);
		// Compares year and day of year of lastModified in the default time zone.
		return calendar.get(Calendar.YEAR) == dialogCal.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == dialogCal.get(Calendar.DAY_OF_YEAR);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DialogContent that = (DialogContent) o;

		// Two dialogs are equal exactly when their dialogKey matches, that is, the same transport,
		// login and dialog ID.
		if (dialogKey != null ? !dialogKey.equals(that.dialogKey) : that.dialogKey != null) {
			return false;
		}

		return true;
	}

	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}

	public boolean wasInviteScreenShown() {
		return isInvited;
	}

	public void inviteScreenWasShown() {
		isInvited = true;
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

}
