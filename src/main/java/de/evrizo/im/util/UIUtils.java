/*
 * Static helpers for the chat UI: they copy or quote chat messages from a ChatMessageAdapter as
 * text, resize views, widen touch targets and build alert and preference dialogs. The chat copy
 * methods start at a position in the adapter and walk forward (and, for author blocks, also
 * backward) until a stop condition. They then either copy the text to the clipboard or return it.
 * Annotated output comes from one formatter that writes each message as a bracketed header, the
 * message text and a CRLF. Shared static state is limited to one date formatter and the
 * out-of-memory advice counter.
 */
package de.evrizo.im.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.evrizo.R;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.MasterPasswordPreferenceDialog;
import de.evrizo.im.newvisual.ProxyPreferenceDialog;
import de.evrizo.im.newvisual.components.SafeDialog;
import de.evrizo.im.newvisual.iap.IAPShopActivity;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.inappbilling.items.ProductsCode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to perform some UI routine
 */
public class UIUtils {

	/**
	 * Today's date, formatted with this dd/MM/yyyy pattern, is compared by string equality with
	 * Message.getYMDDate(), so the date is left out of a copied line only when both strings match
	 * exactly.
	 */
	private static final SimpleDateFormat sdfcompare = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Static, so once it is above zero the advice toast is suppressed for the rest of the process.
	 */
	private static volatile int oomAdviceShowCount;

	/**
	 * Shows a Toast with <code>adviceText</code> text, only the first time it is called.
	 *
	 * @param adviceText text to show as advice in OOM occurrence
	 */
	public static void showOutOfMemoryAdviceIfNeeded(String adviceText) {
		// Only the first call shows the toast; every later call logs and returns without showing
		// anything.
		if (oomAdviceShowCount > 0) {
			Logger.d("OutOfMemory advice was already shown, skipping");
			return;
		}
		oomAdviceShowCount++;
		Logger.d("Showing OOM advice, oomAdviceShowCount: " + oomAdviceShowCount + ", text: " + adviceText);
		// The application instance is the toast's context, so no activity is needed.
		Toast.makeText(IMplusApp.getInstance(), adviceText, Toast.LENGTH_LONG).show();
	}

	/**
	 * Removes managed dialog id 25 only when the app-wide dialog field is set and currently
	 * showing; any exception from the check or the removal is logged, not thrown.
	 */
	public static void removeDefaultDialog(Activity activity) {
		if (IMplusApp.dialog != null && activity != null) {
			try {
				if (IMplusApp.dialog.isShowing()) {
					Logger.i("Try removeDialog from Activity");
					activity.removeDialog(25);
				}
			} catch (Exception e) {
				Logger.e(activity.getClass().getSimpleName() + ".onSaveInstanceState() try cancel dialog.", e);
			}
		}
	}

	/**
	 * Copies the plain text of the message at position plus the messages after it, stopping before
	 * the next one flagged to show its time. For example, with items 0 to 4 where item 3 shows its
	 * time, position 1 copies items 1 and 2, one per CRLF-terminated line. It returns silently
	 * when there is no app instance, no adapter or the position is out of range.
	 */
	public static void copyMessageFromChatToClipboard(int position, final ChatMessageAdapter messageListAdapter, Activity activity) {
		Context ctx = IMplusApp.getInstance() != null ? IMplusApp.getInstance().getApplicationContext() : null;

		if (ctx == null)
			return;

		// finally add target message to selection
		if (messageListAdapter == null || position < 0 || position >= messageListAdapter.getCount())
			return;

		Message targetMessage = messageListAdapter.getItem(position);
		if (targetMessage != null) {
			StringBuilder selectionText = new StringBuilder();
			addMessageTextToBuffer(selectionText, targetMessage);

			// look through all next messages, check if we have them in selection
			// if yes we just add it's text to selection
			if (position < (messageListAdapter.getCount() - 1)) {
				for (int i = position + 1; i < messageListAdapter.getCount(); i++) {
					Message nextMessage = messageListAdapter.getItem(i);

					// A message that shows its time starts a new group, so copying stops there;
					// messages after the target are not null-checked.
					if (nextMessage.isNeedShowTime())
						break;

					addMessageTextToBuffer(selectionText, nextMessage);
				}
			}

			UIUtils.copyToClipboard(selectionText.toString(), activity);
		} else {
			Logger.w("Trying to copy to clipboard NULL msg, pos: " + position);
		}
	}

	/**
	 * Uses the legacy android.text.ClipboardManager; a null activity or null text copies nothing,
	 * and a failure getting or writing the clipboard is logged with the text instead of thrown.
	 */
	public static void copyToClipboard(CharSequence text, Activity activity) {
		if (activity == null)
			return;

		try {
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && text != null)
				clipboard.setText(text);
		} catch (Exception e) {
			Logger.e("Can't copy text to clipboard: " + text);
		}
	}

	/**
	 * Same grouping as copyMessageFromChatToClipboard, but each message gets the annotated header
	 * and the text is returned, not copied. Every failure path returns an empty string, never
	 * null.
	 */
	public static String quoteMessageFromChat(int position, final ChatMessageAdapter messageListAdapter) {
		Context ctx = IMplusApp.getInstance() != null ? IMplusApp.getInstance().getApplicationContext() : null;

		if (ctx == null)
			return "";

		// finally add target message to selection
		if (messageListAdapter == null || position < 0 || position >= messageListAdapter.getCount())
			return "";

		Message targetMessage = messageListAdapter.getItem(position);
		if (targetMessage != null) {
			StringBuilder selectionText = new StringBuilder();
			addChatMessageToBuffer(selectionText, targetMessage, ctx);
			// look through all next messages, check if we have them in selection
			// if yes we just add it's text to selection
			if (position < (messageListAdapter.getCount() - 1)) {
				for (int i = position + 1; i < messageListAdapter.getCount(); i++) {
					Message nextMessage = messageListAdapter.getItem(i);
					if (nextMessage.isNeedShowTime())
						break;
					addChatMessageToBuffer(selectionText, nextMessage, ctx);
				}
			}

			return selectionText.toString();
		} else {
			Logger.w("Trying to copy NULL msg, pos: " + position);
		}
		return "";
	}

	/**
	 * Copies the contiguous run of messages from the same author around position, matching type,
	 * name and login. For example, with authors A,A,B,B,B,A and position 3, the backward walk
	 * takes item 2 and the forward walk items 3 and 4.
	 */
	public static void copyBlockFromChatToClipboard(int position, final ChatMessageAdapter messageListAdapter, Activity activity) {
		Context ctx = IMplusApp.getInstance() != null ? IMplusApp.getInstance().getApplicationContext() : null;
		if (ctx == null)
			return;

		// finally add target message to selection
		if (messageListAdapter == null || position < 0 || position >= messageListAdapter.getCount())
			return;

		Message targetMessage = messageListAdapter.getItem(position);
		if (targetMessage == null) {
			Logger.w("Trying to copy to clipboard block from NULL msg, pos: " + position);
			return;
		}

		byte author = targetMessage.getType();
		String name = targetMessage.getName();
		String login = targetMessage.getLogin();


		StringBuilder selectionText = new StringBuilder();
		// Scratch buffer for the backward walk: each earlier message is formatted here and
		// prepended to selectionText, keeping the result in chronological order.
		StringBuilder s = new StringBuilder(0);
		final int start = position - 1;

		for (int i = start; i >= 0; i--) {
			Message msg = messageListAdapter.getItem(i);
			if (!isSameMsgAuthor(author, name, login, msg)) {
				break;
			}
			// Cleared on every step so only the current message is prepended.
			s.setLength(0);
			addChatMessageToBuffer(s, msg, ctx);
			selectionText.insert(0, s);
		}

		// The forward walk starts at position itself, and the target always matches its own
		// author, so it is included exactly once.
		for (int i = position, size = messageListAdapter.getCount(); i < size; i++) {
			Message msg = messageListAdapter.getItem(i);
			if (!isSameMsgAuthor(author, name, login, msg)) {
				break;
			}
			addChatMessageToBuffer(selectionText, msg, ctx);
		}

		UIUtils.copyToClipboard(selectionText.toString(), activity);
	}


	/**
	 * Copies every message except date-only separators, in annotated form; items are not
	 * null-checked.
	 */
	public static void copyAllChatToClipboard(final ChatMessageAdapter messageListAdapter, Activity activity) {
		Context ctx = IMplusApp.getInstance() != null ? IMplusApp.getInstance().getApplicationContext() : null;

		if (ctx == null)
			return;

		if (messageListAdapter == null)
			return;

		StringBuilder selectionText = new StringBuilder();

		for (int i = 0; i < messageListAdapter.getCount(); i++) {
			Message message = messageListAdapter.getItem(i);
			//skip DateOnly messages
			if (!message.isDateOnlyMessage()) {
				addChatMessageToBuffer(selectionText, message, ctx);
			}
		}

		UIUtils.copyToClipboard(selectionText.toString(), activity);
	}

	private static String getYMDDate(Date date) {
		return sdfcompare.format(date);
	}

	/**
	 * Writes "[sender date time label]: text" plus CRLF, where the date part appears only when the
	 * message's day is not today. The label is R.string.you_say for type 1 and R.string.he_says
	 * for every other type. For types other than 0 and 1 the sender is empty, so the line starts
	 * with "[ ".
	 */
	private static void addChatMessageToBuffer(StringBuilder builder, Message msg, Context ctx) {
		builder.append('[');
		builder.append(getSender(msg, ctx));

		if (!msg.getYMDDate().equals(getYMDDate(new Date()))) {
			builder.append(' ');
			builder.append(msg.getYMDDate());
		}

		builder.append(' ');
		builder.append(msg.getStringDate());
		builder.append(' ');
		builder.append(ctx.getString((msg.getType() == 1) ? R.string.you_say : R.string.he_says));
		builder.append("]: ");
		builder.append(msg.getText());
		builder.append("\r\n");
	}

	private static void addMessageTextToBuffer(StringBuilder builder, Message msg) {
		builder.append(msg.getText());
		builder.append("\r\n");
	}

	/**
	 * Type 0 yields the message's name, type 1 the localized you-string, and any other type an
	 * empty string.
	 */
	private static String getSender(Message msg, Context ctx) {
		if (msg.getType() == 0) {
			return msg.getName();
		} else if (msg.getType() == 1) {
			return ctx.getString(R.string.you_l);
		} else {
			return StringUtils.EMPTY;
		}
	}

	/**
	 * StringUtils.equals treats two nulls as equal, so messages with null name or login still
	 * group together.
	 */
	private static boolean isSameMsgAuthor(byte author, String name, String login, Message msg) {
		return msg.getType() == author &&
				StringUtils.equals(msg.getName(), name) &&
				StringUtils.equals(msg.getLogin(), login);
	}

	/**
	 * Catches any Throwable, errors included, so a cancel failure never reaches the caller.
	 */
	public static void safeDialogCancel(DialogInterface dialog) {
		if (dialog != null) {
			try {
				dialog.cancel();
			} catch (Throwable e) { /* Do NOTHING*/ }
		}
	}

	/**
	 * Sets new height for the view.
	 * 
	 * @param view View whose height should be changed.
	 * @param newHeight New height which should be set.
	 */
	public static void setViewHeight(View view, int newHeight) {
		// newHeight is in density-independent units, scaled by IMplusApp.RESDENSITY and truncated;
		// 48 at density 1.5 gives 72 px. The view must be non-null and already have layout params.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int)(newHeight * IMplusApp.RESDENSITY);
        view.setLayoutParams(lp);
	}

	/**
	 * Unlike setViewHeight, the margin is applied unscaled; the view's layout params must be
	 * MarginLayoutParams or the cast throws.
	 */
	public static void setTopMarginToView(View view, int newTopMargin) {
		if (view != null) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			lp.topMargin = newTopMargin;
			view.setLayoutParams(lp);
		}
    }

	/**
	 * Sets View visibility to <code>VISIBLE</code>.
	 *
	 * @param target Activity object.
	 * @param viewID View ID whose visibility should be set to <code>VISIBLE</code>.
	 */
	public static void showView(Activity target, int viewID) {
		// A missing view id is ignored, but target itself must be non-null.
		View view = target.findViewById(viewID);

		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets View visibility to <code>GONE</code>.
	 *
	 * @param target Activity object.
	 * @param viewID View ID whose visibility should be set to GONE.
	 */
	public static void hideView(Activity target, int viewID) {
		View view = target.findViewById(viewID);

		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public static void safeDialogDismiss(DialogInterface dialog){
		if (dialog != null){
			try {
				dialog.dismiss();
			} catch (Throwable e) { /* Do NOTHING*/ }
		}
	}

	/**
	 * This method should be used to apply delegateSize for delegateView clickable area stretching
	 * @param delegateView
	 * @param parent
	 * @param delegateSize (dip)
	 */
	public static void touchDelegate(final View delegateView, final View parent, final int delegateSize) {
		// The negative inset grows the hit rect by delegateSize dp on every side. For example, 10
		// dp at density 2 gives amount -20, so a 40×40 px rect becomes 80×80. A parent holds one
		// TouchDelegate, so calling this for another child of the same parent replaces the earlier
		// one.
		if ((parent != null) && (delegateView != null)) {
			parent.post( new Runnable() {
				// Post in the parent's message queue to make sure the parent
				// lays out its children before we call getHitRect()
				@Override
				public void run() {
					final Rect r = new Rect();
					delegateView.getHitRect(r);
					Resources resources = delegateView.getContext().getResources();
					int amount = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, delegateSize, resources.getDisplayMetrics());
					r.inset(amount, amount);
					final TouchDelegate touchDelegate = new TouchDelegate(r, delegateView);
					// Sets the TouchDelegate on the parent view, such that touches
					// within the touch delegate Rect are routed to the descendant.
					parent.setTouchDelegate(touchDelegate);
				}
			});
		}
	}

	/**
	 * The dialog is not cancelable and has one button, which finishes the activity and then asks
	 * ExitApplicationProcessor to exit with a reason string built from source.
	 */
	public static AlertDialog createEnforcementUIConfirmationDialog(final Activity act, final String source) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(act.getResources().getString(R.string.enforcement_ui_apply_notification))
			.setCancelable(false)
			.setPositiveButton(act.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					act.finish();
					ExitApplicationProcessor.getInstance().exit("Preferences->createEnforcementUIConfirmationDialog->" + source);
				}
			});
		return builder.create();
	}

	/**
	 * On dismiss, a changed password checks the preference, which must be a CheckBoxPreference,
	 * and sets use_master_password to true; an unchanged password leaves both as they were.
	 */
	public static AlertDialog createMasterPasswordDialog(final Activity act, final Preference preference) {
		MasterPasswordPreferenceDialog mppd = new MasterPasswordPreferenceDialog(act);
		mppd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface masterPasswordDialog) {
				if (((MasterPasswordPreferenceDialog) masterPasswordDialog).getPasswordChanged()) {
					((CheckBoxPreference) preference).setChecked(true);
					SettingsManager.setBooleanProperty("use_master_password", true);
				}
			}
		});
		return mppd;
	}

	/**
	 * Same pattern as the master password dialog: on dismiss with changes, the checkbox is checked
	 * and proxy_enable is set to true; without changes nothing is altered.
	 */
	public static AlertDialog createProxyDialog(final Activity act, final Preference preference) {
		ProxyPreferenceDialog proxyDialog = new ProxyPreferenceDialog(act);
		proxyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface proxyDialog) {
				if (((ProxyPreferenceDialog) proxyDialog).isHasChanges()) {
					((CheckBoxPreference) preference).setChecked(true);
					SettingsManager.setBooleanProperty("proxy_enable", true);
				}
			}
		});
		return proxyDialog;
	}

	/**
	 * While compact mode is not disabled, rows get the theme's contact delimiter at 2 px;
	 * otherwise dividers are removed entirely.
	 */
	public static void tuneListViewDividers(ListView lv) {
		if (lv == null) {
			return;
		}
		if (!SettingsManager.isCompactModeDisabled()) {
			lv.setDivider(ThemeUtils.getDelimiterForContacts());
			lv.setDividerHeight(2);
		} else {
			lv.setDivider(null);
			lv.setDividerHeight(0);
		}
	}

	/**
	 * The single OK button only dismisses the dialog.
	 */
	public static Dialog createGCMNotSupportedAlert(final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.gcm_not_supported));
		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				safeDialogDismiss(dialog);
			}
		});
		return builder.create();
	}

	/**
	 * The positive button opens the shop screen for the OTR product; the negative button only
	 * dismisses.
	 */
	public static Dialog createOTROfferAlert(final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.otr_offer_dialog_message));
		builder.setPositiveButton(activity.getResources().getString(R.string.otr_learn_more_button_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				IAPShopActivity.showBuyItemScreen(activity, ProductsCode.OTR);
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				safeDialogDismiss(dialog);
			}
		});
		return builder.create();
	}

	/**
	 * The negative button opens contact info for the key stored under cleKeyToShowOTREnableInfo in
	 * SettingsManager.showDialogExtras. Nothing happens if the extras are absent, the key is empty
	 * or the contact list has no such element.
	 */
	public static Dialog createOTREnableDescAlert(final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.enable_otr_within_contact_info));
		builder.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				safeDialogDismiss(dialog);
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.show_contact_info_bnt_text), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String elementKey = "";
				if (SettingsManager.showDialogExtras != null) {
					elementKey = SettingsManager.showDialogExtras.getString("cleKeyToShowOTREnableInfo");
				}
				if(StringUtils.isNotEmpty(elementKey) && IMplusApp.getContactList().getElement(elementKey) != null){
					IMplusActivity.showContactInfo(activity, IMplusApp.getContactList().getElement(elementKey));
				}
			}
		});
		return builder.create();
	}

	/**
	 * Builds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
	 * container id plus the item id, so a fragment can be looked up by page index.
	 */
	public static String getFragmentTag(int id) {
		return "android:switcher:" + "2131296921" + ":" + id; //ViewPager container ID = 2131296921
	}

	public static LinearLayout getInformDialogForUserLayout(Activity act, int resString,
			         								String account, String protocolName,
			         								final String propertyToSetTrue,
			         								final SafeDialog dlg) {
		// The format string gets account and protocolName as its two arguments. The inflated
		// layout is returned for the caller to place; dlg is used only to cancel it.
		final String alertString = act.getString(resString, account, protocolName);

		final LinearLayout dialogLayout = (LinearLayout)ThemeUtils.getInflater(act).inflate(de.evrizo.impluslite.R.layout.ver4_dialog_with_3buttons_alert, null);
		((TextView)dialogLayout.findViewById(de.evrizo.impluslite.R.id.alerttext)).setText(alertString);

		//Yes
		Button b = (Button)dialogLayout.findViewById(de.evrizo.impluslite.R.id.button1);
		// The first button just cancels, and the middle button is hidden below, leaving two
		// choices.
		b.setText(R.string.yes);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//nothing to do for this button :)
				safeDialogCancel(dlg);
			}
		});

		//No
		dialogLayout.findViewById(de.evrizo.impluslite.R.id.button2).setVisibility(View.GONE);

		//Don't ask
		b = (Button)dialogLayout.findViewById(de.evrizo.impluslite.R.id.button3);
		b.setText(R.string.dont_show);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The don't-show button stores true under the caller's property key before
				// cancelling, so that setting is written even if the cancel fails.
				SettingsManager.setBooleanProperty(propertyToSetTrue, true);
				safeDialogCancel(dlg);
			}
		});

		return dialogLayout;
	}
}
