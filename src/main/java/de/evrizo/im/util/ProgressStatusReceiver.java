/*
 * Shows each broadcast "message" extra as a short toast, replacing any toast this receiver showed
 * before.
 */
package de.evrizo.im.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;

/**
 * Receiver that displays progress status messages as a toast.
 */
public class ProgressStatusReceiver extends BroadcastReceiver {

    Toast progressStatusToast = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cancelling the previous toast makes a new status replace the old one instead of queueing
        // behind it.
        if (progressStatusToast != null) {
            progressStatusToast.cancel();
        }
        // The intent must carry extras; a missing bundle fails on the next line.
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        progressStatusToast = Informer.buildToast(IMplusApp.APP_NAME, message, Toast.LENGTH_SHORT);
        progressStatusToast.show();
    }
}
