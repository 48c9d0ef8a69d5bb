/*
 * Places one ad banner for a screen owned by either an Activity or a Fragment, and removes it
 * again. show asks the AdsManager for a banner built from the shared mBannerParams and registers a
 * listener. clear releases the banner, and a settings change posts clear then show to rebuild it
 * at the same place. The container is the LinearLayout passed in, an existing visible view with id
 * nestedview, or a new LinearLayout inserted into the view with id topPanelLayout. At most one
 * banner is held at a time, tracked by mAdsView.
 */
package de.evrizo.im.newvisual.ads;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import de.evrizo.im.ads.AdsBannerParams;
import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.ads.IAdsListener;
import de.evrizo.im.ads.views.IAdsView;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.impluslite.R;

public class AdsHandler {

    /**
     * Shared by every instance and used when the UI is not in tablet mode, so the banner place
     * sizes to its content.
     */
    private static final LinearLayout.LayoutParams mAdsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * The banner size is 320 by 50 scaled by IMplusApp.RESDENSITY and is computed once when the
     * class loads; with a density of 2 the tablet place is 640 by 100 pixels.
     */
    private static final int AD_HEIGHT = (int) (IMplusApp.RESDENSITY * 50);
    private static final int AD_WIDTH = (int) (IMplusApp.RESDENSITY * 320);
    private static final LinearLayout.LayoutParams mTabletAdsLayoutParams = new LinearLayout.LayoutParams(AD_WIDTH, AD_HEIGHT);

    private Activity mActivity;
    private Fragment mFragment;
    private IAdsView mAdsView;
    private String mFragmentKey;
    private boolean mUseInTablet;
    /**
     * Reused for every show call and handed to clearBanner, so clear addresses the same params the
     * banner was shown with.
     */
    private AdsBannerParams mBannerParams = new AdsBannerParams();
    private AdsManager adsManager;
    private IAdsListener mAdsListener = new IAdsListener() {
        @Override
        public void onAdsSettinsChanged() {
            // clear must come before show, because show does nothing while mAdsView is set. show
            // reuses the last place, so the banner returns to the same container.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.v("onAdsSettinsChanged " + mFragmentKey);
                    clear();
                    show(mBannerParams.adsPlace);
                }
            });
        }
    };
    
    /**
     * Activity-owned variant; the Fragment constructor below instead resolves the activity on each
     * show, through getCurrentActivity.
     */
    public AdsHandler (Activity activity, AdsManager adsManager, String fragmentKey, boolean useInTablet){
        this.mActivity = activity;
        this.adsManager = adsManager;
        this.mFragmentKey = fragmentKey;
        this.mUseInTablet = useInTablet;
    }

    public AdsHandler (Fragment fragment, AdsManager adsManager, String fragmentKey,boolean useInTablet){
        this.mFragment = fragment;
        this.adsManager = adsManager;
        this.mFragmentKey = fragmentKey;
        this.mUseInTablet = useInTablet;
    }

    public void show (){
        show(null);
    }

    public void show(LinearLayout adsView){
        // On tablet UI a banner appears only if this handler was created with useInTablet.
        // Repeated calls are ignored until clear resets mAdsView.
        if (mUseInTablet || !IMplusApp.isTabletUI()){
            if ( mAdsView == null){
                Logger.v("AdsHandler: show " + mFragmentKey);
                mAdsView = adsManager.showBanner(getBannerParams(adsView));
                adsManager.setAdsListener(mAdsListener);
            }
        }
    }

    public void clear (){
        if (mAdsView != null){
            Logger.v("AdsHandler: clear " + mFragmentKey);
            // The banner is cleared and paused before the reference is dropped, so the next show
            // builds a fresh one.
            adsManager.clearBanner(mBannerParams);
            mAdsView.onPause();
            mAdsView = null;
        }
    }

    public int getBannerHeight(){
        // Returns 0 when no banner is shown; the height is also 0 until the view has been laid
        // out.
        if (mAdsView != null && mAdsView.getAdsView() != null){
            return mAdsView.getAdsView().getHeight();
        } else return 0;
    }

    private Activity getCurrentActivity(){
        // Fragment.getActivity returns null while the fragment is not attached; no place is then
        // searched and a null place is passed on.
        return mFragment != null ? mFragment.getActivity() : mActivity;
    }

    private AdsBannerParams getBannerParams(LinearLayout adsView){
        // Fills the shared params in place. Fresh fade-in and fade-out animations are built on
        // each call, both lasting 500 ms.
        mBannerParams.activity = getCurrentActivity();
        mBannerParams.adsPlace = adsView != null ? adsView : getAdsPlace(getCurrentActivity());
        mBannerParams.adsPlaceParams = IMplusApp.isTabletUI() ? mTabletAdsLayoutParams : mAdsLayoutParams;
        mBannerParams.fadeDuration = 500;
        mBannerParams.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mBannerParams.fadeOutAnimation.setDuration(mBannerParams.fadeDuration);
        mBannerParams.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mBannerParams.fadeInAnimation.setDuration(mBannerParams.fadeDuration);
        return mBannerParams;
    }

    private LinearLayout getAdsPlace (Activity activity){
        // A visible nestedview is used first; otherwise one is created, which later calls then
        // find while it stays visible.
        LinearLayout view = getAdsLayout(activity);
        if (view == null) {
            Logger.i("nested view not found on= " + mFragmentKey);
            view = searchPlaceForBanner(activity);
        }
        Logger.v("getAdsPlace : " + view);
        return view;
    }

    private LinearLayout searchPlaceForBanner(Activity activity){
        if (activity == null){
            Logger.v("searchPlaceForBanner : null");
            return null;
        }

        View top = activity.findViewById(R.id.topPanelLayout);
        if (top != null){
            LinearLayout adsView = new LinearLayout(activity);
            adsView.setId(R.id.nestedview);

            // In a LinearLayout the new container is inserted as the first child; in a
            // RelativeLayout it is aligned to the bottom. Any other parent type yields null, and
            // the new view is not added.
            if (top instanceof LinearLayout){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout)top).addView(adsView,0, params);
            } else if (top instanceof RelativeLayout){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((RelativeLayout)top).addView(adsView,params);
            } else {
                Logger.v("searchPlaceForBanner : null");
                return null;
            }
            Logger.v("searchPlaceForBanner : " + adsView);
            return adsView;
        }

        Logger.v("searchPlaceForBanner : null");
        return null;
    }
    
    private LinearLayout getAdsLayout(Activity activity){
        if (activity == null) return null;
        View adsLayout = activity.findViewById(R.id.nestedview);
        // instanceof also rejects a null result from findViewById; a hidden or gone container is
        // treated as absent.
        if (adsLayout instanceof LinearLayout){
            if (adsLayout.getVisibility() == View.VISIBLE){
                Logger.v("getAdsLayout : ADV_VIEW_ID");
                return (LinearLayout) adsLayout;
            }
        }
        Logger.v("getAdsLayout : null");
        return null;
    }
    
}
