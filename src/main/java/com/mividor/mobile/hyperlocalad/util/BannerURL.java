/*
 * Builds the ad request URL for a display API from targeting parameters that a delegate supplies.
 * getURL walks the delegate's hashtable, picking out location, visitor id, zip, city/state and
 * mode flags, and turns other positive numeric entries into extra query parameters. If no
 * location, city/state or valid zip is found it returns an empty string. Otherwise it fills the QA
 * or production template with an api key, a location, the visitor id, a local IP and the encoded
 * user agent, then appends the extras and a source tag. A missing visitor id is replaced by a
 * random one kept in shared preferences, which are cached in a static field.
 */
package com.mividor.mobile.hyperlocalad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.mividor.mobile.hyperlocalad.HyperLocalAdDelegate;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helper class to generate the banner request URL. This class processes the
 * targeting parameters to create the banner request URL
 */
public class BannerURL {
    /**
     * String.format fills the five %s slots in order: api key, location, visitor id, IP, user
     * agent; since the template already carries a query, every appended extra starts with "&".
     */
    private static final String QA_DISPLAY_API_URL = "https://qa-display-api.ads.example/display/v1/ad?apikey=%s&loc=%s&visitorid=%s&ip=%s&useragent=%s&platform=Android&product=POPCAT_V3";
    private static final String PROD_DISPLAY_API_URL = "https://display-api.ads.example/display/v1/ad?apikey=%s&loc=%s&visitorid=%s&ip=%s&useragent=%s&platform=Android&product=POPCAT_V3";
    HyperLocalAdDelegate mHyperLocalAdDelegate;
    Context mContext;
    String mUserAgent;
    
    /**
     * Opened lazily on first use and then shared by every instance for the life of the process.
     */
    private static SharedPreferences mPreferences;
    private static final String PREFERENCE_KEY = "com.mividor.mobile.hyperlocalad";
    private static final String DEVICE_ID_KEY = "device_id_key";
    
    /**
     * These mode keys are matched against targeting keys, and only the exact String value "true"
     * turns a mode on.
     */
    private static final String ATTI_VERBOSE_MODE = "atti_hla_verbose_mode";
    private static final String ATTI_YPCST_MODE = "atti_hla_ypcst_qa_mode";
    private static final String ATTI_QA_MODE = "atti_hla_qa_mode";
    
    private static final String sVersionString = "2.3.0";
    

    public BannerURL(HyperLocalAdDelegate hyperLocalAdDelegate, Context ctx,
            String userAgent) {
        mHyperLocalAdDelegate = hyperLocalAdDelegate;
        mContext = ctx;
        mUserAgent = userAgent;
    }

    /**
     * Returns the complete request URL, or "" when no usable location value was supplied or when
     * any exception is thrown inside; exceptions are printed, not rethrown.
     */
    public String getURL() {
        try {
            Hashtable hashtable = mHyperLocalAdDelegate
                    .getTargetingParameters();
            StringBuffer targetingParamBuffer = new StringBuffer("");
            String visitorId = "";
            String siteId = mHyperLocalAdDelegate.getSiteId();
            Location location = null;
            String cityState = null;
            String zip = null;
            boolean qaMode = false;
            boolean verboseMode = false;    // check if in verbose mode
            if (siteId != null) {
                siteId = siteId.trim();
            }
            // Each key is cast to String, so a non-String key throws ClassCastException, which the
            // outer catch turns into an empty result.
            if (hashtable != null && hashtable.size() > 0) {
                String attikey;
                Object objValue;

                for (Enumeration keys = hashtable.keys(); keys
                        .hasMoreElements();) {
                    attikey = (String) keys.nextElement();
                    objValue = hashtable.get(attikey);

                    if (attikey.equals("location")) {
                        if (objValue instanceof Location && objValue != null) {
                            location = (Location) objValue;
                        }
                    } else if (attikey.equals("visitorid")) {
                        if (objValue instanceof String && objValue != null) {
                            String id = ((String) objValue).trim();
                            // ids of five characters or fewer are ignored
                            if (id.length() > 5) {
                                visitorId = id;
                            }
                        }
                    } else if (attikey.equals("zip")) {
                        // Zips from 100 to 99999 are kept: "02134" parses to 2134 and is kept as
                        // the text "02134", Integer 501 becomes "501", and "12" parses to 12 and
                        // is dropped; parsing happens before trim, so " 12345" fails parseInt and
                        // zip becomes null.
                        try {
                            if (hashtable.get(attikey) instanceof String) {
                                zip = (String) hashtable.get(attikey);
                            } else if (hashtable.get(attikey) instanceof Integer) {
                                zip = ((Integer) hashtable.get(attikey))
                                        .toString();
                            }
                            if (zip != null) {
                                if (Integer.parseInt(zip) <= 99999
                                        && Integer.parseInt(zip) >= 100) {
                                    zip = zip.trim();
                                } else {
                                    zip = null;
                                }
                            }
                        } catch (NumberFormatException exc) {
                            zip = null;
                            Log.d(null, exc.getMessage());
                        }
                    } else if (attikey.equals("citystate")) {
                        // A blank or whitespace-only city/state is ignored, leaving cityState
                        // null.
                        if (hashtable.get(attikey) instanceof String) {
                            String cs = (String) hashtable.get(attikey);
                            if (cs != null && cs.trim().length() != 0) {
                                cityState = cs.trim();
                            }
                        }
                    } else if (attikey.equals("dob")) {
                        // dob is appended with no range check, but its value is cast to String, so
                        // a non-String dob makes the whole call return "".
                        targetingParamBuffer.append("&");
                        targetingParamBuffer.append(URLEncoder.encode(attikey,
                                "UTF-8"));
                        targetingParamBuffer.append("=");
                        targetingParamBuffer.append(URLEncoder.encode(
                                (String) objValue, "UTF-8"));
                    } else if (attikey.equals(ATTI_QA_MODE)
                            && objValue instanceof String
                            && ((String) objValue).equals("true")) {
                        qaMode = true;
                    } else if (attikey.equals(ATTI_VERBOSE_MODE)
                            && objValue instanceof String
                            && ((String) objValue).equals("true")) {
                        verboseMode = true;
                    } else if (attikey.equals(ATTI_YPCST_MODE)
                            && objValue instanceof String
                            && ((String) objValue).equals("true")) {
                        // recognized, but has no effect on the request
                    } else {
                        // Any other key is appended only when its value is a positive Integer or a
                        // String that parses to a positive int: "age"->25 gives "&age=25",
                        // "age"->"0" is skipped, and "abc" is skipped through
                        // NumberFormatException; a mode key whose value is not "true" also lands
                        // here and is usually skipped that way.
                        try {
                            if (objValue instanceof Integer) {
                                if (((Integer) objValue).intValue() > 0) {
                                    Integer integer = (Integer) objValue;
                                    targetingParamBuffer.append("&");
                                    targetingParamBuffer.append(URLEncoder
                                            .encode(attikey, "UTF-8"));
                                    targetingParamBuffer.append("=");
                                    targetingParamBuffer.append(URLEncoder
                                            .encode(integer.toString(), "UTF-8"));
                                }
                            } else if (objValue instanceof String
                                    && objValue != null
                                    && Integer.parseInt((String) objValue) > 0) {
                                targetingParamBuffer.append("&");
                                targetingParamBuffer.append(URLEncoder.encode(
                                        attikey, "UTF-8"));
                                targetingParamBuffer.append("=");
                                targetingParamBuffer.append(URLEncoder.encode(
                                        (String) objValue, "UTF-8"));
                            }

                        } catch (NumberFormatException exc) {
                            Log.d(null, exc.getMessage());
                        }
                    }
                }
            }

            // visitorId starts as "" and is replaced only by an id of six or more characters, so
            // this falls back to the stored or generated id.
            if (visitorId == null || visitorId.length() == 0) {
                visitorId = generateVisitorId(mContext);
            }
            
            // Check that at least one location variables are set
            if (location != null || cityState != null || zip != null) {
                // getIpAddress may return null when no non-loopback address exists or interface
                // listing fails.
                String ipAddress = getIpAddress();
                // Fall back to a fixed private address
                if (ipAddress == null) {
                    ipAddress = "192.168.0.1";
                }
                String displayBannerUrl;
                String urlStr = PROD_DISPLAY_API_URL;
                String loc;
                // in QA mode banner queries go to the QA server
                if (qaMode == true) {
                    urlStr = QA_DISPLAY_API_URL;
                }

                // Only one location form is sent, in priority order location, city/state, zip;
                // e.g. latitude 40.7 and longitude -74.0 give loc "40.7%3A-74.0", "%3A" being an
                // encoded colon.
                if (location != null) {
                    loc = location.getLatitude()
                            + "%3A"
                            + location.getLongitude();
                    // QA mode swaps the api key for "ADTEST" only in this branch; the city/state
                    // and zip branches send siteId even in QA mode, though to the QA host.
                    if (qaMode == true) {
                        displayBannerUrl = String.format(urlStr, "ADTEST", loc,
                                visitorId, ipAddress,
                                URLEncoder.encode(mUserAgent));
                    } else {
                        displayBannerUrl = String.format(urlStr, siteId, loc,
                                visitorId, ipAddress,
                                URLEncoder.encode(mUserAgent));
                    }
                } else if (cityState != null) {
                    displayBannerUrl = String.format(urlStr, siteId,
                            URLEncoder.encode(cityState),
                            visitorId, ipAddress,
                            URLEncoder.encode(mUserAgent));
                } else if (zip != null) {
                    displayBannerUrl = String.format(urlStr, siteId,
                            URLEncoder.encode(zip),
                            visitorId, ipAddress,
                            URLEncoder.encode(mUserAgent));
                } else {
                    return "";
                }

                if (displayBannerUrl != null) {
                    StringBuilder urlStrBuilder = new StringBuilder(
                            displayBannerUrl);
                    urlStrBuilder.append(targetingParamBuffer.toString());
                    // The source tag is "Android-SDK-" plus sVersionString, URL-encoded, and
                    // always comes last, after the targeting extras.
                    urlStrBuilder.append("&source="
                            + URLEncoder.encode("Android-SDK-" + sVersionString));
                    
                    // Verbose mode logs the finished URL under the "hyperlocal" tag.
                    if(verboseMode == true){
                        Log.d("hyperlocal", urlStrBuilder.toString());
                    }
                    return urlStrBuilder.toString();
                } 
            }
        } catch (Exception e) {
            // After a printed exception, control falls through to the empty-string return.
            e.printStackTrace();
        }

        return ("");
    }

    // Gets the local ip address
    private static String getIpAddress() {
        String ipAddress = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.d(null, ex.toString());
        }

        return ipAddress;
    }

    /**
     * Returns the id stored under DEVICE_ID_KEY if present; otherwise it makes one, stores it and
     * returns it, so later calls and later launches reuse the same id.
     */
    private static String generateVisitorId(Context context) {
        String visitorId = null;
        visitorId = getSharedPreferences(context).getString(DEVICE_ID_KEY, null);
        if (visitorId == null) {
	        long maxPid = 10; //somewhat arbitrary value only used to generate a fake id
	        // 10^18 is below Long.MAX_VALUE (about 9.22 * 10^18), so the cast cannot overflow; the
	        // id lies in [0, 10^18) and is not zero-padded, so its digit count varies, e.g. "ATTI"
	        // + 4821 gives "ATTI4821".
	        double pow = Math.pow(maxPid,18);
	        long id = (long)(Math.random()  * pow);
	        visitorId = "ATTI" + String.valueOf(id);
            storeVisitorId(visitorId, context);
        }
        return visitorId;
    }
    
    /**
     * Uses the application context, so the cached preferences object holds no reference to the
     * caller's own context.
     */
    private static void openSharedPreferences(Context context){
        if(mPreferences == null){
            mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        }
    }
    
    private static SharedPreferences getSharedPreferences(Context context){
        openSharedPreferences(context);
        return mPreferences;
    }
    
    /**
     * A null id is not stored; commit writes synchronously, and its returned success flag is not
     * checked.
     */
    private static void storeVisitorId(String visitorId, Context ctx){
        if(visitorId != null){
            SharedPreferences.Editor editor =  getSharedPreferences(ctx).edit();
            editor.putString(DEVICE_ID_KEY, visitorId);
            editor.commit();
        }
    }
    
}
