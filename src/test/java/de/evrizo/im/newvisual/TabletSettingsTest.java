/*
 * Drives the tablet home screen under Robolectric. The UI style property is set to 2 and the
 * tablet flag is recomputed. The settings menu item must then start PreferencesTablet, whose list
 * must show seven headers in a fixed order. Tapping the first header must attach a
 * PreferencesTabletFragment whose compactmode preference exists but is disabled. The style is
 * written before calculateIsTabletUi runs, and both happen before the activity is built, so the
 * home screen is created with the recomputed flag.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.TabletMainActivity;
import de.evrizo.impluslite.R;

/** Tablet settings: the menu opens the headers; a header opens its screen of preferences. */
@RunWith(RobolectricTestRunner.class)
public class TabletSettingsTest {

	@Test
	public void settingsMenuShowsHeadersAndHeaderOpensItsPreferences() {
		SettingsManager.setIntProperty("enforced_ui_style", 2);
		// Invoked by reflection so the tablet decision is taken again from the property just
		// written, not left as it was when the application started.
		ReflectionHelpers.callStaticMethod(IMplusApp.class, "calculateIsTabletUi");
		TabletMainActivity home = Robolectric.buildActivity(TabletMainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(home).clickMenuItem(R.id.menuSettings);
		// Takes the intent recorded by the menu click; the same intent then builds the settings
		// activity, so it gets whatever extras the menu put in.
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(PreferencesTablet.class.getName(), open.getComponent().getClassName());

		PreferencesTablet prefs = Robolectric.buildActivity(PreferencesTablet.class, open).setup().get();
		ListView list = prefs.getListView();
		List<String> titles = new ArrayList<String>();
		// Titles are read through the adapter rather than the attached child views, so headers
		// that would lie off screen are counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((PreferenceActivity.Header) list.getAdapter().getItem(i)).getTitle(prefs.getResources()).toString());
		}
		assertEquals(Arrays.asList(prefs.getString(de.evrizo.R.string.pref_ui_screen), prefs.getString(de.evrizo.R.string.pref_notifications_screen),
				prefs.getString(de.evrizo.R.string.pref_push_screen), prefs.getString(de.evrizo.R.string.pref_advanced_screen),
				prefs.getString(de.evrizo.R.string.menu_iap_shop), prefs.getString(de.evrizo.R.string.about),
				prefs.getString(de.evrizo.R.string.preferences_show_new)), titles);

		// the user taps the interface header: its screen opens, with compact mode off on tablets
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The item click schedules the fragment change; idling the main looper runs it before the
		// fragment manager is searched.
		ShadowLooper.idleMainLooper();
		PreferencesTabletFragment fragment = null;
		// Keeps the last PreferencesTabletFragment in the list if more than one is attached.
		for (android.app.Fragment f : prefs.getFragmentManager().getFragments()) {
			if (f instanceof PreferencesTabletFragment) fragment = (PreferencesTabletFragment) f;
		}
		Preference compact = fragment.findPreference("compactmode");
		assertNotNull(compact);
		assertFalse(compact.isEnabled());
	}
}
