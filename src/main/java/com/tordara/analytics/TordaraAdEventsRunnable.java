/*
 * Sends pending ad events to the server and applies the settings it returns. It loads pending
 * requests, impressions and clicks. If any exist, it combines the saved IP and wifi state with
 * them into one JSON object and posts it to the configured events URL. The parsed response is
 * loaded into the user settings and saved. The sent event files are deleted only when that
 * response yields a non-empty map. Exceptions are swallowed silently, so a failed post leaves the
 * files on disk for a later run.
 */
package com.tordara.analytics;

import android.content.Context;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class TordaraAdEventsRunnable implements Runnable { 
	private final WeakReference contextReference;
	
	public TordaraAdEventsRunnable(Context context) {
		contextReference = new WeakReference(context);
	}
	
	@Override
	public void run() {
		try {
			// Running on the main thread is only logged; the flush still goes ahead, including the
			// network post.
			if(Looper.myLooper() == Looper.getMainLooper()) {
				Utils.log("TordaRaFlushDataRunnable inside main thread");
			}
			
			Context context = null;
			if(contextReference != null) {
				context = (Context) contextReference.get();
			}
			
			if(context != null) {
				UserSettings userSettings = UserSettings.getInstance(context);
				if(!userSettings.isStopForGood()) {
					Utils utils = new Utils(context);
					String adEventsUrl = userSettings.getAdEventsUrl();
					
					AdEventData requestsEventData = AdEvents.getPendingEvents(context, AdEvents.EventType.REQUESTS);
					AdEventData impressionsEventData = AdEvents.getPendingEvents(context, AdEvents.EventType.IMPRESSIONS);
					AdEventData clicksEventData = AdEvents.getPendingEvents(context, AdEvents.EventType.CLICKS);
					
					// When all three event types have nothing pending, no request is made and the
					// settings are left untouched.
					if(requestsEventData != null || impressionsEventData != null || clicksEventData != null) {
						AdEventState adEventState = AdEventState.getInstance();
						// Reads back the IP and wifi values saved by the runnable that records
						// events; the last recorded values are sent for the whole batch.
						adEventState.loadFromDisk(context);
						
						JSONObject jsondata = new JSONObject();
						jsondata.put("ip", adEventState.getIpAddress());
						// Each event type is added only when it has pending data, so absent types
						// are left out of the JSON instead of being sent empty.
						jsondata.put("wifi", adEventState.getWifi());
						
						if(requestsEventData != null) {
							jsondata.put("requests", requestsEventData.getData());
						}
						if(impressionsEventData != null) {
							jsondata.put("impressions", impressionsEventData.getData());
						}
						if(clicksEventData != null) {
							jsondata.put("clicks", clicksEventData.getData());
						}
						
						String aResponse = utils.postUrl(adEventsUrl, jsondata, context, 2000, 30000, false);
						
						// The response is applied to the settings and saved before the delete
						// check, so settings are updated whether or not the files are removed.
						Map responseMap = UserSettingsResponse.unserialize(aResponse);
						userSettings.load(responseMap);
						userSettings.saveToDisk(context);
						
						// delete the sent ad events from disk only once the server returned settings
						if(responseMap!=null && responseMap.size()>0) {
							// When the response yields no settings, the files stay and the same
							// events are collected and sent again on the next run.
							if(requestsEventData != null) requestsEventData.deleteFiles();
							if(impressionsEventData != null) impressionsEventData.deleteFiles();
							if(clicksEventData != null) clicksEventData.deleteFiles();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
}
