package de.evrizo.im.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.evrizo.im.base.IMplusApp;

/**
 * Every query returns a fixed fallback ("", SIM_STATE_UNKNOWN, PHONE_TYPE_NONE, false) instead of
 * throwing, both when the service is unavailable and when the call fails.
 */
public class TelephonyManagerAssistant { 
    
    /**
     * @return ISO country code equivalent of the SIM provider's country code
     */
    public String getDeviceSimCountryIso() {
        String ret = "";
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            // Throwable is caught so that any failure in the platform call, such as a
            // SecurityException, only gets logged and the fallback is returned.
            try {
                ret = tm.getSimCountryIso();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceSimCountryIso error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return the Service Provider Name (SPN)
     */
    public String getDeviceSimOperatorName() {
        String ret = "";

        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getSimOperatorName();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceSimOperatorName error", t);
            }
        }
        return ret;
    }
    
    /**
     * @return the MCC+MNC (mobile country code + mobile network code) 
     * of the provider of the SIM. 5 or 6 decimal digits.
     */
    public String getDeviceSimOperator() {
        String ret = "";
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getSimOperator();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceSimOperator error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return the state of the device SIM card in the slot
     */
    public int getDeviceSimState() {
        int ret = TelephonyManager.SIM_STATE_UNKNOWN;
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getSimState();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceSimState error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return true if the device is considered roaming on the current network, for GSM purposes.
     */
    public boolean isDeviceNetworkRoaming() {
        // The boxed value is unboxed on return. It starts as false, so it is never null.
        Boolean ret = false;
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.isNetworkRoaming();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->isDeviceNetworkRoaming error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return the current device phone type
     */
    public int getDevicePhoneType() {
        int ret = TelephonyManager.PHONE_TYPE_NONE;
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getPhoneType();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDevicePhoneType error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return the numeric name (MCC+MNC) of current registered operator.
     */
    public String getDeviceNetworkOperator() {
        String ret = "";
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getNetworkOperator();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceNetworkOperator error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return name of current registered operator
     */
    public String getDeviceNetworkOperatorName() {
        String ret = "";
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getNetworkOperatorName();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceNetworkOperatorName error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return the device ID composed by Utils.composeIMEI()
     */
    public String getDeviceId() {
        // This does not use TelephonyManager, and it has no fallback or error handling of its own.
        String ret = Utils.composeIMEI();
        
        return ret;
    }
    
    /**
     * @return the ISO country code equivalent of the current registered operator's country code.
     */
    public String getDeviceNetworkCountryIso() {
        String ret = "";
        
        TelephonyManager tm = getTelephonyManager();
        if(tm != null) {
            try {
                ret = tm.getNetworkCountryIso();
            } catch (Throwable t) {
                Logger.e("TelephonyManagerAssistant->getDeviceNetworkCountryIso error", t);
            }
        }
        
        return ret;
    }
    
    /**
     * @return always an empty string
     */
    public String getPhoneLine1Number () {
        // The line number is never read from the device.
        String ret = "";
        
        return ret;
    }
    
    private TelephonyManager getTelephonyManager() {
        // getSystemService may return null where telephony is unavailable. Every caller checks for
        // null before use.
        return (TelephonyManager)IMplusApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE); 
    }
}
