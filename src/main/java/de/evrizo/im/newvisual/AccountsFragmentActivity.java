/*
 * Hosts the accounts screen. It forwards dialog, menu and button actions to the AccountsFragment
 * found at R.id.accounts_fragment and, on tablet UI, shows the connection status in a panel.
 * updateConnectingMessage reads the transport's last-change code and does one of three things: it
 * clears the icon animation, shows a "lost" message with a spinning icon, or shows a "back"
 * message. For the "back" case it also schedules a MessageTask on the timer, which later sets the
 * code to 2 and posts another refresh that clears the icon. The timer lives from onCreate to
 * onDestroy, and isDestroyed stops scheduling after that.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ImportUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

import java.util.Timer;
import java.util.TimerTask;

public class AccountsFragmentActivity extends BaseFragmentActivity {
	/**
	 * Static, so the rotation and its image are loaded only once per process and shared by every
	 * instance; the image is picked by tablet or phone UI at that first load.
	 */
	private static Animation animation;
	private static Drawable animationImage;
	private LinearLayout connectionMessageTablet = null;
	private Timer timer;

	/**
	 * Checked before scheduling, because java.util.Timer throws IllegalStateException when a task
	 * is scheduled after cancel().
	 */
	private boolean isDestroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		isDestroyed = true;

		// Cancelling drops any pending MessageTask so it cannot refresh a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this);
		setContentView(R.layout.accounts_fragment_activity_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (animation == null) {
			animation = AnimationUtils.loadAnimation(this, R.anim.ver4_rotate_icon);
			animationImage = IMplusApp.getInstance().getResources().getDrawable(IMplusApp.isTabletUI() ? R.drawable.red_arrow : R.drawable.white_connecting);
		}
		// Each creation gets its own timer thread, and onDestroy cancels it.
		timer = new Timer("connection-state-timer");
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// The key check is redundant with getBoolean's false default but harmless; only an
				// explicit true opens the transports grid.
				if (extras.containsKey("show_transports_list") &&
						extras.getBoolean("show_transports_list")) {
					TransportsGridActivity.show(this);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
		switch (id) {
			// 11 builds the About dialog; 13 is delegated to the fragment and falls through to the
			// superclass if the fragment is absent.
			case 11: {
				return new AboutDialog(this);
			}
			case 13: {
				AccountsFragment fragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if(fragment != null) {
					return fragment.onCreateDialog(id);
				}
				break;
			}
			case 41:
				return ImportUtils.createDisableMasterPasswordDialog(this);
			case 42:
				return ImportUtils.createImportFromLiteDialog(this);
			case 43:
				return ImportUtils.createFirstImportFromLiteDialog(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.accounts, menu);

		// Rebuilding the menu on tablets also re-syncs the status panel with the transport's
		// current state.
		if (IMplusApp.isTabletUI()) {
			updateConnectingMessage();
		}

		return true;
	}

	private void showMessageConnectionTablet(int titleID, int messageID, int colorResource, boolean showAnimation) {
		if (connectionMessageTablet != null) {
			TextView tvTitle = (TextView) connectionMessageTablet.findViewById(R.id.v5_connection_status_title);
			TextView tvMessage = (TextView) connectionMessageTablet.findViewById(R.id.v5_connection_status_message);
			ImageView ivIcon = (ImageView) connectionMessageTablet.findViewById(R.id.v5_connection_icon);

			// The image is reset and any running animation cleared first, so repeated calls never
			// stack a second rotation on the icon.
			ivIcon.setImageDrawable(animationImage);
			if (ivIcon.getAnimation() != null) {
				ivIcon.clearAnimation();
			}

			if (showAnimation) {
				ivIcon.setVisibility(View.VISIBLE);
				ivIcon.startAnimation(animation);
			} else {
				ivIcon.setVisibility(View.GONE);
			}

			tvTitle.setText(titleID);
			// colorResource holds an already resolved colour value, since callers pass the result
			// of getColor, not a resource id.
			tvTitle.setTextColor(colorResource);

			tvMessage.setText(messageID);
			tvMessage.setTextColor(colorResource);

			connectionMessageTablet.invalidate();
		}
	}

	public void showMessageConnection(int titleID, int messageID, int colorResource, boolean showAnimation) {
		// On phone UI these messages are ignored entirely.
		if (IMplusApp.isTabletUI()) {
			showMessageConnectionTablet(titleID, messageID, colorResource, showAnimation);
		}
	}

	public void showMessageConnectionLost() {
		showMessageConnection(de.evrizo.R.string.connection_lost_title, de.evrizo.R.string.connection_lost_message, IMplusApp.getInstance().getResources()
				.getColor(R.color.tablet_conn_lost), true);
	}

	public void showMessageConnectionBack() {
		showMessageConnection(de.evrizo.R.string.connection_back_title, de.evrizo.R.string.connection_back_message, IMplusApp.getInstance().getResources()
				.getColor(R.color.tablet_conn_back), false);
	}

	public void updateConnectingMessage() {
		// Example: code 4 shows "back" and schedules MessageTask for 3000 ms. The task sets the
		// code to 2, and the posted refresh then lands in case 2 and clears the animation. Codes
		// outside 0 to 4 do nothing.
		switch (IMplusApp.getTransport().getConnectionLastChange()) {
			case 0:
			case 1:
			case 2:
				hideConnectingMessages();
				break;

			case 3:
				showMessageConnectionLost();
				break;

			case 4:
				showMessageConnectionBack();
				if (!isDestroyed) {
					timer.schedule(new MessageTask(), MessageTask.DELAY_MILLIS);
				}
				break;
		}
	}

	private void hideConnectingMessages() {
		if (IMplusApp.isTabletUI()) {
			if (connectionMessageTablet != null) {
				ImageView ivIcon = (ImageView) connectionMessageTablet.findViewById(R.id.v5_connection_icon);
				ivIcon.clearAnimation();
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Registration is always hidden here, so its handler below is reached only if the item
		// becomes visible elsewhere.
		menu.findItem(R.id.menuRegistration).setVisible(false);
		BaseFragmentActivity.setIAPshopMenuItemVisibility(menu);

		if (ExitApplicationProcessor.getInstance().exitAvaliable()) {
			MenuItem menuSignOut = menu.findItem(R.id.menuSignOut);
			// The label reads "sign out" only while some non-beep connection is active or in
			// progress; otherwise the same item reads "exit".
			if (IMplusApp.getTransport().hasConnectedOrInProgress() && !IMplusApp.getTransport().isOnlyBeepConnected()) {
				menuSignOut.setTitle(de.evrizo.R.string.menu_item_sign_out);
			} else {
				menuSignOut.setTitle(de.evrizo.R.string.exit);
			}
			menuSignOut.setVisible(true);
		} else {
			menu.findItem(R.id.menuSignOut).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Finishing still falls through to the superclass handler because of the break.
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.menuSettings: {
				if (IMplusApp.isTabletUI() && IMplusApp.isRunningHoneycomb()) {
					startActivity(new Intent(this, PreferencesTablet.class));
				} else {
					startActivity(new Intent(this, Preferences.class));
				}
				return true;
			}
			case R.id.menuRegistration: {
				startActivity(new Intent(this, LicenceActivity.class));
				return true;
			}
			case R.id.menuAbout: {
				// Removing first makes onCreateDialog build a fresh AboutDialog each time instead
				// of reusing the managed cached one.
				this.removeDialog(11);
				this.showDialog(11);
				return true;
			}
			case R.id.menuAddAccount: {
				AccountsFragment fragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if(fragment != null) {
					fragment.moreServicesBtnClick();
				}
				return true;
			}

			case R.id.menuSignOut: {
				if(MainActivity.getInstance() != null) {
					MainActivity.getInstance().processMenuExit();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void clickHandler(View view){
		switch (view.getId()) {
			case R.id.btnAddAccount:
			case R.id.btnAddTransport:
			case R.id.btnConnectAll:
			// All four account buttons are forwarded unchanged to the fragment; other ids are
			// ignored.
			case R.id.btnDisconnectAll: {
				AccountsFragment fragment = (AccountsFragment) getSupportFragmentManager().findFragmentById(R.id.accounts_fragment);
				if(fragment != null) {
					fragment.clickHandler(view);
				}
				break;
			}
		}
	}

	/**
	 * Resets the "connected back" state after a delay and refreshes the message on the UI thread.
	 */
	private class MessageTask extends TimerTask {
		/**
		 * Delay before the "connected back" message is cleared.
		 */
		public final static int DELAY_MILLIS = 3000;
		@Override
		public void run() {
			// This runs on the timer's background thread, so the state is changed here but the UI
			// refresh is posted through IMplusApp.mHandler. When the code is already 2, nothing is
			// done and no redundant refresh is posted.
			if (IMplusApp.getTransport().getConnectionLastChange() != 2) {
				IMplusApp.getTransport().setConnectionLastChange(2);
				IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateConnectingMessage();
					}
				});

			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (IMplusApp.isTabletUI()) {
			// After a restore on tablet UI, a static flag is set on AccountsFragment.
			AccountsFragment.reInvalide = true;
		}
	}
}
