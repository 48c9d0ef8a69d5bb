/*
 * Holds one process-wide copy of an IP address string and a wifi integer, and persists both as a
 * Java properties file in the directory returned by Utils.getStorageDir. saveToDisk compares the
 * current values with what is already on disk and rewrites the file through AtomicFile only when
 * they differ. loadFromDisk overwrites the fields from the file and keeps the current value of any
 * key the file lacks. The setters change memory only, so saveToDisk must be called afterwards for
 * a change to be stored on disk.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

class AdEventState {
	
	static final String IP_ADDRESS = "ip-address";
	static final String WIFI = "wifi";
	
	private static final String PROPERTY_FILE = ".13a5fef7-518e-4a61-b856-5ae5a8701da0.tordara";
	
	
	// AD EVENT
	private String ipAddress = null;
	/**
	 * Defaults to 0 until it is set or loaded, and is stored as its decimal string under WIFI.
	 */
	private int wifi = 0;	
	
	
	private AdEventState() {}
    
    private static final AdEventState instance = new AdEventState();
    
    static AdEventState getInstance() {
        return instance;
    }
    
    synchronized void saveToDisk(Context pContext) {
    	Properties props = new Properties();
    	// A null IP address is left out of the properties, so the saved file then holds only the
    	// wifi key.
    	if (ipAddress != null) {
    		props.setProperty(IP_ADDRESS, ipAddress);
    	}
    	props.setProperty(WIFI, String.valueOf(wifi));
    	
    	Properties loadedProps = new Properties();
    	FileInputStream fis = null;
    	try {
    		fis = new FileInputStream(new File(Utils.getStorageDir(pContext), 
    				PROPERTY_FILE));
    		loadedProps.load(fis);
		} catch (Exception e) {
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception e) {}
			}
		}
    	
    	
    	// Properties.equals compares key/value maps. A missing or unreadable file leaves
    	// loadedProps empty, which never equals props because props always holds WIFI, so a write
    	// follows; unchanged values skip the write.
    	if (!loadedProps.equals(props)) {
    		try {
    			AtomicFile aFile = new AtomicFile(new File(Utils.getStorageDir(pContext), 
    					PROPERTY_FILE));
    			FileOutputStream fos = aFile.startWrite();
    			if (fos != null) {
    				try {
    					props.store(fos, "SAVED");
    					aFile.finishWrite(fos);
    				} catch (Exception e) {
    					// failWrite discards the partial new file so the previous file stays
    					// intact, and the rethrow sends the error to the outer catch, which only
    					// prints it.
    					aFile.failWrite(fos);
    					throw e;
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    void loadFromDisk(Context pContext) {
    	if (pContext != null) {
    		Properties props = new Properties();
    		FileInputStream fis = null;
        	try {
        		fis = new FileInputStream(new File(Utils.getStorageDir(pContext), 
        				PROPERTY_FILE));
        		props.load(fis);
        		ipAddress = props.getProperty(IP_ADDRESS, ipAddress);
        		// A non-numeric stored wifi value throws here. The catch swallows it, which leaves
        		// wifi unchanged while ipAddress has already been updated from the file.
        		wifi = Integer.valueOf(props.getProperty(WIFI, String.valueOf(wifi)));
    		} catch (Exception e) {
    		} finally {
    			if (fis != null) {
    				try { fis.close(); } catch (Exception e) {}
    			}
    		}
    	}
    }

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getWifi() {
		return wifi;
	}

	public void setWifi(int wifi) {
		this.wifi = wifi;
	}

}
