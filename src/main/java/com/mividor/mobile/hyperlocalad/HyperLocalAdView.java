/*
 * Banner that fetches ad HTML and flips between two WebViews to show it. prefetchAd schedules a
 * Timer task that posts back to the calling thread and starts a PerformBackgroundTask, which loads
 * the result into the hidden WebView. HLWebViewClient then sends mHandler a code, and
 * switchCurrentView adds the ready view, flips to it and later removes and resets the other.
 * mProcessing keeps only one fetch in flight.
 */
package com.mividor.mobile.hyperlocalad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.mividor.mobile.hyperlocalad.util.BannerURL;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public final class HyperLocalAdView extends RelativeLayout implements HyperLocalAdManager {
	WebView webview;
	WebView webview2;
    Timer mTimer = null;
    /**
     * True from prefetchAd until the fetch task finishes or is skipped; while it is set,
     * prefetchAd returns at once.
     */
    boolean mProcessing = false;
   	/**
   	 * Lets the first timer run fetch even if the window lacks focus; later auto-refresh runs skip
   	 * while it is unfocused.
   	 */
   	boolean mFetchAdManual = false;
    boolean mNotifyDelegateForAdFetches = true;
    boolean mAutoRefreshMode = false;

    private ProgressBar progress;
    private ViewSwitcher switcher;

    BannerURL mBannerUrl;
	HyperLocalAdDelegate mHyperLocalAdDelegate;
    /**
     * Created with the no-argument constructor, so it runs on the thread that built the view; all
     * switch and delegate callbacks pass through it.
     */
    Handler mHandler = new Handler() {
    	public void handleMessage(Message message){
    		switchCurrentView(message.what);
    	}
    };

    public HyperLocalAdView(Context ctx) { super(ctx); }
    public HyperLocalAdView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }
    public HyperLocalAdView(Context ctx, AttributeSet attrs, int default_style) { super (ctx, attrs, default_style); }
    public HyperLocalAdView(Context ctx, HyperLocalAdDelegate delegate) { super(ctx); init(ctx, delegate); }
	private void init(Context ctx, HyperLocalAdDelegate delegate) {
		mHyperLocalAdDelegate = delegate;
		webview = new WebView(ctx);
		initWebView(ctx, webview);

		webview2 = new WebView(ctx);
		initWebView(ctx, webview2);

		progress = new ProgressBar(ctx);
		progress.setIndeterminate(true);

		mBannerUrl = new BannerURL(mHyperLocalAdDelegate, ctx, webview.getSettings().getUserAgentString());

        // Set up the ViewSwitcher with Flip animations
        switcher = new ViewSwitcher(ctx);
        Animation animOut = AnimationFactory.verticalFlipOut();
        // The in-flip starts at 390 ms, just before the 400 ms out-flip ends; switchCurrentView
        // waits the same 400 ms before removing the old view.
        animOut.setDuration(400);
        switcher.setOutAnimation(animOut);
        Animation animIn = AnimationFactory.verticalFlipIn();
        animIn.setStartOffset(390);
        animIn.setDuration(400);
        switcher.setInAnimation(animIn);
        addView(switcher);
	}

	private void initWebView(Context ctx, WebView webview) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		webview.setWebViewClient(new HLWebViewClient(this));
	}

    // HyperLocalAdManager interfaces
	public void getAd() {
        prefetchAd();
	}

	public void startAdAutoRefresh() {
		mAutoRefreshMode = true;
		// Delegate success and failure callbacks are suppressed while auto-refreshing, and
		// stopAdAutoRefresh restores them.
		mNotifyDelegateForAdFetches = false;
        prefetchAd();
	}

	public void stopAdAutoRefresh() {
		mAutoRefreshMode = false;
		mNotifyDelegateForAdFetches = true;
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	public boolean isInAutoRefreshMode() {
		return mAutoRefreshMode;
	}

	public void setDelegate(HyperLocalAdDelegate delegate) {
		// Rebuilds both WebViews, the BannerURL and the switcher for the new delegate, removing
		// the old switcher first so two are never attached.
		if (switcher != null) {
			removeView(switcher);
		}
		init(this.getContext(), delegate);
	}
    // End: HyperLocalAdManager interfaces

    public HyperLocalAdManager getManager() {
		return this;
	}

	public void prefetchAd() {
		//last fetch is still active
		if(mProcessing){
			return;
		}

		mProcessing = true;
		mFetchAdManual = true;
        // Bound to the calling thread's Looper, so the task below is started from that thread
        // rather than from the Timer thread.
        final Handler handler = new Handler();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask tt = new TimerTask() {
            public void run() {
            	Activity a = (Activity)webview.getContext();

            	if (!mFetchAdManual && !a.hasWindowFocus()) {
					mProcessing = false; //just skip updating the ad if the app is in the background
            		return;
            	}
            	mFetchAdManual = false;

            	handler.post(new Runnable() {
                	public void run() {
                		try {
                    		final PerformBackgroundTask task = new PerformBackgroundTask(HyperLocalAdView.this);
							String theUrl = mBannerUrl.getURL();
                    		// A null or empty URL aborts without a request and without notifying
                    		// the delegate; exceptions such as a malformed URL are swallowed.
                    		if (theUrl != null && theUrl.length() > 0) {
	                    		task.execute(new URL(theUrl));
							}
							else {
								//error generating url
								mProcessing = false;
							}
                        }
                        catch (Exception e){
                        }
                    }
                });
            }
        };

		if (mAutoRefreshMode) {
			// Runs immediately and then every 50,000 ms (50 s).
			mTimer.schedule(tt, 0, 50000); //schedule for less than 1 min.
		}
        else {
        	mTimer.schedule(tt, 0);
		}
	}

	final void populateAlternateView(String html){
		//The view currently being worked on is always the one currently not in foreground
		if(switcher.getChildCount() > 0 && switcher.getCurrentView() == webview) {
			webview2.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		else {
			webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

	/**
	 * For the first ad, code 0 adds webview and shows it, and code 2 then removes webview2 (not
	 * yet a child) and resets it; the next ad takes the 1 then 3 path. Exceptions, such as adding
	 * a view that already has a parent, are swallowed.
	 */
	final void switchCurrentView(int commandCode){
		//commandCode mapping:
		//0 = Main view has finished loading
		//1 = Alternate view has finished loading
		//2 = Detach alternate view
		//3 = Detach main view
		try{
			if(commandCode == 0){
				switcher.addView(webview);
				switcher.showNext();
				// The 400 ms delay matches the out-flip duration, so the old view is detached only
				// once it has flipped away.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(2), 400);
			}
			else if(commandCode == 1){
				switcher.addView(webview2);
				switcher.showNext();
				mHandler.sendMessageDelayed(mHandler.obtainMessage(3), 400);
			}
			else if(commandCode == 2){
				switcher.removeView(webview2);
				resetView(webview2);
			}
			else if(commandCode == 3){
				switcher.removeView(webview);
				resetView(webview);
			}
		}catch(Exception e){
		}

	}

	private void resetView(WebView view){
		view.clearHistory();
		// Color 0 is fully transparent, and clearing history and content leaves the view blank for
		// its next load.
		view.setBackgroundColor(0);
		view.clearView();
	}

	final void notifyAdSuccess(){
		// The callback is posted through mHandler, so the delegate runs on the view's thread after
		// the current callback returns; a null delegate is skipped.
		if (mNotifyDelegateForAdFetches) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mHyperLocalAdDelegate != null) {
						mHyperLocalAdDelegate.getAdSucceeded();
					}
				}
			});
		}
	}

	final void notifyAdFailure(){
		if (mNotifyDelegateForAdFetches) {
			mHandler.post(new Runnable() {
				public void run() {
					if (mHyperLocalAdDelegate != null) {
						mHyperLocalAdDelegate.getAdFailed();
					}
				}
			});
		}
	}
}
