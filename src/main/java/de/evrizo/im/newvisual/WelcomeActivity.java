/*
 * Shows the welcome screen and routes its buttons: continue into the app, open licence
 * registration, or open purchase and store pages. The checkbox writes the showwelcomescreen
 * setting directly as its inverse. The options menu offers registration only while SettingsManager
 * reports no licence.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

/**
 * Displays IMPLUS welcome screen.  If IMPlus Pro version starts, than is not registred licence and this activity starts
 * than we must show register button on this screen. 
 *
 */

public class WelcomeActivity extends IMplusActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.onActivityCreateSetTheme(this);

		// Lite version screen
		setContentView(R.layout.ver4_welcome_for_register);
		
		final CheckBox dontShowWelcomeScreenAgainBox = (CheckBox)findViewById(R.id.welcome_lite_dontShowWelcomeScreenAgain);
		dontShowWelcomeScreenAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the negation: ticking "don't show again" saves false for
				// showwelcomescreen.
				SettingsManager.setBooleanProperty("showwelcomescreen", !dontShowWelcomeScreenAgainBox.isChecked());
			}
		});
	}

	/**
	 * Uses onClick() method for all buttons on activity view
	 * depends on view's id.
	 */
	public void onClick (View v) {
		// Continue and register close this screen; the site, buy-online and store cases leave it
		// open behind the page they start.
		switch (v.getId()) {
		case R.id.welcome_lite_use:
			// Resets MainActivity's welcome-shown flag before this screen closes.
			MainActivity.setWelcomeShown(false);
			finish();
			break;
		case R.id.welcome_register_btn:
			startActivity(new Intent(this, LicenceActivity.class));
			finish();
			break;
		case R.id.welcome_lite_visit_site:
			AboutActivity.buyIMplusPro(this);
			break;
		case R.id.welcome_buy_online:
			openURL("http://vendor.example/en/products/details.php?product=im&platform=android", this);
			break;
		case R.id.welcome_try:
			// A market: URI opens the app's store listing rather than a web page.
			openURL("market://details?id=de.evrizo.impluslite", this);			
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		final boolean isLicenced = SettingsManager.isLicenced();

		// The registration item, id 0, is added only while unlicensed; onOptionsItemSelected maps
		// id 0 to LicenceActivity.
		if (!isLicenced) {
			menu.add(0, 0, 0, de.evrizo.R.string.registration).setIcon(R.drawable.registration_btn);                                 
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(this, LicenceActivity.class));
			finish();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		// Unhandled items are also reported as consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
