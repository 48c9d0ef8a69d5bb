/*
 * Records one ad event on a worker thread. It runs only while the context is still reachable and
 * the user settings do not report a permanent stop. It builds a string map of timestamp, site id,
 * banner id and, when present, the serialized target params. It stores the IP address and wifi
 * flag in the shared AdEventState, saves that state, and then writes the map to disk under the
 * event type. Any exception is logged instead of being thrown.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RegisterAdEventRunnable implements Runnable {
	/**
	 * Weak reference, so a queued task does not keep the context alive. If the context is
	 * collected before the task runs, no event is recorded.
	 */
	private final WeakReference contextReference;
	private final AdEvents.EventType type;
	private final Map targetParams;
	private final String siteid;
	private final int bannerid;
	private final String ipaddress;	
	
	private final String TIMESTAMP = "ts";
	private final String SITE_ID = "sid";
	private final String BANNER_ID = "bid";
	private final String TARGET_PARAMS = "tp";
	
	public RegisterAdEventRunnable(Context context, AdEvents.EventType type, Map targetParams, String siteid, int bannerid, String ipaddress) {
		this.contextReference = new WeakReference(context);
		this.type = type;
		this.targetParams = targetParams;
		this.siteid = siteid;
		this.bannerid = bannerid;
		this.ipaddress = ipaddress;
	}
	
	@Override
	public void run() {
		try {
			Context context = (Context) contextReference.get();
			if(context != null) {
				if(!UserSettings.getInstance(context).isStopForGood()) {
					registerDataToFile();
				}
			}
		} catch (Exception e) {
			Utils.log(Log.getStackTraceString(e));
		}
	}
	
	@SuppressWarnings("unchecked")
	private void registerDataToFile() {
		try {
			Context context = (Context) contextReference.get();
			
			if(context != null) {
				int wifi = 0;
				// The flag is 1 only when the connectivity check returns exactly "wifi"; every
				// other result leaves it at 0.
				if(Utils.getDeviceConnectivitiy(context).equals("wifi")) {
					wifi = 1;
				}
				
				// Every value is stored as a string; for example, banner id 7 becomes "7".
				Map requestEventData = new HashMap();
				requestEventData.put(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
				
				requestEventData.put(SITE_ID, siteid);
				
				requestEventData.put(BANNER_ID, String.valueOf(bannerid));
				
				if(targetParams!=null) {
					requestEventData.put(TARGET_PARAMS, TargetParams.serialize(targetParams));
				}
				
				// IP and wifi live in one shared state object and are not stored per event, so
				// each recorded event overwrites the values left by the one before.
				AdEventState adEventState = AdEventState.getInstance();
				adEventState.setIpAddress(ipaddress);
				adEventState.setWifi(wifi);
				adEventState.saveToDisk(context);
				
				// The event file is written after the state has been saved, so a flush that finds
				// this event can also load its IP and wifi.
				AdEvents.writeEventToDisk(context, type, requestEventData);
			}
		} catch (Exception e) {
			Utils.log(Log.getStackTraceString(e));
		}
	}
}
