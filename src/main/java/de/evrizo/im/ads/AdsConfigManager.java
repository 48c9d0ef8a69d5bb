/*
 * Keeps the current ads configuration and refreshes it from a configuration server. Construction
 * registers for IP-to-location updates, refreshes the device location, then parses the XML saved
 * in settings or, if it is missing or older than 30 minutes, fetches new XML after a 2-second
 * delay. A fetch posts device, locale, location, demographic and telephony parameters over HTTPS
 * on a background thread and saves the reply with its time. Parsed XML goes through
 * AdsConfigProcessor before replacing the volatile config and notifying the listener. Callers only
 * receive copies.
 */
package de.evrizo.im.ads;

import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import de.evrizo.im.ads.sources.AdsSource;
import de.evrizo.im.ads.sources.AdsSourceType;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.ConnectivityReceiver;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.TelephonyManagerAssistant;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.utils.LocationConfig;
import de.evrizo.utils.OperationUtils;
import de.evrizo.utils.iptolocation.IpToLocationListener;
import de.evrizo.utils.iptolocation.IpToLocationManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AdsConfigManager implements ConfigManagerInterface, IpToLocationListener {

	/**
	 * Set after construction, so a stored config parsed inside the constructor is applied without
	 * any notification.
	 */
	private IAdsListener mAdsListener;
    private AdsLocationManager mLocationManager = new AdsLocationManager();
    /**
     * Volatile because the loader thread replaces it while other threads read it; it stays null
     * until a stored config is parsed, a fetch succeeds, or a failed fetch installs the defaults.
     */
    private volatile AdsConfig mAdsConfig;

    public AdsConfigManager() {
		IpToLocationManager.getInstance().addListener(this);

        mLocationManager.update();

        parseConfig(false, true);
	}

    /**
     * Returns a copy so callers can edit the source list freely; before any config exists, copying
     * null yields an empty config with default fields.
     */
    @Override
    public synchronized AdsConfig getAdsConfig() {
        return new AdsConfig(mAdsConfig);
    }

    /**
     * A new location changes the parameters sent, so the config is fetched again at once,
     * bypassing the 30-minute freshness check.
     */
    @Override
    public void locationUpdated(LocationConfig config) {
        mLocationManager.setCurrentLocation(config);
        forceConfigUpdate();
    }

    /**
     * Saves the lookup response so the next update can hand it back to the location manager as its
     * last configuration.
     */
    @Override
    public void configLoaded(String config) {
        SettingsManager.setStringProperty("ads-location-config", config);
    }

    private class AdsLocationManager {
        private LocationConfig mCurrentLocation;

        public void update() {
            mCurrentLocation = IpToLocationManager.getInstance().getDeviceLocation(IMplusApp.getInstance());

            // On Wi-Fi a lookup is requested only when there is no fix or the fix is older than 30
            // minutes (1,800,000 ms); a fix 40 minutes old triggers one, a 10-minute one does not.
            // Off Wi-Fi the config is fetched straight away.
            if (ConnectivityReceiver.isWifiConnection()) {
                // A missing timestamp defaults to now, so a first run counts as just checked.
                long lastChecked = SettingsManager.getLongProperty("ads-location-update", System.currentTimeMillis());
                String lastConfiguration = SettingsManager.getStringProperty("ads-location-config", "");

                if (mCurrentLocation != null && mCurrentLocation.getLocation() != null) {
                    long lastLocationUpdate = mCurrentLocation.getLocation().getTime();
                    boolean lastLocationTooOld = System.currentTimeMillis() - lastLocationUpdate > 1800000L;

                    if (lastLocationTooOld) {
                        IpToLocationManager.getInstance().loadFromIPToLocation(1800000L, lastChecked, lastConfiguration);
                    }
                } else {
                    IpToLocationManager.getInstance().loadFromIPToLocation(1800000L, lastChecked, lastConfiguration);
                }
            } else {
                forceConfigUpdate();
            }
         }

        public void setCurrentLocation(LocationConfig currentLocation) {
            mCurrentLocation = currentLocation;
        }
     }

	/**
	 * Skips the stored-config and age checks and fetches without delay.
	 */
	public void forceConfigUpdate() {
		parseConfig(true, false);
	}

	@Override
	public void setAdsListener(IAdsListener adsListener) {
		mAdsListener = adsListener;
	}

	@Override
	public synchronized void disableAdsSource(AdsSource source) {
		if (source == null) {
			throw new IllegalArgumentException("source is null");
		}

		mAdsConfig.removeSource(source);
	}

	private void parseConfig(boolean forceConfigUpdate, boolean updateWithDelay) {
		// A missing update time defaults to now, but an empty stored config still forces a fetch.
		long lastConfigTime = SettingsManager.getLongProperty("ads-last-config-update", System.currentTimeMillis());
		long currentTime = System.currentTimeMillis();
		String inStorageConfig = SettingsManager.getStringProperty("ads-config", "");

		// Example: a config saved 31 minutes ago is 1,860,000 ms old, over the 1,800,000 ms limit,
		// so it is fetched again.
		boolean needToLoadConfigFromServer =
			forceConfigUpdate ||
			StringUtils.isEmpty(inStorageConfig) ||
			currentTime - lastConfigTime > 30L * 60L * 1000L;

		if (needToLoadConfigFromServer) {
            if (updateWithDelay) {
                // The constructor path waits 2 seconds; the task cancels its own timer so the
                // timer thread ends after this single run.
                final Timer timer = new Timer("delay-load-ads-config");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        loadAdsConfigFromServer();
                    }
                }, 2000);
            } else {
                loadAdsConfigFromServer();
            }
		} else {
			Logger.v("loading ads configuration from settings: " + inStorageConfig);
			parseAdsConfig(inStorageConfig);
		}
	}

	private void loadAdsConfigFromServer() {
		// Network work runs on its own thread so callers, the constructor included, return at
		// once; parsing and the listener call then also happen on this thread.
		new Thread("ads-config-load") {

			@Override
			public void run() {
				HttpsURLConnection connection = null;
				String xml = "";

				try {
					connection = getConfiguredConnection();

					String loadedXML = OperationUtils.readConfig(connection.getInputStream());

					Logger.v("AdsConfigManager->parseConfig()->Appreview_Loaded_XML: " + loadedXML);

					if(StringUtils.isNotEmpty(loadedXML))
						xml = loadedXML;
				} catch (IOException e) {
					Logger.w("--> IO error during updating Ads config.");

					// Defaults are installed only when no config exists yet; a failed refresh
					// keeps whatever config was already in place.
					if (mAdsConfig == null) {
						setDefaultConfig();
					}
				} catch (NullPointerException e) {
					Logger.w("--> NPE during updating Ads config.");

					if (mAdsConfig == null) {
						setDefaultConfig();
					}
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				// Only a non-empty reply is parsed and saved along with the current time; the XML
				// and time are saved even when parsing fails, since parseAdsConfig catches its own
				// errors. An empty reply leaves config and age untouched.
				if (StringUtils.isNotEmpty(xml)) {
					parseAdsConfig(xml);
					SettingsManager.setStringProperty("ads-config", xml);
					SettingsManager.setLongProperty("ads-last-config-update", System.currentTimeMillis());
				} else {
					Logger.i("no Ads xml loaded from server");
				}
			}
		}.start();
	}

	/**
	 * Fallback config: timeout 60, location allowed, and two sources weighted 90 and 10, the
	 * second marked as not needing internet access.
	 */
	private synchronized void setDefaultConfig() {
        mAdsConfig = new AdsConfig();
        mAdsConfig.setTimeout(60);
        mAdsConfig.setAllowLocation(true);
        mAdsConfig.addSource(new AdsSource(AdsSourceType.MOBFOX, 90));

        AdsSource source = new AdsSource(AdsSourceType.IMPRO_PROMOTION, 10);
        source.setInternetRequired(false);
        mAdsConfig.addSource(source);

        Logger.v("default config set");
	}

	/**
	 * Any parse or processing error is logged and the previous config stays; on success the
	 * processor, given the two purchase flags, produces the new config.
	 */
	private void parseAdsConfig(String xml) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// the handler matches elements and attributes by their local names
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			AdsConfigParsingHandler handler = new AdsConfigParsingHandler();
			xr.setContentHandler(handler);
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            InputSource inputSource = new InputSource(stream);

            xr.parse(inputSource);

			AdsConfig res = handler.getResults();

            mAdsConfig = new AdsConfigProcessor().processConfig(
                    res,
                    IMplusApp.getTransport().isSkypePurchased(),
                    OTRManager.getInstance().isOTRPurchased());

			fireSettingsChanged();
		} catch (Exception e) {
			Logger.e("--> Error during parsing configuration.", e);
		}
	}

	/**
	 * Runs on whichever thread parsed the config, which is the loader thread for server replies.
	 */
	private void fireSettingsChanged() {
		if (mAdsListener != null) {
			mAdsListener.onAdsSettinsChanged();
		}
	}

	/**
	 * Opens a POST to the config endpoint, sends the form-encoded parameters as a fixed-length
	 * body, and returns the connection ready for reading; the caller reads the reply and
	 * disconnects. On an I/O error the connection is disconnected before the error is rethrown.
	 */
	private HttpsURLConnection getConfiguredConnection() throws IOException {

        HttpsURLConnection result = null;
        OutputStream os = null;
        String parameters = getParameters();

        Logger.v("--> loading new configuration, parameters: " + parameters);

        try {
            // Content-Length and the fixed streaming length both come from this byte array, so
            // they match the body sent.
            byte[] outgoingData = parameters.getBytes();
            String url = "https://ads-config.example/ws/post/android.do";
            URL urlObj = new URL(url);

            result = (HttpsURLConnection) urlObj.openConnection();

            result.setRequestMethod("POST");
            result.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            result.setRequestProperty("Content-Length", String.valueOf(outgoingData.length));
            result.setRequestProperty("Connection", "Keep-Alive");
            result.setRequestProperty("MediaType", "IM");
            result.setFixedLengthStreamingMode(outgoingData.length);
            result.setUseCaches(false);
            result.setDoInput(true);
            result.setDoOutput(true);

            result.connect();

            os = new BufferedOutputStream(result.getOutputStream());
            os.write(outgoingData);
            os.flush();
        } catch (IOException e) {
            if(result != null)
                result.disconnect();

            throw e;
        } finally {
            if(os != null)
                try { os.close(); } catch(IOException e) { if(result != null) result.disconnect(); throw e; }
        }

        return result;
	}

    /**
     * Builds the form body as key=value pairs joined by '&', such as
     * app_shname=im_lite_android&protocolVer=1&..., leaving out optional values that are missing.
     */
    private String getParameters() {
        StringBuilder result = new StringBuilder();

        if (IMplusApp.isPlaybookBuild) {
            addParameter(result, "app_shname", "im_lite_android_playbook");
        } else {
            addParameter(result, "app_shname", "im_lite_android");
        }

        addParameter(result, "protocolVer", "1");
        addParameter(result, "appver", Utils.getApplicationVersion());
        addParameter(result, "osver", Build.VERSION.RELEASE);
        addParameter(result, "osapilvl", Build.VERSION.SDK_INT);
        addParameter(result, "device", Utils.buildDeviceStr());
        String instId = SettingsManager.getInstID();

        if (StringUtils.isNotEmpty(instId)) {
            addParameter(result, "instId", instId);
        }

        addParameter(result, "locale", Locale.getDefault());
        // Raw offset in seconds, without daylight saving: UTC+1 gives 3,600,000 ms / 1000 = 3600.
        addParameter(result, "timezone", TimeZone.getDefault().getRawOffset() / 1000L);

        IpToLocationManager locationManager = IpToLocationManager.getInstance();
        LocationConfig locationConfig = locationManager.getDeviceLocation(IMplusApp.getInstance());

        if (locationConfig != null && locationConfig.getLocation() != null) {
            Location location = locationConfig.getLocation();

            addParameter(result, "locationLat", location.getLatitude());
            addParameter(result, "locationLong", location.getLongitude());

            // Accuracy is sent only when positive, since Location reports 0 when the fix carries
            // no accuracy.
            if (location.getAccuracy() > 0f) {
                addParameter(result, "locationAccuracy", location.getAccuracy());
            }

            addParameter(result, "locationSource", location.getProvider());

            long locationTime = location.getTime();

            // Both values are in seconds: the fix time since the epoch and its age; a fix taken
            // 90,000 ms ago gives a lifetime of 90.
            addParameter(result, "locationTimestamp", locationTime / 1000);
            addParameter(result, "locationTimestampLifetime", (System.currentTimeMillis() - locationTime) / 1000);
        }

        String fbGender = SettingsManager.getStringProperty("ads-fb-gender", "");

        if (StringUtils.isNotEmpty(fbGender)) {
            addParameter(result, "demographicGender", fbGender);
        }

        // The birthday is stored in milliseconds, with 0 meaning unknown; it is sent both as
        // seconds and as a computed age.
        long bdate = SettingsManager.getLongProperty("ads-fb-birthday", 0);

        if (bdate != 0) {
            addParameter(result, "demographicDateOfBirth", bdate / 1000);
            addParameter(result, "demographicAge", (long) Utils.getAgeFromBirthdate(new Date(bdate)));
        }

        addParameter(result, "networkType", ConnectivityReceiver.getCurrentNetworkTypeStr());

        // Telephony data is best-effort: an exception is logged, and parameters added before it
        // stay in the body.
        try {
        	TelephonyManagerAssistant telAsis = IMplusApp.getTelephonyManagerAssistant();

        	if (telAsis != null)
            {
                // A non-empty country override in settings replaces the network country code.
                String debugCountryCode = SettingsManager.getStringProperty("APPREVIEW_COUNTRY_CODE", "");

                if (StringUtils.isNotEmpty(debugCountryCode)) {
                    addParameter(result, "country", debugCountryCode);
                } else {
	                String deviceNetworkCountryIso = telAsis.getDeviceNetworkCountryIso();

	                if (StringUtils.isNotEmpty(deviceNetworkCountryIso)) {
	                    addParameter(result, "country", deviceNetworkCountryIso);
	                }
                }

                String deviceNetworkOperatorCode = telAsis.getDeviceNetworkOperator();

                if (StringUtils.isNotEmpty(deviceNetworkOperatorCode)) {
                    addParameter(result, "mobileNetworkOperatorCode", deviceNetworkOperatorCode);
                }

                String deviceNetworkOperatorName = telAsis.getDeviceNetworkOperatorName();

                if (StringUtils.isNotEmpty(deviceNetworkOperatorName)) {
                    addParameter(result, "mobileNetworkOperatorName", deviceNetworkOperatorName);
                }

                addParameter(result, "phoneType", ConnectivityReceiver.phoneTypeAsStr(telAsis.getDevicePhoneType()));
                addParameter(result, "isInRoaming", telAsis.isDeviceNetworkRoaming());

                // SIM operator fields are read only when the SIM is ready.
                if (telAsis.getDeviceSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simOperatorCode = telAsis.getDeviceSimOperator();

                    if (StringUtils.isNotEmpty(simOperatorCode)) {
                        addParameter(result, "mobileSimOperatorCode", simOperatorCode);
                    }

                    String simOperatorName = telAsis.getDeviceSimOperatorName();

                    if (StringUtils.isNotEmpty(simOperatorName)) {
                        addParameter(result, "mobileSimOperatorName", simOperatorName);
                    }
                }
            }
		} catch ( Exception e ) {
			Logger.i("can't get country:", e);
		}

        return result.toString();
    }

    /**
     * Skips null values, puts '&' before every pair but the first, and URL-encodes only the
     * value's string form; keys are appended as given.
     */
    private void addParameter(StringBuilder builder, String key, Object value) {
        if (value == null) {
            return;
        }

        if (builder.length() > 0) {
            builder.append("&");
        }

        builder.append(key);
        builder.append("=");
        builder.append(Utils.urlEncoding(value.toString()));
    }

}
