/*
 * Opens the system share chooser with a plain-text invitation whose subject and body come from
 * string resources, with a product page address in the body. The chooser is started for a result
 * with NATIVE_INVITATION_REQUEST_CODE so the calling activity can recognise it when it returns. A
 * null activity is only logged, and if no app can handle the send, an info alert is shown.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;

public class InvitationManager {

	/**
	 * Callers compare this code with the request code delivered to the activity's result callback.
	 */
	public static int NATIVE_INVITATION_REQUEST_CODE = 1;

	public static void nativeAndroidInvite(Activity activity) {
		if (activity == null) {
			Logger.w("Can't use native android share - context is null");
			return;
		}
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.beep_invitation_subject, activity.getString(R.string.beep_invitation_text_header)));

			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.beep_invitation_text, activity.getString(R.string.beep_invitation_text_header), "http://www.im-app.example/en/products/details.php?product=im&platform=android"));
			activity.startActivityForResult(Intent.createChooser(emailIntent, activity.getString(R.string.beep_invitation_title)), NATIVE_INVITATION_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			IMplusApp.getInstance().displayInfoAlert(activity.getString(R.string.cant_start_activity), null);
			Logger.d("Activity not found: send email (tell a friend)");
		}
	}
}
