/*
 * Holds one process-wide map that records a dialog key and a list scroll position, so the position
 * can be restored later. Values are stored as strings: the int setters append them to an empty
 * string and the int getters parse them back.
 */
package de.evrizo.im.model;

import java.util.Hashtable;

public class ChatListState {
    
    
    public static final ChatListState instance = new ChatListState();
    
    public static ChatListState getInstance() {
        return instance;
    }
    
    /**
     * Hashtable locks each call, and its put throws NullPointerException on a null key or value,
     * so setDialogKey(null) fails.
     */
    Hashtable<String, String> properties = new Hashtable<String, String>();
    
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
    
    public void setProperty(String key, int position) {
        properties.put(key, position+"");
    }
    
    /**
     * Integer.parseInt throws NumberFormatException on an absent key (a null value) or on a
     * non-numeric value, so the position keys must be set before they are read.
     */
    public int getIntProperty(String key) {
        return Integer.parseInt(properties.get(key));
    }
    
    public String getStringProperty(String key) {
        return properties.get(key);
    }
    
    public String getDialogKey(){
        return getStringProperty("key_dialog_id");
    }
    
    public int getListFirstVisiblePosition(){
        return getIntProperty("key_list_first");
    }
    
    public int getListTop(){
        return getIntProperty("key_list_top");
    }
    
    public boolean isNotEmpty(){
        return !properties.isEmpty();
    }
    
    public void clear(){
        properties.clear();
    }

    public void setDialogKey(String dialogKey) {
        setProperty("key_dialog_id", dialogKey);
    }
    
    public void setFirstElement(int position){
        setProperty("key_list_first", position);
    }
    
    public void setTop(int top){
        setProperty("key_list_top", top);
    }
}
