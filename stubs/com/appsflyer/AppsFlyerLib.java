/*
 * STAND-IN for com.appsflyer.AppsFlyerLib of the AppsFlyer SDK (its old static API), which no
 * registry serves. Plain stand-in: the tracking event is sent nowhere.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    public static void sendTrackingWithEvent(Context context, String appsFlyerKey, String eventName,
            String eventValue) {
    }
}
