/*
 * Dagger module that supplies the app's ad managers to the listed activities and fragments. Both
 * managers are created once in the constructor and returned by the @Provides methods, so every
 * injection site shares the same instances.
 */
package de.evrizo.im.injection;

import dagger.Module;
import dagger.Provides;

import de.evrizo.im.ads.AdsConfigManager;
import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ads.AdsBaseFragmentActivity;
import de.evrizo.im.newvisual.ads.AdsFragment;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.TabletMainActivity;

import javax.inject.Singleton;

@Module(
		includes =
				{},
		library = true,
		injects =
				{
						AdsBaseFragmentActivity.class,
						PhoneMainActivity.class,
						AdsFragment.class,
						ChatFragment.class,
						TabletMainActivity.class
				}
)
public class ApplicationModule
{
	private final IMplusApp application;
	private final AdsManager adsManager;
	private final AdsConfigManager adsConfigManager;

	public ApplicationModule(IMplusApp application)
	{
		this.application = application;
		// The config manager must exist first because AdsManager is built with it. Both objects
		// then share that one config.
		adsConfigManager = new AdsConfigManager();
		adsManager = new AdsManager(this.application, adsConfigManager);
	}


	@Provides
	@Singleton
	AdsManager provideAdsManager()
	{
		return adsManager;
	}

	@Provides
	@Singleton
	AdsConfigManager provideAdsConfigManager()
	{
		return adsConfigManager;
	}
}
