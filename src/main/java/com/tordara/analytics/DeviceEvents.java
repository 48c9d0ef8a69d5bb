/*
 * Queues device events as one file each in the cache subdirectory "DEVICE_EVENTS" and later
 * collects all queued ".data" files into one string joined by "~D%". Each event is a parameter
 * map, stamped with the current time and flattened to key/value text using "~D#" and "~D`". The
 * text is written to a ".PROCESSING" file and then renamed to ".data", so a reader listing ".data"
 * files skips writes still in progress. getPendingEvents reads every such file with no count limit
 * and returns the text together with the files it read; this class never deletes them. serialize
 * produces the same text without touching disk.
 */
package com.tordara.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class DeviceEvents {
	
	// DEVICE EVENT CACHE
	private static final String DEVICE_EVENTS_DIR = "DEVICE_EVENTS";
	
	// delimiters for each event
	private static final String TORDARA_DES_DELIMITER = "~D%";
	
	// delimiters for grouping name=value pairings
	private static final String TORDARA_DE_DELIMITER = "~D`";
	private static final String TORDARA_DE_EQUALS = "~D#";
	
	static class Buffer {
		public byte[] buffer = null;
		public int bytes = 0;
	}
		
	
	static String serialize(Map pParams)
	{
		if (pParams != null) {
			// Changes the caller's map: a "timestamp" entry holding epoch milliseconds is added,
			// or replaced, before the map is flattened.
			pParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
			
			String deviceEventParams = "";
			for (Map.Entry entry : (Set<Map.Entry>) pParams.entrySet()) {
			    // E.g. {timestamp=1700, x=y} flattens to "timestamp~D#1700~D`x~D#y" when iterated
			    // in that order. Non-String keys or values throw ClassCastException.
			    if (deviceEventParams.length() > 0) deviceEventParams += TORDARA_DE_DELIMITER;
			    deviceEventParams += (String) entry.getKey();
			    deviceEventParams += TORDARA_DE_EQUALS;
			    deviceEventParams += (String) entry.getValue();
			}
			return deviceEventParams.toString();
		}
		// A null map yields null rather than an empty string.
		return null;
	}
	
	static void writeEventToDisk(Context pContext, Map pParams) throws IOException {
		
		if (pParams != null) {
			pParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
			
			String deviceEventParams = "";
			for (Map.Entry entry : (Set<Map.Entry>) pParams.entrySet()) {
			    if (deviceEventParams.length() > 0) deviceEventParams += TORDARA_DE_DELIMITER;
			    deviceEventParams += (String) entry.getKey();
			    deviceEventParams += TORDARA_DE_EQUALS;
			    deviceEventParams += (String) entry.getValue();
			}
			
			String deviceEvent = deviceEventParams.toString();
			
			String uuid = UUID.randomUUID().toString();
			String cacheFileName = DEVICE_EVENTS_DIR + "/" + uuid + ".PROCESSING";
			String activeFileName = DEVICE_EVENTS_DIR + "/" + uuid + ".data";
			
			File dir = new File(pContext.getCacheDir(), DEVICE_EVENTS_DIR);
			if (!dir.exists()) dir.mkdirs();
			// The UUID name keeps concurrent writers apart. Because the file is written first and
			// renamed afterwards, an unfinished file keeps its ".PROCESSING" suffix.
			File cacheFile = new File(pContext.getCacheDir(), cacheFileName);
			
			if (!cacheFile.exists()) cacheFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				fos.write(deviceEvent.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
			
			cacheFile.renameTo(new File(pContext.getCacheDir(), activeFileName));							
		}
	}

	static synchronized DeviceEventData getPendingEvents(Context pContext) throws IOException {
		
		File dir = new File(pContext.getCacheDir(), DEVICE_EVENTS_DIR);
		String postData = "";
		int sessions = 0;
		DeviceEventData deviceEventData = new DeviceEventData();
				
		if (dir.exists()) {
			File[] files = dir.listFiles(new FileFilter() {
		            @Override
		            public boolean accept(File file) {
		                 return file.getName().endsWith(".data");
		            }
		    });
			
			// Unlike the ad-event reader, this reads every listed file, however many there are.
			for (File deviceEventFile : files) {
				File dataFile = new File(pContext.getCacheDir(), DEVICE_EVENTS_DIR + "/" + deviceEventFile.getName());
				FileInputStream fis = new FileInputStream(dataFile);
				
				// append delimiter
				if (postData.length() > 0) postData += TORDARA_DES_DELIMITER;
				
				List<Buffer> buffers = new ArrayList<Buffer>();
				int totalBytes = 0;
				int bytesRead = 8192;
				try {
				while (bytesRead != -1) {
					byte[] buffer = new byte[8192];
					int readSize = 8192;
					// Reads in 8192-byte chunks until read returns -1. Each chunk is kept with its
					// valid length, and totalBytes is the sum of those lengths.
					bytesRead = fis.read(buffer, 0, readSize);
					if (bytesRead > 0) {
						Buffer hb = new Buffer();
						hb.buffer = buffer;
						hb.bytes = bytesRead;
						buffers.add(hb);
						totalBytes += bytesRead;
					}						
				}
				} finally {
					fis.close();
				}
				
				if (totalBytes > 0) {
					byte[] dtx = new byte[totalBytes];
					int pos = 0;
					for (int i = 0; i < buffers.size(); i++) {
						Buffer ab = buffers.get(i);
						for (int j = 0; j < ab.bytes; j++) {
							if (pos < totalBytes) dtx[pos++] = ab.buffer[j];
						}
					}
					
					// Bytes are decoded with the platform default charset, matching the getBytes
					// call in writeEventToDisk.
					String adEvent = new String(dtx);
					postData += adEvent;
				}
									
				deviceEventData.addFile(dataFile);
				sessions++;
			}
		}
			
		Utils.log("DEVICE EVENT: " + sessions + " flushed");
		
		// An empty result returns null. Empty files are still added to the file list, but that
		// list is dropped along with the result.
		if (postData.length() == 0) deviceEventData = null;
		else deviceEventData.setData(postData);
		return deviceEventData;
	}	
}
