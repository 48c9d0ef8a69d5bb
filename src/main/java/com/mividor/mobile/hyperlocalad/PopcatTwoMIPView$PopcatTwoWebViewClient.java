package com.mividor.mobile.hyperlocalad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

/**
 * extended webview client to handle various callbacks
 */
class PopcatTwoMIPView$PopcatTwoWebViewClient extends WebViewClient {

    /**
     * The view whose WebView, stored url and dialog methods these callbacks act on.
     */
    final PopcatTwoMIPView owner;

		/**
		 * If a shouldOverrideUrlLoading method of the WebViewClient is passed
		 * to the WebView a call back to that function will prevent the WebView
		 * from following the URL itself. Instead, it is up to that callback to
		 * decide how the URL request will be handled.
		 * 
		 * @param view
		 *            The WebView that is initiating the callback.
		 * @param url
		 *            Check this url for substrings that need to be handled in
		 *            different way.
		 * @return boolean Always true.
		 */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Every url returns true, so the WebView never follows a link itself. Each one is
            // handed to another activity.
            if (url.startsWith("tel:")) {
                // All non-digits are dropped, including "+": "tel:(555) 010-2000" becomes
                // "tel:5550102000".
                url = "tel:" + url.replaceAll("[^0-9]", "");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                owner.mWebView.getContext().startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                try {
                    MailTo mt = MailTo.parse(url);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    String s;
                    // CC
                    if ((s = mt.getCc()) != null) {
                        String[] recipients = s.trim().split(",");
                        if (recipients.length > 0) {
                            intent.putExtra(android.content.Intent.EXTRA_CC,
                                    recipients);
                        }
                    }

                    // TO
                    if ((s = mt.getTo()) != null) {
                        String[] recipients = s.trim().split(",");
                        if (recipients.length > 0) {
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                    recipients);
                        }
                    }
                    // SUBJECT
                    if ((s = mt.getSubject()) != null) {
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, s);
                    }

                    // CONTENT
                    if ((s = mt.getBody()) != null) {
                        // a body holding links is taken straight from the raw url
                        if (url.contains("http")) {
                            // If "&subject=" comes before "body=", bodyEnd is smaller than
                            // bodyStart and substring throws. The catch below then opens the raw
                            // url instead.
                            int bodyStart = url.indexOf("body=");
                            if (bodyStart != -1) {
                                bodyStart += 5;
                                int bodyEnd = url.indexOf("&subject=");
                                if (bodyEnd == -1) {
                                    s = URLDecoder.decode(url
                                            .substring(bodyStart));
                                } else {
                                    s = URLDecoder.decode(url.substring(
                                            bodyStart, bodyEnd));
                                }
                            }
                        }
                        // Map mobile links to the desktop site
                        s = s.replace("m.listings.example", "www.listings.example");
                        // The body is parsed as HTML, so markup becomes styled text and plain
                        // newlines are not kept as breaks.
                        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                Html.fromHtml(s));
                    }
                    intent.setType("text/html");
                    owner.mWebView.getContext().startActivity(intent);

                } catch (Exception ex) {
                    // Any failure while building the mail intent falls back to viewing the raw
                    // mailto url.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    owner.mWebView.getContext().startActivity(intent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // BROWSABLE limits the match to activities that accept links from a browser. A
                // null component leaves the choice to intent resolution.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                owner.mWebView.getContext().startActivity(intent);
            }
            return true;
        }

        /**
         *
         * Notify the host application that a page has started loading. This
         * method is called once for each main frame load so a page with
         * iframes or framesets will call onPageStarted one time for the main
         * frame. This also means that onPageStarted will not be called when
         * the contents of an embedded frame changes, ie. clicking a link
         * whose target is an iframe.
         *
         *
         * @param url
         *            The url to be loaded.
         * @param view
         *            The view the page is about to load in.
         *
         */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Zoom stays off on the ad page itself and is enabled on any page reached from it.
			if (url.equals(owner.mOriginalUrl) || url.contains("/display/v1/mip")) {
				owner.mWebView.getSettings().setBuiltInZoomControls(false);
			} else {
				owner.mWebView.getSettings().setBuiltInZoomControls(true);
			}

			if (url.startsWith("http://maps.google.com")) {
				// Map links leave the WebView for another app, with no timeout and no progress
				// dialog.
				owner.mWebView.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				owner.mWebView.getContext().startActivity(intent);
			} else {
				// time out after 60 seconds
				owner.mWebView.postDelayed(owner, 60000L);
				owner.showProgressDialog();
			}
		}

		/**
		 * 
		 * Report an error to the host application. These errors are
		 * unrecoverable (ie. a main resource is unavailable). The errorCode
		 * parameter corresponds to one of the ERROR_* constants.
		 * 
		 * @param view
		 *            The WebView that is initiating the callback.
		 * @param errorCode
		 *            errorCode: The error code corresponding to an ERROR_*
		 *            value.
		 * @param description
		 *            description: A String describing the error.
		 * @param failingUrl
		 *            failingUrl: The url that failed to load.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load cancels the pending timeout and closes the dialog, so run() cannot
			// report the same load again later.
			owner.mWebView.removeCallbacks(owner);
			owner.dismissProgressDialog();
		}

		/**
		 * 
		 * Notify the host application that a page has finished loading. This
		 * method is called only for main frame. When onPageFinished is called,
		 * the rendering picture may not be updated yet.
		 * 
		 * @param view
		 *            The WebView that is initiating the callback.
		 * @param url
		 *            The url of the page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (url.contains("/display/v1/mip")) {
				// Clearing history on the ad page means back navigation cannot return to pages
				// loaded before it.
				owner.mWebView.clearHistory();
			}
			owner.mWebView.removeCallbacks(owner);
			owner.dismissProgressDialog();
		}
	

      PopcatTwoMIPView$PopcatTwoWebViewClient(PopcatTwoMIPView owner)
        {
            this.owner = owner;
        }
}
