package ru.quavatia.adlib;

/**
 * Listener of an AdView (AdView.setOnApiListener): init() once the ad library in the page has
 * started, callback() for each event the ad server's page reports (key, e.g. "AdLoaded", with its
 * data).
 */
public interface Callback {

	void init();

	void callback(String key, String data);
}
