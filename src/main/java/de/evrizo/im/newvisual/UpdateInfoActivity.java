/*
 * Shows the update notice passed in through intent extras: it appends the update text and version
 * to the layout's labels and wires three buttons. The download button opens the update URL in
 * whatever app can view it, and the ignore button saves the offered version under the
 * ignoreupdatetoversion setting and closes. The buy button opens the online purchase page. Without
 * extras the activity closes at once.
 */
package de.evrizo.im.newvisual;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

/**
 * Activity to display information about new available version for update
 */
public class UpdateInfoActivity extends IMplusActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateinfo);
		// No intent or no extras leaves nothing to show, so the screen finishes before any view
		// lookup.
		final Bundle bundle = (getIntent() != null ) ? getIntent().getExtras() : null;

		if (bundle == null) {
			finish();
			return;
		}

		final String appUpdateText = bundle.getString("appUpdateText");
		final String updVersion = bundle.getString("appUpdateVersion");
		Logger.d("Update Info: " + appUpdateText);
		final String updUrlStr = bundle.getString("appUpdateURL");

		final TextView infoView = ((TextView) findViewById(R.id.update_info));
		// Appends to the label's layout text rather than replacing it; a missing appUpdateText
		// extra is appended as the word null by string concatenation.
		infoView.setText(infoView.getText() + " " + appUpdateText);

		final TextView versionInfo = ((TextView) findViewById(R.id.version_info));
		versionInfo.setText(" " + updVersion);

		Button b = (Button) findViewById(R.id.update_btn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An empty or null URL makes the click do nothing; an
					// ActivityNotFoundException, thrown when no app can view the URL, is turned
					// into the market alert.
					if (StringUtils.isNotEmpty(updUrlStr)) openUpdateLink(updUrlStr);
				} catch (ActivityNotFoundException e) {
					Utils.showNeedMarketAlert(UpdateInfoActivity.this);
				}
			}
		});
		// The download and ignore buttons become visible only when an update URL came in.
		if (updUrlStr != null) b.setVisibility(View.VISIBLE);

		b = (Button) findViewById(R.id.ignore_btn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.i("Cansel update for version " + updVersion);
				SettingsManager.setStringProperty("ignoreupdatetoversion", updVersion);
				finish();
			}
		});
		if (updUrlStr != null) b.setVisibility(View.VISIBLE);

		b = (Button) findViewById(R.id.buy_full_ver_btn);
		final boolean showBuy = "lite".equals("lite") ||
				("licenced".equals("lite") &&
						StringUtils.isEmpty(SettingsManager.getLicence()));
		if (showBuy) {
			b.setVisibility(View.VISIBLE);
		}

		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.openBuyOnlineURL(UpdateInfoActivity.this);
			}
		});
	}

	private void openUpdateLink(String updateUrl) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(updateUrl));
		// Skips the launch if the activity is already closing.
		if (!isFinishing()) startActivity(intent);
	}
}
