package de.evrizo.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.evrizo.impluslite.R;

/**
 * Every layout of the app inflates against the application theme (a screen whose layout can't be
 * inflated can't open). R.layout also holds the libraries' layouts; only the app's own are taken.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		controller.get().setTheme(R.style.AppTheme);
		// only created: fragments in a layout get their views, but not their screen's later steps
		AppCompatActivity activity = controller.create().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		File dir = new File("src/main/res/layout");
		List<String> failures = new ArrayList<String>();
		int inflated = 0;
		for (Field field : R.layout.class.getFields()) {
			if (!new File(dir, field.getName() + ".xml").isFile()) {
				continue;
			}
			inflated++;
			try {
				inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
			} catch (Throwable t) {
				Throwable cause = t;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + cause);
			}
		}
		assertEquals(dir.list().length, inflated);
		assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
	}
}
