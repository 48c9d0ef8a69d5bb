package de.evrizo.im.ads;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import de.evrizo.im.ads.sources.AdsSource;
import de.evrizo.im.ads.sources.AdsSourceType;
import de.evrizo.im.ads.views.IAdsView;

import java.util.Hashtable;
import java.util.Random;

/**
 * Shows ad banners according to the current ads config and rotates
 * ads sources after the configured timeout.
 */
public class AdsManager implements IAdsCurrentSourceHolder, IAdsManager {
    
    // Schedules banner update tasks
    private final AdsUpdater                    mAdsUpdater          = new AdsUpdater();	
    
    // Storage of already loaded Ad views, see AdsViewStore.java
    private final AdsViewStore                  mViewStore           = new AdsViewStore();	
    
    // Ad Rotator
    private final IAdsRotator                   mRotator             = new AdsSimpleRotator();
    
    // Random generator for Random ad selection
    private final Random                        mRandomGenerator     = new Random();
    
    // Map of loaded Ad Images
	private final Hashtable<String, Bitmap>     mBitmapAds           = new Hashtable<String, Bitmap>();
    
    // AdsSource which should be currently displayed
	private AdsSource mCurrentSource;
    
    // Timer (in milliseconds) when rotation was occured last time
    private long mLastRotateTime = 0;
    
    // Timer (in milliseconds) when timer was paused last time
    private long mLastPausedTime = 0;
    
    private final Application application;
    private Handler handler = new Handler();
    
    private AdsViewSwitcher mViewSwitcher;
    
    private final AdsSource mDefaultSource;
    private final ConfigManagerInterface configInterface;
    
    /**
     * The default source is an IMPRO promotion with weight 10 that does not require internet. It
     * is used whenever the rotator returns no source.
     */
    public AdsManager(Application application, ConfigManagerInterface configInterface) {
    	Logger.d("Creating Ads manager with Ads libs versions:");    	
    	this.configInterface = configInterface;
    	this.application = application;
    	mViewSwitcher = new AdsViewSwitcher(this, handler);
    	mDefaultSource = new AdsSource(AdsSourceType.IMPRO_PROMOTION, 10);
    	mDefaultSource.setInternetRequired(false);
    }
    
    /**
     * Show banner according to config.
     * Will update banner according to timeout parameter in config
     * @param adsBannerParams - ads parameters
     * @return IAdsView for showing 
     */
    @Override
    public IAdsView showBanner(AdsBannerParams adsBannerParams) {
        // Invalid params return null before any update task is scheduled, so this place gets no
        // further timed refresh.
        if ( adsBannerParams == null || adsBannerParams.activity == null || adsBannerParams.adsPlace  == null || adsBannerParams.adsPlaceParams == null) 
            return null;
        
        if(!needShowAd()) return null;
        // if ads disabled, stop 
        if (isAdsDisabled()) {
            // Stored views are dropped as well, so showing ads again later builds new views.
            clearBanner(adsBannerParams);
            mViewStore.clear();
        	return null;
        }
        
        // if can't get config - stop
        AdsConfig config = processConfig( configInterface.getAdsConfig() );
        if ( config == null ) return null;
        
        // check if current timeout exceeded
        boolean isTimorExceeded = ( System.currentTimeMillis() - mLastRotateTime ) > config.getTimeout() * 1000;
        
        // next rotation will be done in timeout, except for case of exceeding timer 
        int nextRotationDelayInSeconds = config.getTimeout();

        // if timeout exceed, try to get next source to show
        AdsSource nextSource = getCurrentSource();
        if (nextSource == null || isTimorExceeded) {
            // The rotator gets a copy of the sources and a fresh random int, so it never changes
            // the config's list.
            nextSource = mRotator.getSuitableSource( config.getSourcesCopy(), 
            										 mRandomGenerator.nextInt() );
            Logger.v("AdsRotator returned next AdSource: " + nextSource);
            // update time only if rotation time is passed
            mLastRotateTime = System.currentTimeMillis();
        } 
        else {
        	Logger.v("timeout has not been exceeded, no rotation is needed");
        	
            // Set remaining delay: timeout minus time between last rotation and last pause (or now, if not paused since)
        	long pausedAt = mLastPausedTime > mLastRotateTime ? mLastPausedTime : System.currentTimeMillis();
        	int diff = (int) (pausedAt - mLastRotateTime);
        	int nextTick = config.getTimeout() - diff / 1000;
        	// Example: a pause 90 s after rotation with timeout 60 gives -30, so the full 60 s is
        	// used.
        	if ( nextTick <= 0 )
        		nextTick  = config.getTimeout(); // force overflowed timer to be set like it would not be overflowed
            if ( nextTick > 0 ) 
            	nextRotationDelayInSeconds = nextTick;
        	
        }
        
		// use default source in case no next source was found
		if ( nextSource == null ) { 
			nextSource = mDefaultSource;
            Logger.v("Use default source: " + nextSource);
		}
		
		IAdsView processSource = processSource(adsBannerParams, config, nextSource, isTimorExceeded);
		
        // With a single network that rotates itself, no update task is scheduled. Otherwise each
        // call replaces the pending task, even when processSource returned null.
        if ( config.hasSingleAdsNetwork() && config.isAllowAutomaticRotation() ) {
            Logger.i("Use automatic rotation by Ads SDK");
        } else {
        	// add next update task, using configured delay
            mAdsUpdater.addTask(adsBannerParams, nextRotationDelayInSeconds, this, handler);
        }
		
        return processSource;
    }
    
    /** 
     * Process config, return NULL if config is not correct
     */
    private AdsConfig processConfig(AdsConfig config) {
    	// A config without sources counts as unusable. showBanner then returns null and schedules
    	// no update.
    	if (config == null || config.isSourcesEmpty()) return null;
        Logger.v( "Processed config: " + config );
        return config;
    }
    
    /**
     * Process source, get view, create if needed and update
     */
    private IAdsView processSource(AdsBannerParams adsBannerParams, AdsConfig config, AdsSource source, boolean isTimorExceeded) {
        
        IAdsView view = null;
        try {
			
        	view = mViewStore.getView(source);
			
			if (view != null) {
	    		// we have view for this source, just return it
				Logger.v("display banner from Store: " + source);
				// A view that is already stored is resumed. It is switched in only when no
				// rotation was due, which means the same current source is shown again.
				view.onResume(adsBannerParams, isTimorExceeded);
				
				if (!isTimorExceeded) {
					switchTo(source, adsBannerParams, view.getAdsView());
				}
	    	}
	    	else {
	    		// no view exist, create new for used ad type
	    		Logger.v("create new banner: " + source);
	    		view = getAdsView(adsBannerParams, config, source);

				mViewStore.setView(source, view);
	    	}
        	
		} catch (Throwable t) {
			// Any failure disables this source through the config manager. The caller still
			// schedules the next update, so rotation can move on to another source.
			Logger.e("error processing source: ", t);
			// disable the failing source
			this.configInterface.disableAdsSource(source);
			return null;
		}
        
        return view;
    }
        
    private IAdsView getAdsView(AdsBannerParams params, AdsConfig config, AdsSource source) {
		switch ( source.getType() ) {
			case BEGUN:
				return null;

			case WAPSTART:
				return null;
				
			case MOPUB:
				return null;
				
			case ADFALCON:
				return null;
				
			case MADSONE:
				return null;
				
			case MOBFOX:
				return null;
				
			case HYPERLOCAL:
				return null;
					
			case NO_ADS_PROMOTION:
				return null;
					
			case IMPRO_PROMOTION:
				return null;
					
			case SKYPE_PROMOTION:
				return null;
				
			case OTR_PROMOTION:
				return null;
				
			case VIDEO_PROMOTION:
				return null;
				
			case HUNT:
				return null;
				
    		default:
    			return null;
		}
    }
	
	public void clearBanner(AdsBannerParams adsBannerParams) {
    	if (adsBannerParams == null || adsBannerParams.adsPlace == null) return ;
    	
		try {
			// The pending refresh is cancelled so the timer does not refill a cleared place. The
			// pause time is later used to shorten the next delay.
			mAdsUpdater.clear();
			
            // store last pause time
			mLastPausedTime = System.currentTimeMillis();
			adsBannerParams.adsPlace.removeAllViews();
			adsBannerParams.adsPlace.invalidate();
		} catch (Exception t) {
			Logger.e("can't clear banner", t);
		}
	}
    
    public void setAdsListener(IAdsListener adsListener) {
    	this.configInterface.setAdsListener(adsListener);
	}
    
    public boolean switchTo(AdsSource source, AdsBannerParams adsBannerParams, View to) {
    	return mViewSwitcher.switchTo(source, adsBannerParams, to);
    }
    
    public AdsSource getCurrentSource() {
    	return mCurrentSource;
    }
    
    @Override
    public void setCurrentSource(AdsSource src) {
    	mCurrentSource = src;
    }

    public boolean isAdsDisabled(){
    	return false;
    }

    public boolean needShowAd(){
    	return true;
    }
}
