/*
 * STAND-IN for com.google.android.gcm.GCMBaseIntentService of Google's old GCM client helper
 * (gcm.jar), which no registry serves. It holds what the app's GCMIntentService uses: the
 * constructor with the sender ids and the callbacks onRegistered, onUnregistered, onError and
 * onMessage. GCMBroadcastReceiver starts it with the push service's intents:
 * com.google.android.c2dm.intent.REGISTRATION (registration_id, unregistered or error) and
 * com.google.android.c2dm.intent.RECEIVE (the push, its data in the extras).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + GCMRegistrar.getFlatSenderIds(senderIds));
        mSenderIds = senderIds;
    }

    protected String[] getSenderIds(Context context) {
        return mSenderIds;
    }

    /**
     * Called when a push (com.google.android.c2dm.intent.RECEIVE) arrives; its data are the
     * intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called when the push service answers a registration with an error.
     */
    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            GCMRegistrar.setRetryBroadcastReceiver(context);
            handleRegistration(context, intent);
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            // Typed messages (message_type, e.g. "deleted_messages") carry no payload.
            if (intent.getStringExtra("message_type") == null) {
                onMessage(context, intent);
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_LIBRARY_RETRY.equals(action)) {
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.internalUnregister(context);
            } else {
                GCMRegistrar.internalRegister(context, getSenderIds(context));
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        if (registrationId != null) {
            GCMRegistrar.resetBackoff(context);
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            GCMRegistrar.resetBackoff(context);
            onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
        } else {
            onError(context, error);
        }
    }

    /**
     * Starts the service named className with the receiver's intent.
     */
    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }
}
