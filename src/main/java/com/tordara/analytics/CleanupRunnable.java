/*
 * Deletes event caches in an older layout from the app cache directory: the "DEVICEEVENTS"
 * directory and the REQUEST, IMPRESSION and CLICK directories, each emptied file by file and then
 * removed. A shared static AtomicBoolean lets only one cleanup pass run at a time across all
 * instances. A call that finds the flag taken returns at once without doing anything. The Context
 * is held through a WeakReference, so a queued runnable does not keep it alive.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CleanupRunnable implements Runnable {
	
	private final WeakReference contextReference;
	
	private static final AtomicBoolean dirty = new AtomicBoolean(true);
	
	private static final String OLD_DEVICE_EVENTS_DIR = "DEVICEEVENTS";
	
	enum OLDEventType {
		
		REQUEST,		// ad request
		IMPRESSION,		// ad load / impression
		CLICK			// ad click	

	}
	
	public CleanupRunnable(Context context) {
		contextReference = new WeakReference(context);
	}

	@Override
	public void run() {
		Context context = (Context)contextReference.get();
		
		cleanupOldDeviceEvents(context);
		cleanupOldAdEvents(context);
	}
	
	static void cleanupOldDeviceEvents(Context pContext) {
		// compareAndSet claims the flag, and the finally restores it so the next pass can still
		// run after an exception.
		if (CleanupRunnable.dirty.compareAndSet(true, false)) {
			try {
				File dir = new File(pContext.getCacheDir(), OLD_DEVICE_EVENTS_DIR);
				if (dir.exists()) {
					File[] files = dir.listFiles();
					for (File f : files) {
						try {
							// Files are deleted one by one first because File.delete removes a
							// directory only when it is empty.
							if (f.exists()) f.delete();
						} catch (Exception e) {
							Utils.log(Log.getStackTraceString(e));
						}						
					}				
					if (dir.exists()) dir.delete();
				}				
			} catch (Exception e) {
				Utils.log(Log.getStackTraceString(e));			
			} finally {
				CleanupRunnable.dirty.set(true);
			}
		}
	}
	
	void cleanupOldAdEvents(Context pContext) {
		if (CleanupRunnable.dirty.compareAndSet(true, false)) {
			try {
				for (OLDEventType type : OLDEventType.values()) {
					File dir = new File(pContext.getCacheDir(), type.name());
					if (dir.exists()) {
						File[] files = dir.listFiles();
						for (File f : files) {
							try {
								if (f.exists()) f.delete();
							} catch (Exception e) {
								Utils.log(Log.getStackTraceString(e));
							}						
						}				
						if (dir.exists()) dir.delete();
					}
				}				
			} catch (Exception e) {
				Utils.log(Log.getStackTraceString(e));			
			} finally {
				CleanupRunnable.dirty.set(true);
			}
		}
	}
}
