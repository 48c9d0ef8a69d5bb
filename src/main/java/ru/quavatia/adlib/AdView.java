/*
 * View that hosts a WebView showing a fixed remote ad page and talks to that page's JavaScript
 * object through "javascript:" URLs. The constructors configure the WebView and read location and
 * telephony values once. init() then works out the banner size, either from the screen in
 * full-screen mode or from the first layout, and loads the page. The page answers by navigating to
 * special URLs that ApiWebViewClient interprets. On "AdInit", InitRunnable attaches the WebView to
 * this view. After that, api() pushes parameters as JSON to a named script method. The helper
 * classes read and write this view's package-visible fields directly.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdView extends RelativeLayout {

	/**
	 * Logged by init and sent to the page as "lib_version" with initAd.
	 */
	private static final int LIBRARY_VERSION = 9;

	/**
	 * Object name placed before every script method called by api().
	 */
	private static final String BEGUN_JS_API = "BegunM";
	/**
	 * Page loaded by loadUrl; ApiWebViewClient compares navigations against the same literal URL.
	 */
	private static final String BEGUN_JS_API_URI = "http://apps.quavatia.ru/mobile/android.html";
	private static final String BEGUN_TAG = "BEGUN_AD";
	/**
	 * Request parameter name that api() adds with value "true" in full-screen mode.
	 */
	private static final String AD_FULLSCREEN = "fullScreenMode";

	// Attributes
	private Location location;
	/**
	 * Captured at construction and sent as "ts" in milliseconds, so it marks when the view was
	 * built rather than when a request is made.
	 */
	private Date time;
	// These are hardware status
	private int nettype = 0; // Network type

	/**
	 * The left, top, right and bottom fields are the last bounds from onLayout; DimensionWaiter
	 * derives bWidth and bHeight from them.
	 */
	int left = 0;
	int top = 0;
	int right = 0;
	int bottom = 0;
	int bWidth = 0;
	int bHeight = 0;

	// Parameters, which is using in Ad Server
	private double latitude = -1;
	private double longitude = -1;
	private double accuracy = -1;
	private String operatorName = ""; // Network operator name
	private String operatorId = ""; // Network operator code
	private String phoneId = ""; // IMEI
	private String mcc = ""; // Network country ISO code
	private String simopdata = ""; // SIM operator code
	private String packageName = ""; // Name of the Android package

	// Another fields
	Object _lock = new Object(); // Object for thread sync
	/**
	 * May stay null; every caller checks it before use.
	 */
	Callback _cbObj = null; // Interface Callback, optionaly. It will return
	// AdServer events
	public boolean onDebug = false;
	public boolean fullScreenMode = false;
	/**
	 * Set by ApiWebViewClient on "AdLoaded"; until then, link clicks in the page are not opened in
	 * another activity.
	 */
	public boolean AdvLoaded = false;
	/**
	 * Set once by InitRunnable, after which init() only invokes the callback.
	 */
	public boolean libraryHasInitialized = false;
	public boolean isRoaming = false;
	/**
	 * Set by the first onLayout; in non-full-screen mode, init() must wait for it before loading
	 * the page.
	 */
	public boolean haveDimensions = false;
	WebView webView;
	Runnable webViewHandler;

	/**
	 * Must be an Activity: full-screen init and the helper classes cast it.
	 */
	protected Context c;

	public AdView(Context context) {
		super(context);
		this.c = context;
		construct();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.c = context;
		construct();
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.c = context;
		construct();
	}

	/**
	 * Collects each telephony value in its own try block, so one failure leaves only that field at
	 * its default while the rest are still read.
	 */
	private void construct() {
		time = new Date();
		setBackgroundColor(Color.TRANSPARENT);
		webView = new WebView(c);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.setWebChromeClient(new ApiChromeClient(this));
		webView.setWebViewClient(new ApiWebViewClient(this));
		// Touch moves are swallowed by TouchListener, and scrollbars are off, so the page cannot
		// be scrolled.
		webView.clearCache(true);
		webView.setOnTouchListener(new TouchListener(this));
		
		packageName = c.getPackageName();

		TelephonyManager telephonyManager = null;
		try {
			telephonyManager = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (ClassCastException e) {

		}
		LocationManager mlocManager = null;

		// Location is looked up only when the telephony service was obtained.
		if (telephonyManager != null) {
			try {
				mlocManager = (LocationManager) c
						.getSystemService(Context.LOCATION_SERVICE);
			
				location = mlocManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (SecurityException e) {
				Log.e(BEGUN_TAG,
						"Security exception! Please verify, that you check ACCESS_COARSE_LOCATION permission");
			} catch (IllegalArgumentException e) {

			}

			if (location != null) {
				try {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
					accuracy = location.getAccuracy();
				} catch (Exception e) {
				}
			}
			try {
				if (telephonyManager.getDeviceId() != null) {
					phoneId = telephonyManager.getDeviceId();
				} else {
					phoneId = "";
				}
			} catch (Exception e) {
			}
			try {
				operatorName = telephonyManager.getNetworkOperatorName();
			} catch (Exception e) {
			}
			try {
				operatorId = telephonyManager.getNetworkOperator();
			} catch (Exception e) {
			}
			try {
				mcc = telephonyManager.getNetworkCountryIso();
			} catch (Exception e) {
			}
			try {
				nettype = telephonyManager.getNetworkType();
			} catch (Exception e) {
			}
			try {
				simopdata = telephonyManager.getSimOperator();
			} catch (Exception e) {
			}
			try {
				isRoaming = telephonyManager.isNetworkRoaming();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * fullScreenMode must be set before this call. In non-full-screen mode, the page loads only
	 * once dimensions are known, and a background thread waits for them so the UI thread is not
	 * blocked.
	 */
	public void init() {
		logger("--- Begun Advertising / v." + LIBRARY_VERSION + " ---");
		logger("_AdInit_: lon: " + Double.toString(longitude) + "; lat: "
				+ Double.toString(latitude) + "; op: " + operatorName + "&ts="
				+ time.toString());
		if (libraryHasInitialized) {
			if (_cbObj != null) {
				_cbObj.init();
			}
		} else {
			// Is check dimensions
			if (!fullScreenMode) {
				if (!haveDimensions) {
					Thread wait = new Thread(new DimensionWaiter(this));
					wait.start();
				} else {
					loadUrl();
				}
			} else {
				logger("On FullScreen mode");
				// Banner size is a screen size
				if (webView.getSettings().supportZoom()) {
					webView.getSettings().setBuiltInZoomControls(false);
					webView.getSettings().setSupportZoom(false);
				}
				webView.setInitialScale(100);

				// Get screen dimensions
				Display display = ((Activity) c).getWindowManager()
						.getDefaultDisplay();
				int width = display.getWidth(); // deprecated
				int height = display.getHeight(); // deprecated

				bWidth = width;
				bHeight = height;
				loadUrl();
			}
		}
	}

	/**
	 * Every rParams element must be a RequestParam. Only "initAd" fills "additionalParams" with
	 * device, location and layout values; any other method sends it as an empty object. In
	 * full-screen mode the caller's own list gains a fullScreenMode entry.
	 */
	public void api(String method, ArrayList rParams) {
		String locale = Locale.getDefault().getLanguage();
		JSONObject params = new JSONObject();
		JSONObject adParams = new JSONObject();
		if (method.equals("initAd")) {
			String opName = "";
			String packName = "";
			// Only the operator and package names are URL-encoded, and they fall back to the raw
			// text if encoding fails.
			try {
				opName = URLEncoder.encode(operatorName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				opName = operatorName;
			}
			try {
				packName = URLEncoder.encode(packageName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				packName = packageName;
			}
			try {
				adParams.put("lon", longitude);
				adParams.put("lat", latitude);
				adParams.put("acc", accuracy);
				adParams.put("opname", opName);
				adParams.put("opid", operatorId);
				adParams.put("packName", packName);
				adParams.put("mcc", mcc);
				adParams.put("nettype", nettype);
				adParams.put("deviceid", phoneId);
				adParams.put("simopdata", simopdata);
				adParams.put("isroaming", isRoaming);
				adParams.put("ts", time.getTime());
				adParams.put("lib_version", LIBRARY_VERSION);
				adParams.put("layoutWidth", bWidth);
				adParams.put("layoutHeight", bHeight);
				adParams.put("loc", locale);
			} catch (JSONException e) {
			}
		}
		if(fullScreenMode) {
			rParams.add(new RequestParam().setName(AD_FULLSCREEN).setValue("true"));	
		}
		for (int i = 0; i < rParams.size(); i++) {
			RequestParam rp = (RequestParam) rParams.get(i);
			try {
				params.put(rp.getName(), rp.getValue());
			} catch (JSONException e) {
			}
		}

		try {
			params.put("additionalParams", adParams);
		} catch (JSONException e) {
		}

		logger("_call_js_: " + BEGUN_JS_API + "." + method + " " + params);
		// An empty method name skips the script call, though the message is still logged.
		if (method.length() > 0) {
			try {
				webView.loadUrl("javascript:" + BEGUN_JS_API + "." + method
						+ "(" + params + ")");
			} catch (Exception e) {
				logger("api error: " + e.getMessage());
			}
		}
	}

	/**
	 * Calls a script method with no arguments, e.g. "javascript:BegunM.onAdClosed()".
	 */
	public void api(String method) {
		logger("_call_js_: " + method);
		if (method.length() > 0) {
			try {
				webView.loadUrl("javascript:" + BEGUN_JS_API + "." + method
						+ "()");
			} catch (Exception e) {
				logger("api error: " + e.getMessage());
			}
		}
	}

	// Api Listener
	public void setOnApiListener(Callback obj) {
		_cbObj = obj;
	}

	/**
	 * Bounds are refreshed on every layout, but only the first layout flips haveDimensions and
	 * wakes the waiting thread.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		left = l;
		top = t;
		right = r;
		bottom = b;
		if (haveDimensions != true) {
			haveDimensions = true;
			synchronized (_lock) {
				_lock.notify();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Shared by init and LoadUrlRunnable; it must run on the UI thread.
	 */
	final void loadUrl() {
		webView.loadUrl(BEGUN_JS_API_URI);
	}

	/**
	 * Output appears only when onDebug is true; the helper classes log through this method too.
	 */
	final void logger(String message) {
		if (onDebug) {
			Log.d(BEGUN_TAG, message);
		}
	}

}
