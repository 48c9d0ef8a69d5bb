/*
 * Fragment base that owns an AdsHandler for one ad id and gives subclasses hooks to show, clear
 * and restart ads. The handler is built in the constructor right after injection supplies
 * AdsManager. Ads are cleared on every pause but shown only when a subclass calls showAds,
 * onSoftKeyboardShown or restartAds.
 */
package de.evrizo.im.newvisual.ads;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.injection.Injector;
import de.evrizo.im.newvisual.components.SafeFragment;
import de.evrizo.im.util.Logger;

import javax.inject.Inject;

public abstract class AdsFragment extends SafeFragment {

    @Inject
    protected AdsManager adsManager;
    private AdsHandler handler;

    public AdsFragment(String adID) {
        super();

        // Injection must come first, because the handler is given adsManager on the next line.
        Injector.inject(this);

        handler = new AdsHandler(this, adsManager, adID, true);
    }

    protected void showAds() {
        handler.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.clear();
    }

    protected int getBannerHeight() {
        return handler.getBannerHeight();
    }

    /**
     * Acts only on phone layouts and only while resumed: the banner is cleared while the soft
     * keyboard is up and shown again when it closes.
     */
    protected void onSoftKeyboardShown(boolean shown) {
        if (!IMplusApp.isTabletUI() && isResumed()) {
            Logger.v("AdsFragment: onSoftKeyboardShown: " + shown);
            if (shown) {
                handler.clear();
            } else {
                handler.show();
            }
        }
    }

    /**
     * Acts only on tablet layouts; clearing first lets the handler be shown again into the layout
     * passed in.
     */
    protected void restartAds(LinearLayout adLayout) {
        if (IMplusApp.isTabletUI()) {
            Logger.v("AdsFragment: restartAds: " + adLayout);
            handler.clear();
            handler.show(adLayout);
        }
    }

    protected int getTopPanelHeight() {
        if (IMplusApp.isTabletUI()) {
            return 50;
        } else {
            return 50;
        }
    }

    protected int getScreenOrientation() {
        // Read from the application's resources, so it does not depend on the fragment being
        // attached.
        return IMplusApp.getInstance().getResources().getConfiguration().orientation;
    }

    public boolean needShowContacts() {
        int orientation = getScreenOrientation();
        // True for portrait and for any other value that is not landscape.
        return orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
