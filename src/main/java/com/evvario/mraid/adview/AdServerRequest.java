/*
 * Collects ad-request parameters as text values in one shared map keyed by fixed parameter names,
 * through setters that can be chained and getters that read the values back. Setters check for
 * null and, for coordinates and sizes, a numeric range, then store text under the map's lock;
 * rejected input is logged and leaves any earlier value in place. Getters read under the same lock
 * and, for many keys, substitute a fixed default or a device-derived value when the key is absent,
 * such as display metrics, orientation, Build.MODEL, the http.agent property or ANDROID_ID. Those
 * device fallbacks are computed on each call and never written back. Several of them cast the
 * constructor's context to Activity, so it must be one. Custom parameters live apart from the map,
 * in a table the caller supplies.
 */
package com.evvario.mraid.adview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Abstract class holding the parameters of a request to the AdServer.
 * 
 */
public abstract class AdServerRequest implements AdServerRequestInterface {

	/**
	 * Read only by the getters' fallbacks: cast to Activity for resources and display metrics, and
	 * used as a plain Context for the content resolver in getOpenUDID.
	 */
	private Context appContext;
	/**
	 * Public and static so outside code can refer to the key; setOpenudid and setOpenUDID both
	 * write under it, and getOpenUDID reads it.
	 */
	public static final String parameter_openudid = "openudid";

	public int sizeX = -1;
	public int sizeY = -1;
	public int timeout = 3000; // default timeout time = 3s

	/**
	 * The secret and zone keys are protected, so subclasses can use them; every other key name
	 * stays private to this class.
	 */
	protected final String parameter_secret = "secret";
	protected final String parameter_zone = "zone";
	private final String parameter_adtype = "adtype";
	private final String parameter_orientation = "orientation";
	private final String parameter_screenwidth = "screenwidth";
	private final String parameter_screenheight = "screenheight";
	private final String parameter_scale = "scale";
	private final String parameter_latitude = "latitude";
	private final String parameter_longitude = "longitude";
	private final String parameter_rad = "rad";
	private final String parameter_useragent = "useragent";
	private final String parameter_devicemodel = "devicemodel";
	private final String parameter_connection = "connection";

	private final String parameter_idx = "idx";
	private final String parameter_idx2 = "idx2";
	private final String parameter_gender = "gender";
	
	private final String parameter_minwidth = "minwidth";
	private final String parameter_maxwidth = "maxwidth";
	private final String parameter_widthoptional = "widthoptional";
	private final String parameter_minheight = "minheight";
	private final String parameter_maxheight = "maxheight";
	private final String parameter_heightoptional = "heightoptional";
	private final String parameter_align = "align";
	private final String parameter_close = "close";
	private final String parameter_browser = "browser";
	
	private final String parameter_sdkversion = "sdkversion";
	
	private final String parameter_age = "age";
	private final String parameter_country = "country";
	private final String parameter_region = "region";
	private final String parameter_city = "city";
	private final String parameter_area = "area";
	private final String parameter_zip = "zip";
	private final String parameter_carrier = "carrier";
	private final String parameter_income = "income";
	private final String parameter_openUDID = "openUDID";
	
	/** request parameters by name */
	protected Map parameters = new ConcurrentHashMap(); 
	/**
	 * Held apart from parameters and replaced as a whole by setCustomParameters; null until that
	 * is called.
	 */
	private Hashtable customParameters;
	
	/** constructor */
	public AdServerRequest(Context appContext){
		// Only keeps the context; nothing is read from it until a getter needs a device fallback.
		this.appContext=appContext;
		
	}
	

	/**
	 * Setter for the parameter "secret".
	 * 
	 * @param secret
	 * 
	 * @return AdServerRequest - returns the current object to make the setter
	 *         function concatenatable.
	 */
	public AdServerRequest setSecret(String secret) {
		// A null secret is logged and ignored, so any earlier secret stays in the map.
		if (secret != null) {
			// Writes and reads in this class lock the map itself, so a getter's check followed by
			// its get sees one value against writers that also lock.
			synchronized (parameters) {
				parameters.put(parameter_secret, secret);
			}
		} else {
			Log.e("MRAID", "secret=" + secret + " (valid: secret != null)");
		}
		// Returning this lets calls chain, e.g. request.setSecret(s).setZone(z).
		return this;
	}

	/**
	 * Setter for the parameter "zone".
	 * 
	 * @param zone
	 */
	public AdServerRequest setZone(String zone) {
		// Same pattern as setSecret: null is logged, not stored, and the earlier zone is kept.
		if (zone != null) {
			synchronized (parameters) {
				parameters.put(parameter_zone, zone);
			}
		} else {
			Log.e("MRAID", "zone=" + zone + " (valid: zone != null)");
		}
		return this;
	}

	/**
	 * Method for the parameter "adtype".
	 * 
	 * @param adtype
	 */
	public void setAdtype(String adtype) {
		// Unlike the other setters this returns void, so it cannot take part in a call chain.
		if (adtype != null) {
			synchronized (parameters) {
				parameters.put(parameter_adtype, adtype);
			}
		} else {
			Log.e("MRAID", "adtype=" + adtype + " (valid: adtype != null)");
		}
	}

	/**
	 * Setter for the parameter "orientation".
	 * 
	 * @param orientation
	 *            "portrait" or "landscape" or "square"
	 * @return AdServerRequest - returns the current object to make the setter
	 *         function concatenatable.
	 */
	public AdServerRequest setOrientation(String orientation) {
		// The text is stored as given; nothing checks it against the three listed names, and
		// getOrientation hands it back unchanged.
		if (orientation != null) {
				synchronized (parameters) {
					parameters.put(parameter_orientation, orientation);
				}
		} else {
			Log.e("MRAID", "orientation=" + orientation + " (valid: orientation != null)");
		}
		return this;
	}

	/**
	 * Setter for the parameter "screenwidth".
	 * 
	 * @param screenwidth
	 */
	public AdServerRequest setScreenwidth(String screenwidth) {
		// Any non-null text is stored, but getScreenwidth later parses it with Float.parseFloat,
		// so it needs to be numeric text such as "720".
		if (screenwidth != null) {
				synchronized (parameters) {
					parameters.put(parameter_screenwidth, screenwidth);
				}
		} else {
			Log.e("MRAID", "screenwidth=" + screenwidth + " (valid: screenwidth != null)");
		}
		return this;
	}

	/**
	 * Setter for the parameter "screenheight".
	 * 
	 * @param screenheight
	 */
	public AdServerRequest setScreenheight(String screenheight) {
		if (screenheight != null) {
				synchronized (parameters) {
					parameters.put(parameter_screenheight, screenheight);
				}
		} else {
			Log.e("MRAID", "screenheight=" + screenheight + " (valid: screenheight != null)");
		}
		return this;
	}

	/**
	 * Setter for the parameter "scale".
	 * 
	 * @param scale
	 */
	public AdServerRequest setScale(String scale) {
		if (scale != null) {
				synchronized (parameters) {
					parameters.put(parameter_scale, scale);
				}
		} else {
			// Logs under the tag ERROR rather than MRAID, so a log filter on MRAID won't show this
			// message.
			Log.e("ERROR", "scale=" + scale + " (valid: scale != null)");
		}
		return this;
	}

	/**
	 * Setter for the parameter "latitude".
	 * 
	 * @param latitude
	 */
	public AdServerRequest setLatitude(String latitude) {
		// A null latitude is ignored without any log entry, unlike an out-of-range one.
		if (latitude != null) {

			// -1000 lies outside the valid range, so it also marks text that failed to parse:
			// "abc" leaves value at -1000 and lands in the error branch.
			double value = -1000;
			try {
				value = Double.parseDouble(latitude);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Worked case: "48.1" parses to 48.1, inside [-90, 90], and the original string "48.1"
			// is stored, not the parsed double; "91" or "-90.5" is logged and the earlier latitude
			// kept.
			if (value < (-90) || value > 90) {
				Log.e("MRAID", "latitude=" + latitude
						+ "  (valid: -90<=double<=90)");
			} else {
				synchronized (parameters) {
					parameters.put(parameter_latitude, latitude);
				}
			}

		}
		return this;
	}

	/**
	 * Setter for the parameter "longitude".
	 * 
	 * @param longitude
	 */
	public AdServerRequest setLongitude(String longitude) {
		if (longitude != null) {

			// Same sentinel scheme as setLatitude, with a range of [-180, 180] and no stack trace
			// on a parse failure; "-122.4" is stored as text, "200" is logged.
			double value = -1000;
			try {
				value = Double.parseDouble(longitude);
			} catch (Exception e1) {
			}

			if (value < (-180) || value > 180) {
				Log.e("MRAID", "longitude=" + longitude
						+ " (valid: -180<=double<=180)");
			} else {
				synchronized (parameters) {
					parameters.put(parameter_longitude, longitude);
				}
			}

		}
		return this;
	}

	/**
	 * Setter for the parameter "rad".
	 * 
	 * @param rad
	 */
	public AdServerRequest setRad(String rad) {
		if (rad != null) {

			// Checked against the same [-180, 180] bounds as longitude, with -1000 again standing
			// for unparsable text; e.g. "5" is stored as "5".
			double value = -1000;
			try {
				value = Double.parseDouble(rad);
			} catch (Exception e1) {
			}
			if (value < (-180) || value > 180) {
				Log.e("MRAID", "rad=" + rad + " (valid: -180<=double<=180)");
			} else {
				synchronized (parameters) {
					parameters.put(parameter_rad, rad);
				}
			}

		}
		return this;
	}

	/**
	 * Setter for the parameter "useragent".
	 * 
	 * @param useragent
	 */
	public AdServerRequest setUseragent(String useragent) {
		// Null is dropped without a log entry; while the key stays unset, getUseragent falls back
		// to the http.agent property.
		if (useragent != null) {
				synchronized (parameters) {
					parameters.put(parameter_useragent, useragent);
				}
		}
		return this;
	}

	/**
	 * Setter for the parameter "devicemodel".
	 * 
	 * @param devicemodel
	 */
	public AdServerRequest setDevicemodel(String devicemodel) {
		// Null is dropped; while the key is absent getDevicemodel answers Build.MODEL.
		if (devicemodel != null) {
			synchronized (parameters) {
				parameters.put(parameter_devicemodel, devicemodel);
			}
		}
		return this;
	}

	/*
	 * Setter for parameter "connection".
	 */
	
	public AdServerRequest setConnection(String connection) {
		// While unset, getConnection returns a fixed placeholder text rather than a detected
		// connection type.
		if (connection != null) {
			synchronized (parameters) {
				parameters.put(parameter_connection, connection);
			}
		}
		return this;
	}
	
	/*
	 * Setter for parameter "openudid".
	 * 
	 * returns AdServerRequest
	 */
	public AdServerRequest setOpenudid(String openudid) {
		// Shares its key with setOpenUDID, so whichever of the two runs last decides the value.
		if (openudid != null) {
			synchronized (parameters) {
				parameters.put(parameter_openudid, openudid);
			}
		}
		return this;
	}
	
	/**
	 * idx, idx2, gender and age are stored as given with no format check, and their getters return
	 * null while the key is absent.
	 */
	public AdServerRequest setIdx(String idx) {
		if (idx != null) {
			synchronized (parameters) {
				parameters.put(parameter_idx, idx);
			}
		}
		return this;
	}
	
	public AdServerRequest setIdx2(String idx2) {
		if (idx2 != null) {
			synchronized (parameters) {
				parameters.put(parameter_idx2, idx2);
			}
		}
		return this;
	}
	
	public AdServerRequest setGender(String gender) {
		if (gender != null) {
			synchronized (parameters) {
				parameters.put(parameter_gender, gender);
			}
		}
		return this;
	}
	
	public AdServerRequest setAge(String age) {
		if (age != null) {
			synchronized (parameters) {
				parameters.put(parameter_age, age);
			}
		}
		return this;
	}
	
    /** setter for minwidth; null removes the parameter */
    public AdServerRequest setMinwidth(Integer width) {
		// Null clears the key so getMinwidth falls back to 1; zero or a negative value is logged
		// and the previous value kept. E.g. setMinwidth(320) stores "320", read back as 320.
		if (width != null) {
			if (width > 0) {
				synchronized (parameters) {
					parameters.put(parameter_minwidth, String.valueOf(width));
				}
			} else {
				Log.e("MRAID", "minwidth=" + width.toString() + " valid>0");
			}
		} else {
			parameters.remove(parameter_minwidth);
		}
    	return this;
    }

    /** setter for maxwidth; null removes the parameter */
    public AdServerRequest setMaxwidth(Integer width) {
		// Same rules as setMinwidth; once cleared, getMaxwidth reports the display width in pixels
		// instead of a fixed value.
		if (width != null) {
			if (width > 0) {
				synchronized (parameters) {
					parameters.put(parameter_maxwidth, String.valueOf(width));
				}
			} else {
				Log.e("MRAID", "maxwidth=" + width.toString() + " valid>0");
			}
		} else {
			parameters.remove(parameter_maxwidth);
		}
    	return this;
    }
    
    /** setter for widthoptional */
    public AdServerRequest setWidthoptional(Boolean optional) {
    	// Takes the boxed Boolean so a caller can pass null; for the other values String.valueOf
    	// gives "true" or "false".
    	synchronized (parameters) {
			// Null clears the key, so getWidthoptional returns its default "true".
			if (optional != null) {
				parameters.put(parameter_widthoptional, String.valueOf(optional));
			} else {
				parameters.remove(parameter_widthoptional);
			}
		}
    	return this;
    }

    /** setter for minheight; null removes the parameter */
    public AdServerRequest setMinheight(Integer height) {
		// Mirrors setMinwidth: positive values are stored as decimal text, others are logged, and
		// null clears the key so getMinheight returns 1.
		if (height != null) {
			if (height > 0) {
				synchronized (parameters) {
					parameters.put(parameter_minheight, String.valueOf(height));
				}
			} else {
				Log.e("MRAID", "minheight=" + height.toString() + " valid>0");
			}
		} else {
			parameters.remove(parameter_minheight);
		}
    	return this;
    }

    /** setter for maxheight; null removes the parameter */
    public AdServerRequest setMaxheight(Integer height) {
		// Mirrors setMaxwidth; once cleared, getMaxheight answers the display height in pixels.
		if (height != null) {
			if (height > 0) {
				synchronized (parameters) {
					parameters.put(parameter_maxheight, String.valueOf(height));
				}
			} else {
				Log.e("MRAID", "maxheight=" + height.toString() + " valid>0");
			}
		} else {
			parameters.remove(parameter_maxheight);
		}
    	return this;
    }
    
    /** setter for heightoptional */
    public AdServerRequest setHeightoptional(boolean optional) {
    	// Takes a primitive boolean, so this key can be set but never cleared; before the first
    	// call getHeighthoptional reports "true".
    	synchronized (parameters) {
			parameters.put(parameter_heightoptional, String.valueOf(optional));
		}
    	return this;
    }

    /** setter for align */
    public AdServerRequest setAlign(String align) {
    	// Null is dropped; while unset, getAlign returns "center".
    	if (align != null) {
    		synchronized (parameters) {
    			parameters.put(parameter_align, align);
    		}
    	}
    	return this;
    }
    
    /** setter for browser */
    public AdServerRequest setBrowser(String browser) {
    	// Null is dropped; while unset, getBrowser returns "app".
    	if (browser != null) {
    		synchronized (parameters) {
    			parameters.put(parameter_browser, browser);
    		}
    	}
    	return this;
    }
    
    /** setter for SDK version */
    public AdServerRequest setSDKVersion(String SDKVersion) {
    	// Null is dropped; while unset, getSDKVersion returns the text "SDK version unknown".
    	if (SDKVersion != null) {
    		synchronized (parameters) {
    			parameters.put(parameter_sdkversion, SDKVersion);
    		}
    	}
    	return this;
    }

    public void setCustomParameters(Hashtable table) {
    	// Keeps a reference to the caller's table and does not merge it into parameters; null is
    	// accepted, and getCustomParameters then returns null.
    	this.customParameters = table;
    }
    
    /**
     * setter for country parameter
     */
    public AdServerRequest setCountry(String country) {
        
        // The location, carrier and income setters below all store any non-null text as given and
        // drop null without logging; their getters return null while the key is unset.
        if (country != null) {
                synchronized (parameters) {
                        parameters.put(parameter_country, country);
                }
        }
        return this;
    }

    /**
     * setter for region parameter
     */
    public AdServerRequest setRegion(String region) {
        
        if (region != null) {
                synchronized (parameters) {
                        parameters.put(parameter_region, region);
                }
        }
        return this;
    }
    
    /**
     * setter for city parameter
     */
    public AdServerRequest setCity(String city) {
        
        if (city != null) {
                synchronized (parameters) {
                        parameters.put(parameter_city, city);
                }
        }
        return this;
    }
    
    /**
     * setter for area parameter
     */
    public AdServerRequest setArea(String area) {
        
        if (area != null) {
                synchronized (parameters) {
                        parameters.put(parameter_area, area);
                }
        }
        return this;
    }
    
    /**
     * setter for zip parameter
     */
    public AdServerRequest setZip(String zip) {
        
        if (zip != null) {
                synchronized (parameters) {
                        parameters.put(parameter_zip, zip);
                }
        }
        return this;
    }
    
    public AdServerRequest setCarrier(String carrier) {
        
        if (carrier != null) {
                synchronized (parameters) {
                        parameters.put(parameter_carrier, carrier);
                }
        }
        return this;
    }

    /**
     * setter for income parameter
     */
    public AdServerRequest setIncome(String income) {
        
        if (income != null) {
                synchronized (parameters) {
                        parameters.put(parameter_income, income);
                }
        }
        return this;
    }
    
    /**
     * setter for OpenUDID parameter
     */
    public AdServerRequest setOpenUDID(String OpenUDID) {
        
        if (OpenUDID != null) {
                synchronized (parameters) {
                        // Writes the key "openudid", the one getOpenUDID reads.
                        parameters.put(parameter_openudid, OpenUDID);
                }
        }
        return this;
    }

	/**
	 * Returns the entire custom parameter set for {@link AdServerRequest} object. 
	 */
	public Hashtable getCustomParameters() {

		// Returns the same table that was passed in, so changes the caller makes to it afterwards
		// show up here.
		return customParameters;
	}
	
	/**
	 * Getter for the parameter "secret".
	 * 
	 * @return String
	 */
	public String getSecret() {
		// Plain lookups like this return null when the key is absent; there is no default.
		synchronized (parameters) {
			return (String) parameters.get(parameter_secret);
		}
	}

	/**
	 * Getter for the parameter "zone".
	 * 
	 * @return String
	 */
	public String getZone() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_zone);
		}
	}

	/**
	 * Getter for the parameter "adtype".
	 * 
	 * @return String
	 */
	public String getAdtype() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_adtype);
		}
	}

	/**
	 * Getter for the parameter "orientation". Falls back to the activity's
	 * current configuration when not set.
	 * 
	 * @return String
	 */
	public String getOrientation() {
		String orientation;
		synchronized (parameters) {
			if (parameters.get(parameter_orientation) != null) {
				orientation = (String) parameters.get(parameter_orientation);

			} else {
				// Read fresh from the current configuration on each call and not stored, so it
				// follows rotation; the cast requires appContext to be an Activity.
				int cfg = ((Activity) appContext).getResources().getConfiguration().orientation;

				if (cfg == Configuration.ORIENTATION_PORTRAIT) {
					orientation = "portrait";
				} else if (cfg == Configuration.ORIENTATION_LANDSCAPE) {
					orientation = "landscape";
				} else {
					// Any configuration value other than portrait or landscape maps to "square".
					orientation = "square";
				}

			}
		}
		return orientation;
	}
	
	/**
	 * Getter for the parameter "screenwidth". Falls back to the display width
	 * in pixels when not set.
	 * 
	 * @return Float
	 */
	public Float getScreenwidth() {
		Float screenwidth;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_screenwidth);
			if (value != null) {
				// The text was stored by setScreenwidth, e.g. "720" gives 720.0; the 0 default
				// only applies to null, which this branch excludes.
				screenwidth=getFloatParameter(value,new Float(0));
			} else {
				// When unset, the default display is measured into a fresh DisplayMetrics and its
				// pixel width used, e.g. 1080 on a screen 1080 pixels wide.
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) appContext).getWindowManager()
						.getDefaultDisplay().getMetrics(dm);
				screenwidth = new Float(dm.widthPixels);
			}
		}
		return screenwidth;
	}

	/**
	 * Getter for the parameter "screenheight". Falls back to the display
	 * height in pixels when not set.
	 * 
	 * @return Float
	 */
	public Float getScreenheight() {
		Float screenheight;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_screenheight);
			if (value != null) {
				// Same as getScreenwidth: stored text parsed as a float, else the display's pixel
				// height measured on each call.
				screenheight=getFloatParameter(value,new Float(0));
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) appContext).getWindowManager()
						.getDefaultDisplay().getMetrics(dm);
				screenheight = new Float(dm.heightPixels);
			}
		}
		return screenheight;
	}

	/**
	 * Getter for the parameter "scale".
	 * 
	 * @return Float
	 */
	public Float getScale() {
		Float scale;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_scale);
			if (value!=null){
				scale = getFloatParameter(value, new Float(0));
				
			} else {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) appContext).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
				// density is the display's scale factor, e.g. 2.0 where one density-independent
				// pixel spans two physical pixels.
				scale = dm.density;
			}
		}
		return scale;
	}

	/**
	 * Getter for the parameter "latitude".
	 * 
	 * @return String
	 */
	public String getLatitude() {
		String latitude = null;
		synchronized (parameters) {
			// Latitude, longitude and rad have no fallback: the result is null until a setter has
			// accepted a value.
			if (parameters.get(parameter_latitude) != null)
				latitude = (String) parameters.get(parameter_latitude);
		}
		return latitude;
	}

	/**
	 * Getter for the parameter "longitude".
	 * 
	 * @return String
	 */
	public String getLongitude() {
		String longitude = null;
		synchronized (parameters) {
			if (parameters.get(parameter_longitude) != null)
				longitude = (String) parameters.get(parameter_longitude);
		}
		return longitude;
	}

	/**
	 * Getter for the parameter "rad".
	 * 
	 * @return String
	 */
	public String getRad() {
		String rad = null;
		synchronized (parameters) {
			if (parameters.get(parameter_rad) != null)
				rad = (String) parameters.get(parameter_rad);
		}
		return rad;
	}

	/**
	 * Getter for the parameter "useragent".
	 * 
	 * @return String
	 */
	public String getUseragent() {
		String useragent;
		synchronized (parameters) {
			if (parameters.get(parameter_useragent) != null)
				useragent = (String) parameters.get(parameter_useragent);
			else {
				// http.agent is the platform's default HTTP user-agent system property;
				// System.getProperty returns null if it is not set.
				useragent = System.getProperty("http.agent");
			}
		}
		return useragent;
	}

	/**
	 * Getter for the parameter "devicemodel".
	 * 
	 * @return String
	 */
	public String getDevicemodel() {
		String devicemodel;
		synchronized (parameters) {
			// Build.MODEL, the device's model name, fills in when no model was set.
			if (parameters.get(parameter_devicemodel) != null)
				devicemodel = (String) parameters.get(parameter_devicemodel);
			else 
				devicemodel =  Build.MODEL;
		}
		return devicemodel;
	}

	/**
	 * Getter for the parameter "connection".
	 * 
	 * @return String
	 */
	public String getConnection() {
		String connection;
		synchronized (parameters) {
			if (parameters.get(parameter_connection) != null)
				connection = (String) parameters.get(parameter_connection);
			else {
				// A fixed placeholder string, returned as the connection value whenever none was
				// set.
				connection = "connection type not supported yet";
			}
		}
		return connection;
	}

	/**
	 * Getter for the parameter "openudid". Falls back to the device's
	 * ANDROID_ID when not set.
	 * 
	 * @return String
	 */
	public String getOpenUDID() {
		String openUDID;
		synchronized (parameters) {
			if (parameters.get(parameter_openudid) != null) {
				openUDID = (String) parameters.get(parameter_openudid);
			} else {
				// Queries ANDROID_ID through the app's content resolver on every call; the result
				// is returned but not put in the map.
				openUDID = Settings.Secure.getString(appContext.getContentResolver(),
						Settings.Secure.ANDROID_ID); 
			}
		}
		return openUDID;
	}
	
	public String getIdx() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_idx);
		}
	}
	
	public String getIdx2() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_idx2);
		}
	}
	
	public String getGender() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_gender);
		}
	}
	
	public String getAge() {
		synchronized (parameters) {
			return (String) parameters.get(parameter_age);
		}
	}
	
	/** getter for minwidth parameter */
	public Integer getMinwidth() {
		Integer minwidth;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_minwidth);
			if (value!=null){
				// setMinwidth writes this text from a positive Integer, so parseInt reads it back
				// unchanged; the 0 default covers only null, which cannot reach here.
				minwidth=getIntParameter(value,0);
			} else {
				// An unset minimum width is reported as 1, the smallest value setMinwidth accepts.
				minwidth=new Integer(1);
			}
		}
    	return minwidth;
    }

	/** getter for maxwidth parameter */
	public Integer getMaxwidth() {
		Integer maxwidth;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_maxwidth);
			if (value!=null){
				maxwidth=getIntParameter(value,0);
			} else {
				// An unset maximum width is the current display width in pixels, measured on each
				// call.
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				maxwidth = new Integer(dm.widthPixels);
			}
		}
    	return maxwidth;
    }

	/** getter for widthoptional parameter */
	public String getWidthoptional() {
		String widthoptional;
		synchronized (parameters) {
			if (parameters.get(parameter_widthoptional)!=null){
				widthoptional = (String) parameters.get(parameter_widthoptional);
			} else {
				// The default is the text "true", not a Boolean, matching the text that
				// setWidthoptional stores.
				widthoptional = "true";
			}
		}
    	return widthoptional;
    }
    
	/** getter for minheight parameter */
    public Integer getMinheight() {
    	Integer minheight;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_minheight);
			if (value!=null){
				minheight=getIntParameter(value,0);
			} else {
				// As with width, 1 is reported when no minimum height was set.
				minheight=new Integer(1);
			}
		}
    	return minheight;
    }

	/** getter for maxheight parameter */
	public Integer getMaxheight() {
		Integer maxheight;
		synchronized (parameters) {
			String value = (String) parameters.get(parameter_maxheight);
			if (value!=null){
				maxheight=getIntParameter(value,0);
			} else {
				// Display height in pixels, measured on each call when no maximum height was set.
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) appContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				maxheight = new Integer(dm.heightPixels);
			}
		}
    	return maxheight;
    }

	/** getter for heightoptional parameter */
	public String getHeighthoptional() {
		String heighthoptional;
		synchronized (parameters) {
			if (parameters.get(parameter_heightoptional)!=null){
				heighthoptional = (String) parameters.get(parameter_heightoptional);
			} else {
				// Defaults to "true" until setHeightoptional stores a value.
				heighthoptional = "true";
			}
		}
    	return heighthoptional;
    }
    
    /** getter for align parameter */
    public String getAlign() {
    	String align;
    	synchronized (parameters) {
    		if (parameters.get(parameter_align)!=null){
    			align = (String) parameters.get(parameter_align);
    		} else {
    			align = "center";
    		}
    	}
    	return align;
    }
    
    /** getter for close parameter */
    public String getClose() {
    	String close;
    	synchronized (parameters) {
    		if (parameters.get(parameter_close)!=null){
    			close = (String) parameters.get(parameter_close);
    		} else {
    			// Defaults to "false" when nothing is stored under the close key.
    			close = "false";
    		}
    	}
    	return close;
    }
    
    /** getter for browser parameter */
    public String getBrowser() {
    	String browser;
    	synchronized (parameters) {
    		if (parameters.get(parameter_browser)!= null){
    			browser = (String) parameters.get(parameter_browser);
    		} else {
    			browser = "app";
    		}
    	}
    	return browser;
    }
    
    /** getter for SDK version parameter */
    public String getSDKVersion() {
    	String SDKVersion;
    	synchronized (parameters) {
    		if (parameters.get(parameter_sdkversion)!= null){
    			SDKVersion = (String) parameters.get(parameter_sdkversion);
    		} else {
    			SDKVersion = "SDK version unknown";
    		}
    	}
    	return SDKVersion;
    }

	public String getUrl() {
		// Calls getAdserverURL twice: once to get the object to lock on, and once more for the
		// value returned.
		synchronized (getAdserverURL()) {
			return getAdserverURL();
		}
	}
	
	private Integer getIntParameter(String source,Integer retval) {
		// retval is returned only for a null source; any other text goes straight to
		// Integer.parseInt, so it must be decimal integer text.
		return (source != null ? Integer.parseInt(source) : retval);
	}

	private Float getFloatParameter(String source,Float retval) {
		// Same as getIntParameter but parsed with Float.parseFloat; retval only covers a null
		// source.
		return (source != null ? Float.parseFloat(source) : retval);
	}
	
    /**
     * getter for country parameter
     */
    public String getCountry() {
        String country;

        synchronized (parameters) {
                // The else branch sets null, which is what a plain get gives for a missing key, so
                // this amounts to a simple lookup.
                if (parameters.get(parameter_country) != null)
                        country = (String) parameters.get(parameter_country);
                else
                        country = null;
        }
        return country;
    }
    
    /**
     * getter for region parameter
     */
    public String getRegion() {
        String region;
        
        synchronized (parameters) {
                if (parameters.get(parameter_region) != null)
                        region = (String) parameters.get(parameter_region);
                else
                        region = null;
        }
        return region;
    }
    
    /**
     * getter for city parameter
     */
    public String getCity() {
        String city;
        
        synchronized (parameters) {
                if (parameters.get(parameter_city) != null)
                        city = (String) parameters.get(parameter_city);
                else
                        city = null;
        }
        return city;
    }
    
    /**
     * getter for area parameter
     */
    public String getArea() {
        String area;
        
        synchronized (parameters) {
                if (parameters.get(parameter_area) != null)
                        area = (String) parameters.get(parameter_area);
                else
                        area = null;
        }
        return area;
    }
    
    /**
     * getter for zip parameter
     */
    public String getZip() {
        String zip;
        
        synchronized (parameters) {
                if (parameters.get(parameter_zip) != null)
                        zip = (String) parameters.get(parameter_zip);
                else
                        zip = null;
        }
        return zip;
    }

    public String getCarrier() {
        String carrier;
        
        synchronized (parameters) {
                if (parameters.get(parameter_carrier) != null)
                        carrier = (String) parameters.get(parameter_carrier);
                else
                        carrier = null;
        }
        return carrier;
    }
    
    /**
     * getter for income parameter
     */
    public String getIncome() {
        String income;
        
        synchronized (parameters) {
                // Income comes back as the stored text, with no numeric parsing.
                if (parameters.get(parameter_income) != null)
                        income = (String) parameters.get(parameter_income);
                else
                        income = null;
        }
        return income;
    }
}
