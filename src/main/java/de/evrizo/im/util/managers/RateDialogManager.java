/*
 * Decides whether to show the rate prompt and builds it. processRateDialog applies its gates in
 * order: no crash recorded within five days, no prompt already pending, no disconnected
 * transports, then the settings and reminder-interval check in needShowRateDialog. Only then does
 * it post dialog creation to the app handler. The static isDialogShown flag is shared by the gate,
 * the posted Runnable and the dismiss listener. The dialog's buttons, checkbox and cancel handler
 * store the user's answer in SettingsManager keys, and needShowRateDialog reads "remindtime" back
 * on later calls.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;

/**
 * Shows the rate prompt at most once at a time. The static flag guards against a second prompt
 * from repeated calls and is cleared when the dialog is dismissed or cannot be shown.
 */
public class RateDialogManager {

	private static boolean isDialogShown = false;

	public static void processRateDialog(final Activity activity) {
		if (!doesAppCrashWithinSpecifiedInterval()) {
			if (!isDialogShown && !IMplusApp.getTransport().hasDisconnectedTransports()) {
				if (needShowRateDialog()) {
					// Set before posting, so a second call that arrives before the Runnable runs
					// is refused instead of queueing another dialog.
					isDialogShown = true;
					IMplusApp.mHandler.post(new Runnable() {
						@Override
						public void run() {
							final Dialog ratedialog = createRateDialog(activity);
							// The activity may finish between the post and the run; the else
							// branch clears the flag so a later call can try again.
							if (activity != null && !activity.isFinishing() && ratedialog != null) {
								ratedialog.show();
								// Set true only after a successful show; the dismiss listener sets
								// it back to false.
								SettingsManager.setBooleanProperty("ratedialog", true);
							} else {
								isDialogShown = false;
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Check has app crashed in the last 5 days
	 */
	private static boolean doesAppCrashWithinSpecifiedInterval() {
		if (SettingsManager.getLongProperty("last_app_srash_time", 0) == 0) {
			return false;
		}

		// The stored crash time and the current time are both in seconds, and the absolute value
		// makes a timestamp in the future count as recent too. Example: a crash stored 100000 s
		// ago gives diff 100000, which is within 432000 (5 days), so this returns true.
		int diff = Utils.safeLongToInt(SettingsManager.getLongProperty("last_app_srash_time", 0) - System.currentTimeMillis() / 1000);
		diff = Math.abs(diff);

		if (diff <= 5 * 24 * 60 * 60) {
			return true;
		}
		return false;
	}

	private static boolean needShowRateDialog() {
		if (SettingsManager.showRateDialog()) {
			// With no stored remindtime the default equals the current time, so the difference is
			// 0 and this check fails. Example: remindtime stored 250000 s ago gives 250000 >
			// 200000, so the option check runs.
			int remindtimedif = Utils.safeLongToInt(SettingsManager.getLongProperty("remindtime", System.currentTimeMillis() / 1000) - System.currentTimeMillis() / 1000);
			remindtimedif = Math.abs(remindtimedif);
			if (remindtimedif > 200000) {
				if (IMplusActivity.checkOptionsForShowingRateAndLikeButtons()) {
					return true;
				}
			}
		}
		return false;
	}

	private static SafeDialog createRateDialog(Activity activity) {
		if (activity == null) {
			return null;
		}
		// The same message is passed to the SafeDialog constructor and shown in the alerttext
		// view.
		final String message = activity.getString(R.string.rate_text, IMplusApp.APP_NAME);
		LayoutInflater inflater = ThemeUtils.getInflater(activity);

		// Layout, view ids, colours and drawables come from the impluslite R, while the strings
		// come from de.evrizo.R.
		LinearLayout layout = (LinearLayout) inflater.inflate(de.evrizo.impluslite.R.layout.ver4_dialog_with_2buttons_checkbox, null);

		final SafeDialog dialog = new SafeDialog(activity, ThemeUtils.getDialogStyle(), message);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		TextView title = (TextView) layout.findViewById(de.evrizo.impluslite.R.id.titleofdialog);
		title.setTextColor(IMplusApp.getInstance().getResources().getColor(de.evrizo.impluslite.R.color.ratetitle));
		title.setText(activity.getString(R.string.rate_title, IMplusApp.APP_NAME));

		final TextView textView = (TextView) layout.findViewById(de.evrizo.impluslite.R.id.alerttext);
		textView.setText(message);

		layout.findViewById(de.evrizo.impluslite.R.id.button1).setBackgroundResource(de.evrizo.impluslite.R.drawable.drate_button_selector);
		layout.findViewById(de.evrizo.impluslite.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i("User rate app");
				IMplusActivity.openMarketPageForApp(activity);
				UIUtils.safeDialogCancel(dialog);
			}
		});
		layout.findViewById(de.evrizo.impluslite.R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.i("User ask remind later to rate Im+");
				// Stores the current time in seconds, so needShowRateDialog refuses the prompt
				// until more than 200000 s have passed.
				SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
				SettingsManager.setBooleanProperty("ratedialog", false);
				UIUtils.safeDialogCancel(dialog);
			}
		});
		final CheckBox dontShowScreenAgainBox = (CheckBox) layout.findViewById(de.evrizo.impluslite.R.id.checkboxdontshow);
		dontShowScreenAgainBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.i("User cancel rate of Im+ " + isChecked);
				// Each toggle overwrites "cancelratedialog" with the box's current state, so
				// unchecking it again stores false.
				SettingsManager.setBooleanProperty("cancelratedialog", dontShowScreenAgainBox.isChecked());
			}
		});

		dialog.setContentView(layout);
		// Cancelling the dialog counts as "remind later" and restarts the 200000 s wait.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Logger.i("User ask remind later to rate Im+");
				SettingsManager.setLongProperty("remindtime", System.currentTimeMillis() / 1000);
			}
		});
		// Runs on every way the dialog closes. It resets the flag so that later processRateDialog
		// calls can show the dialog again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isDialogShown = false;
				SettingsManager.setBooleanProperty("ratedialog", false);
			}
		});
		return dialog;
	}
}
