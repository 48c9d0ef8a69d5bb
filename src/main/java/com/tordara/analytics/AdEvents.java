/*
 * Queues ad events as one small file per event, in a cache-directory subfolder named after the
 * event type, and later gathers the queued files into one delimited string. writeEventToDisk
 * flattens a parameter map into key/value text, writes it to a ".PROCESSING" file and then renames
 * it to ".data". getPendingEvents reads only ".data" files, so it sees only finished writes. It
 * returns the joined text with the list of files it read, capped by the per-flush limit from
 * UserSettings; this class never deletes those files.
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

class AdEvents {
	
	// delimiter between events
	private static final String TORDARA_EVENTS_DELIMITER = "~A%";
	
	// delimiters for grouping name=value pairings
	private static final String TORDARA_EVENT_DELIMITER = "~A`";
	private static final String TORDARA_EVENT_EQUALS = "~A#";
	
	enum EventType {
		
		REQUESTS,		
		IMPRESSIONS,		
		CLICKS

	}
	
	/**
	 * One chunk read from an event file: the array and the count of leading bytes in it that are
	 * valid.
	 */
	static class Buffer {
		public byte[] buffer = null;
		public int bytes = 0;
	}
	
	
	static void writeEventToDisk(Context pContext, EventType type, Map pParams) throws IOException {
		
		if (pParams != null) {			
			String data = "";
			for (Map.Entry entry : (Set<Map.Entry>) pParams.entrySet()) {
			    // Pairs are joined as key, "~A#", value, with "~A`" between pairs, following the
			    // map's iteration order; e.g. {a=1, b=2} gives "a~A#1~A`b~A#2". Keys and values
			    // are cast to String, so other types throw ClassCastException.
			    if (data.length() > 0) data += TORDARA_EVENT_DELIMITER;
			    data += (String) entry.getKey();
			    data += TORDARA_EVENT_EQUALS;
			    data += (String) entry.getValue();
			}
						
			String adEvent = data.toString();
			
			String uuid = UUID.randomUUID().toString();
			// A random UUID keeps concurrent writers from choosing the same file name within a
			// type directory.
			String cacheFileName = type.name() + "/" + uuid + ".PROCESSING";
			String activeFileName = type.name() + "/" + uuid + ".data";
			
			File dir = new File(pContext.getCacheDir(), type.name());
			if (!dir.exists()) dir.mkdirs();
			File cacheFile = new File(pContext.getCacheDir(), cacheFileName);
			
			if (!cacheFile.exists()) cacheFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				fos.write(adEvent.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
			
			cacheFile.renameTo(new File(pContext.getCacheDir(), activeFileName));							
		}
	}

	static synchronized AdEventData getPendingEvents(Context pContext, EventType type) throws IOException {
		
		File dir = new File(pContext.getCacheDir(), type.name());
		String postData = "";
		AdEventData adEventData = new AdEventData();
		
		int sessions = 0;
		UserSettings settings = UserSettings.getInstance(pContext);
		if (dir.exists()) {
			File[] files = dir.listFiles(new FileFilter() {
		            @Override
		            public boolean accept(File file) {
		                 return file.getName().endsWith(".data");
		            }
		    });
			
			for (File adEventFile : files) {
				// Files beyond the per-flush limit are skipped without being read and stay for a
				// later call. Because listFiles gives no defined order, which files fit under the
				// limit is not fixed.
				if (sessions < settings.getMaxAdEventsPerFlush()) {
					File dataFile = new File(pContext.getCacheDir(), type.name() + "/" + adEventFile.getName());
					FileInputStream fis = new FileInputStream(dataFile);
					
					// append delimiter
					if (postData != null && postData.length() > 0) postData += TORDARA_EVENTS_DELIMITER;
					
					List<Buffer> buffers = new ArrayList<Buffer>();
					int totalBytes = 0;
					int bytesRead = 8192;
					try {
					while (bytesRead != -1) {
						byte[] buffer = new byte[8192];
						int readSize = 8192;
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
								// Copies the valid bytes of each chunk, in order, into one array
								// of exactly totalBytes.
								if (pos < totalBytes) dtx[pos++] = ab.buffer[j];
							}
						}
						
						// Decodes with the platform default charset, the same one getBytes used
						// when the event was written.
						String adEvent = new String(dtx);
						postData += adEvent;
					}
										
					adEventData.addFile(dataFile);
					sessions++;
				}
			}
		}
			
		Utils.log("AD EVENT: " + type + ", " + sessions + " flushed");
		
		// Returns null instead of an empty result when no text was read, including when only empty
		// files were found, even though those files were counted.
		if (postData.length() == 0) adEventData = null;
		else adEventData.setData(postData);
		return adEventData;
	}	
}
