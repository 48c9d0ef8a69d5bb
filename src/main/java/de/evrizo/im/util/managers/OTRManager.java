/*
 * Connects chat dialogs to an OTR library session object so that outgoing and incoming text is
 * encrypted, decrypted and authenticated per contact. The library reports back through the
 * OTRCallbacks methods below, passing only account, protocol and recipient strings. So before each
 * library call the dialog is stored in `dialogs` under the same "account:protocol:recipient" key,
 * and it is removed afterwards. Listeners registered per dialog key are notified of session and
 * SMP changes through runnables posted to IMplusApp.mHandler. Contact fingerprints are kept in
 * memory by dialog key, and authorized ones are also saved in the OTR_AUTHORIZED_FINGERPRINTS
 * table.
 */
package de.evrizo.im.util.managers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Window;
import android.view.WindowManager;

import ca.uwaterloo.crysp.otr.OTRException;
import ca.uwaterloo.crysp.otr.UserState;
import ca.uwaterloo.crysp.otr.iface.OTRCallbacks;
import ca.uwaterloo.crysp.otr.iface.OTRContext;
import ca.uwaterloo.crysp.otr.iface.OTRInterface;
import ca.uwaterloo.crysp.otr.iface.StringTLV;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.StoreableOTRUserState;
import de.evrizo.im.net.OutputMessagesBuffer;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.inappbilling.PurchaseStore;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

public class OTRManager implements OTRCallbacks {
	/**
	 * Returned by receiveMessage instead of plaintext when the library throws OTRException. It is
	 * built once, at class load, from the localized string wrapped in asterisks.
	 */
	public static final String						UNREADABLE_MESSAGE	= "***" + IMplusApp.getInstance().getString(R.string.otr_unreadable_message) + "***";
	/**
	 * The singleton is created eagerly, so the first use of the class runs the constructor,
	 * including the database read of stored fingerprints.
	 */
	private static final OTRManager					instance			= new OTRManager();

	/**
	 * Library session state. It is also the lock around calls that can trigger callbacks, so that
	 * `dialogs` and `currentMessage`, set up for one call, are not replaced by another thread
	 * while the library is still calling back.
	 */
	private final UserState							userState;
	/**
	 * Maps each dialog key to the contact fingerprint last seen or loaded, together with its
	 * authorized flag. Entries loaded from the database start authorized.
	 */
	private HashMap<String, OTRFingerprint>			fingerprints;
	/**
	 * The outer key is the dialog key. The inner key is dialogKey + "_" + the caller's key, so one
	 * caller key holds at most one listener per dialog.
	 */
	private HashMap<String, HashMap<String,OnOTRStateChangedListener>>		otrStateListeners;
	/**
	 * Lets callbacks, which only receive account, protocol and recipient, find the DialogContent
	 * involved. Most entries live only for one library call. Entries added by the SMP methods stay
	 * until handleSmpEvent clears them.
	 */
	private HashMap<String, DialogContent>			dialogs;
	/**
	 * SMP kind per dialog: 0 for a shared secret, 1 for a question. An entry present when SMP
	 * succeeds marks the run as not forward and authenticates the fingerprint.
	 */
	private HashMap<String, Integer>				smpTypes;
	/**
	 * Per-dialog buffer of incoming "?OTR" text that has not yet reached its terminating
	 * character.
	 */
	private HashMap<String, String>					otrMessages;
	/**
	 * Set only while messageSending runs, so that injectMessage can reuse this message's id for
	 * the encrypted text.
	 */
	private Message									currentMessage;
	private boolean									isOTRPurchased;

	private OTRManager() {
		IMplusApp.getMigrationHelper().execute(null, "OTRManager", 1);
		userState = StoreableOTRUserState.getInstance();
		fingerprints = new HashMap<String, OTRFingerprint>();
		otrStateListeners = new HashMap<String, HashMap<String,OnOTRStateChangedListener>>();
		dialogs = new HashMap<String, DialogContent>();
		smpTypes = new HashMap<String, Integer>();
		otrMessages = new HashMap<String, String>();
		loadFingerprints();
		updateOTRPurchased();
	}

	/**
	 * Setting value 0, the default, defers to PurchaseStore. 1 forces true and 2 forces false. Any
	 * other value leaves the initial true.
	 */
	public void updateOTRPurchased() {
		isOTRPurchased = true;
		switch (SettingsManager.getIntProperty("otr_purchased_debug", 0)) {
		case 0:
			isOTRPurchased = PurchaseStore.checkOTRPurchased();
			break;
		case 1:
			isOTRPurchased = true;
			break;
		case 2:
			isOTRPurchased = false;
			break;
		}
	}

	public boolean isOTRPurchased() {
		return isOTRPurchased;
	}

	/**
	 * This override lasts until updateOTRPurchased is called again.
	 */
	public void setOTRPurchased(boolean isOTRPurchased) {
		this.isOTRPurchased = isOTRPurchased;
	}

	public static OTRManager getInstance() {
		return instance;
	}

	/**
	 * Marks every loaded row as authorized, because updateFingerprintInDB only inserts or updates
	 * authorized fingerprints and deletes deauthorized ones. If a dialog key appears twice, the
	 * later row wins.
	 */
	private void loadFingerprints() {
		Cursor dialogs = null;
		SQLiteDatabase db = null;
		try {
			db = DBManager.openReadableDB();
			dialogs = DBManager.rawQuery(db, "SELECT * FROM OTR_AUTHORIZED_FINGERPRINTS", null);

			// moveToFirst is false for an empty table, so nothing is added.
			if (dialogs != null && dialogs.moveToFirst()) {
				int indexDialogKey = dialogs.getColumnIndex("dialog_key");
				int indexFingerprint = dialogs.getColumnIndex("fingerprint");
				do {
					fingerprints.put(dialogs.getString(indexDialogKey), new OTRFingerprint(dialogs.getBlob(indexFingerprint), true));
				} while (dialogs.moveToNext());
			}

		} catch (Exception e) {
			// Failures are only logged, which can leave the map partly filled with the rows read
			// before the error.
			Logger.e("Error loading OTR fingerprints", e);
		} finally {
			if (dialogs != null) {
				dialogs.close();
			}
			DBManager.safeClose(db);
		}
	}

	/**
	 * Builds the lookup key shared by listeners, `dialogs`, fingerprints and buffers. For example,
	 * account "me", protocol "J" and recipient "bob" give "me:J:bob". Callbacks rebuild it from
	 * the strings the library hands back, so these three parts must match what was passed into the
	 * library.
	 */
	private static String getDialogKey(String account, String protocol, String recipient) {
		return account + ":" + protocol + ":" + recipient;
	}

	/**
	 * Resolves the dialog's contact to get account and recipient. It returns null for a null
	 * dialog, a missing owner, an unknown contact or any exception. String.valueOf(char) gives the
	 * same one-character protocol string as Character.toString used elsewhere.
	 */
	private static String getDialogKey(DialogContent dialog) {
		try {
			if (dialog != null && dialog.getCleOwnerDialog() != null) {
				ContactListElement cle = IMplusApp.getContactList().getElement(dialog.getCleOwnerDialog());
				if (cle == null) {
					Logger.w("OTRManager.getDialogKey: cle is null");
					return null;
				}
				String account = cle.getLgn();
				String protocol = String.valueOf(dialog.getTransport());
				String recipient = cle.getID();
				return getDialogKey(account, protocol, recipient);
			} else {
				Logger.w("OTRManager.getDialogKey: dialogContent is invalid: " + dialog);
				return null;
			}
		} catch (Exception ignored) {
			return null;
		}

	}

	/**
	 * Uses the same contact resolution as getDialogKey, but returns the library's context for that
	 * account, protocol and recipient. Exceptions are not caught here; callers wrap it.
	 */
	private OTRContext getContext(DialogContent dialog) {
		if (dialog != null && dialog.getCleOwnerDialog() != null) {
			ContactListElement cle = IMplusApp.getContactList().getElement(dialog.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("OTRManager.getDialogKey: cle is null");
				return null;
			}
			String account = cle.getLgn();
			String recipient = cle.getID();
			String protocol = Character.toString(dialog.getTransport());
			return userState.getContext(account, protocol, recipient);
		} else {
			Logger.w("OTRManager.getContext: dialogContent is invalid: " + dialog);
			return null;
		}
	}

	/**
	 * Conference dialogs are ignored. If the caller key is already registered for this dialog, the
	 * existing listener is kept and the new one is discarded.
	 */
	public void addOnOTRStateChangedListener(final DialogContent dialog, final OnOTRStateChangedListener listener, String key) {
		if (dialog == null || dialog.isConference()) {
			return;
		}
		final String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return;
		}
		HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey);
		if (listeners == null) {
			listeners = new HashMap<String, OnOTRStateChangedListener>();
			otrStateListeners.put(dialogKey, listeners);
		}
		final String toAdd = dialogKey + "_" + key;
		if(!listeners.containsKey(toAdd)){
			listeners.put(toAdd, listener);
		}
	}

	/**
	 * Removing a key that was never added, or from a dialog with no listeners, does nothing.
	 */
	public void removeOnOTRStateChangedListener(final DialogContent dialog, String key) {
		final String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return;
		}
		HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey);
		final String toRemove = dialogKey + "_" + key;
		if(listeners!= null){
			listeners.remove(toRemove);
		}
	}

	/**
	 * Empties the dialog's inner map but leaves the empty map in place, so later adds reuse it.
	 */
	public void removeAllOnOTRStateChangedListener(final DialogContent dialogContent) {
		final String dialogKey = getDialogKey(dialogContent);
		if (dialogKey == null) {
			return;
		}
		HashMap<String, OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey);
		if(listeners!= null){
			listeners.clear();
		}
	}

	/**
	 * Starts a session by sending the "?OTRv" query through sendMessage, so the library processes
	 * it before injectMessage puts it on the wire. Listeners get onOTRStarting even if sending
	 * failed, because sendMessage only logs its errors.
	 */
	public void start(final DialogContent dialogContent) {
		if (dialogContent != null && !dialogContent.isConference()) {
			String cleOwnerName = dialogContent.getCleOwnerDialog();
			if (cleOwnerName == null) {
				Logger.w("Can't start otr session with null cleOwner");
				return;
			}
			final ContactListElement cle = IMplusApp.getContactList().getElement(cleOwnerName);
			if (cle == null) {
				Logger.w("Can't start otr session with null cle");
				return;
			}
			sendMessage(dialogContent, new Message(OutputMessagesBuffer.getMsgID(cle), (byte) 1, cle.getKey(), cle.getLgn(), cle.getTransport(), cle.getName(), "?OTRv",
					System.currentTimeMillis(), true, true));

			String dialogKey = getDialogKey(dialogContent);
			if (dialogKey == null) {
				return;
			}

			// values() is a live view of the inner map, so listeners added or removed before the
			// posted runnable runs are seen by the loop.
			final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey) != null ? otrStateListeners.get(dialogKey).values() : null;
			if (listeners != null && !listeners.isEmpty())
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onOTRStarting(dialogContent);
						}
					}
				});
		} else {
			Logger.w("Error: OTR is not supported in conference, dialog: " + dialogContent);
		}
	}

	public void finish(final DialogContent dialogContent) {
		try {
		// getContext resolves the session the library keeps for this contact.
		OTRContext context = getContext(dialogContent);
		if (context != null) {
			synchronized (userState) {
				String dialogKey = getDialogKey(dialogContent);
				if (dialogKey != null) {
					// Registers the dialog so that callbacks fired during disconnect, such as
					// goneUnsecure or injected messages, can find it.
					dialogs.put(dialogKey, dialogContent);
					context.disconnect(this);
					dialogs.remove(dialogKey);
				}
			}
		}} catch (Exception e) {
			Logger.e("Error finishing OTR session", e);
		}
		// The dialog's OTR flag is cleared even when no context was found or disconnect threw.
		dialogContent.setOTREnabled(false);
	}

	/**
	 * Encrypts and sends through the library. The library hands the ciphertext to injectMessage,
	 * which queues it using the original message's id. Errors are logged and not rethrown, so
	 * callers cannot tell whether anything was sent.
	 */
	public void sendMessage(DialogContent dialogContent, Message msgObj) {
		try {
		String account;
		String protocol;
		String recipient;
		
			ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("Can't send otr message to null cle");
				return;
			}
			
			account = cle.getLgn();
			recipient = cle.getID();
			protocol = Character.toString(dialogContent.getTransport());
			// Rage-face smileys are turned into URLs before encryption, so the contact receives
			// the URL text.
			String text = SmileysManager.replaceRageFaces2Urls(msgObj.getText());
			synchronized (userState) {
				String dialogKey = getDialogKey(dialogContent);
				dialogs.put(dialogKey, dialogContent);
				currentMessage = msgObj;
				// The message object is marked encrypted before the library runs, so it is already
				// flagged when injectMessage queues the ciphertext.
				currentMessage.setEncrypted(true);
				try {
					userState.messageSending(account, protocol, recipient, text, null, 0, this);
				} finally {
					currentMessage = null;
					dialogs.remove(dialogKey);
				}
			}
		} catch (Exception e) {
			Logger.e("Error sending OTR message", e);
		}
	}

	/**
	 * Returns the decrypted text. It returns null when the text was consumed by the protocol (key
	 * exchange, SMP, or a held fragment), when the plaintext is empty, or on a general error. On
	 * OTRException it ends the session and returns UNREADABLE_MESSAGE.
	 */
	public String receiveMessage(DialogContent dialogContent, Message message) {
		if (dialogContent == null || dialogContent.getCleOwnerDialog() == null) {
			Logger.w("Can't receive otr message from null dialog: " + dialogContent);
			return null;
		}
		String plainMessage = null;
		try {
			ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
			if (cle == null) {
				Logger.w("Can't receive otr message from null cle");
				return null;
			}

			String account = cle.getLgn();
			String recipient = cle.getID();
			String protocol = Character.toString(dialogContent.getTransport());

			StringTLV tlv;
			synchronized (userState) {
				String dialogKey = getDialogKey(dialogContent);
				String msgText = message.getText();
				String prevMsg = otrMessages.get(dialogKey);
				if (prevMsg != null)
					msgText = prevMsg + msgText;
				// Incoming OTR text can arrive split across several messages. Pieces starting
				// with "?OTR", other than queries, are joined per dialog until the text ends with
				// "." or ",", and only then passed to the library. For example, "?OTR:AAA" is
				// held, then "BBB." completes it as "?OTR:AAABBB.".
				if (!msgText.startsWith("?OTR") || isOTRQuery(msgText) || msgText.endsWith(".") || msgText.endsWith(",")) {
					// Callbacks fired while the library processes this text, such as replies,
					// goneSecure and SMP events, look the dialog up here.
					dialogs.put(dialogKey, dialogContent);
					try {
						tlv = userState.messageReceiving(account, protocol, recipient, msgText, this);
					} finally {
						// The buffer is cleared whether or not the library succeeded, so a bad
						// assembled text is never prefixed to the next message.
						otrMessages.remove(dialogKey);
						dialogs.remove(dialogKey);
					}
				} else {
					// Holds the joined text until a later piece ends it. tlv stays null, so this
					// call returns null.
					otrMessages.put(dialogKey, msgText);
					tlv = null;
				}
			}

			// An empty plaintext is treated like no message and gives null.
			if (tlv != null && tlv.msg.length() > 0)
				plainMessage = tlv.msg;
		} catch (OTRException e) {
			Logger.e("Error decrypting OTR message", e);
			// A decryption failure ends the session before the placeholder text is returned.
			finish(dialogContent);
			return UNREADABLE_MESSAGE;
		} catch (Exception e) {
			Logger.e("Error receiveing OTR message", e);
		}
		return plainMessage;
	}

	/**
	 * True for text starting with "?OTR", for text containing either of the two whitespace
	 * sequences, or for any text while this dialog has a partial "?OTR" piece buffered. The
	 * purchase state only adds a warning to the log; it never changes the result.
	 */
	public boolean isOTRMessage(final DialogContent dialog, final String text) {
		boolean isOTRMessage = text.startsWith("?OTR") || text.contains(" \t  \t\t\t\t \t \t \t  ") || text.contains("  \t\t  \t ");
		if (!isOTRMessage) {
			String dialogKey = getDialogKey(dialog);
			isOTRMessage = dialogKey != null && otrMessages.get(dialogKey) != null;
		}
		if (isOTRMessage && !isOTRPurchased()) {
			Logger.w("OTR-package isn't purchased, but find OTR-message: " + text);
		}
		return isOTRMessage;
	}

	/**
	 * For example, "?OTRv23?" and "?OTR?" count as queries and are passed straight to the library,
	 * while "?OTR:AAA" does not.
	 */
	public boolean isOTRQuery(final String text) {
		return text.startsWith("?OTRv") || text.startsWith("?OTR?");
	}

	@Override
	public void injectMessage(String account, String protocol, String recipient, String msg) {

		DialogContent dialogContent = dialogs.get(getDialogKey(account, protocol, recipient));
		if (dialogContent == null || dialogContent.getCleOwnerDialog() == null) {
			Logger.w("Can't inject OTR message - Dialog is null. dialog: " + dialogContent + ", accName: " + account + ", prot: " + protocol + "rec: " + recipient);
			return;
		}
		ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
		String msgID = null;
		if (currentMessage != null) {
			msgID = currentMessage.getMsgId();
		} else if(cle != null) {
			msgID = OutputMessagesBuffer.getMsgID(cle);
		}
		if (msgID != null && cle != null) {
			// The text is always queued but only flushed when the transport is connected.
			// Otherwise it stays in the output buffer.
			OutputMessagesBuffer.addToSendBuffer(cle, msg, dialogContent.getDialogID(), msgID);
			if (IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()))
				IMplusApp.getTransport().sendBuffer(cle.getTransport(), cle.getLgn());
		} else {
			Logger.w("Can't inject otr message! msgID: " + msgID + ", user: " + cle);
		}
	}

	@Override
	public void injectFragmentMessage(String account, String protocol, String recipient, String msg) {
		DialogContent dialogContent = dialogs.get(getDialogKey(account, protocol, recipient));
		if (dialogContent == null || dialogContent.getCleOwnerDialog() == null) {
			Logger.w("Can't inject OTR message - Dialog is null. dialog: " + dialogContent + ", accName: " + account + ", prot: " + protocol + "rec: " + recipient);
			return;
		}
		ContactListElement cle = IMplusApp.getContactList().getElement(dialogContent.getCleOwnerDialog());
		String msgID = OutputMessagesBuffer.getMsgID(cle);
		if (msgID != null && cle != null) {
			OutputMessagesBuffer.addToSendBuffer(cle, msg, dialogContent.getDialogID(), msgID);
			if (IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn()))
				IMplusApp.getTransport().sendBuffer(cle.getTransport(), cle.getLgn());
		} else {
			Logger.w("Can't inject otr message! msgID: " + msgID + ", user: " + cle);
		}
	}

	@Override
	public int maxMessageSize(OTRContext context) {
		// The protocol string starts with the transport character
		switch ((context.getProtocol()).charAt(0)) {
		case '3':
		case 'B':
		case 'G':
		case 'J':
		case 'K':
		case 'R':
		case 'X':
			return 16000;
		case '4':
		case 'V':
			return 4000;
		case 'A':
		case 'I':
			return 2400;
		case 'F':
		case 'P':
			return 1000;
		case 'M':
			return 400;
		case 'O':
			return 3000;
		case 'Y':
			return 800;
		default:
			return 1000;
		}
	}

	@Override
	public String errorMessage(OTRContext context, int errorCode) {
		return null;
	}

	@Override
	public void updateContextList() {
	}

	@Override
	public void handleSmpEvent(int smpEvent, OTRContext context, int smpProgress, String question) {
		Logger.d("SMP event: " + Integer.toString(smpEvent));
		Logger.d("SMP progress: " + Integer.toString(smpProgress));
		Logger.d("SMP question: " + question);

		String dialogKey = getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient());
		final DialogContent dialog = dialogs.get(dialogKey);
		final HashMap<String, OnOTRStateChangedListener> dialogListeners = otrStateListeners.get(getDialogKey(dialog));
		final Collection<OnOTRStateChangedListener> listeners = dialogListeners != null ? dialogListeners.values() : null;

		switch (smpEvent) {
		case 4:
			if (listeners != null && !listeners.isEmpty())
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onSMPRequested(dialog, 1, question);
						}
					}
				});
			break;
		case 5:
			// Recording type 0 here means a later success is reported as not forward and
			// authenticates the fingerprint, just as when this side starts a secret SMP.
			smpTypes.put(dialogKey, 0);
			if (listeners != null && !listeners.isEmpty())
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onSMPRequested(dialog, 0, null);
						}
					}
				});
			break;
		case 7: {
			if (listeners != null && !listeners.isEmpty()) {
				// If no type was recorded (for example, this side answered a code-4 question), the
				// run counts as forward and the fingerprint is left untouched. If initiateQASMP
				// stored 1, success authenticates and isForward is false. All of this is skipped
				// when the dialog has no listeners.
				Integer type = smpTypes.get(dialogKey);
				final boolean isForward = type == null;
				if (!isForward) {
					authenticateFingerprint(dialog);
				}
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onSMPSucceeded(dialog, isForward);
						}
					}
				});
			}
			dialogs.remove(dialogKey);
			smpTypes.remove(dialogKey);
			break;
		}
		case 1:
		case 2:
		case 3:
		case 8: {
			if (listeners != null && !listeners.isEmpty())
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onSMPFailed(dialog);
						}
					}
				});
			dialogs.remove(dialogKey);
			smpTypes.remove(dialogKey);
			break;
		}
		}
	}

	@Override
	public void handleMsgEvent(int msgEvent, final OTRContext context, String message) {
		Logger.d("OTR Message Event:" + msgEvent + " " + message);
		if (msgEvent == 2) {
			start(dialogs.get(getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient())));
		}
	}

	/**
	 * Makes the table match the fingerprint's flag. With no row, an authorized print is inserted
	 * and an unauthorized one is ignored. With a row, authorized updates the bytes and
	 * unauthorized deletes the row. It returns false after logging any exception, and true
	 * otherwise.
	 */
	private boolean updateFingerprintInDB(final OTRFingerprint fingerprint, final String key) {
		SQLiteDatabase dbWritable = null;
		Cursor select = null;
		try {
			dbWritable = DBManager.openWritableDB();
			Hashtable<String, String> where = new Hashtable<String, String>();
			where.put("dialog_key", key);

			final ContentValues cv = new ContentValues();
			cv.put("dialog_key", key);
			cv.put("fingerprint", fingerprint.bytes);

			// Checks whether a row already exists for this dialog key, to choose between insert
			// and update/delete.
			select = DBManager.rawQuery(dbWritable, SQLUtils.createQuery((byte) 0, "OTR_AUTHORIZED_FINGERPRINTS", where), null);

			if (select == null || select.getCount() == 0) {
				if (fingerprint.isAuthorized) {
					DBManager.insertOrThrow(dbWritable, "OTR_AUTHORIZED_FINGERPRINTS", "", cv);
					Logger.d("New fingerprint added for " + key);
				}
			} else {
				String whereClause = "dialog_key=?";
				String[] whereArgs = new String[] { key };
				if (fingerprint.isAuthorized) { // update fingerprint
					DBManager.update(dbWritable, "OTR_AUTHORIZED_FINGERPRINTS", cv, whereClause, whereArgs);
				} else { // delete from DB
					DBManager.delete(dbWritable, "OTR_AUTHORIZED_FINGERPRINTS", whereClause, whereArgs);
				}
				Logger.d("Fingerprint updated for " + key);
			}

		} catch (Exception e) {
			Logger.e("Error updating fingerprint", e);
			return false;
		} finally {
			if (select != null) {
				select.close();
			}
			DBManager.safeClose(dbWritable);
		}
		return true;
	}

	@Override
	public void newFingerprint(OTRInterface userState, String accountName, String protocol, String userName, byte[] fingerprintRaw) {

		String dialogKey = getDialogKey(accountName, protocol, userName);
		OTRFingerprint fingerprint = fingerprints.get(dialogKey);
		byte[] oldFingerprint = fingerprint != null ? fingerprint.bytes : null;
		if (oldFingerprint == null || !Arrays.equals(oldFingerprint, fingerprintRaw)) {
			fingerprint = new OTRFingerprint(fingerprintRaw);
			fingerprints.put(dialogKey, fingerprint);			
		}
	}

	@Override
	public void writeFingerprints() {
	}

	/**
	 * The dialog is looked up now, while the calling library method still has it in `dialogs`. The
	 * flag, keep-screen-on and listener calls then run on the main thread, where listeners are
	 * fetched at run time.
	 */
	private void onOTRStarted(OTRContext context) {
		String dialogKey = getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient());
		final DialogContent dialog = dialogs.get(dialogKey);
		if (dialog != null) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog.setOTREnabled(true);
					if (IMplusApp.getActiveActivity() != null) {
						IMplusApp.getActiveActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					final HashMap<String, OnOTRStateChangedListener> dialogListeners = otrStateListeners.get(getDialogKey(dialog));
					final Collection<OnOTRStateChangedListener> listeners = dialogListeners != null ? dialogListeners.values() : null;
					if (listeners != null && !listeners.isEmpty()) {
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onOTRStarted(dialog);
						}
					}
				}
			});
		}
	}

	@Override
	public void goneSecure(OTRContext context) {
		Logger.d("Gone Secure");
		// Both secure callbacks run the same start handling. stillSecure's isReply is not used.
		onOTRStarted(context);
	}

	@Override
	public void stillSecure(OTRContext context, int isReply) {
		Logger.d("Still Secure");
		onOTRStarted(context);
	}

	@Override
	public void goneUnsecure(OTRContext context) {
		Logger.d("Gone Unsecure");
		String dialogKey = getDialogKey(context.getAccountName(), context.getProtocol(), context.getRecipient());
		final DialogContent dialog = dialogs.get(dialogKey);
		if (dialog != null) {
			IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog.setOTREnabled(false);
					if (IMplusApp.getActiveActivity() != null) {
						Window w = IMplusApp.getActiveActivity().getWindow();
						if (w != null) {
							w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
					String key = getDialogKey(dialog);
					if (key != null) {
						try {
							final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(key).values();
							if (listeners != null && !listeners.isEmpty()) {
								for (OnOTRStateChangedListener listener : listeners) {
									listener.onOTRFinished(dialog);
								}
							}
						} catch (Exception ignored) {
						}
					}
				}
			});
		}
	}

	@Override
	public int getOtrPolicy(OTRContext context) {
		return 59;
	}

	@Override
	public int isLoggedIn(String accountName, String protocol, String userName) {
		return 1;
	}

	/**
	 * Does nothing if no fingerprint has been seen for the dialog. Setting the flag and saving it
	 * to the database happen inside the posted runnable, and only when the dialog has listeners,
	 * before those listeners are notified.
	 */
	public void authenticateFingerprint(final DialogContent dialog) {
		final String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return;
		}
		final OTRFingerprint fingerprint = fingerprints.get(dialogKey);
		if (fingerprint != null) {
			final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
			if (listeners != null && !listeners.isEmpty()) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						fingerprint.isAuthorized = true;
						updateFingerprintInDB(fingerprint, dialogKey);
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onFingerprintAuthenticated(dialog);
						}
					}
				});
			}
		}
	}

	/**
	 * Mirror of authenticateFingerprint. Clearing the flag makes updateFingerprintInDB delete the
	 * stored row.
	 */
	public void deauthenticateFingerprint(final DialogContent dialog) {
		final String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return;
		}
		final OTRFingerprint fingerprint = fingerprints.get(dialogKey);
		if (fingerprint != null) {
			final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
			if (listeners != null && !listeners.isEmpty()) {
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						fingerprint.isAuthorized = false;
						updateFingerprintInDB(fingerprint, dialogKey);
						for (OnOTRStateChangedListener listener : listeners) {
							listener.onFingerprintDeauthenticated(dialog);
						}
					}
				});
			}
		}
	}

	/**
	 * Reads only the in-memory map, which holds database rows loaded at start plus fingerprints
	 * reported since.
	 */
	public boolean isFingerprintAuthenticated(final DialogContent dialog) {
		String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return false;
		}
		OTRFingerprint fingerprint = fingerprints.get(dialogKey);
		return fingerprint != null && fingerprint.isAuthorized;
	}

	/**
	 * Returns this account's own key fingerprint for the dialog's transport, read from the library
	 * and converted to hex. It returns null when there is no dialog, no contact or no key yet.
	 */
	public String userFingerprint(DialogContent dialogContent) {
		String cleOwnerName = null;
		if (dialogContent != null)
			cleOwnerName = dialogContent.getCleOwnerDialog();
		
		if (cleOwnerName != null) {
			final ContactListElement cle = IMplusApp.getContactList().getElement(cleOwnerName);
			if (cle == null) {
				Logger.w("Can't return user fingerprint for null cle, dialog: " + dialogContent);
				return null;
			}
			String userAccount = cle.getLgn();
			String protocol = Character.toString(dialogContent.getTransport());
			byte[] fingerprint = userState.getFingerprint(userAccount, protocol);
			if (fingerprint != null) {
				return Utils.asHex(fingerprint);
			}
		}
		return null;
	}

	/**
	 * The contact's fingerprint, last reported by the library or loaded from the database, in hex.
	 */
	public String contactFingerprint(DialogContent dialog) {
		String dialogKey = getDialogKey(dialog);
		if (dialogKey == null) {
			return null;
		}
		OTRFingerprint fingerprint = fingerprints.get(dialogKey);
		if (fingerprint != null) {
			return Utils.asHex(fingerprint.bytes);
		} else {
			return null;
		}
	}

	/**
	 * The dialog entry and type 0 are stored before initiateSmp, so the injected SMP message and
	 * later SMP events can find the dialog. The entries are not removed here; handleSmpEvent
	 * clears them on success or failure. onSMPRequesting is posted after the request has been
	 * started.
	 */
	public void initiateSharedSecretSMP(final DialogContent dialogContent, final String secret) {
		final OTRContext context = getContext(dialogContent);
		String dialogKey = getDialogKey(dialogContent);
		if (dialogKey == null || context == null) {
			return;
		}
		try {
			synchronized (userState) {
				dialogs.put(dialogKey, dialogContent);
				smpTypes.put(dialogKey, 0);
				context.initiateSmp(secret, this);
				final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
				if(listeners != null && !listeners.isEmpty()){
					IMplusApp.mHandler.post(new Runnable() {						
						@Override
						public void run() {
							for(OnOTRStateChangedListener listener: listeners){
								listener.onSMPRequesting(dialogContent);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			Logger.e("Error inititating shared secret SMP", e);
		}
	}

	/**
	 * Same flow as initiateSharedSecretSMP, but it records type 1 and sends the question with the
	 * secret.
	 */
	public void initiateQASMP(final DialogContent dialogContent, final String question, final String secret) {
		final OTRContext context = getContext(dialogContent);
		String dialogKey = getDialogKey(dialogContent);
		if (dialogKey == null || context == null) {
			return;
		}
		try {
			synchronized (userState) {
				dialogs.put(dialogKey, dialogContent);
				smpTypes.put(dialogKey, 1);
				context.initiateSmp_q(question, secret, this);
				final Collection<OnOTRStateChangedListener> listeners = otrStateListeners.get(dialogKey).values();
				if(listeners != null && !listeners.isEmpty()){
					IMplusApp.mHandler.post(new Runnable() {						
						@Override
						public void run() {
							for(OnOTRStateChangedListener listener: listeners){
								listener.onSMPRequesting(dialogContent);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			Logger.e("Error inititating Q&A SMP", e);
		}
	}

	/**
	 * Registers the dialog so that the reply and the final SMP event can reach it. No type is
	 * recorded here, so success after answering a code-4 question is reported as forward.
	 */
	public void respondSMP(final DialogContent dialog, final String secret) {
		try {
			OTRContext context = getContext(dialog);
			if (context != null) {
				synchronized (userState) {
					String dialogKey = getDialogKey(dialog);
					dialogs.put(dialogKey, dialog);
					context.respondSmp(secret, this);
				}
			}
		} catch (Exception e) {
			Logger.e("Error responding SMP", e);
		}
	}

	/**
	 * Registers the dialog so that the abort message and any resulting SMP event can be delivered.
	 */
	public void abortSMP(final DialogContent dialog) {
		try {
			OTRContext context = getContext(dialog);
			if (context != null) {
				synchronized (userState) {
					String dialogKey = getDialogKey(dialog);
					if (dialogKey != null) {
						dialogs.put(dialogKey, dialog);
						context.abortSmp(this);
					}
				}
			}
		} catch (Exception e) {
			Logger.e("Error aborting SMP", e);
		}
	}

	/**
	 * Every call this class makes on a listener is posted to IMplusApp.mHandler, so listeners run
	 * on that handler's thread.
	 */
	public interface OnOTRStateChangedListener {

		void onOTRStarting(final DialogContent dialog);

		void onOTRStarted(final DialogContent dialog);

		void onOTRFinished(final DialogContent dialog);

		/**
		 * @param isQuestionOrSecret
		 *            0 is secret, 1 is question with answer
		 */
		void onSMPRequested(final DialogContent dialog, final int isQuestionOrSecret, final String question);

		void onSMPRequesting(final DialogContent dialog);

		/**
		 * isForwardAuthentication is true when no SMP type was recorded for the dialog. In that
		 * case the fingerprint was not marked authenticated.
		 */
		void onSMPSucceeded(final DialogContent dialog, boolean isForwardAuthentication);

		void onSMPFailed(final DialogContent dialog);

		void onFingerprintAuthenticated(final DialogContent dialog);

		void onFingerprintDeauthenticated(final DialogContent dialog);

	}

}
