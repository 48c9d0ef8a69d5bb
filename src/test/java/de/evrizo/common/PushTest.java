package de.evrizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Base64;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.GateLogon;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.PhoneMainActivity;
import de.evrizo.im.visual.SplashActivity;
import gate.GateServer;

/** Push: the registration id made at start reaches the gate; in the background the gate link closes and a pushed message is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private GateServer gate;

	@After
	public void tearDown() {
		IMplusApp.getTransport().stopTransport(false);
		if (gate != null) gate.stop();
	}

	@Test
	public void registrationIdGoesToGateAndPushedMessageIsNotified() throws Exception {
		// Robolectric keeps statics between tests; a new process has neither exit state nor a screen
		ReflectionHelpers.setStaticField(ExitApplicationProcessor.class, "instance", null);
		ReflectionHelpers.setStaticField(IMplusApp.class, "activeActivity", null);
		Application app = RuntimeEnvironment.getApplication();
		// the app registered at start; the push service's answer comes as a broadcast
		runGcmService(app);
		String token = SettingsManager.getDevicePushToken();
		assertFalse(token.isEmpty());

		// the gate session tells the gate the token
		gate = GateLogon.startGate();
		GateLogon.logOn("alice@example.org");
		String mode = null;
		for (int i = 0; i < 600 && mode == null; i++) {
			for (String line : gate.received()) if (line.startsWith("Mode ")) mode = line;
			Thread.sleep(100);
		}
		assertNotNull(mode);
		assertTrue(mode, mode.contains(" onDisconnect(alwaysOn) devToken(" + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP) + ") "));

		// a message push arrives while the app shows no screen
		Notification shown = pushed(app, "Hi Alice");
		assertEquals("Bob", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// tapping it opens the app on the chat
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("chat", open.getStringExtra("open_tab"));

		// the user opens the app, then leaves it for another app: the gate link closes, the account waits for pushes
		SettingsManager.setStringProperty("push_bg_timer", "500");
		ActivityController<PhoneMainActivity> home = Robolectric.buildActivity(PhoneMainActivity.class,
				shadowOf(Robolectric.buildActivity(SplashActivity.class, open).setup().get()).getNextStartedActivity()).setup();
		home.pause().stop();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		assertTrue(GateLogon.until(() -> gate.sessionIds().isEmpty()));
		pushed(app, "Still there?");
	}

	/** A message push from Bob, handled as the system would; returns the notification that shows its text. */
	private static Notification pushed(Application app, String body) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("tr", "J");
		push.putExtra("login", "alice@example.org");
		push.putExtra("contactId", "bob@example.org");
		push.putExtra("nick", "Bob");
		push.putExtra("body", body);
		push.putExtra("msgId", "G-" + body.length());
		app.sendBroadcast(push);
		runGcmService(app);
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (body.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
		}
		throw new AssertionError("no notification shows " + body);
	}

	/** Runs the GCM intent service that the manifest's receiver started, as the system would. */
	private static void runGcmService(Application app) {
		ShadowLooper.idleMainLooper();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !new ComponentName(app, GCMIntentService.class).equals(started.getComponent()));
		assertNotNull(started);
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
	}
}
