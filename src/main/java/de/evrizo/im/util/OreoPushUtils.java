/*
 * Returns the notification channel id to post with, creating the channel with high importance on
 * first use on Android O and later. On later calls the channel is found and left unchanged. Below
 * O, no channel is created, but the same id is still returned.
 */
package de.evrizo.im.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class OreoPushUtils {

    public static String getActiveNotificationChannel(Context context) {

        String channelId = "de.evrizo";
        String channelName = "IM";
        String channelDescr = "IM push channel for notifications and messages";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // check whether channel exists
            if (notifManager != null && notifManager.getNotificationChannel(channelId) == null ) {
                // create new
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel imChannel = new NotificationChannel(channelId, channelName, importance);
                imChannel.setDescription(channelDescr);
                notifManager.createNotificationChannel(imChannel);
            }
        }

        return channelId;
    }

    private OreoPushUtils() {
    }

}
