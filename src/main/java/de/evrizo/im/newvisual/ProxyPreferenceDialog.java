/*
 * A dialog that edits the proxy host and port kept in SettingsManager. Both buttons get
 * placeholder listeners in the constructor. show() then attaches the real View click handlers, so
 * OK can keep the dialog open when a field is empty. A successful save writes both strings and
 * sets hasChanges, which the caller reads through isHasChanges once the dialog closes.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

public class ProxyPreferenceDialog extends SafeAlertDialog {
	
	/**
	 * Reset on every show(); it becomes true only when OK saves both non-empty fields, and Cancel
	 * sets it back to false.
	 */
	private boolean hasChanges = false;
	
	/**
	 * Typed text is kept in these fields between onSaveInstanceState and onRestoreInstanceState,
	 * not in the returned Bundle.
	 */
	private String urlText;
	private String portText;
	
	public ProxyPreferenceDialog(Context context) {
		super(context);
		
		View view = ThemeUtils.getInflater(context).inflate(R.layout.proxy_preference_alert, null);
		setView(view);
		
		setTitle(de.evrizo.R.string.preferences_proxy_section_title);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		// The real handling is attached in show(), after super.show() has created the button views
		// that getButton returns.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//process on Show()
			}
		});
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//process on Show()
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
		hasChanges = false;
		
		final EditText hostText = (EditText) findViewById(R.id.pref_proxy_host_id);
		final EditText portText = (EditText) findViewById(R.id.pref_proxy_port_id);
		int proxyPort = SettingsManager.getProxyPort();
		
		hostText.setText(SettingsManager.getProxyUrl());
		// A stored port of 0 counts as unset and shows an empty field; 8080 shows as "8080".
		portText.setText(proxyPort != 0 ? String.valueOf(proxyPort) : "");
		
		// Replacing the button's View listener skips the dialog's automatic dismiss, so a failed
		// check leaves the dialog open and only dismiss() closes it.
		getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String host = hostText.getText().toString();
				String port = portText.getText().toString();
				
				if (StringUtils.isEmpty(host) || StringUtils.isEmpty(port)) {
					Toast toast	= Toast.makeText(getContext(),
							de.evrizo.R.string.pref_proxy_empty_fields, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				} else {
					hasChanges = true;
					
					SettingsManager.setStringProperty("proxy_url", host);
					SettingsManager.setStringProperty("proxy_port", port);
					
					Toast.makeText(getContext(),
							de.evrizo.R.string.enforcement_ui_apply_notification, Toast.LENGTH_SHORT).show();
					dismiss();
				}
			}
		});
		
		getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasChanges = false;
				dismiss();
			}
		});
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		// The text is read before the superclass saves its state, and is written back in
		// onRestoreInstanceState before the superclass restores.
		urlText = ((EditText)findViewById(R.id.pref_proxy_host_id)).getText().toString();
		portText = ((EditText)findViewById(R.id.pref_proxy_port_id)).getText().toString();
		
		return super.onSaveInstanceState();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		((EditText)findViewById(R.id.pref_proxy_host_id)).setText(urlText);
		((EditText)findViewById(R.id.pref_proxy_port_id)).setText(portText);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * @return true if proxy url and port were saved
	 */
	public boolean isHasChanges() {
		return hasChanges;
	}
}
