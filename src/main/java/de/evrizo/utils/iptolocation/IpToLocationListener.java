package de.evrizo.utils.iptolocation;

import de.evrizo.utils.LocationConfig;

/**
 * Told by IpToLocationManager when a location configuration was loaded (from the server or from
 * the stored copy): first the raw configuration, then the location parsed from it.
 */
public interface IpToLocationListener {

    /**
     * @param config the configuration as loaded, for the listener to store
     */
    void configLoaded(String config);

    void locationUpdated(LocationConfig config);
}
