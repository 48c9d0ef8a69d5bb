package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import org.apache.commons.lang.StringUtils;

/**
 * The class helps to deal with URLs: it gets the connection URL and IP
 * address of the transport gate and it holds the test gate suffix
 * 
 * 
 */

public class URLProvider {

	/**
	 * Labels are indexed in parallel with GATE_URLS, and isCustomGateEnabled matches the text
	 * "Custom IP", so order and wording must stay in step.
	 */
	public final static String URL_CHOICE_LABELS[] = { "Production Gates", "Test Gate 1", "Test Gate 2", "Quarantine Gate", "Gate5", "Custom IP",};
	/**
	 * Column 0 is the host, column 1 a gate flag where "-" marks a test gate. The custom entry is
	 * read once when the class is initialized, so a later change to "customgateurl" is not seen
	 * here.
	 */
	private final static String GATE_URLS[][] = { { "gates.chatgate.example", "+" }, // production
			{ "gatetest1.chatgate.example", "-" }, // test
			{ "gatetest2.chatgate.example", "-" },// test
			{ "gateqq.chatgate.example", "*" }, // quarantine
			{ "gate5.chatgate.example", "+" }, 
			{ SettingsManager.getStringProperty("customgateurl", ""), "-" }, };

	// remember last ip for login
	private static String lastIPAddress = "";

	/**
	 * This method returns the gate URL that is used as host for a DNS-request
	 * 
	 * @return the host of the gate selected by the "CONNECT_VIA" setting,
	 *         or the custom value to set custom ip/host
	 */
	public static synchronized String getConnectUrl() {
		int gateConnectionIndex = getConnectionGateIndex();
		return GATE_URLS[gateConnectionIndex][0];
	}

	/**
	 * @return index of the selected gate, 0 if the stored value is too large
	 */
	private static int getConnectionGateIndex() {
		int value = SettingsManager.getIntProperty("CONNECT_VIA", 0);
		// Values at or above the table length fall back to 0, the production entry.
		if (value >= GATE_URLS.length)
			value = 0;
		return value;
	}

	/**
	 * This method acquires the IP address of the connection gate.
	 * 
	 * @return the IP address, or the last known one if the lookup has failed.
	 */
	public static synchronized String getConnectAddress() {
		return getConnectAddress(true);
	}

	/**
	 * This method acquires the IP address of the connection gate.
	 * 
	 * @param useCache
	 *            whether an ip address may be taken from the DNS cache
	 * 
	 * @return the IP address, or the last known one if the lookup has failed.
	 */
	public static synchronized String getConnectAddress(boolean useCache) {
		String connectUrl = getConnectUrl();
		return getNextDNSIp(connectUrl, useCache);
	}

	private static String getNextDNSIp(String url, boolean useCache) {
		// On failure the previous address is kept and returned; before any successful lookup that
		// is the initial empty string.
		try {
			// get DNS from cached or choose new one
			lastIPAddress = CacheIPProvider.lookForIpInCacheForHost(url, useCache);
		} catch (Exception e) {
			Logger.e("get next DNS IP error: " + e);
		}
		return lastIPAddress;
	}
	
	/**
	 * This method returns the gate table.
	 * 
	 * @return the two-dimensional array where the item at [0] is the host
	 *         of the gate while item at [1] is the gate type flag.
	 */
	public static String[][] getGateURLS() {
		// The internal array itself is returned; writing into it changes which hosts are used.
		return GATE_URLS;
	}

	/**
	 * Method says whether custom gate ip option is set in debug menu
	 */
	public static boolean isCustomGateEnabled() {
		return StringUtils.equals(getConnectType(), "Custom IP");
	}
	
	/**
	 * It will return true if the selected gate is marked as a test gate
	 * 
	 * @return returns true if testGate is used
	 */
	public static boolean isTestGateEnabled() {
		int gateConnectionIndex = getConnectionGateIndex();
		return StringUtils.equals(GATE_URLS[gateConnectionIndex][1], "-");
	}

	private static String getConnectType() {
		int gateConnectionIndex = getConnectionGateIndex();
		return URL_CHOICE_LABELS[gateConnectionIndex];
	}
	
	/**
	 * This method returns the testGate suffix
	 * 
	 * @return "-"
	 */
	public static String getTestGateSuffix() {
		// Matches the "-" flag that marks test gates in GATE_URLS.
		return "-";
	}

}
