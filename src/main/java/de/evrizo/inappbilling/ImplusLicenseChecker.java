/*
 * Asks the platform licensing service to check this app's package, using a nonce fixed at
 * construction. checkAccess stores the callback, then binds to the service or, when already bound,
 * runs the check at once; onServiceConnected runs it after a bind. Each check creates a
 * ResultListener, which posts a ten-second timeout on a private handler thread. A response passes
 * the signed data and signature to the callback and cancels the timeout; an expired timeout
 * unbinds the service instead. The callback gets error code 1 when binding is refused and code 0
 * on disconnection or a failed remote call.
 */
package de.evrizo.inappbilling;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import de.evrizo.im.util.Logger;

public class ImplusLicenseChecker implements ServiceConnection {

	/**
	 * Milliseconds, passed to postDelayed, so the timeout fires after ten seconds.
	 */
	private static final long TIMEOUT = 10000; // 10 secs

	private final String mPackageName;
	private final Context mContext;

	private ILicensingService mService;

	private Handler mHandler;

	private long nonce;

	public ImplusLicenseChecker(Context context, long nonce) {

		this.nonce = nonce;

		mContext = context;
		mPackageName = mContext.getPackageName();

		// Timeout runnables run on this dedicated looper thread, not the caller's thread.
		HandlerThread handlerThread = new HandlerThread("background thread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Binds to the licensing service if needed and requests a license check.
	 * The specified callback receives the server response or an error code.
	 * 
	 * @param callback receiver of the check result
	 */
	public synchronized void checkAccess(ImplusLicenseCheckerCallback callback) {

		if (callback == null) {
			throw new IllegalArgumentException("callback");
		}

		// Stored before binding because onServiceConnected, the listener and the error paths all
		// read this field later.
		this.callback = callback;

		if (mService == null) {
			Logger.i("Binding to licensing service.");

			try {
				// The intent action is kept Base64-encoded and decoded here; if decoding fails,
				// only the stack trace is printed and the callback gets no result.
				boolean bindResult = mContext.bindService(new Intent(new String(
						Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U="))), this,
						Context.BIND_AUTO_CREATE);

				// A false bind result is only logged and the callback is not called.
				if (!bindResult) {
					Logger.e("Could not bind to license service.");
				}
			} catch (SecurityException e) {
				callback.errorOcures(1);
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		} else {
			runChecks();
		}
	}

	private void runChecks() {
		try {
			Logger.i("Calling checkLicense");
			// The ResultListener constructor starts the timeout before this remote call is made.
			mService.checkLicense(nonce, mPackageName, new ResultListener());
		} catch (RemoteException e) {
			Logger.e("RemoteException in checkLicense call.", e);
			handleServiceConnectionError();
		}
	}

	private class ResultListener extends ILicenseResultListener.Stub {

		private Runnable mOnTimeout = new Runnable() {

			public void run() {
				Logger.i("Check license timed out.");
				cleanupService();
			}
		};

		public ResultListener() {
			startTimeout();
		}

		public void verifyLicense(int responseCode, String signedData, String signature) {

			// responseCode is not passed on, so the callback gets the data and signature whatever
			// the code is.
			callback.responseReceived(signedData, signature);

			clearTimeout();
		}

		private void startTimeout() {
			Logger.i("Start monitoring license timeout.");
			mHandler.postDelayed(mOnTimeout, TIMEOUT);
		}

		private void clearTimeout() {
			Logger.i("Clearing license timeout.");
			mHandler.removeCallbacks(mOnTimeout);
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = ILicensingService.Stub.asInterface(service);
		runChecks();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		Logger.w("License service unexpectedly disconnected.");

		mService = null;
		callback.errorOcures(0);
	}

	private synchronized void handleServiceConnectionError() {
		callback.errorOcures(0);
	}

	private void cleanupService() {

		// Clearing mService after unbinding makes the next checkAccess bind again instead of
		// reusing a dead binder.
		if (mService != null) {
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				// Somehow we've already been unbound. This is a non-fatal
				// error.
				Logger.e("Unable to unbind from licensing service (already unbound)");
			}

			mService = null;
		}
	}

	/**
	 * Package-private and holds the latest callback given to checkAccess; the listener and
	 * connection callbacks share it.
	 */
	ImplusLicenseCheckerCallback callback;
}
