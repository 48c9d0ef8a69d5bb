/*
 * A dialog that asks for the answer to an OTR SMP request from the first user in the
 * DialogContent. The message depends on the type: 0 asks for a shared secret, 1 shows the
 * contact's question. show() wires OK to send the typed answer through OTRManager and Cancel to
 * abort the SMP exchange. OK stays disabled until the field holds text, and Enter or DPAD-center
 * triggers OK. dismiss() clears the field, so each later show starts empty.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.impluslite.R;

import java.util.Vector;

public class SMPAnswerDialog extends SafeAlertDialog  {
	
	private DialogContent dialogContent;
	/**
	 * The typed answer is held here between onSaveInstanceState and onRestoreInstanceState.
	 */
	private String answer;
	/**
	 * Kept so that a repeated show() removes the earlier watcher before adding a new one;
	 * otherwise watchers would pile up on the field.
	 */
	private TextWatcher answerWatcher;
	
	public SMPAnswerDialog(Context context, DialogContent content, int type, String question) {
		super(context);
		
		dialogContent = content;
		
		View view = ThemeUtils.getInflater(context).inflate(R.layout.smp_answer_alert, null);
		setView(view);
		
		setType(type, question);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//processed on Show()
			}
		});
		
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(de.evrizo.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//processed on Show()
			}
		});
	}
	
	/**
	 * With no users, no message is set, and a type other than 0 or 1 leaves the message unchanged;
	 * the name comes from the contact list entry of the first user.
	 */
	public void setType(int type, String question) {
		Vector<String> users = dialogContent.getUsers();
		if (users.size() > 0) {
			String name = IMplusApp.getContactList().getElement(users.get(0)).getName();
			if (type == 0) {
				setMessage(String.format(getContext().getString(de.evrizo.R.string.otr_smp_request_shared_secret_message), name));
			} else if (type == 1) {
				setMessage(String.format(getContext().getString(de.evrizo.R.string.otr_smp_request_question_message), name, question));
			}
		}
	}
	
	@Override
	public void show() {
		super.show();
		
		final EditText answerEditText = (EditText)findViewById(R.id.otr_smp_answer_edittext);
		final Button enterButton = getButton(AlertDialog.BUTTON_POSITIVE);
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String secretAnswer = answerEditText.getText().toString();
				// This empty case is also reachable from the Enter key, which calls performClick
				// directly.
				if (secretAnswer != null && secretAnswer.length() > 0) {
					OTRManager.getInstance().respondSMP(dialogContent, secretAnswer);
					dismiss();
				} else {
					Toast toast	= Toast.makeText(getContext(),
							de.evrizo.R.string.otr_smp_enter_secret_answer_error_message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
		});
		// OK starts disabled on every show; the watcher below enables it once the field holds at
		// least one character.
		enterButton.setEnabled(false);
		
		getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OTRManager.getInstance().abortSMP(dialogContent);
				dismiss();
			}
		});
		
		if (answerWatcher != null) {
			answerEditText.removeTextChangedListener(answerWatcher);
		}
		answerWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				//Do nothing
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Do nothing
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (answerEditText.getText().length() == 0) {
					enterButton.setEnabled(false);
				} else {
					enterButton.setEnabled(true);
				}
			}
		};
		answerEditText.addTextChangedListener(answerWatcher);
		
		answerEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one Enter press fires OK once; other events return
				// false and pass on to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER: {
						enterButton.performClick();
						return true;
					}
					default: break;
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		answer = ((EditText)findViewById(R.id.otr_smp_answer_edittext)).getText().toString();
		
		return super.onSaveInstanceState();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		((EditText)findViewById(R.id.otr_smp_answer_edittext)).setText(answer);
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void dismiss() {
		final EditText answerEditText = (EditText)findViewById(R.id.otr_smp_answer_edittext);
		
		// The field is cleared before the dialog closes, so the secret answer is not shown again
		// on the next show.
		answerEditText.setText("");
		
		super.dismiss();
	}
}
