/*
 * Resolves gate host names to IP address lists and persists each list in settings as a
 * semicolon-separated string with an update timestamp. Lookups read that cache, refresh it when it
 * is absent or older than a day, and then pick a random address. One shared in-memory list holds
 * the addresses of the most recently loaded host. A host that once failed DNS is served the
 * built-in fallback list without another lookup until onConnectionChanged clears the set of failed
 * hosts.
 */
package de.evrizo.im.net;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.SettingsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * This class provide gets cached ip's for urls.
 * First access provoke filling cache
 * If cache expired refresh cache
 * If DNS lookup fails predefined ip's are used
 */
public class CacheIPProvider {
    private static final String[] GATE_DIRECT_IPS = new String[]{"203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4",
            "203.0.113.5",
            "203.0.113.6",
            "203.0.113.7",
            "203.0.113.8",
            "203.0.113.9",
            "203.0.113.10",
            "203.0.113.11",
            "203.0.113.12",
            "203.0.113.13"};
    private static final Random randomObj = new Random();
    /**
     * Shared by every host: each refresh or cache load clears the list and refills it. The random
     * pick in lookForIpInCacheForHost reads whatever the last fill left here.
     */
    private static final Vector<String> ipGateAddress = new Vector<String>();
    /**
     * Hosts whose DNS lookup threw UnknownHostException. They skip DNS and get the fallback list
     * until the next connection change.
     */
    private static final Vector<String> unknownHosts = new Vector<String>();

    /**
     * Rebuilds the shared list and the persisted cache for one host. For example, two resolved
     * addresses a and b are stored as "a;b;" under "<host>-ipcache", with the current time under
     * "<host>-updatetime".
     */
    public static void updateCacheForUrl(String urlAddress) {
        final StringBuilder builder = new StringBuilder();
        if (!unknownHosts.contains(urlAddress)) {
            ipGateAddress.clear();
            try {
                InetAddress[] array = InetAddress.getAllByName(urlAddress);
                for (int i = 0; i < array.length; i++) {
                    String ipAdress = array[i].getHostAddress();
                    ipGateAddress.add(ipAdress);
                    builder.append(ipAdress).append(";");
                }
            } catch (UnknownHostException e) {
                // The fallback list replaces any addresses partly added before the exception,
                // because appendGateDirectIps clears the shared list first.
                handleUnknownHost(builder);
                Logger.e("get next DNS IP " + e);
                unknownHosts.add(urlAddress);
            }
        } else {
            Logger.d("unknown host " + urlAddress + ". no need to lookup");
            handleUnknownHost(builder);
        }
        String ipAddresses = builder.toString();

        // Nothing is persisted when the builder is empty, for example when DNS returns no
        // addresses. Any older cached entry and timestamp are then left in place.
        if (StringUtils.isNotEmpty(ipAddresses)) {
            long updatetime = System.currentTimeMillis();
            Logger.d("IP-Cache for " + urlAddress + " updated at " + updatetime);
            SettingsManager.setStringProperty(urlAddress + "-ipcache", ipAddresses);
            SettingsManager.setLongProperty(urlAddress + "-updatetime", updatetime);
        }
    }

    private static void handleUnknownHost(StringBuilder builder) {
        Logger.i("No DNS answer, fill cache with predefined IP's");
        appendGateDirectIps(builder);
    }

    private static void appendGateDirectIps(StringBuilder builder) {
        ipGateAddress.clear();

        Collections.addAll(ipGateAddress, GATE_DIRECT_IPS);
        for(int i = 0 ; i < GATE_DIRECT_IPS.length ; i++ ) {
            builder.append(GATE_DIRECT_IPS[i]).append(";");
        }
    }

    /**
     * Lets hosts that previously failed DNS be looked up again after the network changes.
     */
    public static void onConnectionChanged(){
        unknownHosts.clear();
    }

    /**
     * Returns one address for the host, chosen at random from the cached or freshly resolved list,
     * which spreads connections across all known addresses.
     */
    public static String lookForIpInCacheForHost(String urlAddress, boolean verbose) {
        if(verbose)Logger.d("getNextDNSIp: " + urlAddress);
        if (SettingsManager.isExistProperty(urlAddress + "-ipcache")) {
            long updatetime = SettingsManager.getLongProperty(urlAddress + "-updatetime", 0);
            // cached addresses expire after one day
            if (System.currentTimeMillis() > updatetime + 86400000L) {
                Logger.d("Need to update ip-cache for " + urlAddress);
                updateCacheForUrl(urlAddress);
            } else {
                ipGateAddress.clear();
                Logger.d("Init saved ip-cache for " + urlAddress);
                String cachedIP = SettingsManager.getStringProperty(urlAddress + "-ipcache", "");
                // String.split drops trailing empty strings, so the stored "a;b;" yields exactly
                // the two addresses a and b.
                Collections.addAll(ipGateAddress, cachedIP.split(";"));
            }
        } else {
            Logger.d("First update ip-cache for " + urlAddress);
            updateCacheForUrl(urlAddress);
        }
        // Random.nextInt needs a positive bound, so this relies on the refresh or cache load
        // having left at least one entry in the shared list.
        int randomIPIndex = randomObj.nextInt(ipGateAddress.size());
        String CachedIP = ipGateAddress.get(randomIPIndex);
        if(verbose)Logger.i(randomIPIndex + "-Choosed DNS IP from ip-cache: " + CachedIP);
        return CachedIP;
    }
}
