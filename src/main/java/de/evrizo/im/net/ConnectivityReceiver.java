package de.evrizo.im.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

/**
 * Follows the device's connectivity (android.net.conn.CONNECTIVITY_CHANGE) and hands the state
 * and the network type to the TransportManager, which connects or disconnects on a change.
 * TransportManager also calls onReceive itself, with the extra "isInit", to read the state at
 * start.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private final TransportManager transportManager;

    public ConnectivityReceiver(TransportManager transportManager) {
        this.transportManager = transportManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean fromInit = intent.getBooleanExtra("isInit", false);
        NetworkInfo info = getActiveNetworkInfo(context);
        boolean connected = info != null && info.isConnected();
        int networkType = connected ? info.getType() : -1;
        Logger.d("Connectivity: connected=" + connected + ", type=" + (info != null ? info.getTypeName() : "none")
                + ", fromInit=" + fromInit);
        if (!fromInit) {
            // a host that could not be resolved on the old network is looked up again
            CacheIPProvider.onConnectionChanged();
        }
        transportManager.setConnectivityStatus(connected, fromInit, networkType);
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Throwable t) {
            Logger.e("Can't read the active network", t);
            return null;
        }
    }

    public static boolean isWifiConnection() {
        NetworkInfo info = getActiveNetworkInfo(IMplusApp.getInstance());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return the type name of the connected network ("WIFI", "MOBILE", ...) or "NONE"
     */
    public static String getCurrentNetworkTypeStr() {
        NetworkInfo info = getActiveNetworkInfo(IMplusApp.getInstance());
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }

    /**
     * @param phoneType one of TelephonyManager.PHONE_TYPE_*
     */
    public static String phoneTypeAsStr(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }
}
