/*
 * Keeps the CPU and the Wi-Fi radio awake for as long as the service exists, and offers static
 * helpers that check the system Wi-Fi sleep policy and ask the user to change it. onCreate creates
 * a partial wake lock and a Wi-Fi lock and acquires both, and onDestroy releases them, so the
 * locks live between those two callbacks. showWifiSleepPolicyDialog reads the policy and decides
 * whether it needs changing. If it does, it builds the dialog with createWifiPolicyDialog, whose
 * text comes from getWifiSleepPolicyText and whose main button opens the screen chosen by
 * getWifiSleepPolicyOpenIntent. The static fields notShowAgain and wifiSleepPolicy are shared by
 * all callers for the life of the process.
 */
package de.evrizo.im.base;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.SettingsManager;

/**
 * Holds a partial wake lock and a Wi-Fi lock while this service is running.
 */
public class LockService extends Service {
    
    /**
     * Created in onCreate with PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen may
     * be off; acquired in startService and released in shutdownService.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Keeps the Wi-Fi radio from sleeping while held; it follows the same acquire and release path
     * as mWakeLock.
     */
    private   WifiManager.WifiLock wflock;
    
    /**
     * Process-wide guard: once it is true, showWifiSleepPolicyDialog returns at once, so that
     * method shows the alert at most once per process.
     */
    private static boolean notShowAgain = false;
    
    /**
     * Holds the last policy read by showWifiSleepPolicyDialog and doubles as the default for the
     * next read, so it stays 101, the marker getWifiSleepPolicyText treats as no stored value,
     * until a stored setting is found.
     */
    private static int wifiSleepPolicy = 101;    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started and stopped.
        Logger.d("+ LockService.onBind(); ignoring this call");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("+ LockService.onCreate();");
        super.onCreate();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The tag only labels the lock; creating it does not acquire it, startService does.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IMPLUS");
        
        WifiManager wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        wflock = wm.createWifiLock("implus-wifi-lock");
        
        // Acquiring here ties both locks to the service's lifetime; onDestroy releases them.
        startService();
    }

    
    @Override
    public void onDestroy() {
        Logger.d("+ LockService.onDestroy();");
        super.onDestroy();
        shutdownService();
        this.stopSelf();
    }
    
    /**
     * Start this lock service
     */
    private void startService() {
        Logger.i("starting LockService...");
        try {
            // Both acquisitions share one try, so if the wake lock throws, the Wi-Fi lock is not
            // acquired. Any Throwable is only logged, and the success message below is logged
            // either way.
            mWakeLock.acquire();        
            wflock.acquire();
        } catch(Throwable t) {
            Logger.e( "Error when try to acquire() lock services" );
        }
        Logger.i("service started, locks aquired");
    }
    
    /**
     * Shows the sleep-policy alert when alerts are enabled in settings and the stored policy lets
     * Wi-Fi sleep; does nothing for a null activity or once notShowAgain is set.
     */
    public static void showWifiSleepPolicyDialog(final Activity activity) {
        
    	if(activity == null || notShowAgain) return; 
        
        	if ( SettingsManager.isShowWifiSleepPolicyAlert() ) {
        	
        		// When the setting is absent, getInt returns the default passed in, which is the
        		// field's current value.
        		wifiSleepPolicy = Settings.System.getInt( activity.getContentResolver(),  Settings.System.WIFI_SLEEP_POLICY, wifiSleepPolicy );
            
        		Logger.d( "system wifi sleep policy: " + wifiSleepPolicy );
            
            // When IMplusApp.isRunningHoneycomb() is true, both NEVER and the absent marker 101
            // suppress the alert; otherwise only NEVER does. Example: a stored DEFAULT policy
            // shows the alert in both cases, while an absent setting shows it only when
            // isRunningHoneycomb() is false.
            if ( ( IMplusApp.isRunningHoneycomb() ? 
                    wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER && wifiSleepPolicy != 101 :
                                                     wifiSleepPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER ) ) {
    		                
                // do not show again this alert on this work-session, 
                // even if user would uncheck the "do not show again alert" checkbox on first show and put alert back.
                notShowAgain = true;
                // createWifiPolicyDialog reads the setting again on its own instead of using the
                // field just stored.
                createWifiPolicyDialog( activity ).show();
	        }
        } else {
        	// do not show again this alert on this work-session
        	notShowAgain = true;
        }
    }
    
    /**
     * Picks the Wi-Fi settings screen when IMplusApp.isTabletUI() is true and
     * isRunningIceCreamSandwich() is false, and the Wi-Fi IP settings screen in every other case;
     * both intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent getWifiSleepPolicyOpenIntent() {
        
        return ( IMplusApp.isTabletUI() && !IMplusApp.isRunningIceCreamSandwich() ) ? 
                new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : 
                new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            
    }
    
    /**
     * Builds the confirm dialog without showing it, so the caller must call show(). The message is
     * the policy description, a dash, then a confirm string; that string, the title and the main
     * button text each have a variant chosen by isRunningIceCreamSandwich().
     */
    public static SafeDialog createWifiPolicyDialog(final Activity activity) {
    	
        // Reads the setting with 101 as default, so the text matches the current setting even when
        // this is called without showWifiSleepPolicyDialog.
        int wifiSleepPolicy = Settings.System.getInt( activity.getContentResolver(),  Settings.System.WIFI_SLEEP_POLICY, 101);
    
        final String alertText = 
        		LockService.getWifiSleepPolicyText(activity.getResources(), wifiSleepPolicy) + " - " +
        		(IMplusApp.isRunningIceCreamSandwich()? 
        		        activity.getResources().getString(R.string.wifi_sleep_policy_alert_confirm_v14) : 
        		        activity.getResources().getString(R.string.wifi_sleep_policy_alert_confirm));
        
        // Inflated with no parent; setContentView at the end attaches it to the dialog.
        final LinearLayout myLayoutConfirmDialog = (LinearLayout) ThemeUtils.getInflater(activity).inflate(de.evrizo.impluslite.R.layout.ver4_dialog_with_2buttons_checkbox, null);
        final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), "wifi-policy-dialog");

        // Window features must be requested before any content is set, which is why this comes
        // before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView) myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.alerttext)).setText(alertText);
        
        final TextView titleOfDialog = ((TextView) myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.titleofdialog));
        titleOfDialog.setText(IMplusApp.isRunningIceCreamSandwich()?
                        	  R.string.wifi_sleep_policy_alert_title_v14 :
                      		  R.string.wifi_sleep_policy_alert_title);
        titleOfDialog.setGravity(Gravity.CENTER_HORIZONTAL);
        
        final CheckBox dontShowThisAlertAgain = ((CheckBox) myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.checkboxdontshow));

        // allow to show button vertically
        final LinearLayout dialog2Buttons = (LinearLayout)myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.dialogWith2ButtonsCheckBox_ButtonsLayout);
        // Forces the buttons into a vertical stack, whatever orientation the layout declares.
        dialog2Buttons.setOrientation(LinearLayout.VERTICAL);   
		
        final Button dialogButton1 = (Button) myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.button1);
        dialogButton1.setText(IMplusApp.isRunningIceCreamSandwich()?
		          R.string.wifi_sleep_policy_button_title_v14 :
		          R.string.wifi_sleep_policy_button_title);
		dialogButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// A missing settings screen or any other exception is only logged; the dialog
					// is cancelled in both cases.
					try {
						activity.startActivity(getWifiSleepPolicyOpenIntent());
					} catch (Exception e) {
						Logger.e("Exception when Wi-Fi sleep policy system preference opened");
					}
				
				UIUtils.safeDialogCancel(dialog);
			}
		});

        // button3 acts as the cancel button and only cancels the dialog.
        final Button dialogButton3 = (Button) myLayoutConfirmDialog.findViewById(de.evrizo.impluslite.R.id.button3);
        dialogButton3.setText(R.string.cancel);
        dialogButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.safeDialogCancel(dialog);
			}
		});
        
        dontShowThisAlertAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Stores the inverse of the box under "showwifisleeppolicyalert": checking writes
				// false and unchecking writes true. Each toggle is written at once, even if the
				// dialog is then cancelled.
				SettingsManager.setBooleanProperty("showwifisleeppolicyalert",
												  !isChecked);
			}
		});

        dialog.setContentView(myLayoutConfirmDialog);
        return dialog;
    }
    
    /**
     * Maps a policy value to a description string. Several strings depend on
     * isRunningIceCreamSandwich(), and the 101 case also depends on isRunningHoneycomb(). Any
     * value outside the four cases leaves the result null.
     */
    public static String getWifiSleepPolicyText(Resources resources, int wifiSleepPolicy) {
        
        String alertMsg = null;
        
        Logger.d( "current wifi sleep policy: " + wifiSleepPolicy );
       
        switch (wifiSleepPolicy) {

        case Settings.System.WIFI_SLEEP_POLICY_NEVER:
            alertMsg =  (IMplusApp.isRunningIceCreamSandwich()?
                        resources.getString(R.string.wifi_sleep_policy_always_v14) :
                        resources.getString(R.string.wifi_sleep_policy_never));
            break;
        case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
            alertMsg = resources.getString( (IMplusApp.isRunningIceCreamSandwich()?
                                            R.string.wifi_sleep_policy_only_when_plugged_v_14 :
                                            R.string.wifi_sleep_policy_never_when_plugged) );            
            break;
        case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
            alertMsg = IMplusApp.isRunningIceCreamSandwich()?
                       resources.getString(R.string.wifi_sleep_policy_never) :
                       resources.getString(R.string.wifi_sleep_policy_screen_off);
            break;
        // no value stored in the system settings
        case 101:
            // Example: an absent setting gives the v14 "always" text when
            // isRunningIceCreamSandwich() is true. Otherwise it gives the "never" text when
            // isRunningHoneycomb() is true, and the "screen off" text in the remaining case.
            alertMsg = IMplusApp.isRunningIceCreamSandwich()?
                       resources.getString(R.string.wifi_sleep_policy_always_v14) :
                       ( IMplusApp.isRunningHoneycomb() ? 
                         resources.getString(R.string.wifi_sleep_policy_never) :
                         resources.getString(R.string.wifi_sleep_policy_screen_off) );
            break;
        }
        return alertMsg;
        }
    
    /**
     * Stop this lock service
     */
    private void shutdownService() {
        Logger.i("stopping LockService...");
        try {
            // As in startService, one try covers both calls, so a throw from the wake lock release
            // skips the Wi-Fi lock release.
            mWakeLock.release();
            wflock.release();
        } catch(Throwable t) {
            Logger.e( "Error when try to release() lock services" );
        }        
        Logger.i("locks released, service stopped");
    }
}
