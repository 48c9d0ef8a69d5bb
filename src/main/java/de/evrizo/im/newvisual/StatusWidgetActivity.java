/*
 * Hosts the status picker for the widget as its own activity and builds the dialogs that picker
 * asks for by id. onCreate notes whether MainActivity already exists, cancels the pending
 * reconnect, shows a StatusDialogLayout in widget mode and stops the widget background timer.
 * onDestroy moves the task back and restarts the background timer. onCreateDialog answers ids 5,
 * 6, 7, 9 and 37, the ids the layout passes to showDialog, with location-consent,
 * location-settings and unsupported-status notices.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.SettingsManager;

public class StatusWidgetActivity extends Activity {

	/**
	 * True when the activity was opened while MainActivity had no instance; onPause then skips
	 * refreshing the widgets.
	 */
	private boolean startedInPush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d("+++ " + this.getClass().getSimpleName() + ".onCreate();");
		if(MainActivity.getInstance() == null){
			startedInPush = true;
		}
		IMplusApp.cancelTaskReconnect("StatusWidgetActivity-onCreate");
		// Widget mode makes each completed choice call finish on this activity instead of removing
		// dialog 1.
		setContentView(new StatusDialogLayout(this, true));	

		MessageManager mm = MessageManager.getInstance();
		mm.stopWatchBackgroundTimer("widget");
		
      IMplusApp.onAppToForeground();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("Show dialog " + id  + " in " + this.getClass().getSimpleName());

		switch (id) {
			// Location consent dialog: the scroll view keeps long agreement text reachable, and
			// the editor-action listener consumes every editor action.
			case 5: {
				ScrollView scrololl = new ScrollView(this);
				TextView textviu = new TextView(this);
				textviu.setVerticalScrollBarEnabled(true);
				scrololl.addView(textviu);
				
				textviu.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						//Consume the event
						return true;
					}
				});
				textviu.setText(R.string.google_map_agree);
				return new AlertDialog.Builder(this)
					.setView(scrololl)
					.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The button labelled cancel stores refusal. The one labelled
								// i_agree stores consent, so the layout's next status-7 tap skips
								// this dialog.
								SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", false);
							}
						})
					.setNegativeButton(getString(R.string.i_agree), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SettingsManager.setBooleanProperty("AGREED_LOCATION_SHARE", true);					
								boolean enabledGPS = false;
								try {
									enabledGPS = Utils.isLocationEnabled();
								} catch (Exception e) {
									Logger.w("LocationManager.isProviderEnabled(); ", e);
								}

								// With location on, listeners start and the activity closes. With
								// it off, dialog 6 is shown from a later message on the handler,
								// and only while this activity is not finishing.
								if (enabledGPS) {
									Utils.enableLocationListeners();
                           finish();
								} else {
									IMplusApp.mHandler.post(new Runnable() {
										@Override
										public void run() {
											if(!isFinishing())
												showDialog(6);
										}
									});
								}
							}
						}).create();
			}

			case 6: {
				return new AlertDialog.Builder(this)
					.setMessage(R.string.gps_is_disable)
					.setPositiveButton(R.string.gps_settings_l, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// If no activity handles the location-settings intent, the failure
								// is logged; the activity finishes in both cases, while the other
								// button only dismisses.
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							} catch (ActivityNotFoundException ex) {
                     Logger.d("Activity not found: GPS settings");
							}
							finish();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create();
			}

			// Ids 37, 9 and 7 list the transports lacking status 2, 3 or 5, and pass the same
			// preference key the layout checks before showing them.
			case 37: {
				return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_away),
					IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 2), "awaystatusnotif");
			}

			case 9: {
				return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_dnd),
					IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 3), "DONNOT_SHOW_DND_STATUS_NOTIF");
			}

			case 7: {
				return IMplusActivity.createInformDialogForUser(this, R.string.invisible_status_notif, getString(R.string.st_invisible),
						IMplusApp.getTransport().getTransportsWithoutStatusSupport((byte) 5), "DONNOT_SHOW_INV_STATUS_NOTIF");
			}
			default:
				return super.onCreateDialog(id);
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
		// Pairs with onAppToForeground in onCreate, marking the app as leaving the foreground each
		// time this activity pauses.
		IMplusApp.unblockAutostartOnForeground();
      IMplusApp.onAppToBackground();
		if (!startedInPush) {
			IMplusApp.getInstance().updateAllWidgets(null);
      }
   }

	@Override
	protected void onDestroy() {
	   super.onDestroy();
		Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
	
		// Sends the task to the back and restarts the background timer that onCreate stopped.
		moveTaskToBack(true);
		MessageManager mm = MessageManager.getInstance();
		mm.startBackgroundTimer();
	} 
}
