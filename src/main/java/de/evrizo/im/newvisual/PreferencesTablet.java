/*
 * Settings screen in the header-and-fragment layout, whose header list comes from the
 * preference_headers XML plus two added entries, About and What's new. Clicks on some headers are
 * handled by matching their titles. About and Shop finish this activity and set static flags,
 * which onStop reads to launch the target screen. The activity also keeps the last attached
 * PreferenceFragment so numbered dialogs can reach its preferences. On resume it applies the
 * app-wide exit state and master-password check.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@TargetApi(11)
public class PreferencesTablet extends PreferenceActivity {

	/**
	 * Set in onResume and cleared in onPause; read by callers through isActive().
	 */
	private boolean								isActive;
	/**
	 * Static so the request set in onListItemClick is still seen in onStop after finish(); onStop
	 * resets it so it fires once.
	 */
	private static boolean						isAboutPressed;
	private static boolean						isShopPressed;
	private LayoutInflater						inflater;
	private PreferenceFragment currentFragmentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the settings theme is in effect when the activity
		// builds its views.
		ThemeUtils.onActivityCreateSetSettingsTheme(this);
		super.onCreate(savedInstanceState);
		if (inflater == null) inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.ver4_rate_and_like_layout, null);
		Logger.d("+ " + getClass().getSimpleName() + ".onCreate();");
		// The rate-and-like footer is attached only when the header list is shown and both
		// settings checks allow it; otherwise the inflated layout is discarded.
		if (hasHeaders() && SettingsManager.showRateDialog() && IMplusActivity.checkOptionsForShowingRateAndLikeButtons()) {
			layout.findViewById(R.id.rateandlike).setVisibility(View.VISIBLE);
			ImageView ratewButton = (ImageView) layout.findViewById(R.id.ratebutton);
			ratewButton.setVisibility(View.VISIBLE);
			ratewButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.d("rate button clicked from Settings");
					IMplusActivity.openMarketPageForApp(PreferencesTablet.this);
				}
			});
			IMplusApp app = IMplusApp.getInstance();
			if (app.isHasFSBAccount()) {
				ImageView likeButton = (ImageView) layout.findViewById(R.id.likebutton);
				likeButton.setVisibility(View.VISIBLE);
				likeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.d("like button clicked from Settings");
						// Skips starting another post while the flag reports one is running.
						if (!IMplusApp.isFbTaskFlag()) {
							IMplusApp.PostOnFacebookWallTask pmpft = new IMplusApp.PostOnFacebookWallTask(PreferencesTablet.this.findViewById(R.id.progressBar1));
							pmpft.execute("");
						}
					}
				});
			}
			setListFooter(layout);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// XML headers come first, then About and What's new are appended at the end.
		loadHeadersFromResource(R.xml.preference_headers, target);
		addInformationHeaders(target);
	}

	private void addInformationHeaders(List<Header> target) {
		target.add(createNewHeader(de.evrizo.R.string.about));
		target.add(createNewHeader(de.evrizo.R.string.preferences_show_new));
	}

	/**
	 * The header gets only a title, no fragment, so clicking it must be handled by title in
	 * onListItemClick.
	 */
	private Header createNewHeader(int title) {
		Header header = new Header();
		header.title = getString(title);
		return header;
	}

	@Override
	protected void onPause() {

		super.onPause();
		Logger.d("+ " + getClass().getSimpleName() + ".onPause();");
		isActive = false;
	}

	@Override
	protected void onResume() {

		super.onResume();
		Logger.d("+ " + getClass().getSimpleName() + ".onResume();");

		final ExitApplicationProcessor exitProcessor = ExitApplicationProcessor.getInstance();
		// finish() does not return early, so the checks below still run during this resume.
		if (exitProcessor.isExitState()) {
			finish();
		}

		// Either prompts for the master password or restarts its timer, so any resume counts as
		// activity for that timer.
		if (MasterPasswordActivity.isNeeded()) {
			MasterPasswordActivity.show(this);
		}
		else {
			MasterPasswordActivity.resetTimer();
		}

		// Registers this screen as the app's active activity; onStop later passes whatever
		// activity is registered to AboutActivity.show.
		IMplusApp.setActiveActivity(this);
		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isAboutPressed) {
			isAboutPressed = false;
			AboutActivity.show(IMplusApp.getActiveActivity());
		}
		if (isShopPressed) {
			isShopPressed = false;
			startActivity(new Intent(this, IAPShopActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Posted to the handler so the background-state check runs after onDestroy has returned.
		IMplusApp.mHandler.post(new Runnable() {
			public void run() {
				MessageManager.checkBackgroundState();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

		switch (id) {
			case 36 :
				// Looks up the preference by key in currentFragmentActivity, the fragment attached
				// most recently, which must hold that key.
				return UIUtils.createMasterPasswordDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("use_master_password"));
			case 38 :
				return UIUtils.createProxyDialog(this, currentFragmentActivity.getPreferenceManager().findPreference("proxy_enable"));
			case 44 :
				return UIUtils.createGCMNotSupportedAlert(this);
			case 45 :
				return UIUtils.createOTROfferAlert(this);
			case 30 :
				return UIUtils.createEnforcementUIConfirmationDialog(this, "ChangeViewTabletPhone");
		}

		return null;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Every attached fragment is cast to PreferenceFragment.
		currentFragmentActivity = (PreferenceFragment) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Header item = (Header) l.getItemAtPosition(position);
		Resources res = IMplusApp.getInstance().getResources();
		// Headers are matched by their displayed title, resolved with the application's resources,
		// so each title string must be unique among headers.
		String caption = item.getTitle(res).toString();
		if (StringUtils.equals(caption, res.getString(de.evrizo.R.string.about))) {
			// The flag survives finish() and makes onStop open the About screen once this activity
			// has stopped.
			isAboutPressed = true;
			finish();
		}
		else if (StringUtils.equals(caption, res.getString(de.evrizo.R.string.enforcement_ui_style))) {
			showDialog(29);
		}
		else if (StringUtils.equals(caption, res.getString(de.evrizo.R.string.preferences_show_new))) {
			Intent intent = new Intent(this, WhatsNewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else if (StringUtils.equals(caption, res.getString(de.evrizo.R.string.menu_iap_shop))) {
			isShopPressed = true;
			finish();
		}
		else {
			// Headers not matched above, including those with a fragment, get the default
			// handling.
			super.onListItemClick(l, v, position, id);
		}
	}

	public boolean isActive() {
		return isActive;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only fragment class names declared in the preference_headers XML are accepted; the two
		// added headers have no fragment and never match.
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.preference_headers, headers);
		for (Header header : headers) {
			if (header.fragment != null && header.fragment.equals(fragmentName)) {
				return true;
			}
		}
		return false;
	}
}
