/*
 * Alert dialog builder whose show skips the dialog while the calling activity is finishing and
 * logs any exception instead of throwing it.
 */
package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.evrizo.im.util.Logger;

public class SafeAlertDialog extends AlertDialog {

	protected SafeAlertDialog(Context context) {
		super(context);
		
	}

	
	public static class Builder extends AlertDialog.Builder {
		
		private Activity mCaller;
		
		private String mName;
		
		public Builder(Activity caller, String name) {
			super(caller);
			
			mCaller = caller;
			
			mName = name;
		}

		@Override
		public AlertDialog show() {
			try {
				Logger.i("Try to show dialog " + mName);
				
				if (!mCaller.isFinishing()) {
					return super.show();
				}
				
				return null;
			} catch (Exception e) {
				Logger.e("Exception while showing dialog "+mName, e);
				
				return null;
			}
		}
	}
}
