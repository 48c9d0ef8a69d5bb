/*
 * Builds the status-bar notifications for incoming chat messages with NotificationCompat: one for
 * a single contact, an inbox-style summary over several unread chats, and a bare default. Each
 * builder then passes through setNotificationProperties, which chooses vibration, sound and LED
 * from settings and the user's sleep schedule. Two static timestamps, shared by every
 * notification, limit sound and vibration to one each per five seconds. PendingIntents get random
 * request codes, and the summary's delete intent reports dismissal to ClearNotificationsReceiver.
 */
package de.evrizo.im.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.model.listeners.PreferencesListener;
import de.evrizo.im.newvisual.MasterPasswordActivity;
import de.evrizo.im.newvisual.Preferences;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.SettingsManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Informer for extended status bar notifications.
 */

public class ExtendedInformer {
              
    /**
     * Keys the preferences listener registered in the constructor tests with ArrayUtils.contains.
     */
    private static final String[] prefs_keys = { "showinstatusbar" };

    /**
     * One shared generator supplies every PendingIntent request code.
     */
    private static final Random rnd = new Random();
    
    /**
     * Millisecond time of the last notification given a sound; because it is static, a burst of
     * messages rings at most once per five seconds.
     */
    private static long soundTime = 0;
    
    /**
     * Millisecond time of the last notification given vibration, used for the same five-second
     * limit as soundTime.
     */
    private static long vibrateTime = 0;
    
	 
    private static ExtendedInformer informer;

    static {
	
        // Created once at class load, so the constructor's preferences listener is registered
        // before any notification is built.
        informer = new ExtendedInformer();
        
    }

    /**
     * Private, so the static initializer is the only place an instance is made.
     */
    private ExtendedInformer() {

        PreferencesListener listener = new PreferencesListener() {

            public void settingsChanged(String key) {
              
                if (ArrayUtils.contains(prefs_keys, key)) {

                    
                }
            }
        };

        Preferences.addPreferencesListener(listener);

    }

	/**
	 * Builds a notification for one contact from the intent's SENDER, NOTIFICATION, TIKER and DATE
	 * extras, with DATE defaulting to 0, and uses the contact's avatar as the large icon. Tapping
	 * it opens the same intent. Unlike the summary, it has no delete intent and is not
	 * auto-cancelled.
	 */
	public static Notification createNotificationView(Intent intent,
            ContactListElement contactElem, int nonActiveChats,
            boolean enableLED, boolean activeChat) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance(),OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance()))
            .setLargeIcon(AvatarManager.getAvatarForContact(contactElem).getBitmap())
            .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)            
            .setContentTitle(intent.getStringExtra("SENDER"))                       
            .setContentText(intent.getStringExtra("NOTIFICATION"))
            .setTicker(intent.getStringExtra("TIKER"))            
            .setWhen(intent.getLongExtra("DATE", 0));

        // Used only as the request code of the tap PendingIntent. A fresh code keeps it from
        // matching an earlier PendingIntent with an equal intent, which flag 0 would otherwise
        // return with its old extras.
        int notificationId = generateRandomRequestCode();
                
        PendingIntent pendingIntent = PendingIntent.getActivity(IMplusApp.getInstance(), notificationId, 
                intent, 0);

        // Связываем PendingIntent с уведомлением
        builder.setContentIntent(pendingIntent);
      
        setNotificationProperties(nonActiveChats, enableLED, builder, activeChat, false);
        return builder.build();       
    }


    /**
     * Builds the summary for several unread chats. The title and text use the size of
     * nonActiveChats, while nonActiveChatsCounter only gates sound and vibration. For example, two
     * chats whose senders are A and B give the text "2 <caption>: A, B".
     */
    public static Notification createCommonNotification(Intent intent, List<DialogContent> nonActiveChats, 
      String messageText, String personName, long time,
      int nonActiveChatsCounter, boolean enableLED, boolean activeChat) {
              
        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance(), 
            OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance()))
            .setSmallIcon(de.evrizo.impluslite.R.drawable.status_bar_new_msg)            
            .setContentTitle(nonActiveChats.size() + " " +  
                IMplusApp.getInstance().getResources().getString(getChatCaption(nonActiveChats.size())));
              
         // The text starts as the count and caption; names are added only when
         // MasterPasswordActivity.isNeeded() is false.
         StringBuffer contentText = new StringBuffer();    
                
         contentText.append(nonActiveChats.size());
         contentText.append(" ");
         contentText.append(IMplusApp.getInstance().getResources().getString(
           getChatCaption(nonActiveChats.size())));
                
         if (!MasterPasswordActivity.isNeeded()) {
             
             contentText.append(":");
             contentText.append(" ");
                    
             for (int i = 0; i < nonActiveChats.size(); i++) {
                 DialogContent cont = nonActiveChats.get(i);

                 // Conferences are listed by topic and other chats by the sender name of their
                 // last message.
                 if(cont.isConference()){
                     contentText.append(cont.getTopic());
                 } else {
                     contentText.append(cont.getLastMessage().getName());
                 }
                        
                 // A comma goes only between entries, so the last name has none.
                 if (i != nonActiveChats.size() - 1) {
                     contentText.append(", ");
                 }
             }
         }

         builder.setTicker(contentText.toString());
         builder.setContentText(contentText.toString());

        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intent, 0);

        builder.setContentIntent(contentIntent);
        // Dismissing the summary broadcasts to ClearNotificationsReceiver.
        builder.setDeleteIntent(getDeleteIntent());
        
        // Later updates of this notification do not alert again.
        builder.setOnlyAlertOnce(true);
        
        // Inbox lines use the same condition as the names above; when it is false no style is set
        // and only the one-line text shows.
        if(!MasterPasswordActivity.isNeeded()){
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(nonActiveChats.size() + " " +  
                IMplusApp.getInstance().getResources().getString(getChatCaption(nonActiveChats.size())));  
            try{            
                // With more than one chat, each chat gets one line with its last message, plus the
                // actions below. With exactly one chat, that chat's latest messages are shown
                // instead. An empty list throws at get(0), which the catch swallows, so the style
                // is set with no lines.
                if (nonActiveChats.size() > 1) {
                    for (int i = 0; i < nonActiveChats.size(); i++) {
                        DialogContent cont = nonActiveChats.get(i);
                        Message lastM = cont.getLastMessage();
                        inboxStyle.addLine(lastM.getName() + ": " + lastM.getText());
                    }
                    inboxStyle.setSummaryText("Last from: " + personName);
                               
                    // Mark-all-as-read is always added in this branch; open-last-chat is added
                    // only outside the tablet UI.
                    builder.addAction(de.evrizo.impluslite.R.drawable.mark_as_read_sys, 
                        IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.mark_all_as_read_action), getMarkAsReadIntent());
                    if(!IMplusApp.isTabletUI()){
                        builder.addAction(de.evrizo.impluslite.R.drawable.open_chat_sys, 
                          IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.open_last_chat_action), getOpenLastChatIntent());
                    }
                } else {
                    Vector<Message> messages = nonActiveChats.get(0).getMessages();
                    // At most the last three messages are shown. With 5 messages, start is 2 and
                    // lines come from indices 2, 3 and 4; with 2 messages, start stays 0.
                    int start = 0;
                    if(messages.size() - 3 > 0){
                        start = messages.size() - 3; 
                    }
                    
                    for(int i = start; i < messages.size(); i ++){
                        Message message = messages.get(i);
                        // Type 0 lines carry the sender's name; any other type is shown with the
                        // you_l string as author.
                        if(message.getType() == 0){
                            inboxStyle.addLine(message.getName() + 
                                    ": " + message.getText());
                        } else {
                            inboxStyle.addLine(IMplusApp.getInstance().getResources().getString(
                              de.evrizo.R.string.you_l)+ 
                                    ": " + message.getText());
                        }
                    }
                }
            } catch (Exception e){                
            }    
            builder.setStyle(inboxStyle);
        }

        // tickerOnce true makes the summary auto-cancel when tapped.
        setNotificationProperties(nonActiveChatsCounter, enableLED, builder, activeChat, true);

        return builder.build();
        
    }

    
    /**
     * Reopens the launch activity in a new, cleared task with perfom_action set to mark_as_read;
     * outside the tablet UI it also sets open_tab to chats_list.
     */
    private static PendingIntent getMarkAsReadIntent(){
        
        Intent intent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(!IMplusApp.isTabletUI()){
            intent.putExtra("open_tab", "chats_list");
        }
        intent.putExtra("perfom_action", "mark_as_read");
        
        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intent, 0);
        return contentIntent;
        
    }
    
    
    /**
     * Reopens the launch activity in a cleared task on the chat tab. DIALOG_ID is read from
     * DialogManager.getLastDialogWithUnread() when the notification is built, not when it is
     * tapped.
     */
    private static PendingIntent getOpenLastChatIntent(){
        
        Intent intent = new Intent(IMplusApp.getInstance(), IMplusApp.getLaunchActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        
        intent.putExtra("DIALOG_ID", DialogManager.getLastDialogWithUnread());
        intent.putExtra("open_tab", "chat");
        
        PendingIntent contentIntent = PendingIntent.getActivity(IMplusApp.getInstance(),
                generateRandomRequestCode(), intent, 0);
        
        return contentIntent;
    }
    
    /**
     * Uses the activechat* keys when the chat is open and the plain keys otherwise, then applies
     * vibration, sound and lights. The ledNotificationsEnabled flag, like sleep mode, switches off
     * all three, not only the lights. If the vibration setting is unset, vibration defaults to on
     * for inactive chats and off for the active one.
     */
    public static void setNotificationProperties(int nonActiveChats, boolean ledNotificationsEnabled, 
            NotificationCompat.Builder builder, boolean activeChat, boolean tickerOnce) {
        
        String vibroPropertyName = activeChat ? 
                "activechatvibrate" : "vibrate";              
        
        String alertPropertyName = activeChat ?
                "activechattone" : "tone";
        
        String ledPropertyName = activeChat ? 
                "activechatled" : "led";
          
        boolean notificationsEnabled = true;
        if(isNotificationsSlept()){
            notificationsEnabled = false;
        }
        if(!ledNotificationsEnabled){
            notificationsEnabled = false;
        }
        
        setVibration(nonActiveChats, notificationsEnabled, builder, vibroPropertyName, !activeChat);
        
        setSound(nonActiveChats, notificationsEnabled, builder, alertPropertyName);
        
        setLED(notificationsEnabled, builder, ledPropertyName);
        
        // Auto-cancel follows tickerOnce: true for the summary, false for the single-contact and
        // default notifications.
        builder.setAutoCancel(tickerOnce);
        
    }
    
    
    public static int generateRandomRequestCode(){
        // Returns a value from 0 to 999999.
        return rnd.nextInt(1000000);
    }
    
    /**
     * Broadcast sent to ClearNotificationsReceiver on dismissal, carrying id 4384 under
     * NOTIFICATION_ID.
     */
    public static PendingIntent getDeleteIntent(){
        
        Intent deleteIntent = new Intent(IMplusApp.getInstance(), ClearNotificationsReceiver.class);
        deleteIntent.putExtra("NOTIFICATION_ID", 4384);
        
        return PendingIntent.getBroadcast(IMplusApp.getInstance(), generateRandomRequestCode(), 
            deleteIntent, 0);
    }
    
    /**
     * Returns true only when sleep mode is on and either the time stored in sleeptimeout is still
     * in the future or the current hour and minute fall inside the daily window from the
     * sleepstart to the sleepend settings. Both ends of the window count as asleep because the
     * comparison is inclusive.
     */
    public static boolean isNotificationsSlept() {
        
        if (SettingsManager.getBooleanProperty(
                "notifications_sleep_mode_key", false)) {
            
            long sleepTimeout = SettingsManager.getLongProperty(
                    "sleeptimeout", 0);
            
            // A one-off sleep until an absolute time applies before the daily window is checked.
            if(sleepTimeout > System.currentTimeMillis()){
                return true;
            }
                      
            Calendar cal = Calendar.getInstance();
            
            if (cal != null) {
                
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                int currentMinute = cal.get(Calendar.MINUTE);
                
                // If start and end are both left at 0:00, start counts as not after end, so the
                // same-day branch runs and only exactly 0:00 counts as asleep.
                int sleepStartHour = SettingsManager.getIntProperty(
                        "sleepstarthours", 0);
                int sleepStartMinute = SettingsManager.getIntProperty(
                        "sleepstartminutes", 0);
                int sleepEndHour = SettingsManager.getIntProperty(
                        "sleependhours", 0);
                int sleepEndMinute = SettingsManager.getIntProperty(
                        "sleependtminutes", 0);
                
                // если период сна явно до полуночи
                if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinute,
                        sleepEndHour, sleepEndMinute)) {
                    // sleeping when the current time lies between start and end
                    if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinute,
                            currentHour, currentMinute)
                            && isHoursAndMinutesEarlier(currentHour, currentMinute,
                                    sleepEndHour, sleepEndMinute)) {
                        // Example: with a window from 13:00 to 15:00, at 14:10 both tests hold and
                        // the result is true; at 16:00 the second test fails.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // period crosses midnight: sleeping after start or before end
                    if (isHoursAndMinutesEarlier(sleepStartHour, sleepStartMinute,
                            currentHour, currentMinute)
                            || isHoursAndMinutesEarlier(currentHour, currentMinute,
                                    sleepEndHour, sleepEndMinute)) {
                        // Example: with a window from 23:00 to 7:00, the crossing branch runs; at
                        // 2:30 the second test holds, so the result is true, and at 12:00 neither
                        // holds.
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

        
    /**
     * True when hours1:minutes1 is at or before hours2:minutes2 on the same day; minutes count
     * only when the hours match, so 9:59 against 10:00 and 10:00 against 10:00 are both true.
     */
    private static boolean isHoursAndMinutesEarlier(int hours1, int minutes1,
            int hours2, int minutes2) {
        if (hours1 == hours2) {
            return minutes1 <= minutes2;
        } else {
            return hours1 < hours2;
        }
    }
    
    
    public static void setLED(boolean ledNotificationsEnabled, NotificationCompat.Builder builder,
            String ledPropertyName) {

        // -1 from getLEDColor means no LED colour is set, so no lights are added.
        int ledProperty = SettingsManager.getLEDColor(ledPropertyName);

        if (ledNotificationsEnabled && ledProperty != -1) {
            // The LED blinks 300 ms on and 500 ms off.
            builder.setLights(ledProperty, 300, 500);
        }

    }
    
    public static void setSound(int nonActiveChats, boolean notificationsEnabled,
            NotificationCompat.Builder builder, String propertyName) {
        // A sound is added only when notifications are enabled, a tone URI is stored, more than
        // 5000 ms have passed since the last sound, and nonActiveChats is 0. A message 3 s after a
        // sounded one stays silent; one 6 s after it rings.
        if (notificationsEnabled  && 
            !StringUtils.isEmpty(SettingsManager.getStringProperty(propertyName, "")) && 
            (System.currentTimeMillis() - soundTime > 5 * 1000) &&
                (nonActiveChats == 0)) {
            builder.setSound(Uri.parse(SettingsManager.getStringProperty(propertyName, "")));
            // The timestamp moves only when a sound is attached, so silenced notifications do not
            // extend the window.
            soundTime = System.currentTimeMillis();
        }

    }
    
    public static void setVibration(int nonActiveChats, boolean notificationsEnabled,
            NotificationCompat.Builder builder, String propertyName, boolean defaultVibration) {
        

        // Uses the same gating as setSound, except that an unset vibration setting falls back to
        // defaultVibration.
        if (notificationsEnabled
                && SettingsManager.getBooleanProperty(propertyName,
                        defaultVibration)
                        && (System.currentTimeMillis() - vibrateTime > 5 * 1000)
                        && nonActiveChats == 0) {
            // Waits 100 ms, then vibrates for 500 ms.
            builder.setVibrate(VIBRATE_PATTERN);
            vibrateTime = System.currentTimeMillis();
        }

    }
    
    /**
     * Russian uses three forms: 0 or 1 gives unread_chat, 2 to 4 gives unread_chats, and 5 or more
     * gives unread_chats2. Other languages switch to unread_chats above 1.
     */
    private static int getChatCaption(int numberOfChats){
        
        if(StringUtils.equalsIgnoreCase(Locale.getDefault().getLanguage(), "ru")){
            
            if(numberOfChats > 1){
                if(numberOfChats > 4){
                    return de.evrizo.R.string.unread_chats2;
                }
                
                return de.evrizo.R.string.unread_chats;
            }
            
            return de.evrizo.R.string.unread_chat; 
            
        } else {
            
            if(numberOfChats > 1){
                return de.evrizo.R.string.unread_chats;
            }
            
            return de.evrizo.R.string.unread_chat;
            
        }
        
    }
    
    /**
     * Builds a notification with no content, only the effects from setNotificationProperties. With
     * counter 0 and the enabled flag true, sound and vibration depend only on settings, sleep mode
     * and the five-second limit.
     */
    public static Notification createDefaultNotification(boolean activeList){
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(IMplusApp.getInstance(), 
            OreoPushUtils.getActiveNotificationChannel(IMplusApp.getInstance()));
        setNotificationProperties(0, true, builder, activeList, false);

        return builder.build();
    }
    
    /**
     * Read only inside setVibration, after class initialization has finished, so declaring it
     * after the static block is harmless.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{
        100, 500
    };

}
