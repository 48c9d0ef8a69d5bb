/*
 * Runs when a message notification is dismissed. If no activity is in the foreground, it cancels
 * the pending reconnect and stops the message manager's background timer. It then removes the
 * notification's id from Informer.displayedNotifications.
 */
package de.evrizo.im.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.MessageManager;

public class ClearNotificationsReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
        //On notification cancel
        
        Logger.d("ClearNotificationsReceiver->onReceive: " 
          + IMplusApp.getActiveActivity());
        
        // Any throwable from the shutdown steps is logged and swallowed, so the id removal below
        // still runs.
        try{
            if(IMplusApp.getActiveActivity() == null){
                IMplusApp.cancelTaskReconnect("ClearNotificationsReceiver->onReceive");
                
                if(MessageManager.getInstance() != null){
                    MessageManager.getInstance().stopWatchBackgroundTimer(
                      "ClearNotificationsReceiver.onReceive()");
                }
            }
        } catch (Throwable e){
            Logger.e("Error canceling reconnect delay timer at ClearNotificationsReceiver", e);
        }
        
        if(intent != null){
            
            // ExtendedInformer.getDeleteIntent stores 4384 under this key, and the default is the
            // same value, so an intent without the extra still removes that id.
            int nofiId = intent
                    .getIntExtra("NOTIFICATION_ID", 4384);

            Informer.displayedNotifications.remove(Integer.valueOf(nofiId));
            
        }

    }

}
