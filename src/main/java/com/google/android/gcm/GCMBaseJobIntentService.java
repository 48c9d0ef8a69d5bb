package com.google.android.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import de.evrizo.im.util.Logger;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Skeleton for 3rd-party servers to perform registration, unregistration and
 * message delivery.
 *
 */
public abstract class GCMBaseJobIntentService extends JobIntentService {

    /**
     * JobIntentService needs one fixed job id per service class; every enqueueWork call for this
     * service must pass this value.
     */
    public static final int JOB_ID = 1;

    @Deprecated
    public static final String TAG = "GCMBaseIntentService";

    private static final String WAKELOCK_KEY = "GCM_LIB";

    /**
     * All access to sWakeLock is synchronized on this class object, so any other code that locks
     * on the same class shares the monitor.
     */
    private static final Object LOCK = GCMBaseIntentService.class;
    private static final Random sRandom = new Random();
    /**
     * 3,600,000 ms. Doubling of the stored backoff stops once the old value reaches this.
     */
    private static final int MAX_BACKOFF_MS =
            (int) TimeUnit.SECONDS.toMillis(3600); // 1 hour
    private static int sCounter = 0;
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Sender ids.
     */
    private final String[] mSenderIds;

    /**
     * Constructor that does not set a sender id, useful when the sender id
     * is context-specific.
     * <p>
     * When using this constructor, the child class <strong>must</strong>
     * override the method {@link #getSenderIds(android.content.Context)}}, otherwise methods such as
     * {@link #onHandleWork(Intent)} will throw an
     * {@link java.lang.IllegalStateException} on runtime.
     */
    protected GCMBaseJobIntentService() {
        // Builds a name like "GCMIntentService-DynamicSenderIds-1". The counter grows with each
        // instance, and the name is only logged.
        this(getName("DynamicSenderIds"), null);
    }

    /**
     * Constructor used when the sender id(s) is fixed.
     */
    protected GCMBaseJobIntentService(String... senderIds) {
        this(getName(senderIds), senderIds);
    }

    private GCMBaseJobIntentService(String name, String[] senderIds) {
        mSenderIds = senderIds;
        Logger.i("GCM Intent service name: " + name);
    }

    private static String getName(String senderId) {
        String name = "GCMIntentService-" + senderId + "-" + (++sCounter);
        return name;
    }

    private static String getName(String[] senderIds) {
        String flatSenderIds = GCMRegistrar.getFlatSenderIds(senderIds);
        return getName(flatSenderIds);
    }

    /**
     * Gets the sender ids.
     * <p>
     * By default, it returns the sender ids passed in the constructor, but
     * it could be overridden to provide a dynamic sender id.
     * @throws IllegalStateException if sender id was not set on constructor.
     */
    protected String[] getSenderIds(Context context) {
        // Null only when the no-argument constructor was used and this method was not overridden.
        if (mSenderIds == null) {
            throw new IllegalStateException("sender id not set on constructor");
        }
        return mSenderIds;
    }

    /**
     * Called when the GCM server tells pending messages have been deleted.
     *
     * @param context application's context.
     * @param total number of messages which were deleted.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Called when a cloud message has been received.
     *
     * @param context application's context.
     * @param intent intent containing the message payload as extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called on registration error. This is called in the worker thread.
     *
     * @param context application's context.
     * @param errorId error id returned by the GCM service.
     */
    protected abstract void onError(Context context, String errorId);

    /**
     * Called after a registration intent is received.
     *
     * @param context application's context.
     * @param registrationId registration id.
     */
    protected abstract void onRegistered(Context context,
            String registrationId);

    /**
     * Called after the device has been unregistered.
     *
     * @param context application's context.
     * @param registrationId registration id.
     */
    protected abstract void onUnregistered(Context context,
            String registrationId);

    /**
     * Called when registration failed because the service was not available.
     * Return {@code false} to prevent the registration from being retried later.
     * <p>
     * The default is to return {@code true}.
     * This method is called on the worker thread.
     * @param context application's context.
     * @param errorId error id returned by the server.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }


    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Context context = getApplicationContext();
            // A null intent yields an empty action that matches no branch, so only the wake lock
            // release below runs.
            String action = intent != null ? intent.getAction() : "";
            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                // The retry receiver is registered before the result is handled, so a retry alarm
                // scheduled below can be delivered.
                GCMRegistrar.setRetryBroadcastReceiver(context);
                handleRegistration(context, intent);
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                String messageType = intent.getStringExtra("message_type");
                // A RECEIVE without message_type is an ordinary payload. Typed messages are never
                // passed to onMessage.
                if (messageType == null) {
                    onMessage(context, intent);
                } else if (messageType.equals("deleted_messages")) {
                    String sTotal = intent.getStringExtra("total_deleted");
                    if (sTotal != null) {
                        try {
                            // A non-numeric count is logged and dropped, so onDeletedMessages is
                            // not called.
                            int total = Integer.parseInt(sTotal);
                            Logger.i("GCM Received notification for " + total + " deleted messages");
                            onDeletedMessages(context, total);
                        } catch (NumberFormatException e) {
                            Logger.i("GCM returned invalid number of deleted messages " + sTotal);
                        }
                    }
                } else {
                    Logger.i("GCM Received unknown special message: " + messageType);
                }
            } else if (action.equals("com.google.android.gcm.intent.RETRY")) {
                String pkgName = intent.getPackage();
                // Retry intents are built with this app's package, so an intent without it is
                // ignored. The return still passes through the finally block.
                if (pkgName == null || !pkgName.equals(getApplicationContext().getPackageName())) {
                    Logger.i("GCM Ignoring retry intent from another package " + pkgName);
                    return;
                }
                // The retry repeats whichever operation the saved state implies: unregister if
                // registered, otherwise register again.
                if (GCMRegistrar.isRegistered(context)) {
                    GCMRegistrar.internalUnregister(context);
                } else {
                    GCMRegistrar.internalRegister(context, getSenderIds(context));
                }
            }
        } finally {
            // release the wake lock
            synchronized (LOCK) {
                if (sWakeLock != null) {
                    Logger.i("GCM Releasing wakelock");
                    // release() throws if the lock is no longer held. That is swallowed so it
                    // cannot replace an exception thrown by the handler.
                    try {
                        sWakeLock.release();
                    } catch (Throwable th) {
                        // ignoring exception
                    }
                } else {
                    Logger.i("Wakelock reference is null");
                }
            }
        }
    }


    private void handleRegistration(final Context context, Intent intent) {
        // Any pending retry or request is cancelled first, because a response has now arrived.
        GCMRegistrar.cancelAppPendingIntent();
        String registrationId =
                intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        Logger.i("GCM handleRegistration: registrationId = "
                + registrationId + ", error = " + error + ", unregistered = "
                + unregistered);
        // A registration id wins over the other extras. Only when neither id nor unregistered is
        // present is the error handled.
        if (registrationId != null) {
            GCMRegistrar.resetBackoff(context);
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
            return;
        }
        if (unregistered != null) {
            GCMRegistrar.resetBackoff(context);
            registrationId = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, registrationId);
            return;
        }
        Logger.i("GCM Registration error: " + error);
        // we are not registered, can try again
        if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            // Device is offline. So setting alarm to try again
            boolean willRetry = onRecoverableError(context, error);
            if (willRetry) {
                // delay between half and one and a half times the current backoff
                int oldBackoff = GCMRegistrar.getBackoff(context);
                // nextInt requires a positive bound, so the stored backoff must be at least 1.
                // Example: old 3000 gives 1500 + [0, 3000), a delay of 1500 to 4499 ms.
                int randomFactor = (oldBackoff/2) + sRandom.nextInt(oldBackoff);
                int newBackoff = randomFactor;

                Logger.i("GCM Scheduling registration retry, backoff = "
                        + newBackoff + " " + oldBackoff);
                // The package is set so the package check in onHandleWork accepts this intent.
                Intent retryIntent = new Intent("com.google.android.gcm.intent.RETRY");
                retryIntent.setPackage(context.getPackageName());
                // With request code 0 and no flags, an equal retry intent yields the same
                // PendingIntent, so setting the alarm again replaces the earlier one.
                PendingIntent retryPendingIntent = PendingIntent
                        .getBroadcast(context,
                                0 /* requestCode */,
                                retryIntent,
                                0 /* flags */);

                AlarmManager am = (AlarmManager) context.getSystemService(
                        Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device. If it is asleep, the retry fires on
                // the next wake-up.
                am.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + newBackoff, retryPendingIntent);


                // Next retry waits twice the previous backoff, while below the maximum
                if (oldBackoff < MAX_BACKOFF_MS) {
                    // Example: 3000 becomes 6000 for the next failure. resetBackoff on success
                    // restores the start value.
                    GCMRegistrar.setBackoff(context, oldBackoff * 2);
                }
            } else {
                Logger.i("GCM Not retrying failed operation");
            }
        } else {
            // Unrecoverable error, notify app
            onError(context, error);
        }
    }

}
