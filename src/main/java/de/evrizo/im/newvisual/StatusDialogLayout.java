/*
 * Builds the status picker shown as a dialog body, either in the main UI or in the widget's own
 * activity, and turns a tapped row into transport actions. The constructor inflates the layout,
 * binds a StatusAdapter to the list, and wires the list and two buttons. The isWidget flag decides
 * two things: whether a choice closes dialog 1 of the activity or finishes the activity, and
 * whether the buttons are hidden. The item handler reads the chosen row and branches on its status
 * byte into a location path, a disconnect path or a status-change path. It may then ask the
 * activity for a warning dialog, and it refreshes the adapter. The last layout built with a real
 * activity is kept in a static field for getInstance.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.StatusAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.impluslite.R;

import java.util.Vector;

public class StatusDialogLayout extends LinearLayout
{
   /**
    * Holds the rows shown in the list. It stays null when the constructor was given a null
    * activity, which is why removeStatus and getStatusAdapter check it.
    */
   private StatusAdapter statusAdapter;
   private Activity currentActivity;
   /**
    * Set to the most recent layout built with a non-null activity and never cleared here, so
    * getInstance can return a layout whose activity has already gone.
    */
   private static StatusDialogLayout instance;
   /**
    * True when built for the widget (StatusWidgetActivity passes true). Choices then finish the
    * activity instead of removing dialog 1, and the create and manage buttons are hidden.
    */
   private boolean isWidget;

   public StatusDialogLayout(Activity parentActivity, boolean isWidgetParam)
   {
      super(parentActivity);
      // With a null activity the view stays empty: nothing is inflated, no listeners are set and
      // the static instance is not replaced.
      if (parentActivity==null)
      {
         return;
      }
      instance = this;
      currentActivity = parentActivity;
      this.isWidget = isWidgetParam;
      statusAdapter = new StatusAdapter();
      ThemeUtils.getInflater(parentActivity).inflate(R.layout.ver4_statusdialog, this);

      ListView statusestList = (ListView) findViewById(R.id.statuseslist);
      statusestList.setAdapter(statusAdapter);
      statusestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row whose position lies from startposBuiltInStatusesParam up to, but not
            // including, that plus countBuiltInStatusesParam sends an empty message instead of its
            // text; rows outside that block carry their text.
            String psm = statusAdapter.get(position).getText();
            if (position >= StatusManager.startposBuiltInStatusesParam && position < StatusManager.startposBuiltInStatusesParam + StatusManager.countBuiltInStatusesParam) {
               psm = "";
            }
            byte status = statusAdapter.get(position).getStatus();

            byte currentStatus = IMplusApp.getTransport().getGlobalStatus();
            Logger.d("Previous status: " + currentStatus);
            Logger.d("New selected status: " + status);

            // Status 7 does not call setGlobalStatus here. It asks for consent through dialog 5
            // until AGREED_LOCATION_SHARE is true, then turns on location listeners or, when
            // location is off, has the top activity show dialog 6.
            if (status == 7) {
               Boolean agreedState = SettingsManager.getBooleanProperty("AGREED_LOCATION_SHARE", false);
               if (!agreedState) {
                  if (!currentActivity.isFinishing()) {
                     currentActivity.showDialog(5);
                  }
               } else {
                  // A failure while asking whether location is enabled is logged and treated as
                  // disabled.
                  boolean enabledGPS = false;
                  try {
                     enabledGPS = Utils.isLocationEnabled();
                  } catch (Exception e) {
                     Logger.w("LocationManager.isProviderEnabled(); ", e);
                  }
                  if (enabledGPS) {
                     Utils.enableLocationListeners();
                  } else {
                     // Dialog 6 goes to whichever activity is active when the posted runnable
                     // runs, which need not be currentActivity.
                     IMplusApp.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           Activity topActivity = IMplusApp.getActiveActivity();
                           if (topActivity != null && !topActivity.isFinishing()) {
                              topActivity.showDialog(6);
                           }
                        }
                     });
                  }
                  if (!isWidget) {
                     currentActivity.removeDialog(1);                    
                  } else {
                     currentActivity.finish();
                  }
               }
            } else {
               // Status 6 stops location updates and disconnects everything. In the widget with no
               // poster, it instead sets isSetOfflineFromPush and starts auto-connect.
               if (status == 6) {
                  Utils.disableLocationListeners();

                  TransportManager transportManager = IMplusApp.getTransport();
                  if (!isWidget) {
                     transportManager.disconnectAllFromUI();
                     currentActivity.removeDialog(1);
                  } else {
                     currentActivity.finish();
                     if (transportManager.getPoster() != null) {
                        transportManager.disconnectAllFromUI();
                     } else {
                        IMplusApp.isSetOfflineFromPush = true;
                        transportManager.startAutoConnect();
                     }
                  }
               } else {
                  Utils.disableLocationListeners();
                  TransportManager transportManager = IMplusApp.getTransport();
                  if (transportManager != null && status != 6) {
                     Vector<String> descriptors = IMplusApp.getTransport().getConnectedDescriptors();
                     // The transport counts as not connected when no descriptor is connected, or
                     // when the only one starts with 'B' while at least one account is enabled.
                     // The status is then stored and a connect is started, except in the main UI
                     // with several enabled accounts, where MainActivity shows its connect-all
                     // dialog instead.
                     if (descriptors.isEmpty() || (descriptors.size() == 1 && descriptors.get(0).charAt(0) == 'B' && IMplusApp.getTransport().enabledAccounts(false) > 0)) {

                        if (!isWidget) {
                           if (transportManager.enabledAccounts(false) == 1) {
                              transportManager.setGlobalStatus(status, psm, false);
                              transportManager.connectAll();
                           } else if (MainActivity.getInstance() != null) {
                              MainActivity.getInstance().showConnectAllDialog(status, psm);
                           }
                        } else {
                           transportManager.setGlobalStatus(status, psm, false);
                           transportManager.connectAll();
                        }
                     } else {
                        // Otherwise the status goes to the live connections. The third argument
                        // tells setGlobalStatus whether any transport is connected, and the widget
                        // also starts auto-connect when none is.
                        if (transportManager.isAnyInPush()) {
                           IMplusApp.isKeepSelectedStatus = true;
                        }
                        transportManager.setGlobalStatus(status, psm, transportManager.hasConnectedTransports());
                        if (isWidget && !transportManager.hasConnectedTransports()) {
                           transportManager.startAutoConnect();
                        }
                     }
                  }
                  if (!isWidget) {
                     currentActivity.removeDialog(1);
                  } else {
                     currentActivity.finish();
                  }
               }
            }

            // Statuses 5, 3 and 2 may then show dialog 7, 9 or 37 when some account cannot use
            // that status, unless the matching preference key, the same one StatusWidgetActivity
            // passes to those dialogs, is true.
            if (status == 5) {
               if (!SettingsManager.getBooleanProperty("DONNOT_SHOW_INV_STATUS_NOTIF", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus(status)) {
                  if (!currentActivity.isFinishing()) {
                     currentActivity.showDialog(7);
                  }
               }
            } else if (status == 3) {
               if (!SettingsManager.getBooleanProperty("DONNOT_SHOW_DND_STATUS_NOTIF", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus(status)) {
                  if (!currentActivity.isFinishing()) {
                     currentActivity.showDialog(9);
                  }
               }
            } else if (status == 2) {
               if (!SettingsManager.getBooleanProperty("awaystatusnotif", false) && IMplusApp.getTransport().hasAccountWithUnsupportedStatus(status)) {
                  if (!currentActivity.isFinishing()) {
                     currentActivity.showDialog(37);
                  }
               }
            }
            // With no configured accounts, the user is sent to the accounts screen with its
            // transports list open.
            if (!IMplusApp.getTransport().hasConfiguredAccounts()) {
               Intent intent = new Intent(currentActivity, AccountsFragmentActivity.class);
               intent.putExtra("show_transports_list", true);
               currentActivity.startActivity(intent);
            }
            statusAdapter.notifyDataSetChanged();
            statusAdapter.updateStatus();
         }
      });
      
      // On the tablet UI, the list's context menu is served by the activity active at
      // construction, which must handle the menu callbacks.
      if (IMplusApp.getActiveActivity() != null && IMplusApp.isTabletUI()) {
         IMplusApp.getActiveActivity().registerForContextMenu(statusestList);
         statusestList.setOnCreateContextMenuListener(IMplusApp.getActiveActivity());
      }

      // Captured once at construction, so the button handlers do nothing if MainActivity had no
      // instance then, even if one exists later.
      final MainActivity activity = MainActivity.getInstance();
      Button createNewStatusBtn = (Button) findViewById(R.id.create_new_statuses);
      if (!isWidget) {
         createNewStatusBtn.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
               if (activity == null) {
                  return;
               }
               activity.removeDialog(1);

               Bundle bundle = new Bundle();
               // Closes dialog 1, then opens the editor with status 1 and an empty message as
               // starting values.
               bundle.putByte("globalstatus", (byte) 1);
               bundle.putString("globalstatuspsm", "");
               EditGlobalStatusActivity.show(activity, bundle);
            }
         });
      } else {
         createNewStatusBtn.setVisibility(View.GONE);
      }

      Button manageStatusesBtn = (Button) findViewById(R.id.manage_all_statuses);
      if (!isWidget) {
         // In the main UI the manage button is hidden on the tablet UI. Elsewhere it opens
         // CustomStatusesActivity and then closes dialog 1.
         if (IMplusApp.isTabletUI()) {
            manageStatusesBtn.setVisibility(GONE);
         } else {
            manageStatusesBtn.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View view) {

                  if (activity == null) {
                     return;
                  }
                  CustomStatusesActivity.show(activity);
                  activity.removeDialog(1);
               }
            });
         }
      } else {
         manageStatusesBtn.setVisibility(View.GONE);
      }
   }

   public static StatusDialogLayout getInstance() {
      return instance;
   }

   /**
    * Removes the row at index and redraws the list; does nothing when the adapter was never
    * created.
    */
   public void removeStatus(int index) {
      if (statusAdapter != null) {
         statusAdapter.remove(index);
         statusAdapter.notifyDataSetChanged();
      }
   }

   public StatusAdapter getStatusAdapter() {
      // Returns a new adapter that is never stored when this layout was built without an activity,
      // so changes made to it never show in any list.
      return statusAdapter != null ? statusAdapter : new StatusAdapter();
   }
}
