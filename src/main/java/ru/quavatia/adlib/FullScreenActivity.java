/*
 * Shows an interstitial's AdView full screen. A new instance publishes itself in fsa under o,
 * notifies, and waits until another thread stores an InterstitialAd in fsa.iad. After a
 * configuration change, the ad is recovered from onRetainNonConfigurationInstance instead. The
 * back key sends "AdClose" to the callback, and each pause calls the page's onAdClosed.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class FullScreenActivity extends Activity {
	private static final String ADCLOSED_CHANGE = "onAdClosed";
	protected static FullScreenActivity fsa = null;
	protected static Object o = new Object();
	protected InterstitialAd iad = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// A recreated activity with no retained ad has nothing to show, so it closes at once.
		if (iad == null && savedInstance != null) {
			iad = (InterstitialAd) getLastNonConfigurationInstance();
			if (iad == null) {
				finish();
				return;
			}
		}
		if (iad == null)
			synchronized (o) {
				fsa = this;
				o.notify();
				// Waits only when no ad was supplied yet; fsa is cleared afterwards so the next
				// instance starts fresh.
				if (fsa.iad == null)
					try {
						o.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				iad = fsa.iad;
				fsa = null;
			}
		// make the screen fullscreen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// set needed rotation
		this.setRequestedOrientation(this.iad.orientation);

		// find if we ad's view is already attached to another layout
		ViewGroup adViewParent = (ViewGroup) this.iad.ad
				.getParent();

		// A view can have only one parent, so it is detached first; otherwise addContentView would
		// throw.
		if (adViewParent != null)
			adViewParent.removeView(this.iad.ad);

		addContentView(this.iad.ad,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT));
		getWindow().setWindowAnimations(0);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.iad.cb != null)
				this.iad.cb.callback(
						"AdClose", "");
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return iad;
	}

	@Override
	protected void onDestroy() {
		// destroy call
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, not only when the ad is closed with the back key.
		iad.ad.api(ADCLOSED_CHANGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
