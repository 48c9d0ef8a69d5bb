/*
 * Builds AccountsFragmentActivity through setup, clicks the About menu item through its shadow,
 * then works on the latest dialog. Each link click is read back as the next activity that the
 * screen started.
 */
package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evrizo.impluslite.R;

/** About from the Accounts menu: it shows the app's version and its links open in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void showsVersionAndOpensLinks() {
		AccountsFragmentActivity accounts = Robolectric.buildActivity(AccountsFragmentActivity.class).setup().get();
		assertTrue(shadowOf(accounts).clickMenuItem(R.id.menuAbout));
		Dialog about = ShadowDialog.getLatestDialog();
		// The latest dialog must be an AboutDialog that is already showing, not just any dialog.
		assertTrue(about instanceof AboutDialog && about.isShowing());

		// versionName of the manifest
		assertEquals(accounts.getString(de.evrizo.R.string.about_app_version) + " 1.0",
				((TextView) about.findViewById(R.id.version_text)).getText().toString());

		// getNextStartedActivity consumes each started intent, so the second link's check reads
		// its own intent, not the first one's.
		about.findViewById(R.id.website_link).performClick();
		Intent web = shadowOf(accounts).getNextStartedActivity();
		// The website link opens its address as the data of an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.vendor.example", web.getDataString());
		about.findViewById(R.id.twitter).performClick();
		assertEquals("http://twitter.com/example_vendor", shadowOf(accounts).getNextStartedActivity().getDataString());
	}
}
