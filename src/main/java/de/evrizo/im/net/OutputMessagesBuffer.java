/*
 * Holds outgoing chat messages in two static stores: messageQue, keyed by message ID, for messages
 * awaiting a delivery state, and messageForSending, a FIFO of messages waiting for their account's
 * connection. The first message into an empty buffer schedules the expired-messages timer in
 * MessageManager. That timer is expected to use getNextTimeOut for its delay and getExpiredMessage
 * to collect timed-out messages. All methods except getMessageById synchronize on the class, so
 * the two stores are checked and changed together.
 */
package de.evrizo.im.net;

import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.OutputMessage;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SmileysManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class OutputMessagesBuffer {

	private final static Random randomGen = new Random();

	private final static Hashtable<String, OutputMessage> messageQue = new Hashtable<String, OutputMessage>();
	private final static LinkedBlockingQueue<OutputMessage> messageForSending = new LinkedBlockingQueue<OutputMessage>();

	/**
	 * Builds "A" + transport + "-" + current millis + "-" + a random number from 0 to 999998. The
	 * time and random parts make collisions unlikely, though they do not rule them out.
	 */
	public static String getMsgID(ContactListElement user) {
		String msgID = "A";
		msgID += user.getTransport() + "-";
		msgID += System.currentTimeMillis() + "-" + randomGen.nextInt(999999);

		return msgID;
	}
	
	public static synchronized boolean addMessageToBuffer(ContactListElement user, String message, String dialog, String msgID) {
		// Emptiness is checked before the insert, so the timer is scheduled only when the buffer
		// goes from empty to non-empty.
		boolean needToSheduleExpiredMessagesTimer = isEmpty();
		// A duplicate msgID replaces the stored message and yields false, so no timer is scheduled
		// for it.
		boolean result = messageQue.put(msgID, new OutputMessage(user, message, dialog, msgID)) == null;
		if (result && needToSheduleExpiredMessagesTimer) {
			MessageManager.getInstance().sheduleExpiredMessagesTimer();
		}
		return result;
	}

	public static synchronized void processMessageState(String msgID, int state) {
		if (!messageQue.containsKey(msgID))
			return;
		// Only state 3 removes the message; any other state, and any unknown ID, leaves the buffer
		// unchanged.
		if (state == 3) {
			messageQue.remove(msgID);
		}
	}

	public static synchronized String getDialogId(String msgID) {
		OutputMessage outputMsg = messageQue.get(msgID);
		// Unknown or already removed IDs map to an empty string rather than null.
		if (outputMsg == null)
			return "";
		else
			return outputMsg.getDialogID();
	}

	public static synchronized boolean isEmpty() {
		return messageQue.isEmpty() && messageForSending.isEmpty();
	}

	/**
	 * Removes expired messages from the buffer and returns expired messages (msgID -> dialog key), or null if there are none
	 */
	public static synchronized Hashtable<String, String> getExpiredMessage() {
		// Stays null when nothing has expired, so callers must check for null rather than for an
		// empty table.
		Hashtable<String, String> deletedMessage = null;
		long currTime = System.currentTimeMillis();
		Set<Map.Entry<String, OutputMessage>> messageQueSet = messageQue.entrySet();
		Set<Map.Entry<String, String>> deletedMessageSet;
		for (Map.Entry<String, OutputMessage> current : messageQueSet) {
			if (current.getValue().getExpiredTime() < currTime) {
				if (deletedMessage == null) {
					deletedMessage = new Hashtable<String, String>();
				}
				deletedMessage.put(current.getKey(), current.getValue().getDialogKey());
			}
		}
		// Removal happens after the scan, because removing from a Hashtable while iterating its
		// entry set would throw ConcurrentModificationException.
		if (deletedMessage != null) {
			deletedMessageSet = deletedMessage.entrySet();
			for (Map.Entry<String, String> deleted : deletedMessageSet) {
				messageQue.remove(deleted.getKey());
			}
		}

		// Expired send-buffer messages are reported but stay queued; getMessageForSend drops them
		// the next time it drains the queue.
		for (OutputMessage messageForSend : messageForSending) {
			if (messageForSend.getExpiredTime() < currTime) {
				if (deletedMessage == null) {
					deletedMessage = new Hashtable<String, String>();
				}
				deletedMessage.put(messageForSend.getMsgID(), messageForSend.getDialogKey());
			}
		}

		return deletedMessage;
	}

	/**
	 * Find next TimeOut for delete expired message
	 * */
	public static synchronized long getNextTimeOut() {
		// Returns -1 when no message expires in the future, including when both stores are empty.
		long nextTimeout = -1;
		long expiredTime;
		long currTime = System.currentTimeMillis();
		Set<Map.Entry<String, OutputMessage>> messageQueSet = messageQue.entrySet();
		for (Map.Entry<String, OutputMessage> current : messageQueSet) {
			expiredTime = current.getValue().getExpiredTime() - currTime;
			// The first non-negative delay seen is taken; a later one replaces it only if it is
			// smaller and above 2 ms. Example: delays 40 then 10 give 10, while delays 40 then 1
			// keep 40.
			if (expiredTime >= 0 && (nextTimeout == -1 || (expiredTime < nextTimeout && expiredTime > 2))) {
				nextTimeout = expiredTime;
			}
		}

		for (OutputMessage messageForSend : messageForSending) {
			expiredTime = messageForSend.getExpiredTime() - currTime;
			if (expiredTime >= 0 && (nextTimeout == -1 || (expiredTime < nextTimeout && expiredTime > 2))) {
				nextTimeout = expiredTime;
			}
		}

		return nextTimeout;
	}

	public static synchronized void addToSendBuffer(ContactListElement user, String message, String dialog, String msgID) {
		boolean needToSheduleExpiredMessagesTimer = isEmpty();

		// Rage-face codes become URLs before queuing, so the stored text is what gets sent.
		String messageWithSmileys = SmileysManager.replaceRageFaces2Urls(message);
		messageForSending.add(new OutputMessage(user, messageWithSmileys, dialog, msgID));

		if (needToSheduleExpiredMessagesTimer) {
			MessageManager.getInstance().sheduleExpiredMessagesTimer();
		}
	}

	/**
	 * Drains every live message for the given transport and login, keeping queue order. Expired
	 * entries and entries with no user are discarded along the way, and messages for other
	 * accounts stay queued.
	 */
	public static synchronized List<OutputMessage> getMessageForSend(char transport, String login) {
		long currTime = System.currentTimeMillis();
		OutputMessage messageForSend;
		ContactListElement user;
		List<OutputMessage> arrayList = new ArrayList<OutputMessage>();
		Iterator<OutputMessage> iterator = messageForSending.iterator();

		while (iterator.hasNext()) {
			// Iterate over the list using iterator
			messageForSend = iterator.next();
			if (messageForSend.getExpiredTime() < currTime) {
				// this message was expired, remove it from queue
				iterator.remove();
				continue;
			}

			user = messageForSend.getUser();
			if (user == null) {
				// this should never happen, but just in case - remove this object from queue
				iterator.remove();
				continue;
			}

			if (user.getTransport() == transport && StringUtils.equals(user.getLgn(), login)) {
				arrayList.add(messageForSend);
				iterator.remove();
			}
		}
		return arrayList;
	}

	/**
	 * Searches only the send queue; messages in messageQue are not found here.
	 */
	public static OutputMessage getMessageById(String id) {
		for (OutputMessage message : messageForSending) {
			if (message != null && message.getMsgID() != null && message.getMsgID().equals(id))
				return message;
		}
		return null;
	}
}
