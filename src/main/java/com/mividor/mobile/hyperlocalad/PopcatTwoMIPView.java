package com.mividor.mobile.hyperlocalad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Hosts a full-size WebView for the ad page. It is its own progress-dialog key listener and its
 * own load timeout: the Runnable is posted when a page starts and removed when that page finishes
 * or fails.
 */
class PopcatTwoMIPView extends RelativeLayout implements
        DialogInterface.OnKeyListener, Runnable {

    private static final int WEBVIEW_TIMEOUT = 60; // in seconds
    private static final String POPCAT_URL = "/display/v1/mip";
    WebView mWebView;
    private WebViewClient mWebViewClient;
    private ProgressDialog mProgressDialog;
    String mOriginalUrl;

    public PopcatTwoMIPView(Context context) {
        super(context);
        init();
    }

    public PopcatTwoMIPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopcatTwoMIPView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Removes every pending timeout post, so run() cannot fire and show dialogs after the view is
     * dropped.
     */
    public void cleanup() {
        mWebView.removeCallbacks(this);
    }

    private void init() {
        // All three constructors call this, so every instance gets the same WebView setup. Zoom
        // starts off and is switched per page in onPageStarted.
        mWebViewClient = new PopcatTwoMIPView$PopcatTwoWebViewClient(this);
        mWebView = new WebView(getContext());
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setHorizontalScrollbarOverlay(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setVerticalScrollbarOverlay(false);
        mWebView.setWebViewClient(mWebViewClient);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        this.addView(mWebView, params);
    }

    /**
     * Dismiss the progress dialog, if one is showing.
     */
	final void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	final void showProgressDialog() {
		// Any previous dialog is dismissed first, so only one is ever tracked. Otherwise the old
		// one would lose its reference and never be dismissed.
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("Loading");
		mProgressDialog.setOnKeyListener(this);
		mProgressDialog.show();
	}
    public void loadWebView(String url) {
        // The url must already carry a query string, because this parameter is appended with "&".
        // The stored copy must match the loaded url exactly, since onPageStarted compares against
        // it.
        mOriginalUrl = url + "&androidSDK=true";
        mWebView.loadUrl(url + "&androidSDK=true");

    }

    /**
     * Implement the Runnable.run() method. This back function is used to handle
     * the case when WebView times out and fails to load the new page. Need to
     * reset WebView and the dialog.
     */
	@Override
	public void run() {
		// Progress is read before stopLoading. A value of 100 means the page had finished, so no
		// error is shown.
		int progress = mWebView.getProgress();
		mWebView.stopLoading();
		// removeCallbacks drops every queued post of this Runnable, including ones queued by
		// earlier page starts.
		mWebView.removeCallbacks(this);
		if (progress != 100) {
			// tell the user the page did not load in time
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle("Error");
			b.setMessage("Page failed to load.");
			b.setPositiveButton("OK", null);
			b.show();
		}
		dismissProgressDialog();
	}

	/**
	 * Implements DialogInterface.OnKeyListener.onKey(). Dismisses the progress
	 * dialog when the back key is pressed.
	 * 
	 * @param keyCode
	 *            KEYCODE_BACK is used in checking for implementing cancel
	 *            feature.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the back key is consumed. It closes the dialog, but loading and the pending timeout
		// continue.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissProgressDialog();
			result = true;
		}
		return result;
	}
}
