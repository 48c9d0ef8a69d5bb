/*
 * Holds one place as an Android Location for the coordinates plus separate country, city,
 * postcode, country-code and targeting fields. Instances are built from a provider name, from an
 * existing Location, or by copying another config, and the copy path also backs clone. Setters
 * change the config in place, and the coordinate setters write straight into the held Location.
 */
package de.evrizo.utils;

import android.location.Location;

public class LocationConfig implements Cloneable {

    private Location mLocation; // keeps all the Location-based data
    private String mCountry;
    private String mCity;
    private String mPostCode;
    private String mCountryCode;
    /**
     * Set by callers such as the XML handler; no getter for it appears here.
     */
    private boolean mTargetingEnabled;

    /**
     * Creates Location Config with provider type
     *
     * @param provider type of provider
     */
    public LocationConfig(String provider) {
        // The new Location starts with zeroed coordinates until setLatitude or setLongitude fill
        // them in.
        mLocation = new Location(provider);
    }

    /**
     * Creates Location Config with ready location
     *
     * @param location actual location
     */
    public LocationConfig(Location location) {
        // The given Location is kept by reference, so later changes to it show through this
        // config.
        mLocation = location;
    }

    /**
     * A null source leaves every field at its default, including a null location.
     */
    public LocationConfig(LocationConfig other) {
        if (other != null) {
            if (other.mLocation != null)
                this.mLocation = new Location(other.mLocation);
            mTargetingEnabled = other.mTargetingEnabled;
            this.mCountry = other.mCountry;
            this.mCity = other.mCity;
            this.mPostCode = other.mPostCode;
            this.mCountryCode = other.mCountryCode;
        }
    }

    /**
     * Needs a non-null mLocation.
     */
    public void setLatitude(double latitude) {
        mLocation.setLatitude(latitude);
    }

    public void setLongitude(double longitude) {
        mLocation.setLongitude(longitude);
    }

    /**
     * Returns the held object, not a copy, so edits through it change this config.
     */
    public Location getLocation() {
        return mLocation;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public void setPostCode(String postCode) {
        this.mPostCode = postCode;
    }

    public String getCountryCode() { 
    	return mCountryCode; 
    }

    public void setCountryCode(String countryCode) { 
    	this.mCountryCode = countryCode; 
    }

    public void setTargetingEnabled(boolean targetingEnabled) {
        this.mTargetingEnabled = targetingEnabled;
    }

    @Override
    protected LocationConfig clone() {
        return new LocationConfig(this);
    }
}
