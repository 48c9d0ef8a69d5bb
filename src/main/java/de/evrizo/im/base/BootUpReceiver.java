/*
 * Decides on each received broadcast whether the app starts after boot. It ignores the call during
 * an exit and stores the autostart setting in shouldStart for ExitApplicationProcessor. It exits
 * when there are no accounts or only a Beep account. Only for BOOT_COMPLETED does it then either
 * start the app and its auto-connect, or cancel reconnection and exit.
 */
package de.evrizo.im.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

public class BootUpReceiver extends BroadcastReceiver {
	
	/**
	 * Static so that exitApp can read it through getShouldStart. It stays false until some
	 * onReceive call passes the exit check, and it is updated for any action.
	 */
	private static boolean shouldStart = false;
				
    @Override
    public void onReceive(Context context, Intent intent) {
    	
		if(ExitApplicationProcessor.getInstance().isExitState()) {
			
			Logger.w("Strange - received BootUpReceiver.onReceive() callback, but exitProgram in true. So, ignoring this call and don't starting IM+");
		
			return;
		}
		
		shouldStart = SettingsManager.getBooleanProperty("autostart", true);
		Logger.d("Boot completed. Need auto start: " + shouldStart);

		TransportManager transport = IMplusApp.getTransport();

		if(transport != null) {
			
			int count = transport.getDescriptors().size();			
			Logger.d("Boot onReceive, configured tr's size: " + count + ", isBeep: " + transport.isBeepAccountExist());
			
			// Zero accounts, or a single account that is the Beep account, ends the app; two or
			// more accounts continue.
			if(count == 0) {
				
				ExitApplicationProcessor.getInstance().exit("no-configured-accounts");
				
				return;			
			} else if(count == 1) {
				
				if(transport.isBeepAccountExist()) {
					
					ExitApplicationProcessor.getInstance().exit("no-configured-accounts-beep-exist");
					
					return;										
				}			
			}			
		}
		
        if(intent != null 
        		&& intent.getAction() != null
        		&& intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	
	        if(shouldStart) {
	        	
	        	Logger.d("Auto starting IM+, create app instance..");        	
	
				try {
					
					IMplusApp.getInstance();
					Informer.setIconInStatusBar();
					
					int pushTimer = Integer.parseInt(SettingsManager.getStringProperty("push_bg_timer", String.valueOf(60000)));
					// Auto-connect is skipped only when push is active and push_bg_timer is 0; for
					// example, push active with the default 60000 still connects. A non-numeric
					// value throws into the catch below.
					if((SettingsManager.isPushActive()
							&& pushTimer != 0)
									|| !SettingsManager.isPushActive()) {
					
						Logger.d("Starting auto-connect from Boot");
						
						// Connecting runs on its own thread, off the broadcast callback.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								IMplusApp.getTransport().startAutoConnect(true);									
							}
						}, "boot-success-start-delay-autoconnect").start();
					} else {
						
						Logger.d("Cancel reconnect from Boot");
						
						IMplusApp.cancelTaskReconnect("BootUpReceiver->onreceive");
					}
					
					
				}
				catch(Throwable t) {
				
					Logger.e("Can't start IM+", t);
				}	
	        } else {
	        	
				try {
					
					IMplusApp.cancelTaskReconnect("BootUpReceiver->onreceive");
					
					ExitApplicationProcessor.getInstance().exit("BootUpReceiver->onReceive");
				
				} catch (Throwable e) {
					
					Logger.e("Error while canceling reconnect delay timer in BootUpReceiver", e);
				}
	        }
        }
    }
    
    public static boolean getShouldStart(){
    	return shouldStart;
    }
       
}
