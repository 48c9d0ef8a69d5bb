/*
 * Caches one ad view per AdsSource key, so AdsManager can reuse a view instead of creating it
 * again.
 */
package de.evrizo.im.ads;

import de.evrizo.im.ads.sources.AdsSource;
import de.evrizo.im.ads.views.IAdsView;

import java.util.Hashtable;

public class AdsViewStore {
	
	// Current Ad views
    private Hashtable<AdsSource,IAdsView> mCurrentViews = new Hashtable<AdsSource,IAdsView>();
    
    public IAdsView getView(AdsSource key) {
    	if (key == null || !mCurrentViews.containsKey(key)) {
    		return null;
    	}

		return mCurrentViews.get(key);
    }
    
    public void setView(AdsSource key, IAdsView view) {
    	// Inner ad types are never cached, so getView returns null for them and a new view is made
    	// each time.
    	if (!key.getType().isInnerAdType()) {
    		mCurrentViews.put(key, view);
    	}
    }
    
    public void clear() {
    	mCurrentViews.clear();
    }
}
