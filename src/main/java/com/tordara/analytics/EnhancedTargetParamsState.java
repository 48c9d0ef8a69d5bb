/*
 * Holds one process-wide map of enhanced target params and the time they were set, and persists
 * both as a properties file in the storage directory from Utils. The map is stored as one string
 * produced by TargetParams.serialize and rebuilt with TargetParams.unserialize on load. saveToDisk
 * rewrites the file through AtomicFile only when the stored properties differ from the current
 * ones. getTargetParamState returns the same two values as a map of strings. reset clears both
 * values in memory and then saves.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class EnhancedTargetParamsState {

	private static final String PROPERTY_FILE = ".e3883dc0-5bd6-4b93-840a-5d95d788a87e.tordara";
	
	static final String ENHANCED_TARGET_PARAMS = "enhanced-target-params";
	static final String ENHANCED_TARGET_PARAMS_TIMESTAMP = "enhanced-target-params-timestamp";
	
	
	// ENHANCED PARAMS
	private Map enhancedTargetParams = new HashMap();
	/**
	 * Stored as the decimal string of the long, and 0 until it is set or loaded.
	 */
	private long enhancedTargetParamsTimestamp = 0;
	
	
	private EnhancedTargetParamsState() {}
    
    private static final EnhancedTargetParamsState instance = new EnhancedTargetParamsState();
    
    static EnhancedTargetParamsState getInstance() {
        return instance;
    }
    
    Map getTargetParamState() {
    	HashMap map = new HashMap();    	
    	// A null result from serialize is replaced by "", so the map entry always holds a string.
    	map.put(ENHANCED_TARGET_PARAMS, TargetParams.serialize(enhancedTargetParams) == null ? "" : TargetParams.serialize(enhancedTargetParams));
    	map.put(ENHANCED_TARGET_PARAMS_TIMESTAMP, String.valueOf(enhancedTargetParamsTimestamp));
    	return map;
    }
    
    synchronized void saveToDisk(Context pContext) {
    	Properties props = new Properties();
    	// Properties, being a Hashtable, throws on null values, so a null result from serialize is
    	// stored as an empty string instead.
    	props.setProperty(ENHANCED_TARGET_PARAMS, TargetParams.serialize(enhancedTargetParams) == null ? "" : TargetParams.serialize(enhancedTargetParams));
    	props.setProperty(ENHANCED_TARGET_PARAMS_TIMESTAMP, String.valueOf(enhancedTargetParamsTimestamp));
    	
    	Properties loadedProps = new Properties();
    	FileInputStream fis = null;
    	try {
    		fis = new FileInputStream(new File(Utils.getStorageDir(pContext), 
    				PROPERTY_FILE));
    		loadedProps.load(fis);			
		} catch (Exception e) {
		} finally {
			if (fis != null) try { fis.close(); } catch (Exception e) {}
		}
    	
    	
    	// An absent or unreadable file leaves loadedProps empty, which never equals the two-key
    	// props, so the file is written; identical contents skip the write.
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
    					// failWrite drops the partial file and keeps the previous one, and the
    					// rethrow reaches the outer catch, which prints the stack trace.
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
        		// A missing key passes null to unserialize. The map is replaced on each successful
        		// read, before the timestamp is parsed.
        		enhancedTargetParams = TargetParams.unserialize(props.getProperty(ENHANCED_TARGET_PARAMS, null));
        		// A non-numeric timestamp throws here. The catch swallows it, so the map read from
        		// the file is kept alongside the old timestamp.
        		enhancedTargetParamsTimestamp = Long.valueOf(props.getProperty(ENHANCED_TARGET_PARAMS_TIMESTAMP, String.valueOf(enhancedTargetParamsTimestamp)));
    		} catch (Exception e) {
    		} finally {
    			if (fis != null) try { fis.close(); } catch (Exception e) {}
    		}
    	}
    }

	public Map getEnhancedTargetParams() {
		return enhancedTargetParams;
	}

	public void setEnhancedTargetParams(Map enhancedTargetParams) {
		this.enhancedTargetParams = enhancedTargetParams;
	}

	public long getEnhancedTargetParamsTimestamp() {
		return enhancedTargetParamsTimestamp;
	}

	public void setEnhancedTargetParamsTimestamp(long enhancedTargetParamsTimestamp) {
		this.enhancedTargetParamsTimestamp = enhancedTargetParamsTimestamp;
	}
	
	void reset(Context pContext) {
		try {
			enhancedTargetParams = null;
			enhancedTargetParamsTimestamp = 0;
			// Relies on saveToDisk to overwrite the file with the cleared values, and any
			// exception is ignored.
			saveToDisk(pContext);		
		} catch (Exception e) {}
	}
}
