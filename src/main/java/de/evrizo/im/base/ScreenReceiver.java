package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

/**
 * Screen lock/unlock receiver, registered by IMplusApp for ACTION_SCREEN_ON and ACTION_SCREEN_OFF
 * while the app is not in push mode. A screen turned off takes the app to the background as
 * leaving it does (IMplusApp.onAppToBackground: push timer, master password time, OTR sessions
 * closed); a screen turned on brings it back to the foreground (IMplusApp.onAppToForeground) if
 * one of its screens is on top. Both calls ignore a repeated state, so the background watch of
 * MessageManager may report the same change again.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Logger.d("Screen off");
            IMplusApp.onAppToBackground();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Logger.d("Screen on");
            if (!Utils.isApplicationInBackground()) {
                IMplusApp.onAppToForeground();
            }
        }
    }
}
