/*
 * Holds a key plus a Hashtable of string pairs filled by putData; getHashtable hands out the live
 * table itself.
 */
package de.evrizo.im.newvisual.model;

import java.util.Hashtable;

public class UserInfo {
	    
	private String key = null;
	private final Hashtable<String, String> hashtable = new Hashtable<String, String>(); 
	
	public UserInfo(String key){
		this.key = key;
	}
	
	public String getKey(){
		// A null key is replaced by "" and kept, so later calls also return "".
		if(this.key == null){
			key = "";
		}
		return this.key;
	}
	
	public Hashtable<String, String> getHashtable(){
		return this.hashtable;
	}
	
	public void putData(String key, String value){
		hashtable.put(key, value);
	}
	
}
