package de.evrizo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.SplashActivity;
import gate.GateServer;

/**
 * README's start command (not a test; surefire does not pick it up): starts the gate stand-in on
 * loopback, then the app under Robolectric from its manifest (the Application, then the launcher
 * activity) with the custom-gate settings pointing at the stand-in, and writes a PNG of the screen
 * it reaches to target/start-screen.png.
 * Ports and wait: -Dstart.gatePort, -Dstart.httpPort, -Dstart.httpsPort (0 = a free port, the default), -Dstart.seconds
 * (how long the app runs before the picture, default 5); Maven's -D sets them for exec:java.
 */
public class StartApp {

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		GateServer gate = new GateServer(Integer.getInteger("start.gatePort", 0), Integer.getInteger("start.httpPort", 0), 0,
				Integer.getInteger("start.httpsPort", 0));
		gate.start();
		System.out.println("Gate stand-in on 127.0.0.1: gate " + gate.getPort() + ", http " + gate.getHttpPort() + ", https "
				+ gate.getHttpsPort());
		System.setProperty("start.gatePort", String.valueOf(gate.getPort()));
		System.setProperty("start.httpPort", String.valueOf(gate.getHttpPort()));
		System.setProperty("start.seconds", String.valueOf(Integer.getInteger("start.seconds", 5)));
		Result result = new JUnitCore().run(Screen.class);
		System.out.println("The client sent " + gate.received().size() + " commands to the gate stand-in");
		gate.stop();
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The app under Robolectric, on a phone-sized screen, drawn with the native graphics. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Screen {

		@Test
		public void start() throws Exception {
			// URLProvider reads the custom gate once, when first used: set it before the app connects
			SettingsManager.setIntProperty("CONNECT_VIA", 5);
			SettingsManager.setStringProperty("customgateurl", "127.0.0.1");
			SettingsManager.setIntProperty("customgateport", Integer.parseInt(System.getProperty("start.gatePort")));
			SettingsManager.setStringProperty("customavatarport", System.getProperty("start.httpPort"));
			SettingsManager.setBooleanProperty("connectbyssl", false);

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
			Intent next = shadowOf(splash).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(home, next).setup().get();

			long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds"));
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			shadowOf(Looper.getMainLooper()).idle();

			View decor = screen.getWindow().getDecorView();
			int w = decor.getWidth(), h = decor.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png").getAbsoluteFile();
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(home.getSimpleName() + " (" + w + "x" + h + "): " + png);
		}
	}
}
