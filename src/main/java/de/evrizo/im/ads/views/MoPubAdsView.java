/*
 * Hosts a MoPub banner and passes its load results to AdManager2. init sets the ad unit,
 * auto-refresh and keyword targeting, then starts loading. The targeting comes from stored user
 * preferences and the source's params. adLoaded and adFailed forward the outcome to the manager
 * unless the view is paused. Each custom-event method looks up a source of one AdSourceType in the
 * AdConfig and, when AdRegistry reports it available, hands the request to a network or promotion
 * handler; otherwise it reports a custom-event failure. init must run before any load callback,
 * since those callbacks read the manager, config and source it stores.
 */
package de.evrizo.im.ads.views;

import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import de.evrizo.im.ads.AdConfig;
import de.evrizo.im.ads.AdManager2;
import de.evrizo.im.ads.AdParams;
import de.evrizo.im.ads.AdRegistry;
import de.evrizo.im.ads.source.AdSource;
import de.evrizo.im.ads.source.AdSourceType;
import de.evrizo.im.ads.views.promotion.BeepPromotionHandler;
import de.evrizo.im.ads.views.promotion.NoAdsPromotionHandler;
import de.evrizo.im.ads.views.promotion.OtrPromotionHandler;
import de.evrizo.im.ads.views.network.BegunAdHandler;
import de.evrizo.im.ads.views.network.FalconAdHandler;
import de.evrizo.im.ads.views.network.HuntAdHandler;
import de.evrizo.im.ads.views.network.WapStartAdHandler;
import de.evrizo.im.util.AppUtils;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.data.Preferences2;

import java.util.Date;

public class MoPubAdsView extends MoPubView implements IAdsView {

	private static final String DEF_AD_UNIT_ID = "agltb3B1Yi1pbmNyDQsSBFNpdGUYtOHFFAw";

	/**
	 * Activity context and parameters; replaced by onResume and passed to the manager and to every
	 * handler built here.
	 */
	private AdParams mParams;
	private boolean enableAutoRefresh;
	private AdManager2 mManager;
	private AdConfig mConfig;
	/**
	 * While true, load results still reach the MoPubView superclass but are not forwarded to the
	 * manager; set by onPause, cleared by init and onResume.
	 */
	private boolean isPaused;
	private AdSource mAdsSource;

	/**
	 * Only stores the params; the view has no ad unit and loads nothing until init is called.
	 */
	public MoPubAdsView(AdParams params) {
		super(params.activity);
		this.mParams = params;
	}

	public void init(AdSource source, AdConfig config, AdManager2 manager) {
		this.mManager = manager;
		this.mConfig = config;
		// Stored before setTargeting runs, because setTargeting reads the source's customTargeting
		// param.
		this.mAdsSource = source;
		this.isPaused = false;
		enableAutoRefresh = config.isAutoRefreshEnabled();
		String adUnitId = source.getKey();
		// When org.apache.commons.lang.StringUtils.isNotEmpty rejects the source key, the built-in DEF_AD_UNIT_ID is used
		// instead.
		if (!org.apache.commons.lang.StringUtils.isNotEmpty(adUnitId)) {
			adUnitId = DEF_AD_UNIT_ID;
		}
		// Every setting is applied before loadAd, so the first request already carries the ad unit
		// id, refresh mode and keywords.
		setAdUnitId(adUnitId);
		setAutorefreshEnabled(enableAutoRefresh);
		setTargeting();
		setTesting(false);
		Logger.d("MoPubAdsView testing mode: " + getTesting());
		loadAd();
	}

	/**
	 * Builds a comma-separated keyword string, adding a separator only when something precedes it.
	 * Example: gender "Female", a birthday giving age 30 and a formatted version "2.1" produce
	 * "m_gender:f,m_age:30,app_version:2.1".
	 */
	private void setTargeting() {
		StringBuilder sb = new StringBuilder();
		// Matched case-insensitively; any other value, including the empty default, adds no gender
		// keyword.
		String gender = Preferences2.getString("ads-fb-gender", "");
		if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("male", gender)) {
			sb.append("m_gender:m");
		} else if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("female", gender)) {
			sb.append("m_gender:f");
		}
		long birthdayEpoch = Preferences2.getLong("ads-fb-birthday", 0L);
		// 0 is the stored default and means no birthday; a computed age of 0 or less is skipped as
		// well.
		if (birthdayEpoch != 0) {
			Date birthday = new Date(birthdayEpoch);
			long age = AppUtils.getAge(birthday);
			if (age > 0) {
				if (sb.length() > 0) sb.append(",");
				sb.append("m_age:").append(age);
			}
		}
		String versionName = AppUtils.formatVersion(AppUtils.getApplicationVersion());
		if (org.apache.commons.lang.StringUtils.isNotEmpty(versionName)) {
			if (sb.length() > 0) sb.append(",");
			sb.append("app_version:").append(versionName);
		}

		// Appended verbatim, so it may itself hold several comma-separated keywords.
		String customTargeting = mAdsSource.getParam("customTargeting");
		if (org.apache.commons.lang.StringUtils.isNotEmpty(customTargeting)) {
			if (sb.length() > 0) sb.append(",");
			sb.append(customTargeting);
		}

		// With no keywords setKeywords is not called, leaving whatever keywords the view already
		// has.
		if (sb.length() > 0) {
			setKeywords(sb.toString());
			Logger.v("MoPub targeting params set: " + sb.toString());
		} else {
			Logger.v("no MoPub targeting parameters available");
		}
	}

	@Override
	public View getAdsView() {
		return this;
	}

	/**
	 * Only raises the pause flag; loading and auto-refresh carry on.
	 */
	@Override
	public void onPause() {
		this.isPaused = true;
	}

	/**
	 * Takes the new params and clears the pause flag; a new request is made only when
	 * shouldReloadData is true.
	 */
	@Override
	public void onResume(AdParams params, boolean shouldReloadData) {
		this.mParams = params;
		this.isPaused = false;
		if (shouldReloadData) {
			loadAd();
		}
	}

	/**
	 * Reports the class of the view held by the ad view controller, or null when no controller
	 * exists yet.
	 */
	@Override
	public String toString() {
		return new StringBuilder(100).append("MoPubView{")
				.append(" adView: ").append(mAdViewController != null ? mAdViewController.getMoPubView().getClass().getSimpleName() : null)
				.append("}")
				.toString();
	}

	private AdSource getSourceForType(AdSourceType type) {
		return mConfig.getSource(type);
	}

	/**
	 * The superclass runs first, so MoPub's own handling happens even while paused; only the
	 * manager notification is gated.
	 */
	@Override
	protected void adLoaded() {
		super.adLoaded();
		Logger.v("MoPub: OnAdLoaded, view");
		if (!isPaused) {
			mManager.onAdLoaded(mAdsSource, mParams, getAdsView());
		}
	}

	@Override
	protected void adFailed(MoPubErrorCode errorCode) {
		super.adFailed(errorCode);
		Logger.d("MoPub: OnAdFailed, current ad source: " + mAdsSource + ";  error: " + errorCode);
		if (!isPaused) {
			mManager.onAdFailed(mParams, mConfig, mAdsSource);
		}
	}

	/**
	 * Looks up the ADFALCON source. If the registry lists it as available, the network handler
	 * requests the ad into the given MoPubView; otherwise the failure is signalled to that view.
	 * The other handler-backed events follow the same pattern.
	 */
	public void adFalconCustomEvent(MoPubView moPubView) {
		Logger.d("adFalcon custom event");
		AdSource adSource = getSourceForType(AdSourceType.ADFALCON);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new FalconAdHandler(mParams).requestAd(adSource, mConfig, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	/**
	 * Always reports a custom-event failure without requesting anything; skypeAdsCustomEvent,
	 * proAdsCustomEvent and skipCustomEvent do the same after logging.
	 */
	public void showHyperlocalNativeBanner(MoPubView moPubView) {
		moPubView.customEventDidFailToLoadAd();
	}

	public void huntCustomEvent(MoPubView moPubView) {
		Logger.d("HUNT custom event");
		AdSource adSource = getSourceForType(AdSourceType.HUNT);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new HuntAdHandler(mParams).requestAd(adSource, mConfig, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void wapStartCustomEvent(MoPubView moPubView) {
		Logger.d("wapStart custom event");
		AdSource adSource = getSourceForType(AdSourceType.WAPSTART);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new WapStartAdHandler(mParams).requestAd(adSource, mConfig, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void begunCustomEvent(MoPubView moPubView) {
		Logger.d("Begun custom event");
		AdSource adSource = getSourceForType(AdSourceType.BEGUN);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new BegunAdHandler(mParams).requestAd(adSource, mConfig, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void skypeAdsCustomEvent(MoPubView moPubView) {
		Logger.d("Skype custom event");
		moPubView.customEventDidFailToLoadAd();
	}

	/**
	 * Promotion handlers are built without params and take them, instead of the config, in
	 * requestAd.
	 */
	public void otrAdsCustomEvent(MoPubView moPubView) {
		Logger.d("OTR custom event");
		AdSource adSource = getSourceForType(AdSourceType.OTR_PROMOTION);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new OtrPromotionHandler().requestAd(adSource, mParams, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void proAdsCustomEvent(MoPubView moPubView) {
		Logger.d("Pro custom event");
		moPubView.customEventDidFailToLoadAd();
	}

	public void noAdsCustomEvent(MoPubView moPubView) {
		Logger.d("Noads custom event");
		AdSource adSource = getSourceForType(AdSourceType.NO_ADS_PROMOTION);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new NoAdsPromotionHandler().requestAd(adSource, mParams, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void beepAdsCustomEvent(MoPubView moPubView) {
		Logger.d("Beep custom event");
		AdSource adSource = getSourceForType(AdSourceType.BEEP_PROMOTION);
		if (AdRegistry.getInstance().isAvailable(adSource)) {
			new BeepPromotionHandler().requestAd(adSource, mParams, mManager, moPubView);
		} else {
			moPubView.customEventDidFailToLoadAd();
		}
	}

	public void skipCustomEvent(MoPubView moPubView) {
		Logger.d("Custom event method was skipped");
		moPubView.customEventDidFailToLoadAd();
	}

	/**
	 * Pauses each IAdsView child before removal, so a child of this class stops forwarding load
	 * results to its manager once detached.
	 */
	@Override
	public void removeAllViews() {
		for (int i = 0 ; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof IAdsView) {
				Logger.i("IMPLUS", child.toString() + " instance of IAdsView was removed");
				((IAdsView) child).onPause();
			}
		}
		super.removeAllViews();
	}
}
