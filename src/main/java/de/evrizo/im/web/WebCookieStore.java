package de.evrizo.im.web;

import java.util.HashMap;
import java.util.Map;

public class WebCookieStore {

/**
 * Static, so every WebServiceView's store shares one map; adding under an existing host replaces
 * its text.
 */
private static Map<String, String> cookieMap = new HashMap<>();

    /**
     * Adds a new cookie for that URL to hash map
     * @param key URL of the site
     * @param cookieText cookies of the site
     */
    public void add(String key, String cookieText) {
        cookieMap.put(key, cookieText);
    }

    /**
     * Gets the cookies of the page
     * @param key The URL of the page
     * @return the cookie of that site
     */
    public String getCookie(String key) {
        return cookieMap.get(key);
    }
}
