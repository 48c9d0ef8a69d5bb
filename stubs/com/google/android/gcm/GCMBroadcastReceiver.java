/*
 * STAND-IN for com.google.android.gcm.GCMBroadcastReceiver of Google's old GCM client helper
 * (gcm.jar), which no registry serves. Declared in the manifest for the actions
 * com.google.android.c2dm.intent.RECEIVE and com.google.android.c2dm.intent.REGISTRATION, it
 * hands each push or registration intent to the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        GCMBaseIntentService.runIntentInService(context, intent, className);
    }

    /**
     * The library names the service {@code <package>.GCMIntentService}. As the app's service
     * lives in another package, the service that the manifest declares and that extends
     * GCMBaseIntentService is taken first; the library's name is the fallback.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    try {
                        if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                            return service.name;
                        }
                    } catch (ClassNotFoundException ignored) {
                        // not one of the app's classes
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // falls back to the library's name
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
