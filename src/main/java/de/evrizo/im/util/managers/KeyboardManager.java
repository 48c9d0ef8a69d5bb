/*
 * Static helpers that show or hide the soft keyboard through InputMethodManager, using either the
 * activity's currently focused view or a view the caller passes in. Null arguments make the calls
 * do nothing, and any error from the input method service is only logged.
 */
package de.evrizo.im.util.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.evrizo.im.util.Logger;

public class KeyboardManager {

	/**
	 * Force closes keyboard in specific activity.
	 */
	public static void hideKeyboardForActivity(Activity activity) {
		if (activity != null) {
			// With no focused view there is no window token to hide from, so nothing happens.
			View view = activity.getCurrentFocus();
			if (view != null) {
				try {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// HIDE_NOT_ALWAYS leaves open a keyboard the user explicitly forced to show.
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Throwable e) {
					Logger.e("Hide keyboard for activity error", e);
				}
			}
		}
	}

	/**
	 * Force closes keyboard for specific view.
	 */
	public static void hideKeyboardForView(Activity activity, View view) {
		if (activity != null && view != null) {
			try {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Throwable e) {
				Logger.e("Hide keyboard for view error", e);
			}
		}
	}

	/**
	 * Sets different mode for keyboard usage.
	 */
	public static void hideKeyboardByMode(Activity activity) {
		// Changes the window's soft input mode to always hidden instead of closing the keyboard
		// right away, so it also affects later focus changes in that window.
		if (activity.getWindow() != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Forces keyboard to show fo specific view.
	 */
	public static void showKeyboardForView(Activity activity, View view) {
		if (activity != null && view != null) {
			try {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
			    imm.showSoftInput(view, 1);
			} catch (Throwable e) {
				Logger.e("Show keyboard for view error", e);
			}
		}
	}
}
