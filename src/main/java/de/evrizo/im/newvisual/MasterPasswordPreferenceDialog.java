/*
 * Lets the user set a new master password, with confirmation and an optional hint. The OK and
 * Cancel buttons get empty listeners in the constructor and are rebound in show(), so a failed
 * check leaves the dialog open. Only a matching password of at least three characters reaches
 * changeMasterPassword, and the hint is saved only if that call reports success. Callers read the
 * outcome from getPasswordChanged after dismissal, and every dismissal clears all three fields.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

public class MasterPasswordPreferenceDialog extends SafeAlertDialog {

    private boolean isPasswordChanged;
    private String passwordText;
    private String confirmPasswordText;
    private String hintText;

    public MasterPasswordPreferenceDialog(Context context) {
        super(context);
        View dialogView = ThemeUtils.getInflater(context).inflate(R.layout.masterpassword_preference_alert, null);
        setView(dialogView);
        setTitle(de.evrizo.R.string.master_password);
        // Requests that the soft keyboard be visible when the dialog window appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The empty listeners only make the dialog create its buttons; the real handlers are set
        // on the Button views in show().
        setButton(BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				});
        setButton(BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
    }

    public void show() {
    	// super.show() must come first, because getButton and findViewById return these views only
    	// after the dialog has been shown. The flag is reset so that a previous result does not
    	// carry over.
    	super.show();
        isPasswordChanged = false;
        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        final EditText confirmPasswordEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        final EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);

        Button positiveButton = getButton(BUTTON_POSITIVE);
        // A View listener set directly on the button replaces the dialog's own click handling. The
        // dialog therefore stays open on invalid input and closes only through the explicit
        // dismiss() calls.
        positiveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Minimum length is 3: "ab" is rejected with a toast, while "abc" passes on to the
                // confirmation check.
                if (passwordEditText.getText().toString().length() < 3) {
                    // show password length error message
                    Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.mp_pref_dialog_password_length_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    String password = passwordEditText.getText().toString();
                    if (!confirmPasswordEditText.getText().toString().equals(password)) {
                        // An empty confirmation just moves focus there. A non-matching one clears
                        // both fields and sends focus back to the first.
                        if (confirmPasswordEditText.getText().toString().length() == 0) {
                            confirmPasswordEditText.requestFocus();
                        } else {
                            confirmPasswordEditText.setText("");
                            passwordEditText.setText("");
                            passwordEditText.requestFocus();
                        }
                        Toast toast = Toast.makeText(getContext(), de.evrizo.R.string.mp_pref_dialog_passwords_do_not_match, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    } else {
                        // The hint is written only when the manager reports success. The fields
                        // are cleared and the dialog closes either way.
                        isPasswordChanged = MasterPasswordManager.getInstance().changeMasterPassword(password);

                        if (isPasswordChanged) {
                            SettingsManager.setStringProperty("master_password_hint", hintEditText.getText().toString());
                        }
                        passwordEditText.setText("");
                        confirmPasswordEditText.setText("");
                        hintEditText.setText("");
                        dismiss();
                    }
                }
            }
        });


        Button negativeButton = getButton(BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                isPasswordChanged = false;
                dismiss();
            }
        });

        hintEditText.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Only ACTION_DOWN is handled, so one Enter or D-pad centre press submits once
            	// rather than again on key up. Other keys return false and type normally.
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                switch (keyCode) {
	                    case KeyEvent.KEYCODE_ENTER:
	                    case KeyEvent.KEYCODE_DPAD_CENTER:
	                        positiveButton.performClick();
	                        return true;
	                    default:
	                        break;
	                }
	            }
                return false;
            }

        });

    } // end of show

    @Override
    public Bundle onSaveInstanceState() {
        // The three texts are kept in this object's fields, not in the returned Bundle, and
        // onRestoreInstanceState writes them back.
        passwordText = ((EditText) findViewById(R.id.mpwd_pref_master_password_edittext)).getText().toString();
        confirmPasswordText = ((EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext)).getText().toString();
        hintText = ((EditText) findViewById(R.id.mpwd_pref_hint_edittext)).getText().toString();
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ((EditText) findViewById(R.id.mpwd_pref_master_password_edittext)).setText(passwordText);
        ((EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext)).setText(confirmPasswordText);
        ((EditText) findViewById(R.id.mpwd_pref_hint_edittext)).setText(hintText);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void dismiss() {
        // Clearing here covers every way the dialog closes, including Cancel and a back-key
        // cancel.
        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_pref_master_password_edittext);
        final EditText confirmPasswordEditText = (EditText) findViewById(R.id.mpwd_pref_confirm_master_password_edittext);
        final EditText hintEditText = (EditText) findViewById(R.id.mpwd_pref_hint_edittext);
        passwordEditText.setText("");
        confirmPasswordEditText.setText("");
        hintEditText.setText("");
        super.dismiss();
    }

    /**
     * True only after OK with a matching password that the manager accepted. It is reset to false
     * on each show and on Cancel.
     */
    public boolean getPasswordChanged() {
        return isPasswordChanged;
    }
}
