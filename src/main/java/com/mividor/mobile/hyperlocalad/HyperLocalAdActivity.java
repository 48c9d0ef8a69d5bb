/*
 * Full-screen activity opened when a banner link is tapped. It reads the link from the URL_STRING
 * extra and hands it to a PopcatTwoMIPView, which it cleans up and releases in onDestroy before
 * the superclass runs.
 */
package com.mividor.mobile.hyperlocalad;

import android.app.Activity;
import android.os.Bundle;

public final class HyperLocalAdActivity extends Activity {

	static final String URL_STRING = "url_string";
	private PopcatTwoMIPView mPopcatTwo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPopcatTwo = new PopcatTwoMIPView(this);
		setContentView(mPopcatTwo);
		String link = getIntent().getStringExtra(URL_STRING);
		mPopcatTwo.loadWebView(link);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mPopcatTwo != null) {
			mPopcatTwo.cleanup();
			mPopcatTwo = null;
		}
		super.onDestroy();
	}

}
