package de.evrizo.im.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

/**
 * The launcher entry. Launcher icon, notifications and push messages all start here; the intent
 * is passed on, with its action and extras (open_tab, DIALOG_ID, pushIntent, ...), to the home
 * screen of the current UI style, and this activity closes.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("+ " + getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());

		Intent launchIntent = new Intent(this, IMplusApp.getLaunchActivity());
		Intent intent = getIntent();
		if (intent != null) {
			launchIntent.setAction(intent.getAction());
			if (intent.getExtras() != null) {
				launchIntent.putExtras(intent.getExtras());
			}
		}
		// A running home screen gets the intent in onNewIntent instead of a second instance.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(launchIntent);
		finish();
	}
}
