/*
 * Singleton that supplies location data either from the device's last known fix or from an
 * IP-based XML config. loadFromIPToLocation decides between reparsing a cached config string and
 * downloading a new one on a background thread. Downloaded text is Base64-decoded, passed through
 * OperationUtils.xor, and then parsed. parseLocationConfig turns the XML into a LocationConfig
 * through the SAX handler and tells every registered listener, giving both the raw text and the
 * parsed config.
 */
package de.evrizo.utils.iptolocation;

import android.content.Context;
import android.text.format.DateUtils;

import android.util.Base64;
import de.evrizo.utils.LocationConfig;
import de.evrizo.utils.Logger;
import de.evrizo.utils.OperationUtils;
import de.evrizo.utils.location.ILastLocationFinder;
import de.evrizo.utils.location.LegacyLastLocationFinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class IpToLocationManager {

    private static final IpToLocationManager instance = new IpToLocationManager();
    /**
     * A Vector is synchronized per call, since registration and notification can run on different
     * threads.
     */
    private Vector<IpToLocationListener> listeners = new Vector<>();

    private IpToLocationManager() {
    }

    public static IpToLocationManager getInstance() {
        return instance;
    }

    public void addListener(IpToLocationListener listener) {
        // Null listeners and ones already present by equals are ignored, so each listener is
        // notified once per parse.
        if (listener == null || listeners.contains(listener))
            return;

        listeners.addElement(listener);
    }

    /**
     * @return device's location
     */
    public LocationConfig getDeviceLocation(Context context) {
        LocationConfig locationConfig = null;
        try {
            ILastLocationFinder lastLocationFinder = new LegacyLastLocationFinder(context);
            // Any failure, including from the finder, is logged and turns into a null result.
            locationConfig = new LocationConfig(lastLocationFinder.getLastBestLocation(1000, DateUtils.HOUR_IN_MILLIS));

        } catch (Throwable e) {
            Logger.e("getNativeLocation", e);
        }
        return locationConfig;
    }

    public void loadFromIPToLocation(long refrInterval, long lastConfigTime, String lastConfig) {
        boolean needRefreshed = false;

        // Milliseconds since the cached config was stored.
        long timeSpent = System.currentTimeMillis() - lastConfigTime;

        // Example: with refrInterval 3600000 and lastConfigTime two hours ago, timeSpent is
        // 7200000, so a download starts. An elapsed time exactly equal to the interval does not
        // trigger a refresh.
        if (StringUtils.isEmpty(lastConfig) || timeSpent > refrInterval) {
            needRefreshed = true;
        }

        if (needRefreshed) {
            loadLocationConfigFromServer();
        } else {
            // The cached text is parsed synchronously on the caller's thread.
            Logger.v("loading location configuration from settings: " + lastConfig);
            if (StringUtils.isNotEmpty(lastConfig))
                parseLocationConfig(lastConfig);
        }
    }

    private void loadLocationConfigFromServer() {
        // The download runs off the caller's thread, so listeners fire on this thread and the
        // caller returns at once.
        Thread load = new Thread("ip-to-location-load") {
            @Override
            public void run() {
                String data = null;
                try {
                    URL url = new URL("https://promo.example/ws/glh.do");

                    Logger.v("--> loading new location configuration from URL: " + url);

                    InputStream conf = url.openStream();

                    String fraudwords = OperationUtils.readConfig(conf);
                    // The Base64 flags of 0 mean the default decoding. The bytes are then turned
                    // into text with the platform charset.
                    String decoded = new String(Base64.decode(fraudwords, 0));
                    data = OperationUtils.xor(decoded, "");

                } catch (IOException exception) {
                    Logger.w("--> IO error during parsing location settings");
                }

                if (StringUtils.isNotEmpty(data)) {
                    parseLocationConfig(data);
                } else {
                    Logger.i("no Location xml loaded from server");
                }
            }
        };
        load.start();
    }

    private void parseLocationConfig(String rawData) {
        try {
            IPToLocationConfigParsingHandler handler = new IPToLocationConfigParsingHandler();
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler matches elements and attributes by their local names
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(handler);
            // Encoding as UTF-8 gives the parser the same characters the string holds.
            InputStream in = new ByteArrayInputStream(rawData.getBytes("UTF-8"));
            xr.parse(new InputSource(in));
            LocationConfig config = handler.getResults();
            // Listeners get the raw text, which is the form loadFromIPToLocation takes as
            // lastConfig, and the config, which may be null. A parse error skips every listener.
            for (IpToLocationListener locationListener : listeners) {
                locationListener.configLoaded(rawData);
                locationListener.locationUpdated(config);
            }
        } catch (Exception e) {
            Logger.e("--> Error during parsing configuration.", e);
        }
    }
}
