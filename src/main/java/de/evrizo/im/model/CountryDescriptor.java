/*
 * Holds one entry of a country list: either a country with a country code, a name and two ISO
 * codes, or a text-only entry that carries just a name, with isCountry telling the two apart.
 */
package de.evrizo.im.model;

public class CountryDescriptor {
	private String mCountryCode;
	private String mCountryName;
	private String mISOCountryCode;
	private String mISOCountryCode2;
	private boolean isCountry;

	public CountryDescriptor(String countryCode, String countryName, String isoCountryCode, String isoCountryCode2) {
		mCountryName = countryName;
		mCountryCode = countryCode;
		mISOCountryCode = isoCountryCode;
		mISOCountryCode2 = isoCountryCode2;
		isCountry = true;
	}

	/**
	 * For text-only entries the three code fields stay null, so callers should check isCountry()
	 * before reading codes.
	 */
	public CountryDescriptor(String strText) {
		mCountryName = strText;
		isCountry = false;
	}

	public CharSequence getCountryName() {
		return mCountryName;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getISOCountryCode() {
		return mISOCountryCode;
	}

	public String getISOCountryCode2() {
		return mISOCountryCode2;
	}

	public boolean isCountry() {
		return isCountry;
	}
}
