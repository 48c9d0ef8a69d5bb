package de.evrizo.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.ConnErrorActivity;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.UpdateInfoActivity;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Informer {

	/**
	 * These vectors hold the ids posted so far so they can be cancelled later. They are updated on
	 * the handler thread.
	 */
	public static Vector<Integer> messageNotifications = new Vector<Integer>();
	public static Vector<Integer> errNotifications    = new Vector<Integer>();
	
	public static Hashtable<Integer,Notification> displayedNotifications = new Hashtable<Integer,Notification>();

	private static final Random rnd = new Random();

	// preferences keys
	private static final String[] prefs_keys = new String[] {
		"showinstatusbar",
	};
	
	/**
	 * These store the time of the last sound and the last vibration for the gap checks in setSound
	 * and setVibration.
	 */
	private static long soundTime 	= 0;
	private static long vibrateTime = 0;

	private static Informer informer = new Informer();
	
	/**
	 * only one instance of informer class
	 */
	private Informer() {

		// The singleton is created when the class loads, so this listener is registered once. Only
		// a change to the "showinstatusbar" key refreshes the status-bar icon.
		Preferences.addPreferencesListener(new PreferencesListener() {
			public void settingsChanged(String key) {
				if (ArrayUtils.contains(prefs_keys, key))
					Informer.setIconInStatusBar();
			}
		});
	}

	public static Informer getInformer() {
		return informer;
	}
	
	public static Notification createNotification(DialogContent dlg, Message message, ContactListElement cle, boolean vibrateAndSndChecked, boolean playChatSoundsOnly) {
		// Tablet UI also clears activities above the target.
		Intent i = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
		
		if (!IMplusApp.isTabletUI())
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		else
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		// abbreviate counts the "..." within the limit, so a 40-character name becomes 27
		// characters plus "...". Text is cut to 50 the same way.
		String sender = StringUtils.abbreviate(dlg.isConference() ? dlg.getTopic() : cle.getName(), 30);
		char transport = dlg.getTransport();
		
		String notification = StringUtils.abbreviate(message.getText(), 50);
		// createNotificationView and ExtendedInformer read these extras back. The key names,
		// including "TIKER", must match on both sides.
		i.putExtra("DIALOG_ID", dlg.getDialogKey());
		
		i.putExtra("open_tab", "chat");
        // While a master password is needed, the sender and text are replaced by a generic line so
        // message content is not shown.
        if (!MasterPasswordActivity.isNeeded()) {
            i.putExtra("TIKER", sender + ": " + notification);
        } else {
            sender = IMplusApp.getInstance().getResources().getString(R.string.mp_new_message_notification_text);
            i.putExtra("TIKER", sender);
            notification = "";
        }
        i.putExtra("SENDER", sender);
		
        i.putExtra("TRANSPORT", transport);
        i.putExtra("NOTIFICATION", notification);
		i.putExtra("DATE", message.getDate());
		return IMplusApp.isRunningJellyBean()
                ? ExtendedInformer.createNotificationView(i, cle, message.getType(), vibrateAndSndChecked, playChatSoundsOnly)
                : createNotificationView(i, message.getType(), vibrateAndSndChecked, playChatSoundsOnly);
	}
	
	public static Notification createNotificationView(Intent i, int type, boolean vibrateAndSndChecked, boolean playChatSoundsOnly) {
		// A random request code gives each PendingIntent its own identity. Without it, a matching
		// earlier PendingIntent would be reused with its old extras, because Intent matching
		// ignores extras.
		PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), i, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
		builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg);
		builder.setTicker(i.getStringExtra("TIKER"));
		// If DATE is missing, the timestamp is 0.
		builder.setWhen(i.getLongExtra("DATE", 0));
		builder.setContentTitle(i.getStringExtra("SENDER"));
		builder.setContentText(i.getStringExtra("NOTIFICATION"));
		builder.setContentIntent(pi);
		Notification notif = builder.build();
		setNotificationProperties(type, vibrateAndSndChecked, notif, playChatSoundsOnly);
		return notif;
	}

	public static Notification createCommonNotification(Intent i, List<DialogContent> dialogs,
			String notification, String sender, long date, int type, boolean vibrateAndSndChecked, boolean playChatSoundsOnly) {
		int messagesTotal = dialogs.size();
		PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), i, 0);
		
		StringBuffer sb = new StringBuffer();
		// The ticker reads like "3 <caption>: A, B, C". The names are left out while a master
		// password is needed.
		sb.append(messagesTotal).append(" ");
		sb.append(IMplusApp.getInstance().getResources().getString(getChatCaption(messagesTotal)));
        if (!MasterPasswordActivity.isNeeded()) {
            sb.append(":").append(" ");
            int lastIndex = dialogs.size() - 1;
            DialogContent current;
            current = null;
            for (int j = 0; j < dialogs.size(); j++) {
                current = dialogs.get(j);
                // Non-conference dialogs must have a last message, or this call fails.
                String senderName = current.isConference() ? current.getTopic() : current.getLastMessage().getName();
                sb.append(senderName);
                if (j != lastIndex)
                    sb.append(",").append(" ");
            }
        }
		String tiker = sb.toString();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
		builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg);
		builder.setTicker(tiker);
		builder.setWhen(date);
		builder.setContentTitle(tiker);
        String messageText = MasterPasswordActivity.isNeeded() ? "" : notification;
        builder.setContentText(messageText);
		builder.setContentIntent(pi);

		Notification notif = builder.build();
		// The delete broadcast carries the common notification's id, 4384, so
		// ClearNotificationsReceiver can tell which notification was dismissed.
		notif.deleteIntent = getDeleteIntent();
		// Re-posting under the same id updates the notification silently instead of alerting
		// again.
		notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notif.number = messagesTotal;

		setNotificationProperties(type, vibrateAndSndChecked, notif, playChatSoundsOnly);
		return notif;
	}

    /**
     * Russian picks among three forms: 0 or 1 uses unread_chat, 2 to 4 use unread_chats, and more
     * than 4 use unread_chats2. Other languages use unread_chat up to 1 and unread_chats above
     * that.
     */
    private static int getChatCaption(int size) {
        int result = R.string.unread_chats;
        Locale myLocale = Locale.getDefault();
        String deviceLanguage = myLocale.getLanguage();
        if (StringUtils.equalsIgnoreCase(deviceLanguage, "ru")) {
            if (size > 1) {
                if (size > 4) {
                    result = R.string.unread_chats2;
                }
            } else {
                result = R.string.unread_chat;
            }
        } else {
            if (size <= 1) {
                result = R.string.unread_chat;
            }
        }

        return result;
    }

    public static PendingIntent getDeleteIntent(){
		Intent deleteNotifIntent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
		deleteNotifIntent.putExtra("NOTIFICATION_ID", 4384);
		return PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), deleteNotifIntent, 0);
	}
	
	/**
	 * Sets up the flags for vibration, sound and led of the notification.
	 * @param vibrateAndSndChecked is true if user has set vibration and playing sound in "on"
	 * @param notif - notification to update
	 * @param playChatSoundsOnly indicates if sounds should be played only in chats or everywhere over application
	 */
	public static void setNotificationProperties(int notifType, boolean vibrateAndSndChecked, Notification notif, boolean playChatSoundsOnly) {
		
		// This value is the default for the vibrate key when unset. It is on for the general
		// "vibrate" key and off for "activechatvibrate".
		final boolean isAllowedInChatVibrateOnly = playChatSoundsOnly ? false : true;
		final String vibrate_key = playChatSoundsOnly ? "activechatvibrate" : "vibrate";
		final String tone_key = playChatSoundsOnly ? "activechattone" : "tone";
		final String led_key = playChatSoundsOnly ? "activechatled" : "led";
		
		// set notification properties
		boolean vibrateAndPlayCondition = isNotificationsSlept() ? false : vibrateAndSndChecked;
		Informer.setVibration(notifType, vibrateAndPlayCondition, notif, vibrate_key, isAllowedInChatVibrateOnly);
		Informer.setSound(notifType, vibrateAndPlayCondition, notif, tone_key);
		Informer.setLED(vibrateAndPlayCondition, notif, led_key);
		// set autocancel flag
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	
	/**
	 * Set vibration,sound and led notification properties for the systemActivity preferences
	 * @param notif notification object
	 */
	public static void setSystemNotificationProperties(Notification notif) {
		// System and online notifications always use type 0, and vibration defaults to off when
		// the key is unset.
		final boolean vibrateAndPlayCondition = !(Informer.isNotificationsSlept());
		Informer.setVibration(0, vibrateAndPlayCondition, notif, "systemnotificationsvibrate", false);
		Informer.setSound(0, vibrateAndPlayCondition, notif, "systemnotificationstone");
		Informer.setLED(vibrateAndPlayCondition, notif, "systemnotificationsled");
		// set autocancel flag
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * Set vibration,sound and led notification properties for the onlineActivity preferences
	 * @param notif notification object
	 */
	public static void setOnlineNotificationProperties(Notification notif) {
		final boolean vibrateAndPlayCondition = !(Informer.isNotificationsSlept());
		Informer.setVibration(0, vibrateAndPlayCondition, notif, "onlinenotificationsvibrate", false);
		Informer.setSound(0, vibrateAndPlayCondition, notif, "onlinenotificationstone");
		Informer.setLED(vibrateAndPlayCondition, notif, "onlinenotificationsled");
		// set autocancel flag
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
	}
	
	/**
	 * Check if the Notifications Sleep Mode is enabled and sleep time comes.
	 * @return true if Sleep Mode is enabled and sleep time comes, otherwise return false
	 */
	public static boolean isNotificationsSlept() {
		// check if the Notifications Sleep Mode is enabled
		boolean res = false;
		if (SettingsManager.getBooleanProperty("notifications_sleep_mode_key", false)) {
			// check if it is time to sleep
            long sleeptimeout = SettingsManager.getLongProperty("sleeptimeout", 0);
            // sleeptimeout is an absolute time in milliseconds. While it lies in the future,
            // notifications stay slept whatever the daily window says.
            if (sleeptimeout > System.currentTimeMillis())
                return true;
            
            Calendar calendar = Calendar.getInstance();
			if (calendar != null) {
				// Current time
				int curHours = calendar.get(Calendar.HOUR_OF_DAY);
				int curMin = calendar.get(Calendar.MINUTE);
				// Sleep start time from the settings
				int sleepStartHours = SettingsManager.getIntProperty("sleepstarthours", 0);
				int sleepStartMinutes = SettingsManager.getIntProperty("sleepstartminutes", 0);
				// Sleep end time from the settings
				int sleepEndHours = SettingsManager.getIntProperty("sleependhours", 0);
				int sleepEndMinutes = SettingsManager.getIntProperty("sleependtminutes", 0);
  				// If start is not later than end, the window lies inside one day. Otherwise it
  				// wraps past midnight. Both bounds are inclusive. For 22:00–07:00, 23:15 and 06:30
  				// are slept and 12:00 is not. For 13:00–15:00, 14:00 is slept. When start equals
  				// end, only that exact minute is slept.
  				if (isHoursAndMinutesEarlier(sleepStartHours,sleepStartMinutes, sleepEndHours, sleepEndMinutes)) {
					// if Day
					if (isHoursAndMinutesEarlier(sleepStartHours,sleepStartMinutes, curHours, curMin)) {
						if (isHoursAndMinutesEarlier(curHours, curMin, sleepEndHours, sleepEndMinutes))
							res = true;
					}
				} else {
					// if Night
					if (isHoursAndMinutesEarlier(sleepStartHours,sleepStartMinutes, curHours, curMin) ||
							isHoursAndMinutesEarlier(curHours, curMin, sleepEndHours, sleepEndMinutes))
						res = true;
				}
			}			
		} 				
		return res;
	}
	
	/** 
	 * Chaeks if the timeAt is earlier then the timeWith in day time
	 * @param atHours
	 * @param atMinutes
	 * @param withHours
	 * @param withMinutes
	 * @return true if the timeAt is earlier then the timeWith ,
	 * otherwise : false
	 */
	private static boolean isHoursAndMinutesEarlier(int atHours, int atMinutes, int withHours, int withMinutes) {
		// Equal times count as earlier, which makes both ends of the sleep window inclusive.
		if (atHours == withHours)
			return (atMinutes <= withMinutes);
		else
			return (atHours < withHours);
	}
	
	/**
	 * Sets flashing LED of the phone to indicate the status.
	 * @param vibrateAndSndChecked is reflecting the state of settings, whether flash is checked or not
	 * @param notification notification object which will be augmented
	 */
	public static void setLED(boolean vibrateAndSndChecked, Notification notification, String key) {
		int ledColor=SettingsManager.getLEDColor(key);
		// A colour of -1 from getLEDColor leaves the lights off. Otherwise the LED blinks 300 ms
		// on and 500 ms off.
		if (vibrateAndSndChecked && ledColor!=-1) {

			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = ledColor;
			notification.ledOnMS = 300; //Set led blink
			notification.ledOffMS = 500; //Set led off
		}
	}

	/**
	 * Sets notification sound to play.
	 * @param playChatSoundsOnly is reflecting the state of settings, whether sound is checked or not
	 * @param notification notification object which will be augmented
	 */
	public static void setSound(int notificationType, boolean playChatSoundsOnly, Notification notification, String key) {
		final String chatSound = SettingsManager.getStringProperty(key,"");
		final long playSndInterval = 5000; //in milliseconds
		// Play sound with the appropriate time interval
		if (playChatSoundsOnly && StringUtils.isNotEmpty(chatSound) && ((System.currentTimeMillis() - soundTime) > playSndInterval) && notificationType == 0) {
			notification.sound = Uri.parse(SettingsManager.getStringProperty(key,""));
			soundTime = System.currentTimeMillis();
		}
	}

	/**
	 * Execute vibration of the phone to indicate the status.
	 * @param allowVibrateInChat default value of the vibration setting
	 * @param notification notification object which will be augmented
	 */
	public static void setVibration(int notificationType, boolean vibrateAndSndChecked, Notification notification, String key, boolean allowVibrateInChat) {
		final long vibrateInterval = 5000; //in milliseconds
		// Vibrate with the appropriate time interval
		if (vibrateAndSndChecked && SettingsManager.getBooleanProperty(key, allowVibrateInChat) && (System.currentTimeMillis() - vibrateTime) > vibrateInterval && notificationType == 0) {
			// This uses Android's vibration pattern: wait 100 ms, then vibrate 500 ms, played
			// once.
			final long[] vibrate = { 100, 500 };
			notification.vibrate = vibrate;
			vibrateTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Shows notification in the notification area
	 * @param notification notification object that has to be shown 
	 */
	public void showCommonNotification(final Notification notification) {
		// NotificationManager calls and the id bookkeeping all go through the main handler, so
		// they run in posting order.
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				Informer.notify(4384, notification);
				// Add to the list with active notifications
				if(! displayedNotifications.containsKey(4384)) {
					displayedNotifications.put(4384, notification);
				}
			}
		});
	}
	
	/**
	 * Cancels the common notification in the notification area
	 */
	public void cancelCommonNotification() {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				// Remove from the list with active notifications
				if(displayedNotifications.containsKey(4384)) {
					Informer.cancel(4384);
					displayedNotifications.remove(4384);
				}
			}
		});
	}
	
	public void setMessageNotif(final int id, final String dialogKey, final Notification notif) {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				int notifId = id;
				if (StringUtils.isNotEmpty(dialogKey))
					notifId = notifId + dialogKey.hashCode();
				// An id that was already shown is cancelled before the new one is posted.
				if (messageNotifications.contains(notifId)) 
				{
					cancel(notifId);
				}
				Informer.notify(notifId, notif);
				// The id is added even if it is already in the vector, so it can appear more than
				// once. removeElement drops only the first copy.
				messageNotifications.add(notifId);
			}
		});
	}
	
	public void cancelMessageNotif(final int id, final String dialogKey) {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				int notifId = id;
				if (StringUtils.isNotEmpty(dialogKey))
					notifId = notifId + dialogKey.hashCode();
				if (messageNotifications.contains(notifId)) 
				{
					cancel(notifId);
				}
				messageNotifications.removeElement(notifId);
			}
		});
	}
	
	public void cancelMessageNotifDelayed(final String dlgKey, final int type) {

		// The cancel happens 2 seconds later on its own thread. It then posts to the handler, with
		// type used as the base id.
		new Thread("Cancel notification") {
			public void run() {
				try {
					Thread.sleep(2000);
					Informer.this.cancelMessageNotif(type, dlgKey);
				} catch (Exception e) {
					Logger.w("Can't cancel message notification for dlgKey: " + dlgKey, e);
				}
			}
		}.start();
	}
	
	/**
	 * Clears all the message notifications.
	 */
	public void clearMessageNotifications() {
		// Each id is cancelled separately, so a failure on one is logged and the loop continues.
		// The ids stay in messageNotifications.
		for (Iterator<Integer> iter = messageNotifications.iterator(); iter.hasNext();) {
			int id = iter.next();
			try {
				cancel(id);
			} catch (Exception e) {
				Logger.e("Clear Notification error, id: " + id, e);
			} 
		}
		
		// Also cancel the common notification
		cancelCommonNotification();
	}
	
	/**
	 * Builds toast without an icon
	 * @param text title of the toast
	 * @param gravity duration of the toast
	 * @return
	 */
	public static Toast buildToast(String text, String notifType, int gravity) {
		return buildToast(text, notifType, null, gravity, 40, false);
	}
	
	/**
	 * Should create a toast using style of iMPLUS
	 * @param sender string which is a sender of message
	 * @param message text of the message
	 * @param icon icon to attach to the toast
	 * @return
	 */
	public static Toast buildIMPLUSToastNotif(String sender, String message, Drawable icon) {
		int verticalOffset;
		Configuration config = IMplusApp.getInstance().getResources().getConfiguration();
		// Landscape uses a smaller offset, 20 instead of 40.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) // landscape
			verticalOffset = 20;
		else
			// portrait
			verticalOffset = 40;
		return buildToast(sender, message, icon, Toast.LENGTH_LONG, verticalOffset, true);
	}
	
	/**
	 * Builds toast. 
	 * @param sender string which is a sender of message
	 * @param message text of the message
	 * @param icon icon to attach to the toast
	 * @param gravity duration of the toast
	 * @return
	 */
	private static Toast buildToast(String sender, String message, Drawable icon, int gravity, int verticalOffset, boolean chatBubble) {
		View view = Utils.inflateView(de.evrizo.impluslite.R.layout.notification_toast);

		TextView toastTitle = (TextView) view.findViewById(de.evrizo.impluslite.R.id.toast_notification_title);
		TextView toastText = (TextView) view.findViewById(de.evrizo.impluslite.R.id.toast_notification_text);

		if (icon != null) {
			ImageView toastSmileIcon = (ImageView) view.findViewById(de.evrizo.impluslite.R.id.toast_notification_icon);
			LayoutParams lp = toastSmileIcon.getLayoutParams();
			// The icon is forced to the avatar size whatever the drawable's own size is.
			lp.width = AvatarManager.AVATAR_W_H;
			lp.height = AvatarManager.AVATAR_W_H;
			toastSmileIcon.setImageDrawable(icon);
		}
		if (chatBubble) {
			view.setBackgroundResource(de.evrizo.impluslite.R.drawable.incoming_chat_bubble);
		} else {
			view.setBackgroundResource(de.evrizo.impluslite.R.drawable.notification_bubble);
			// The non-chat bubble uses opaque white text.
			toastTitle.setTextColor(0xFFFFFFFF);
			toastText.setTextColor(0xFFFFFFFF);
		}
		toastTitle.setText(sender);
		toastText.setText(message);
		Toast toast = new Toast(IMplusApp.getInstance());
		toast.setView(view);
		
		// Toast duration only accepts LENGTH_SHORT (0) or LENGTH_LONG (1). Any other value falls
		// back to short. Here gravity carries the duration.
		if(gravity != 1 && gravity != 0)
			gravity = 0;

		// The toast always sits at the bottom, raised by verticalOffset pixels.
		toast.setGravity(Gravity.BOTTOM, 0, verticalOffset);
		toast.setDuration(gravity);

		return toast;
	}

	/**
	 * Displays Error Notification in case of corresponding events.
	 * @param text text which to be displayed in notification bar.
	 */
	public static void displayConnErrorNotification(String text) {
		Intent i = new Intent(IMplusApp.getInstance(), ConnErrorActivity.class);
		i.putExtra("errtext", text);
		displayConnErrorNotification(text, i, Intent.FLAG_ACTIVITY_NEW_TASK, 0, 4370);		
	}
	
	/**
	 * Display Error Notification.
	 * @param text notification text which to be displayed
	 * @param i intent which is associated with pending intent.
	 * @param intentFlags flags for PendingIntent
	 * @param notifFlags flags of the Notification
	 * @param notifType type of the Notification
	 */
	public static void displayConnErrorNotification(final String text, final Intent i,int intentFlags,
			int notifFlags, final int notifType)
			 {

		PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), i, intentFlags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
		builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_error);
		builder.setTicker(text);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(IMplusApp.APP_NAME);
		builder.setContentText(text);
		builder.setContentIntent(pi);
		final Notification notification = builder.build();
		setSystemNotificationProperties(notification);
		// The caller's flags are added after the system properties, so they add to
		// FLAG_AUTO_CANCEL rather than replace it.
		notification.flags |= notifFlags;
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				int id = notifType;
				// Generate unique notification id from the transport and the account
				if (i != null && i.getExtras() != null) {
					if (StringUtils.isNotEmpty(i.getExtras().getString("trtoconfigure")))
						id += i.getExtras().getString("trtoconfigure").hashCode();
					if (StringUtils.isNotEmpty(i.getExtras().getString("login"))) {
						String login = i.getExtras().getString("login");
						// For transport 'F' with a non-empty fbLogin extra, fbLogin replaces login
						// in the id. A later cancel must pass that same value.
						if (StringUtils.isNotEmpty(i.getExtras().getString("trtoconfigure")) && i.getExtras().getString("trtoconfigure").equals(String.valueOf('F')) && StringUtils.isNotEmpty(i.getExtras().getString("fbLogin")))
							login = i.getExtras().getString("fbLogin");
						id += login.hashCode();						
					} 
					else if(StringUtils.isNotEmpty(i.getExtras().getString("accnametoconfigure")))
						id += i.getExtras().getString("accnametoconfigure").hashCode();
				}
				
				if (errNotifications.contains(id)) 
				{
					cancel(id);
				}
				Informer.notify(id, notification);
				errNotifications.add(id);
			}
		});
	}

    public static int generateRandomRequestCode() {
        // The result is in 0..999999. Collisions are possible but unlikely.
        return rnd.nextInt(1000000); //nextInt has exclusive upper limit
    }
	
	public void cancelErrorNotif(final int id, final String transport, final String login) {
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				int notifId = id;
				if (StringUtils.isNotEmpty(transport))
					notifId = notifId + transport.hashCode();
				if (StringUtils.isNotEmpty(login))
					notifId = notifId + login.hashCode();
				if (errNotifications.contains(notifId)) 
				{
					cancel(notifId);
				}
				errNotifications.removeElement(notifId);			
			}
		});
	}

	/**
	 * Returns object of NotificationManager
	 * @return
	 */
	private static NotificationManager getNotificationManager() {
		return (NotificationManager) IMplusApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Update available Notification
	 */
	public static void displayUpdateNotification(final int flags, final String updateNote, final String updURL, final String updateVer, final boolean isUpdAvailFromPush)
	{
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				Intent i = new Intent(IMplusApp.getInstance(), UpdateInfoActivity.class);
				String tiker = IMplusApp.getInstance().getResources().getString(R.string.update_available);
				if(StringUtils.isNotEmpty(updateNote)) {
					tiker = tiker + " " + updateNote;
				}					
				i.putExtra("appUpdateText", updateNote);
				i.putExtra("appUpdateVersion", updateVer);

				if (updURL != null) {
					i.putExtra("appUpdateURL", updURL);
				}
				
				PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), i, 0);
				// Gets expanded notified string
				String contentText = String.format(IMplusApp.getInstance().getResources().getString(R.string.notif_update_title),IMplusApp.APP_NAME, updateVer);
	
				NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
				builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_update_avail);
				builder.setTicker(tiker);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentTitle(contentText);
				builder.setContentText(updateNote);
				builder.setContentIntent(pi);
				Notification notification = builder.build();
				setSystemNotificationProperties(notification);
				// This runs after setSystemNotificationProperties, so it overrides what that call
				// set. A push-triggered update clears defaults. Otherwise it vibrates unless
				// "vibrate" is off.
				if (isUpdAvailFromPush) {
					//no vibrate and sound are necessary as we have dialog showing
					notification.defaults &= 0;
					notification.vibrate = null;
					notification.sound = null;
				} 				
				else if(SettingsManager.getBooleanProperty("vibrate", true)) {
					long[] vibrate = {100,500};
					notification.vibrate = vibrate;
				}
				// Notify the user
				Logger.i("IM+ Update available notification, note: " + updateNote);
				Informer.notify(4375, notification);
				// The show time is stored every time the update notification is posted.
				SettingsManager.setLongProperty("lastUpdShowTime", System.currentTimeMillis());
			}
		});
	}

	/**
	 * Show the notification, wrapper of the same method in
	 * notification manager.
	 * @return return true if notification was successfully called, otherwise false
	 */
	public static boolean notify(int flags, Notification notification) {
		// Any Throwable is logged and turned into false, so callers never see an exception from
		// posting.
		boolean result = false;
		try {
			NotificationManager mNotificationManager = getNotificationManager();
			mNotificationManager.notify(flags, notification);
			result = true;
		} catch (Throwable e) {
			Logger.w("Informer.notify() Throwable: " + e);
		}
		return result;
	}

	/**
	 * Cancel notification, wrapper of the same method in
	 * notification manager
	 */
	public static void cancel(int flags) {
		try {
			NotificationManager mNotificationManager = getNotificationManager();
			mNotificationManager.cancel(flags);
		} catch (Throwable e) {
			Logger.w("Informer.cancel(), id: " + flags + ", err: " + e);
		}
	}
	
	/**
	 * Cancel all notifications of the current app
	 */
	public static void cancelAll() {
		try {
			NotificationManager notificationMgr = getNotificationManager();
			notificationMgr.cancelAll();
		} catch (Throwable e) {
			Logger.w("Informer.cancelAll(), err: " + e);
		}
	}

	public static void setIconInStatusBar() {
		setIconInStatusBar(false);		
	}
	
	/**
	 * Set icon of application in the "ongoing" section of the Status Bar.
	 */
	public static void setIconInStatusBar(boolean pushMode) {
	    if (SettingsManager.isShowInStatusBarEnabled()) {
	        showIconInStatusBar(pushMode);
        } else {
            hideIconFromStatusBar();
        }
	}

    public static void hideIconFromStatusBar() {
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Logger.d("Canceling 'IM+ is running' icon in Ongoing section");
                // This uses the same id 4376 as showIconInStatusBar.
                cancel(4376);
                displayedNotifications.remove(4376);
            }
        });
    }

    private static void showIconInStatusBar(boolean pushMode) {
        final Resources res = IMplusApp.getInstance().getResources();

        String statusBarMessage = pushMode
                ? res.getString(R.string.im_is_running_in_push, IMplusApp.APP_NAME)
                : res.getString(R.string.im_is_running, IMplusApp.APP_NAME);

        String detailsText = "";
        Vector connectedDescriptors = IMplusApp.getTransport().getConnectedDescriptors();
        // One account shows that descriptor in account_signedon. More than one shows the count.
        // None leaves the details empty.
        if (connectedDescriptors.size() > 0) {
            if (connectedDescriptors.size() > 1)
                detailsText = res.getString(R.string.accounts_signedon, String.valueOf(connectedDescriptors.size()));
            else
                detailsText = res.getString(R.string.account_signedon, connectedDescriptors.firstElement());
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        if (IMplusApp.isTabletUI())
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        ComponentName cn = new ComponentName(IMplusApp.getInstance().getPackageName(), SplashActivity.class.getName());
        intent.setComponent(cn);
        PendingIntent pi = PendingIntent.getActivity(IMplusApp.getInstance(), generateRandomRequestCode(), intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance().getApplicationContext(), OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance().getApplicationContext()));
        builder.setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_icon);
        builder.setTicker(statusBarMessage);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(statusBarMessage);
        builder.setContentText(detailsText);
        builder.setContentIntent(pi);
        final Notification runNotif = builder.build();
        // The flags are assigned, not ORed, so any flags set by the builder are replaced. The
        // result is an ongoing, non-clearable notification that alerts only once.
        runNotif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;

        final String finalDetailsText = detailsText;
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Logger.d("Setting new 'IM+ is running' icon in Ongoing section, detailsText: " + finalDetailsText);
                Informer.notify(4376, runNotif);
            }
        });
    }

	public Notification notifyUser(boolean playChatSoundsOnly) {
		Notification notification;
		try {
			notification = ExtendedInformer.createDefaultNotification(playChatSoundsOnly);	
		} catch (Throwable t) {
			// If ExtendedInformer throws, a bare Notification is used instead, with sound,
			// vibration and LED enabled.
			notification = new Notification();
			setNotificationProperties(0, true, notification, playChatSoundsOnly);
		}
		return notification;
	}
	
	/**
	 * @param i
	 * @param dialogsWithUnreadMsgCount
	 * @param tiker
	 * @param notification
	 * @param date
	 * @param type
	 * @param vibrateAndSndChecked
	 * @param playChatSoundsOnly 
	 */
	public void showCommonNewMessagesNotification(Intent i,
			ArrayList<DialogContent> dialogsWithUnreadMsgCount, String tiker,
			String notification, long date, int type, boolean vibrateAndSndChecked, boolean playChatSoundsOnly) {
		// The cancel is posted to the handler before the show, so it runs first and the new
		// notification is not removed by it.
		cancelCommonNotification();

		Notification notif = IMplusApp.isRunningJellyBean()
				? ExtendedInformer.createCommonNotification(i, dialogsWithUnreadMsgCount, tiker, notification, date, type, vibrateAndSndChecked, playChatSoundsOnly)
				: createCommonNotification(i, dialogsWithUnreadMsgCount, tiker, notification, date, type, vibrateAndSndChecked, playChatSoundsOnly);
		showCommonNotification(notif);
	}

	/**
	 * @param contentText
	 * @param date
	 * @param message
	 * @param type
	 * @param vibrateAndSndChecked
	 * @param playChatSoundsOnly
	 */
	public void showCommonNewMessagesNotification(String contentText, long date, String message, int type, boolean vibrateAndSndChecked, boolean playChatSoundsOnly)
	{
		// The same ordering applies: the cancel runnable is queued ahead of the show runnable.
		cancelCommonNotification();
		List<DialogContent> dialogsWithUnreadMsgCount = DialogManager.getSortedDialogsWithUnread();
		Intent i = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		int size = dialogsWithUnreadMsgCount.size();
		// With several unread dialogs, tablets open the most recent unread dialog and phones open
		// the chat list. With none, the chat list opens.
		if (size > 1) {
			if (IMplusApp.isTabletUI()) {
				// If there are more than 1 unread dialog, show the last dialog with unread messages.
				i.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
				i.putExtra("open_tab", "chat");
			} else {
				i.putExtra("open_tab", "chats_list");
			}
		} else if (size == 1) {
			DialogContent dialogContent = dialogsWithUnreadMsgCount.get(0);
			i.putExtra("DIALOG_ID", dialogContent.getDialogKey());
			i.putExtra("open_tab", "chat");
		} else {
			i.putExtra("open_tab", "chats_list");
		}
		
		Notification notif = IMplusApp.isRunningJellyBean()
				? ExtendedInformer.createCommonNotification(i, dialogsWithUnreadMsgCount, message, contentText, date, type, vibrateAndSndChecked, playChatSoundsOnly)
				: createCommonNotification(i, dialogsWithUnreadMsgCount, message, contentText, date, type, vibrateAndSndChecked, playChatSoundsOnly);
		showCommonNotification(notif);
	}	
	
	public static Toast showNormalToast(final Context context, Toast toast, String msg, int length, int align, int color, int fontSize) {
		if(!canShowToast(toast, context))
			return toast;
		toast = Toast.makeText(context, msg, length);
		toast.setGravity(align, color, fontSize);
		toast.show();
		return toast;
	}
	
	/**
	 * Check if Toast exists and if it's shown
	 * @param toast
	 * @return
	 */
	public static boolean canShowToast(Toast toast, Context context) {
		if(context == null) 
			return false;
		// A toast can be shown when none exists yet or when its view is not on screen. A null
		// context always blocks it.
		return toast == null || (toast.getView() != null && !toast.getView().isShown());
	}
}
