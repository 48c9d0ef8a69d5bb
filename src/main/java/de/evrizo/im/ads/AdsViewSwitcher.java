/*
 * Swaps the banner inside params.adsPlace for a new view. switchTo checks its input and posts to
 * the handler. removeAdsView fades out the current first child and, after fadeDuration, calls
 * addAdsView with animation; if it can't, addAdsView runs without animation. addAdsView inserts
 * the view at index 0, tags it with the source type, removes the old child and reports the source
 * to the holder.
 */
package de.evrizo.im.ads;

import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.evrizo.im.ads.sources.AdsSource;

public class AdsViewSwitcher {	
	
	private IAdsCurrentSourceHolder mSourceHolder;
	  
	/**
	 * Every view change is posted here, so a true return from switchTo means the switch was
	 * scheduled, not that it is done.
	 */
	private final Handler handler;
	
	public AdsViewSwitcher(IAdsCurrentSourceHolder sourceHolder, Handler handler) {
		
		mSourceHolder = sourceHolder;
		this.handler = handler;
	}
		
	/*
	 * Switch banner view to specified source.
	 * 
	 * Note, this method is async. It's not ready to tell, was switch 
	 * successfully done, until some time late. 
	 */
	public boolean switchTo(final AdsSource source, final AdsBannerParams params, final View switchTo) {
		
		if (params == null || switchTo == null) {			
			
			return false;
		}
		
		Logger.v("switchTo:" + source + ", " + params.activity + ", " + params.adsPlace + ", " + params.adsPlaceParams);
		
		// addAdsView tags each inserted view with its type, so a hit means a banner of the same
		// type, not necessarily the same source, is already showing.
		if (params.adsPlace.findViewWithTag(source.getType()) != null) {
			
			// There is no need to switch to the same kind of view
			Logger.v("switchTo: view is already displayed, no action");
			
			return false;
		}
		
		handler.post(new Runnable() {
								
			@Override
			public void run() {
				
				// False from removeAdsView, including after an exception, means nothing was
				// scheduled, so the view is added here without a fade.
				if (!removeAdsView(source, params, switchTo)) {
				
					addAdsView(source, params, switchTo, false);
				}				
			}
		});
				
		return true;		
	}
				
	// Try to remove current ads view with a fade-out animation. If there is no view
	// to be removed or no animation to be played, return false.
	private boolean removeAdsView(final AdsSource source, final AdsBannerParams params, final View adsView) {
		
		try {
			
			Logger.v("removeAdsView, child count:" + params.adsPlace.getChildCount());
			
			if (params.adsPlace.getChildCount() > 0) {
				
				if (params.adsPlace.getChildCount() > 1) {
					
					for (int i = 0; i < params.adsPlace.getChildCount(); i++) {
						
						Logger.e("Child : " + params.adsPlace.getChildAt(i));
					}
				}			
				
				View toRemove = params.adsPlace.getChildAt(0);
				
				if (source.isAnimationAllowed()) {
					
					if (params.fadeOutAnimation != null) {
					
						toRemove.startAnimation(params.fadeOutAnimation);						
						
						// The new view goes in only after fadeDuration ms, with animate set to
						// true so that it fades in.
						toRemove.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								Logger.v("removeAdsView, delayed task run");
								
								addAdsView(source, params, adsView, true);

							}
						}, params.fadeDuration);
						
						return true;						
					}
				}							
				
			} else {
				
				Logger.v("no removeAdsView children");
			}
			
			return false;
			
		} catch (Throwable e) {
			
			Logger.e("removeAdsView error:", new Exception(e));
		}
		
		return false;				
	}
		
	/* 
	 * Display specified ads view in the predefined params.adsPlace,
	 * replacing the current first child. Switch currentSource.
	 */
	private void addAdsView(final AdsSource source, final AdsBannerParams params, final View switchTo, final boolean animate) {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					Logger.v("addAdsView");

					View rToRemove = null;
					
					if (params.adsPlace.getChildCount() > 0) {

						rToRemove = params.adsPlace.getChildAt(0);
					}
					
					final View toRemove = rToRemove;
									
					// A View that still has a parent can't be added to another ViewGroup, so
					// switchTo is detached first.
					clearView(switchTo);
					
					if (toRemove != null) {
						
						// The old view is hidden at once but stays attached through any fade-in.
						toRemove.setVisibility(View.GONE);
					}
					
					switchTo.setVisibility(View.VISIBLE);
					
					switchTo.setTag(source.getType());
					
					// Index 0 makes it the child that the next removeAdsView and addAdsView treat
					// as the current one.
					params.adsPlace.addView(switchTo, 0, params.adsPlaceParams);	
					
					// animate is true only after a fade-out ran; otherwise the old view is removed
					// at once.
					if (animate && source.isAnimationAllowed() && params.fadeInAnimation != null) {

						switchTo.startAnimation(params.fadeInAnimation);
						
						switchTo.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								Logger.v("addAdsView, delayed task run");
								
								if (toRemove != null) {
									
									try {
										
										params.adsPlace.removeView(toRemove);
										
									} catch (IllegalArgumentException e) {
										
										Logger.w("Not our error. params.adsPlace.removeView: ", e);
									}
								}	
								
								switchTo.invalidate();
							}
						}, params.fadeDuration);
						
					} else {
						
						if (toRemove != null) {
							
							params.adsPlace.removeView(toRemove);
						}
						
						switchTo.invalidate();
					}		
					
					// Runs as soon as the view is added, even while the fade-in is still pending;
					// an exception above skips it.
					mSourceHolder.setCurrentSource(source);
					
				} catch (Throwable e) {
					
					Logger.e("addAdsView error:", new Exception(e));
				}
			}
		});								
	}
	
	/**
	 * Handles only LinearLayout and RelativeLayout parents; a null parent or any other parent type
	 * leaves the view as it is.
	 */
	private void clearView(View adsView) {
		
        ViewParent adParent = adsView.getParent();
        
        if (adParent == null) {
        	
        	return;
        }
        
        if (adParent instanceof LinearLayout) {
        	
        	((LinearLayout) adParent).removeView(adsView);
        }
        
        if (adParent instanceof RelativeLayout) {
        	
        	((RelativeLayout) adParent).removeView(adsView);
        }	        
	}
}
