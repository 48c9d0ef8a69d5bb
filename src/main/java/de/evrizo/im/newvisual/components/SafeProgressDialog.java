/*
 * Progress dialog whose show, dismiss and cancel log exceptions instead of throwing them. It
 * remembers its message text for the show log.
 */
package de.evrizo.im.newvisual.components;

import android.app.ProgressDialog;
import android.content.Context;

import de.evrizo.im.util.Logger;

public class SafeProgressDialog extends ProgressDialog {
	
	/**
	 * Null until setMessage is called; it is only read for logging.
	 */
	private String mMessage;
	
	
	public SafeProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}
	
	@Override
	public void cancel() {
		// A failure here is logged with the same message text as a dismiss failure, so it appears
		// under that label in logs.
		try {
			super.cancel();
		} catch (Exception e) {
			Logger.e("Safe progress dialog dismiss exception", e);
		}
	}
	
	@Override
	public void show() {
		try {
			Logger.d("Try to show progressdialog: "+mMessage);
			
			super.show();
		} catch (Exception e) {
			Logger.e("Safe progress dialog show exception", e);
		}
	}
	
	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		
		mMessage = message.toString();
	}
}
