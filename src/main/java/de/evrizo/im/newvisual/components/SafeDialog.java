/*
 * Keeps its caller activity and a text label. The label names the dialog in logs and key handling,
 * and menu selections go to the caller.
 */
package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;

import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;

/**
 * Dialog that catches and logs exceptions thrown while showing or dismissing it.
 */
public class SafeDialog extends Dialog {
	
	private Activity caller;
	
	private String text;
	
	
	/**
	 * This constructor sets neither caller nor text.
	 */
	public SafeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public SafeDialog(Activity caller, int theme, String text) {
		super(caller, theme);
		
		this.caller = caller;
		
		this.text = text;
	}

	public SafeDialog(Activity caller, String text) {
		super(caller);
		
		this.caller = caller;
		
		this.text = text;
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.e("Safe dialog dismiss exception", e);
		}
	}


	@Override
	public void show() {
		try {
			Logger.d("Try to show dialog: " + text);
			
			super.show();
		} catch (Exception e) {
			Logger.e("Safe dialog show exception", e);
		}
	}
	
	
	// Forwards menu item selection to the calling activity
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		return caller.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hands every key press, tagged with the dialog label, to Utils.processLogMarkerKeyPress
		// before the normal key handling.
		Utils.processLogMarkerKeyPress(keyCode, "Dialog: " + text);
		
		return super.onKeyDown(keyCode, event);
	}
}
