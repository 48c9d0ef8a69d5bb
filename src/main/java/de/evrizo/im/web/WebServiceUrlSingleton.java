package de.evrizo.im.web;

import java.util.HashMap;
import java.util.Map;

/**
 * This singleton keeps track of the page and the last url the user has visited.
 */
public class WebServiceUrlSingleton {
    private static final WebServiceUrlSingleton ourInstance = new WebServiceUrlSingleton();

    /**
     * Maps a service's start URL (the host) to the last URL loaded under it. It lives as long as
     * the process, so both the activity and the fragment resume there.
     */
    private Map<String, String> mFragmentMap;

    public static WebServiceUrlSingleton getInstance() {
        return ourInstance;
    }

    private WebServiceUrlSingleton() {
        mFragmentMap = new HashMap<>();
    }

    public void addLastUrl(String key, String lastUrl) {
        mFragmentMap.put(key, lastUrl);
    }

    public String getLastUrl(String key) {
        return mFragmentMap.get(key);
    }
}
