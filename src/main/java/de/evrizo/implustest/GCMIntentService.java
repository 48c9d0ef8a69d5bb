/*
 * Turns Google Cloud Messaging callbacks into app actions: registration changes, gate "Err"/"Fail"
 * commands, plain alerts and incoming chat messages. registerOrUnregisterPush compares the static
 * isRegistered flag with the push preference and calls registerDevice or GCMRegistrar.unregister,
 * and the GCM callbacks then update that flag and the stored device token through
 * storeRegistrationId and clearRegistration. onMessage copies the intent extras into
 * ContentValues, dispatches an optional "cmd" command, then either shows an alert or builds a
 * ChatMessage, runs it through MessageFilter, and hands it to connection listeners in the
 * foreground or stores it and posts a notification in the background. Notifications are built in
 * runnables posted to IMplusApp.mHandler, and pendingNotifications carries dialogs from one push
 * to the next.
 */
package de.evrizo.implustest;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import de.evrizo.im.base.AppCache;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ChatMessage;
import de.evrizo.im.model.Contact;
import de.evrizo.im.protocol.Command;
import de.evrizo.im.net.ConnectionListener;
import de.evrizo.im.net.ConnectionManager;
import de.evrizo.im.net.GateAddress;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.chat.Dialog;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.NotificationHelper;
import de.evrizo.im.util.data.ChatUtils;
import de.evrizo.im.util.data.Counters;
import de.evrizo.im.util.data.MessageFilter;
import de.evrizo.im.util.data.Preferences2;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.a.b.e;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared formatter used only inside the runnable that showNotification posts to
	 * IMplusApp.mHandler, where it formats the notification title from the post time.
	 */
	static final SimpleDateFormat dateFormat  = new SimpleDateFormat("dd.MM.yyyy HH:mm");  
	/**
	 * Searched in this order by getFirstContactValue, so an earlier key wins: a push carrying both
	 * "nick" and "display" yields the nick when its value passes e.en.
	 */
	public final static String[] contactKeys = {"topic", "nick", "display", "contactId"};

	/**
	 * Maps a dialog key (the "dialogId" extra, or Contact.makeKey of transport, contactId and
	 * login) to its Dialog; postMessageNotification reads it for the notify-first-only check and
	 * for the combined chat notification.
	 */
	static Hashtable pendingNotifications = new Hashtable();
	/**
	 * Starts false in each process, so after a restart registerOrUnregisterPush with push enabled
	 * goes through registerDevice, which re-stores an id GCM already holds.
	 */
	private static boolean isRegistered = false;

	/**
	 * Reset only when GCM reports that the device is unregistered.
	 */
	private static PushSessionState pushState = new PushSessionState();

	public GCMIntentService() {
		super("sender@mail.example");
	}

	/**
	 * Acts only when the flag and preference disagree: unregistered with push on registers,
	 * registered with push off unregisters, any other pair is just logged. Any Throwable is logged
	 * here, so callers never see a failure.
	 */
	public static void registerOrUnregisterPush(){
		boolean pushEnabled = Preferences2.isPushEnabled(); 
		try {
			if(!isRegistered && pushEnabled) {
				registerDevice(IMplusApp.getInstance());
			} else if (isRegistered && !pushEnabled){
				// Unregistration completes asynchronously; isRegistered stays true until
				// onUnregistered runs clearRegistration.
				GCMRegistrar.unregister(IMplusApp.getInstance());
			} else {
				Logger.d("GCM >>> ", "Ignoring call of registerOrUnregisterPush(), isRegistered: " + isRegistered + ", "
						+ " isPushEnabled: " + pushEnabled);
			}
		} catch (Throwable e) {
			Logger.e("Can't register/unregister in GCM Push service, pushEnabled: " + pushEnabled 
					+ ", isRegistered: " + isRegistered, e);
		}

	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Logger.i("GCM >>> ", "Registered with GCM service, key: " + registrationId);
		storeRegistrationId(registrationId);
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		Logger.i("GCM >>> ", "Unregistered with GCM service! " + registrationId);
		clearRegistration();
		pushState.reset();
	}

	@Override
	public void onError(Context context, String errorId) {
		Logger.e("GCM >>> ", "Service error: " + errorId);
		clearRegistration();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.i("GCM >>> ", "GCM service onMessage called");
		boolean foreground = false;
		ConnectionManager connectionManager = IMplusApp.getConnectionManager();
		try {
			// No active activity means the message is treated as background: the app is woken, a
			// pending reconnect timer is cancelled and the connection manager is marked connecting
			// if it was not already.
			if(IMplusApp.getActiveActivity() != null){
				foreground = true;
			} else {
				IMplusApp.wakeUp("GCMReceiver->onMessage");
				if (Counters.getReconnectTimer() != null) { 
					Counters.getReconnectTimer().cancel("GCM.onMessage()");
				}
				if(connectionManager != null && !connectionManager.isConnecting()){
					connectionManager.setConnecting(true);
				}
			}
		} catch (Throwable e) {
			// ignore
			Logger.e("Error canceling reconnect delay timer at GCMReceiver", e);
		}
		
		// Without extras the push is dropped before any command handling, notification or
		// acknowledgement.
		Bundle extras = intent.getExtras();
		if(extras == null){
			Logger.w("GCM >>> ", "received push message with empty extras in intent, skipping");
			return;
		}
		ContentValues values = new ContentValues();
		StringBuilder logMessage = new StringBuilder(512);
		logMessage.append("GCM >>> ");
		// Every extra is read with Bundle.getString, so a value that is not a String comes back
		// null and is stored with putNull under its key.
		for (String key : extras.keySet()){
			String value = extras.getString(key); 
			if(value != null){
				values.put(key, value);
			} else {
				values.putNull(key);
			}
			// With verbose logging off, a masked line is built as "key: value, " pairs, with the
			// body replaced by a hash of its text so the content never reaches the log.
			if(!IMplusApp.verboseLogging){
				logMessage.append(key);
				if(e.equals("body", key)){  // hide real content
					logMessage.append(":*hidden:" + (value == null ? 0 : value.toString().intern().hashCode()) + "*");
				} else {
					logMessage.append(": ").append(value);
				}
				logMessage.append(", ") ;
			}
		}
		if(IMplusApp.verboseLogging){
			Logger.i("GCM >>> ", values.toString());
		} else {
			Logger.i(logMessage.toString());
		}

		// A "cmd" extra is handled independently of "alert" and "body", so one push can both run a
		// command and show a notification or deliver a message.
		Command originalPushCommand = null;
		if(values.containsKey("cmd")){
			originalPushCommand = new Command(extras.getString("cmd"));  
		}

		// Only the names Err, Fail, UpdAvail and Nop are acted on; any other command name is
		// ignored, and UpdAvail also needs a connection manager.
		if(originalPushCommand != null){
			String commandName = originalPushCommand.getName();
			if(e.equals("Err", commandName)){
				processErrorCommand(originalPushCommand);
			} else if(e.equals("Fail", commandName)){
				processFailCommand(originalPushCommand);
			} else if(e.equals("UpdAvail", commandName)){
				if(connectionManager != null){
					connectionManager.handleUpdateAvailable(originalPushCommand, true);
				}
			} else if(e.equals("Nop", commandName))  {
				// A Nop with back set to "true" triggers a blocking report to the feedback server
				// with the install id and the msgId, or null when the command has none.
				boolean pushNopBack = originalPushCommand.hasParam("back") && e.equals(originalPushCommand.getParam("back"), "true");
				if(pushNopBack){
					String msgId = originalPushCommand.hasParam("msgId") ? originalPushCommand.getParam("msgId") : null;
					sendPushNopBack(Preferences2.getInstallId(), msgId); // report the Nop push to the feedback server
				}
			}
		}

		// "alert" takes precedence: a push with both "alert" and "body" only shows the alert and
		// no chat message is created or acknowledged.
		if(values.containsKey("alert")){
			showNotification(values.getAsString("alert"), originalPushCommand);
		} else if(values.containsKey("body")) {
			String transport = values.getAsString("tr");
			String login = values.getAsString("login");
			// A message without a transport is dropped; nothing is stored, notified or
			// acknowledged.
			if(e.isEmpty(transport)){
				Logger.w("A message received without transport, lgn: " + login + ", msgID: " + values.getAsString("msgId"));
				return;
			}
			// The account check needs a connection manager; without one the message is processed
			// for whatever transport and login it carries, using the first character of "tr" as
			// the transport code.
			if((e.en(transport) && e.en(login) && connectionManager != null 
					&& !connectionManager.hasAccount(transport.charAt(0), login))){
				Logger.w("A message received for a nonexistent account tr:" + transport + ", lgn: " 
						+ login + ", msgID: " + values.getAsString("msgId"));
				return;
			}

			Contact contact = new Contact(transport.charAt(0), values.getAsString("contactId"), login, false);
			if(contact.isBlocked()){
				Logger.d("Skipping PUSH Message from blocked contact " +  contact.getKey());
				return;
			}
			String contactKey = contact.getKey();
			// The timestamp is the time of receipt on the device, and the sender name comes from
			// getSenderName.
			ChatMessage cm = new ChatMessage("", (byte) 0, contactKey, login, contact.getTransport(),
					getSenderName(values), values.getAsString("body"), System.currentTimeMillis(), false, false);
			cm.setMessageId(values.getAsString("msgId"));

			// The conference flag is true only when the "conference" extra is exactly "1".
			Dialog dialog = ConnectionManager.getDialog(contact, values.getAsString("dialogId"),
					Boolean.valueOf("1".equals(values.get("conference"))));

			// markAsUnread and allowed end up false/false for filtered messages, false/true for
			// mentions and true/true otherwise; allowed controls whether listeners see the
			// message.
			boolean markAsUnread = true;

			boolean allowed = false;
			boolean isFilterActive = MessageFilter.getInstance().isFiltered(dialog, cm.getText());
			if (isFilterActive) {
				// filtered message: optionally replace its text, listeners are not notified
				cm.setFiltered(true);
				if(MessageFilter.getInstance().isReplacementEnabled()) {
					String newTextOnFilter = MessageFilter.getInstance().getReplacement(dialog, cm);
					if (newTextOnFilter != null) {
						cm.setText(newTextOnFilter);
					}
				}
				// The discard check sees the text after any replacement; a discarded message
				// returns before it is stored, notified or acknowledged.
				if (MessageFilter.getInstance().shouldDiscard(cm.getText())) {
					return;
				}
				markAsUnread = false;
			} else {
				if (dialog != null && dialog.isMention()) {
					// prefix the text of a mention
					markAsUnread = false;
					cm.setText(IMplusApp.getInstance().getString(R.string.mention_trigger_message_text) + ": " + cm.getText());
				}
				allowed = true;
			}

			// In the foreground the message is marked read unless it stayed unread-worthy, and it
			// is delivered live instead of being stored.
			if (foreground) {
				// app is in foreground: notify connection listeners directly
				cm.setRead(!markAsUnread);

				// Notify connect listeners if have dialog
				if (dialog != null){
					String dialogId = dialog.getId();

					// Listeners are told only when the message was not filtered; null entries in
					// the listener vector are skipped, while notifyDialogChanged runs for filtered
					// messages as well.
					if (connectionManager != null && allowed) {
						Vector listeners = connectionManager.getListeners();
						for (int i = 0; i < listeners.size(); i = i + 1) {
							if (listeners.elementAt(i) != null) {
								((ConnectionListener) listeners.elementAt(i)).onMessage(cm, transport.charAt(0), login, dialogId, true);
							}						
						}
					}
					ConnectionManager.notifyDialogChanged(dialog);
				} else {
					// Without a dialog the values are only stored, with no listener call, sound or
					// notification.
					Logger.d("Strange case with dialog = null, store data and no sound and notification");
					Counters.store(values);
				}
			} else {
				// app is in background: store data, post notification and count unread messages
				Counters.store(values);
				if (dialog != null) {
					if(Preferences2.isPushNotificationEnabled()) {
						postMessageNotification(values, dialog, cm);
					}
					updateLastSender(dialog.getTransport(), dialog.getLogin(), dialog.getKey());
				}
			}
			// Acknowledges every message that reaches this point, filtered ones included;
			// sendMsgAck itself returns early for any transport other than 'B' and blocks while it
			// talks to the gate.
			sendMsgAck(contact.getTransport(), contact.getAccountLogin(), contact.getID(), cm.getMessageId()); // acknowledge the message to the gate
			// forceUpdateUnreadCount tells app listeners to recount unread messages after this
			// push.
			Bundle params = new Bundle();
			params.putBoolean("forceUpdateUnreadCount", true);
			IMplusApp.getInstance().notifyChanged(params);
		}
	}

	/**
	 * Keeps a single last-sender key only while every unread message comes from one dialog. Trace:
	 * count 0 and no stored key stores D1 and makes the count 1; another push from D1 changes
	 * nothing; a push from D2 clears the key and makes the count 2; later pushes, with no key
	 * stored and a count above 0, only raise the count.
	 */
	private void updateLastSender(char transport, String login, String dialogKey) {
		int unreadIMs = Preferences2.getUnreadCount();
		String storedKey = Preferences2.getLastSenderKey();
		if (e.en(storedKey)) {
			if (!e.equals(storedKey, dialogKey)) {
				Preferences2.setLastSenderKey(null);
				Preferences2.setLastSenderTransport(null);
				Preferences2.setLastSenderLogin(null);
				Preferences2.setUnreadCount(++unreadIMs);
			}
		} else {
			if (unreadIMs == 0) {
				Preferences2.setLastSenderKey(dialogKey);
				Preferences2.setLastSenderTransport(String.valueOf(transport));
				Preferences2.setLastSenderLogin(login);
			}
			Preferences2.setUnreadCount(++unreadIMs);
		}
	}

	/**
	 * Handles "Err" command received by push.
	 * @param cmdErr "Err" Command object
	 */
	private void processErrorCommand(Command cmdErr) {
		try {
			byte code = cmdErr.getCode();

			Logger.w("GCM >>> ", "Gate ERROR received. Code " + code + " Description: " + cmdErr.getErrorDescription());

			// Groups gate error codes: the first group disables the account named in the command,
			// 32 and 117 reset the push session, the third group closes all sessions, and any
			// other code is only logged.
			switch (code) {
			case 1:
			case 12:
			case 23:
			case 28:
			case 30:
			case 31:
			case 102:
				processConnectionError(cmdErr);
				break;
			case 32:
			case 117:{
				ConnectionManager.resetPushSession();
				// Stores false for the "push_session_expired" flag in AppCache right after the
				// push session is reset.
				AppCache.getInstance().putBoolean("push_session_expired", false);
				break;
			}
			case 33:
			case 34:
			case 37:
			case 41:
			case 48:{ 
				ConnectionManager.closeAllSessions();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Logger.e("Process Err command: ", e); 
		}
	}

	/**
	 * Handles "Fail" command received by push.
	 * @param cmdFail "Fail" Command object
	 */
	private void processFailCommand(Command cmdFail) {
		try {
			byte code = cmdFail.getCode();
			Logger.w("GCM >>> ", "Gate FAIL received. Code " + code + " Description: " + cmdFail.getFailDescription());

			// Groups gate fail codes: the first group tears down the affected account and informs
			// listeners, 5 to 7 close all sessions, and any other code is only logged.
			switch (code) {
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 17:
			case 18:
			case 19:
			case 41:
			case 42:       	
				processConnectionFailed(cmdFail);
				break;
			case 5:
			case 6:
			case 7: 
				ConnectionManager.closeAllSessions();       	
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.e("Process Err command: ", e);
		}
	}

	/**
	 * Marks the account named by the command's transport and login as not connected; a login that
	 * fails e.en leaves every account state unchanged.
	 */
	private void processConnectionError(Command cmdErr){
		try {
			char transport = cmdErr.getTransport();
			String login = cmdErr.getLogin();
			if (!e.en(login)) {
				return;
			}

			IMplusApp.getConnectionManager().setAccountState(transport, login, false);

		} catch (Exception e) {
			Logger.e("Error processing connection error cmd in push", e);
		}
	}

	/**
	 * The reason defaults to "", the url to null and the error code to 0 unless the matching
	 * parameter exists.
	 */
	private void processConnectionFailed(Command cmdFail){
		try {
			char transport = cmdFail.getTransport();
			String login = cmdFail.getLogin();
			String url = null;
			String errMsg = cmdFail.hasParam("rsn") ? cmdFail.getParam("rsn") : "";
			if (cmdFail.hasParam("url")){
				url = cmdFail.getParam("url");
			}
			byte errorCode = 0;
			if (cmdFail.hasParam("code")) {
				errorCode = cmdFail.getCode();
			}

			if (!e.en(login)) {
				return;
			}
			// Account teardown errors are logged at debug level and do not stop the listener
			// notification that follows.
			try {
				IMplusApp.getConnectionManager().setAccountState(transport, login, false);
				ChatUtils.clearAccount(transport, login);

				IMplusApp.getAccountManager().resetAccount(transport, login, false, true, false, true);

			} catch (Throwable e) {
				Logger.d("Can't perform actions for account" + login, e);
			}

			// An exception thrown by one listener falls to the outer catch, so the listeners after
			// it are not called.
			Vector listeners = IMplusApp.getConnectionManager().getListeners();
			for (int i = 0; i < listeners.size(); i = i + 1) {
				((ConnectionListener) listeners.elementAt(i)).onConnectionFailed(transport, login, errMsg, false, errorCode, url);
			}

		} catch (Exception e) {
			Logger.e("Error processing connection failed cmd in push", e);
		}
	}

	/**
	 * Posted to the main handler; tapping the notification launches MainActivity in a new task.
	 */
	public void showNotification(final String text, final Command pushCommand) {	
		IMplusApp.mHandler.post(new Runnable() {			
			@Override
			public void run() {

				Intent i = new Intent(IMplusApp.getInstance(), MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_LAUNCHER);

				long when = System.currentTimeMillis();

				Notification baseNotification = new Notification(R.drawable.small_notificationstub, text, when);
				PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), NotificationHelper.nextRequestCode(), i, 0);

				baseNotification.setLatestEventInfo(IMplusApp.getInstance(), dateFormat.format(new Date(when)), text, pi);
				// Online path only when "is online" appears after the first character: "X is
				// online" matches at index 2, while text starting with "is online" gives 0 and
				// takes the default path.
				if(text.indexOf("is online") > 0) {
					if (!Preferences2.isOnlineNotificationEnabled()) {
						// With online notifications disabled, an empty Notification replaces the
						// built one, but it is still passed through applyOnlineSettings and shown
						// under the same id.
						baseNotification = new Notification();
					}
					NotificationHelper.applyOnlineSettings(baseNotification);
					NotificationHelper.show(4384, baseNotification);

					if (Preferences2.getBoolean("onlinenotificationstoast")) {
						Toast onlineSign = NotificationHelper.makeToast(null, text, null);
						onlineSign.show();
					}

				} else {
					NotificationHelper.applyDefaultSettings(baseNotification);

					// A push command with code 117 shows its own notification with empty text, and
					// only when isSessionExpiredAlertEnabled; every other alert uses the general
					// id with the alert text.
					if (pushCommand != null && 117 == pushCommand.getCode()) {
						if (Preferences2.isSessionExpiredAlertEnabled()) {
							NotificationHelper.getInstance().showNotification(4385, "", baseNotification);
						}

					} else {
						NotificationHelper.getInstance().showNotification(4384, text, baseNotification);
					}
				}
			}
		});		 
	}

	/**
	 * Runs on the main handler; the dialog key comes from "dialogId" when present, otherwise from
	 * the contact key, and DIALOG_ID is put on the intent only in the first case.
	 */
	private void postMessageNotification(final ContentValues values, final Dialog dialog, final ChatMessage unread){
		IMplusApp.mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_MAIN, null);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName(IMplusApp.getInstance().getPackageName(), MainActivity.class.getName()));
				i.putExtra("pushIntent", "pushIntent");

				String dialogKey = null;
				boolean needNotificate = true;
				
				String login = values.getAsString("login");
				char transport = values.getAsString("tr").charAt(0);
				
				if (values.containsKey("dialogId")) {
					dialogKey = values.getAsString("dialogId");
					i.putExtra("DIALOG_ID", Dialog.makeId(transport, login, dialogKey));
					
				} else {
					dialogKey = Contact.makeKey(transport, values.getAsString("contactId"), login);
				}

				// The check runs before the put below, so the first push for a dialog still alerts
				// and only later pushes for the same key are silenced.
				if (Preferences2.isNotifyFirstOnly() && pendingNotifications.containsKey(dialogKey)){
					needNotificate = false;
					Logger.e("Push first, no notification");
				}

				// The message is added and the dialog recorded even when the alert is suppressed,
				// so the combined notification still lists it.
				dialog.addMessage(unread);
				dialog.markUnread();
				pendingNotifications.put(dialogKey, dialog);

				i.putExtra("open_tab", "chat");
				i.putExtra("data", values);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				String messageText = values.getAsString("body");
				String sender = getFirstContactValue(values);
				
				// While the master password is needed, the sender becomes the master password
				// title and the message text is blanked, so neither appears in the notification.
				if(MasterPasswordActivity.isNeeded()){
					Resources res = IMplusApp.getInstance().getResources();
					sender = res.getString(R.string.master_password_title);
					i.putExtra("TIKER", sender);
					messageText = "";
				} else {
					StringBuilder msgSummary = new StringBuilder();
					msgSummary.append(sender).append(": ");
					msgSummary.append(messageText);
					i.putExtra("TIKER", msgSummary.toString());
				}

				i.putExtra("SENDER", sender);
				i.putExtra("TRANSPORT", transport);
				i.putExtra("NOTIFICATION", messageText);
				i.putExtra("DATE", unread.getDate());
				
				// Computed for both key sources and used as the notification tag for this dialog.
				String dialogId = Dialog.makeId(transport, login, dialogKey);

				NotificationHelper notificationHelper = NotificationHelper.getInstance();
				if(notificationHelper != null) {
					if (Preferences2.isExtendedNotificationEnabled()) {
						// The single-chat notification shows only with the screen on, the device
						// unlocked and alerting allowed; the same tag and id are then cancelled
						// and replaced by one notification summarising all pending dialogs in
						// ChatUtils.sortDialogs order.
						if ((AppUtils.isScreenOn() && !AppUtils.isLocked()) && needNotificate) {
							Notification baseNotification = NotificationHelper.buildChatNotification(i, unread.getSenderKey(), true, false);
							notificationHelper.showNotification(4387, dialogId, baseNotification);
						} 

						notificationHelper.cancel(dialogId, 4387);
						ArrayList dialogs = new ArrayList(pendingNotifications.values());
						
						ChatUtils.sortDialogs(dialogs);
						notificationHelper.showChatNotification(i, dialogs, messageText, sender, unread.getDate(), unread.getSenderKey(), needNotificate, false);

					} else {
						// Without extended notifications, a generic notification is shown under
						// the dialog tag, then the helper refreshes and plays the alert.
						Notification notification = notificationHelper.createNotification(false);
						notificationHelper.showNotification(4384, dialogId, notification);
						
						notificationHelper.refresh();
						notificationHelper.playAlert(notification);
					}
				}
			}
		});
	}
	
	/**
	 * Returns null when none of contactKeys holds a value that passes e.en.
	 */
	private String getFirstContactValue(ContentValues values) {
		for (int i = 0; i < contactKeys.length; i++) {
			if (values.containsKey(contactKeys[i])) {
				String value = values.getAsString(contactKeys[i]);
				if (e.en(value)) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Performs device registering at Google GCM service, if service is available.
	 * Nothing will happen if GCM service is not available on this device.  
	 */
	public static void registerDevice(Context context){
		if(!isGcmAvailable(context)){
			Logger.w("GCM service is not available on this device");
			return;
		}
		String regId = GCMRegistrar.getRegistrationId(context);
		if(regId.equals("")){
			Logger.i("GCM >>> ", "No existing registrationId. Registering...");
			try {
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} catch (Exception e) {
				Logger.e("Error while registering in GCM service: ", e);
				clearRegistration();
			} 
		}  else {
			Logger.i("GCM >>> ", "Already registered. registrationId is " + regId);
			storeRegistrationId(regId);
		}
	}

	/**
	 * checkDevice and checkManifest throw when the device or manifest cannot use GCM; any
	 * Throwable counts as unavailable.
	 */
	public static boolean isGcmAvailable(Context context){
		boolean available = false;
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			available = true;
		} catch (Throwable e){
			// not available
		}
		return available;
	}

	/**
	 * The flag is always set, but the token is written and "push_enabled" listeners fired only
	 * when the id differs, so re-storing the same id triggers nothing.
	 */
	private static void storeRegistrationId(String regId){
		isRegistered = true;
		if(!e.equals(Preferences2.getDeviceToken(), regId)){
			Preferences2.setString("gcm_device_token", regId);
			Preferences.fireSettingsChanged("push_enabled");
		}
	}

	/**
	 * The token is blanked and listeners fired only when the stored token passes e.en, so repeated
	 * errors do not refire the change.
	 */
	private static void clearRegistration(){
		isRegistered = false;
		if(e.en(Preferences2.getDeviceToken())){
			Preferences2.setString("gcm_device_token", "");
			Preferences.fireSettingsChanged("push_enabled"); // apply push settings
		}
	}

	/**
	 * Priority is nick, then display, then contactId: {display:"A", contactId:"a1"} gives "A", and
	 * adding nick "n" gives "n". Null or empty values give null, as does a set lacking all three
	 * keys.
	 */
	public static String getSenderName(ContentValues values){
		if(values == null || values.size() == 0) {
			return null;
		}		
		String sender = values.containsKey("display") ? values.getAsString("display") : values.getAsString("contactId");
		// the nick takes precedence when present
		if(values.containsKey("nick")){
			sender = values.getAsString("nick");
		}
		return sender;
	}

	/**
	 * Sends the acknowledgement as a blocking HTTP GET to the gate; failures are only logged and
	 * never retried.
	 */
	private static void sendMsgAck(char transport, String login, String contactLogin, String msgID){
		if(transport != 'B'){
			return; // msgAck is only sent for transport 'B'
		}
		String gateUrl = Preferences2.getLastGate();
		if(e.isEmpty(gateUrl)){
			gateUrl = GateAddress.getGate(false);
		}
		if(e.isEmpty(gateUrl)){
			Logger.w("GCM >>> ", "Strange - can't determine lastGate URL, will not send msgAck for msgID: " + msgID);
			return;
		}
		// Only a colon after the first character cuts: "host:8080" becomes "host", so the request
		// always goes to the default HTTP port.
		int portPos = gateUrl.indexOf(":"); // cut port from gateway url
		if(portPos > 0){
			gateUrl = gateUrl.substring(0, portPos);
		}
		if(login == null || contactLogin == null || msgID == null){
			Logger.w("GCM >>> ", "Missing login, contact id or msgID, will not send msgAck for msgID: " + msgID);
			return;
		}

		StringBuilder sb = new StringBuilder(150);
		sb.append("http://").append(gateUrl).append("/gate/msgAck");
		sb.append("?tr=").append(transport);
		sb.append("&lgn=").append(URLEncoder.encode(login));
		sb.append("&id=").append(URLEncoder.encode(contactLogin));
		sb.append("&msgId=").append(URLEncoder.encode(msgID));
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(sb.toString()).openConnection();
			// Reading one byte forces the request; an HTTP error status makes getInputStream
			// throw, so such responses end in the catch block rather than the else branch.
			new BufferedInputStream( con.getInputStream() ).read();
			int respCode = con.getResponseCode();

			if(respCode == HttpURLConnection.HTTP_OK){
				Logger.d("GCM >>> ", "MsgAck sent for msgID: " + msgID + " to gate: " + gateUrl);
			} else {
				Logger.w("GCM >>> ", "strange msgAck response code: " + respCode + ", url: " + sb.toString());
			}

		} catch (Exception e) {
			Logger.w("GCM >>> ", "Can't post msgAck, URL: " + sb.toString());
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					Logger.e("GCM >>> Can't close HTTP connection for msgAck", e);
				}
			}
		}
	}

	/**
	 * Same blocking GET pattern as sendMsgAck, sent to the feedback server with the install id
	 * and, when msgID passes e.en, the message id.
	 */
	private static void sendPushNopBack(String instanceId, String msgID){
		StringBuilder sb = new StringBuilder(100);
		sb.append("http://feedback.example/feedback/android/");
		sb.append("?instId=").append(URLEncoder.encode(instanceId));
		if(e.en(msgID)) {
			sb.append("&msgId=").append(URLEncoder.encode(msgID));
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(sb.toString()).openConnection();
			new BufferedInputStream( con.getInputStream() ).read();
			int respCode = con.getResponseCode();

			if(respCode == HttpURLConnection.HTTP_OK){
				Logger.d("GCM >>> ", "push-nop-back are sent for msgID: " + msgID);
			} else {
				Logger.w("GCM >>> ", "strange push-nop-back response code: " + respCode + ", url: " + sb.toString());
			}

		} catch (Exception e) {
			Logger.w("GCM >>> ", "Can't post push-nop-back, URL: " + sb.toString());
			Logger.w("GCM >>> ", e);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
					Logger.e("GCM >>> Can't close HTTP connection for push-nop-back", e);
				}
			}
		}
	}
}
