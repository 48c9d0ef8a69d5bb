/*
 * Checks which home screen the launcher leads to. By default, SplashActivity started with
 * ACTION_MAIN must start PhoneMainActivity, whose tab layout holds three tabs. With the UI style
 * property set to 2 and the tablet flag recomputed, it must start TabletMainActivity instead. That
 * activity must host a ContactsFragment and a ChatFragment in their two containers.
 */
package de.evrizo.im.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.ChatFragment;
import de.evrizo.im.newvisual.ContactsFragment;
import de.evrizo.im.util.managers.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensPhoneHomeWithThreeTabs() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The splash screen starts the home activity; the recorded intent names it and is then
		// used to build it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(PhoneMainActivity.class.getName(), next.getComponent().getClassName());
		PhoneMainActivity home = Robolectric.buildActivity(PhoneMainActivity.class, next).setup().get();
		// Runs the pending main-looper work so the tabs exist before they are counted.
		ShadowLooper.idleMainLooper();
		com.google.android.material.tabs.TabLayout tabs = home.findViewById(de.evrizo.impluslite.R.id.tab_layout);
		assertEquals(3, tabs.getTabCount());
	}

	@Test
	public void enforcedTabletStyleOpensTwoPanes() {
		// Style value 2 is the one the assertions below expect to select the tablet home.
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		// the style is read when the application starts
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TabletMainActivity.class.getName(), next.getComponent().getClassName());
		TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class, next).setup().get();
		// Runs the pending work so both panes have their fragments attached before the lookup by
		// container id.
		ShadowLooper.idleMainLooper();
		assertTrue(home.getSupportFragmentManager().findFragmentById(de.evrizo.impluslite.R.id.contacts_fragment) instanceof ContactsFragment);
		assertTrue(home.getSupportFragmentManager().findFragmentById(de.evrizo.impluslite.R.id.chat_fragment) instanceof ChatFragment);
	}
}
