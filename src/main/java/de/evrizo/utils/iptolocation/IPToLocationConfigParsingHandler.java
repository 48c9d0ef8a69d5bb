/*
 * Builds one LocationConfig from XML pushed through SAX callbacks. startElement records the open
 * tag name and, on a GeoLocation element, starts a fresh config. characters routes the text to the
 * setter matching that tag. endElement clears the tag, so text outside a leaf element is dropped.
 * getResults hands back whatever config was built last.
 */
package de.evrizo.utils.iptolocation;

import de.evrizo.utils.LocationConfig;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPToLocationConfigParsingHandler extends DefaultHandler {

    private LocationConfig mConfig;
    /**
     * True only between an element's start and its end. Text after a nested child has closed is
     * therefore skipped.
     */
    private boolean mIsElementStarted = false;
    private String mCurrentTag = "";

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        mIsElementStarted = true;
        mCurrentTag = localName;

        if (localName.equalsIgnoreCase("GeoLocation")) {
            // Each GeoLocation element replaces the previous config, so only the last one
            // survives. Text seen before any GeoLocation is dropped because mConfig is still null.
            mConfig = new LocationConfig("");
        }

    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        mIsElementStarted = false;
        mCurrentTag = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String data = new String(ch, start, length);
        try {
            if (!mIsElementStarted || mConfig == null)
                return;

            // Tag names are compared case-insensitively.
            if (mCurrentTag.equalsIgnoreCase("CountryCode"))
                mConfig.setCountryCode(data);
            else if (mCurrentTag.equalsIgnoreCase("TargetingEnabled"))
                mConfig.setTargetingEnabled(data.equals("YES"));
            else if (mCurrentTag.equalsIgnoreCase("PostalCode"))
                mConfig.setPostCode(data);
            else if (mCurrentTag.equalsIgnoreCase("City"))
                mConfig.setCity(data);
            else if (mCurrentTag.equalsIgnoreCase("CountryName"))
                mConfig.setCountry(data);
            else if (mCurrentTag.equalsIgnoreCase("Latitude"))
                try {
                    mConfig.setLatitude(Double.parseDouble(data));
                } catch (NumberFormatException e) {
                    // malformed coordinate is ignored
                }

            else if (mCurrentTag.equalsIgnoreCase("Longitude"))
                try {
                    mConfig.setLongitude(Double.parseDouble(data));
                } catch (NumberFormatException e) {
                    // malformed coordinate is ignored
                }

        } catch (Throwable e) {
            // parsing errors are ignored
        }
    }

    /**
     * Null when no GeoLocation element was parsed.
     */
    public LocationConfig getResults() {
        return mConfig;
    }
}
