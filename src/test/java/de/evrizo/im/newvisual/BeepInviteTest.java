package de.evrizo.im.newvisual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.evrizo.impluslite.R;

/** Inviting a friend by SMS; without a contacts provider no contact can be listed. */
@RunWith(RobolectricTestRunner.class)
public class BeepInviteTest {

	@Test
	public void smsInvitationOpensSmsAppWithInvitationText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		BeepInvitationActivity invite = Robolectric.buildActivity(BeepInvitationActivity.class,
				new Intent(app, BeepInvitationActivity.class)).setup().get();
		ShadowLooper.idleMainLooper();
		ListView options = invite.findViewById(R.id.lstOptions);
		assertEquals(3, options.getAdapter().getCount()); // SMS, e-mail, share
		options.performItemClick(null, 0, 0);
		Intent next = shadowOf(invite).getNextStartedActivity();
		assertEquals(BeepSMSInvitationActivity.class.getName(), next.getComponent().getClassName());

		// no device contact can be read, so the picker hands over to the SMS app with no recipient
		BeepSMSInvitationActivity sms = Robolectric.buildActivity(BeepSMSInvitationActivity.class, next).setup().get();
		assertTrue(GateLogon.until(() -> sms.isFinishing()));
		Intent smsApp = shadowOf(sms).getNextStartedActivity();
		assertNotNull(smsApp);
		assertEquals(Intent.ACTION_VIEW, smsApp.getAction());
		assertEquals("vnd.android-dir/mms-sms", smsApp.getType());
		assertFalse(smsApp.hasExtra("address"));
		assertTrue(smsApp.getStringExtra("sms_body"), smsApp.getStringExtra("sms_body").startsWith(
				app.getString(de.evrizo.R.string.beep_invitation_text_header) + " Get the app: http"));
	}
}
