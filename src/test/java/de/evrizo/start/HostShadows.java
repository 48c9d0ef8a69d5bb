package de.evrizo.start;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's configuration for every run (robolectric.properties names these), where Robolectric's
 * own shadows do otherwise than a device: its TabHost shadow keeps added tabs in a list of its own
 * and puts no indicator into the TabWidget, so screens with tabs (the smileys) would find no tab
 * view; its Activity.showDialog(id, args) builds the dialog with onCreateDialog(id), without args.
 */
public final class HostShadows {

	private HostShadows() {
	}

	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	@Implements(Activity.class)
	public static class PlainDialogActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Override
		@Implementation
		@SuppressWarnings("unchecked")
		protected boolean showDialog(int id, Bundle args) {
			if (args != null && getDialogById(id) == null) {
				Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null) {
					return false;
				}
				((Map<Integer, Dialog>) ReflectionHelpers.getField(this, "dialogForId")).put(id, dialog);
			}
			return super.showDialog(id, args);
		}
	}
}
