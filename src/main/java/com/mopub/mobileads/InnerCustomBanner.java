/*
 * Base class for in-house promotional banners that show one image inside the ads_view layout.
 * loadBanner starts from the subclass's bundled bitmap. It asks HttpUploader to fetch the source
 * key when that key differs from the stored URL. It then swaps in the image file named in
 * preferences if that file decodes, and wraps the result in a view whose click reports
 * onBannerClicked and then runs the subclass action. Decoded bitmaps are cached by file name in a
 * static table shared by every subclass.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import de.evrizo.im.ads.inner.BannerHandler;
import de.evrizo.im.ads.inner.HttpUploader;
import de.evrizo.im.ads.sources.AdSource;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.tools.Preferences2;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class InnerCustomBanner extends CustomEventBanner {

    CustomEventBannerListener mBannerListener;

    private final HttpUploader mHTTPUploader = new HttpUploader();

    /**
     * The 320x50 density-independent banner box, converted to pixels once when the class loads.
     * For example, density 2.0 gives 640x100.
     */
    private static final int INNER_ADS_WIDTH = (int) (320.0f * IMplusApp.density);
    private static final int INNER_ADS_HEIGHT = (int) (50.0f * IMplusApp.density);

    /**
     * Static, so it is shared by all instances and subclasses. Once a file name is decoded, its
     * bitmap is served from here for the rest of the process. It is a raw Hashtable, so values are
     * cast back to Bitmap on read.
     */
    private static final Hashtable mBitmapAds = new Hashtable();

    private AdSource mSource;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> serverExtras, Map<String, String> localExtras) {
        mBannerListener = customEventBannerListener;
        // Fallback image, used when no stored file name exists or the stored file cannot be
        // decoded.
        Bitmap lBanner = getDefaultBannerViewBitmap();
        mSource = getSource();
        if (mSource != null && StringUtils.isNotEmpty(mSource.getKey())) {
            String key = getCurrentUrlForBannerImage();
            // An unset preference returns "", which differs from any non-empty key and so triggers
            // a fetch. An equal key skips the fetch.
            if (!mSource.getKey().equals(key)) {
                BannerHandler bh = createHandler();
                mHTTPUploader.load(mSource.getKey(), bh);
            }
        }

        // Only a file name is stored here. getBitmap resolves it against the app's files
        // directory.
        String lCurrentBannerFile = Preferences2.getString(getBannerImageFileKey(), "");
        if (StringUtils.isNotEmpty(lCurrentBannerFile)) {
            Bitmap tmpBanner = getBitmap(context, lCurrentBannerFile, INNER_ADS_WIDTH, INNER_ADS_HEIGHT);
            if (tmpBanner != null) {
                lBanner = tmpBanner;
                Logger.v(": use inner banner from file:" + getBannerImageFileKey());
            }
        } else {
            Logger.v(": use inner banner from resources");
        }

        // When the context is not an Activity, the width is -1, which equals
        // LayoutParams.MATCH_PARENT, so the view fills its parent. The height stays fixed.
        ViewGroup adsView = getBannerView(lBanner, getDisplayWidth(context), INNER_ADS_HEIGHT);

        // Null only when the layout could not be inflated or has no ads_banner view.
        if (null == adsView) {
            mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
        } else {
            adsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told about the click first, and then the subclass action
                    // runs.
                    mBannerListener.onBannerClicked();
                    invokeClickActionForBanner();
                }
            });
            mBannerListener.onBannerLoaded(adsView);
        }
    }

    protected abstract AdSource getSource();

    protected abstract BannerHandler createHandler();

    protected abstract void invokeClickActionForBanner();

    protected abstract Bitmap getDefaultBannerViewBitmap();

    protected abstract String getCurrentUrlForBannerImage();

    protected abstract String getBannerImageFileKey();

    @Override
    protected void onInvalidate() {
    }

    /**
     * Inflates ads_view from the application context, puts the bitmap into its ads_banner image
     * view and applies the given size. Returns null if the inflater, the layout or the image view
     * is missing.
     */
    private ViewGroup getBannerView(Bitmap banner, int width, int height) {
        Logger.v("banner: " + banner);

        Context ctx = IMplusApp.getAppContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            Logger.e("inflater is null");
            return null;
        }

        ViewGroup adsView = (ViewGroup) inflater.inflate(
                R.layout.ads_view, null);

        if (adsView == null) {
            Logger.e("adsView is null");
            return null;
        }

        ImageView adsBanner = (ImageView) adsView.findViewById(R.id.ads_banner);
        if (adsBanner == null) {
            Logger.e("adsBanner is null");
            return null;
        }

        adsBanner.setImageBitmap(banner);
        adsView.setLayoutParams(new ViewGroup.LayoutParams(
                width, height
        ));

        return adsView;
    }

    /**
     * On a cache hit, the stored bitmap is returned as it is, whatever width and height are
     * passed. On a miss, the file is decoded from the app's files directory, scaled, and then
     * cached. Returns null when decoding fails. A null scaled result is not cached.
     */
    private Bitmap getBitmap(Context activity, String file, int width, int height) {
        Logger.v("getBitmap: file:" + file + " width:" + width + " height:" + height);
        Bitmap ret = null;
        if (mBitmapAds.containsKey(file)) {
            Logger.v("load bitmap from hashmap");
            ret = (Bitmap) mBitmapAds.get(file);
        } else {
            File mypath = new File(IMplusApp.getAppContext().getFilesDir(), file);

            Bitmap srcBmp = BitmapFactory.decodeFile(mypath.getPath());

            if (srcBmp == null) {
                Logger.e("srcBmp is null");
                return null;
            }

            // A negative width keeps the decoded size unchanged.
            if (width < 0) {
                mBitmapAds.put(file, srcBmp);
                return srcBmp;
            } else {
                ret = scaleBanner(activity, srcBmp, width);
                if (ret != null) {
                    mBitmapAds.put(file, ret);
                }
                return ret;
            }
        }
        return ret;
    }

    private Bitmap scaleBanner(Context activity, Bitmap srcBanner, int width) {
        // Keeps the aspect ratio with integer arithmetic before converting to float. For example,
        // a 480x80 source scaled to width 640 gives 80*640/480 = 106, truncated rather than
        // 106.67.
        float height = srcBanner.getHeight() * width / srcBanner.getWidth();
        Logger.v("scaleBanner: width: " + width + " height: " + height);

        int displayHeight = getDisplayHeight(activity);
        // If the scaled height would exceed a quarter of the display height, the unscaled source
        // is returned. An 800-pixel display allows up to 200. An unknown height (-1) skips this
        // check.
        if (displayHeight != -1
                && height > (displayHeight / 4)) {
            return srcBanner;
        }

        return Bitmap.createScaledBitmap(srcBanner, width, (int) height, true);
    }

    /**
     * Returns -1 when the context is not an Activity or the window manager or display is
     * unavailable. Otherwise returns the default display's width in pixels.
     */
    private int getDisplayWidth(Context activity) {
        if (!(activity instanceof Activity))
            return -1;

        WindowManager wm = ((Activity) activity).getWindowManager();
        if (wm == null)
            return -1;

        Display display = wm.getDefaultDisplay();
        if (display == null)
            return -1;

        return display.getWidth();
    }

    /**
     * Uses the same -1 fallbacks as getDisplayWidth and returns the display height instead.
     */
    private int getDisplayHeight(Context activity) {
        if (!(activity instanceof Activity))
            return -1;

        WindowManager wm = ((Activity) activity).getWindowManager();
        if (wm == null)
            return -1;

        Display display = wm.getDefaultDisplay();
        if (display == null)
            return -1;

        return display.getHeight();
    }

}
