/*
 * STAND-IN for com.google.android.gcm.GCMRegistrar, the static entry of Google's old GCM client
 * helper (gcm.jar), which no registry serves. It holds only the calls the app makes (the GCM
 * intent services in de.evrizo.common and com.google.android.gcm.GCMBaseJobIntentService).
 *
 * It stands in for the push service as well: a registration is answered at once with a
 * com.google.android.c2dm.intent.REGISTRATION broadcast to this app whose registration id is
 * derived from the app's package and the sender ids, and an unregistration with the same
 * broadcast carrying "unregistered". GCMBroadcastReceiver hands both to the app's
 * GCMBaseIntentService, as it does with com.google.android.c2dm.intent.RECEIVE pushes.
 * The registration id and the backoff are kept in the preferences file "com.google.android.gcm".
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String INTENT_FROM_GCM_LIBRARY_RETRY = "com.google.android.gcm.intent.RETRY";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String BACKOFF_MS = "backoff_ms";
    private static final int DEFAULT_BACKOFF_MS = 3000;

    private static GCMBroadcastReceiver sRetryReceiver;

    private GCMRegistrar() {
    }

    /**
     * The stand-in push service is always there, so every device is supported.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when no receiver of this app takes the push broadcast
     * com.google.android.c2dm.intent.RECEIVE, since pushes could not reach the app then.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_MESSAGE);
        intent.setPackage(context.getPackageName());
        List<?> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver for action " + INTENT_FROM_GCM_MESSAGE
                    + " in package " + context.getPackageName());
        }
    }

    public static void register(Context context, String... senderIds) {
        resetBackoff(context);
        internalRegister(context, senderIds);
    }

    /**
     * Answers the registration: a REGISTRATION broadcast to this app with an id made from the
     * package name and the sender ids (the same pair always gets the same id).
     */
    static void internalRegister(Context context, String... senderIds) {
        String flatSenderIds = getFlatSenderIds(senderIds);
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, makeRegistrationId(context.getPackageName(), flatSenderIds));
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        resetBackoff(context);
        internalUnregister(context);
    }

    static void internalUnregister(Context context) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    static String getFlatSenderIds(String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder builder = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            builder.append(',').append(senderIds[i]);
        }
        return builder.toString();
    }

    /**
     * The stand-in's answers are broadcast at once, so no request is left pending to cancel.
     */
    static synchronized void cancelAppPendingIntent() {
    }

    /**
     * Registers, once per process, a receiver for the library's retry broadcast
     * (com.google.android.gcm.intent.RETRY), so a scheduled retry reaches the intent service.
     */
    static synchronized void setRetryBroadcastReceiver(Context context) {
        if (sRetryReceiver == null) {
            sRetryReceiver = new GCMBroadcastReceiver();
            IntentFilter filter = new IntentFilter(INTENT_FROM_GCM_LIBRARY_RETRY);
            if (Build.VERSION.SDK_INT >= 33) {
                // Only this app sends the retry broadcast.
                context.getApplicationContext().registerReceiver(sRetryReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(sRetryReceiver, filter);
            }
        }
    }

    /**
     * @return the stored registration id, or "" when not registered
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * @return the registration id that was stored before
     */
    static String clearRegistrationId(Context context) {
        return setRegistrationId(context, "");
    }

    /**
     * @return the registration id that was stored before
     */
    static String setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getPreferences(context);
        String oldRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
        prefs.edit().putString(PROPERTY_REG_ID, regId).commit();
        return oldRegistrationId;
    }

    static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    static int getBackoff(Context context) {
        return getPreferences(context).getInt(BACKOFF_MS, DEFAULT_BACKOFF_MS);
    }

    static void setBackoff(Context context, int backoff) {
        getPreferences(context).edit().putInt(BACKOFF_MS, backoff).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String makeRegistrationId(String packageName, String flatSenderIds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((packageName + "\n" + flatSenderIds).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
