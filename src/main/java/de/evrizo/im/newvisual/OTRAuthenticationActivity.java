/*
 * Shows a dialog for authenticating an OTR chat partner, by question and answer, shared secret or
 * fingerprint check, as a dialog fragment on tablet UI or otherwise as a full activity hosting the
 * same fragment. The target conversation is passed around only as a dialog key and resolved
 * through DialogManager, both from the launch intent and from saved fragment state. A spinner
 * picks the method and sets the shared `type` field. The enter button reads `type` to choose which
 * OTRManager call to make. Every successful submission and the cancel button end in close(), which
 * tears down whichever host was used.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.impluslite.R;

public class OTRAuthenticationActivity extends BaseFragmentActivity {

	/**
	 * On tablets the fragment gets the DialogContent directly; on phones only the key travels in
	 * the "DIALOG_ID" extra, so the content must still be registered with DialogManager when
	 * onCreate looks it up.
	 */
	public static void show(FragmentActivity activity, DialogContent dialogContent) {

		if (IMplusApp.isTabletUI()) {
			OTRAuthenticationFragment frag = new OTRAuthenticationFragment(dialogContent);
			frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			frag.show(activity.getSupportFragmentManager(), "OTRAuthenticationFragment");
		}
		else {
			Intent intent = new Intent(activity, OTRAuthenticationActivity.class);
			intent.putExtra("DIALOG_ID", dialogContent.getDialogKey());
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		DialogContent dialogContent = null;
		Bundle bundle = (getIntent() != null) ? getIntent().getExtras() : null;
		if (bundle != null) {
			// A missing extras bundle or an unknown key both leave dialogContent null.
			dialogContent = DialogManager.getDialogByKey(bundle.getString("DIALOG_ID"));
		}

		// Nothing can be authenticated without a conversation, so the activity closes before
		// setting a theme or layout.
		if (dialogContent == null) {
			finish();
		}
		else {
			ThemeUtils.onActivityCreateSetTheme(this);
			setContentView(R.layout.ver6_otr_authentication_activity);

			OTRAuthenticationFragment frag = new OTRAuthenticationFragment(dialogContent);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.otrAuthenticationFragment, frag);
			ft.commit();
		}
	}

	/**
	 * Keeps the selected method in `type`, and `dialogContent` is either injected by the
	 * constructor or restored from the saved key.
	 */
	public static class OTRAuthenticationFragment extends BaseDialogFragment {

		/**
		 * Compared directly with spinner positions, so the entries of the options array must stay
		 * in this order.
		 */
		private final int QUESTION_AND_ANSWER = 0;
		private final int SHARED_SECRET = 1;
		private final int FINGERPRINT = 2;

		DialogContent dialogContent;
		/**
		 * Starts at 0, so an initial selection of position 0 matches QUESTION_AND_ANSWER and does
		 * not clear the fields.
		 */
		int type;

		/**
		 * Used when the framework recreates the fragment; dialogContent then stays null until
		 * onActivityCreated restores it.
		 */
		public OTRAuthenticationFragment() {
		}

		public OTRAuthenticationFragment(DialogContent dialogContent) {
			this.dialogContent = dialogContent;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Only the key is saved, not the DialogContent, so restoring depends on DialogManager
			// still knowing that key.
			outState.putString("DIALOG_ID", dialogContent.getDialogKey());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.otr_authentication_fragment, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Reached after recreation through the no-arg constructor; the key comes from
			// onSaveInstanceState.
			if (dialogContent == null) {
				dialogContent = DialogManager.getDialogByKey(savedInstanceState.getString("DIALOG_ID"));
			}

			final LinearLayout otrqaLayout = (LinearLayout) findViewById(this, R.id.otr_qa_layout);
			final LinearLayout otrssLayout = (LinearLayout) findViewById(this, R.id.otr_shared_secret_layout);
			final LinearLayout otrfLayout = (LinearLayout) findViewById(this, R.id.otr_fingerprint_layout);

			final EditText sharedSecretEditText = (EditText) findViewById(this, R.id.otr_shared_secret_edittext);
			final EditText questionEditText = (EditText) findViewById(this, R.id.otr_smp_question_edittext);
			final EditText answerEditText = (EditText) findViewById(this, R.id.otr_smp_answer_edittext);

			Spinner spinner = (Spinner) findViewById(this, R.id.otr_auth_type);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.otr_authentication_options, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Switching methods wipes all three inputs so text typed for one method is not
					// submitted by another.
					if (type != position) {
						sharedSecretEditText.setText("");
						questionEditText.setText("");
						answerEditText.setText("");
					}

					switch (position) {
						case QUESTION_AND_ANSWER :
							otrqaLayout.setVisibility(View.VISIBLE);
							otrssLayout.setVisibility(View.GONE);
							otrfLayout.setVisibility(View.GONE);
							questionEditText.requestFocus();
							break;
						case SHARED_SECRET :
							otrqaLayout.setVisibility(View.GONE);
							otrssLayout.setVisibility(View.VISIBLE);
							otrfLayout.setVisibility(View.GONE);
							sharedSecretEditText.requestFocus();
							break;
						case FINGERPRINT :
							// The fingerprint view has no input field, so the keyboard is hidden
							// instead of focusing one.
							KeyboardManager.hideKeyboardForActivity(getActivity());
							otrqaLayout.setVisibility(View.GONE);
							otrssLayout.setVisibility(View.GONE);
							otrfLayout.setVisibility(View.VISIBLE);
							break;
					}

					// Recorded after the comparison above so the next selection is compared with
					// this one.
					type = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Snapshot of the field taken once; the listeners use this value.
			final DialogContent fDialogContent = dialogContent;
			final Button enterButton = (Button) findViewById(this, R.id.otr_auth_enter_button);
			enterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Each branch validates its inputs, shows a toast and keeps the dialog open on
					// empty input, and closes only after starting the OTR action.
					switch (type) {
						case QUESTION_AND_ANSWER :
							String question = questionEditText.getText().toString();

							// The answer is checked only once the question is non-empty, so an
							// empty question is reported first even if both are blank.
							if (question != null && question.length() != 0) {

								String answer = answerEditText.getText().toString();

								if (answer != null && answer.length() != 0) {

									OTRManager.getInstance().initiateQASMP(fDialogContent, question, answer);
									close();
								}
								else {
									Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_secret_answer_error_message, Toast.LENGTH_LONG)
									.show();
								}
							}
							else {
								Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_question_error_message, Toast.LENGTH_LONG).show();
							}
							break;
						case SHARED_SECRET :
							String secret = sharedSecretEditText.getText().toString();

							if (secret != null && secret.length() > 0) {

								OTRManager.getInstance().initiateSharedSecretSMP(fDialogContent, secret);
								close();
							}
							else {
								Toast.makeText(getActivity(), de.evrizo.R.string.otr_smp_enter_shared_secret_error_message, Toast.LENGTH_LONG)
								.show();
							}
							break;
						case FINGERPRINT :
							// Needs no input: the user has compared the fingerprints shown below.
							OTRManager.getInstance().authenticateFingerprint(fDialogContent);
							close();
							break;
					}
				}
			});

			sharedSecretEditText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only key-down is handled, so one Enter press submits once and not again on
					// key-up; returning true consumes the key.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
							enterButton.performClick();
							return true;
						}
					}

					return false;
				}
			});

			answerEditText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
							enterButton.performClick();
							return true;
						}
					}

					return false;
				}

			});

			// Filled once at setup, whichever method is selected, so the fingerprint panel is
			// ready when it becomes visible.
			String userFingerprint = OTRManager.getInstance().userFingerprint(dialogContent);
			String contactFingerprint = OTRManager.getInstance().contactFingerprint(dialogContent);

			((TextView) findViewById(this, R.id.otr_your_fingerprint_textview)).setText(userFingerprint);
			((TextView) findViewById(this, R.id.otr_contact_fingerprint_textview)).setText(contactFingerprint);

			Button cancelButton = (Button) findViewById(this, R.id.otr_auth_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					close();
				}
			});
		}

		/**
		 * Inside OTRAuthenticationActivity the whole activity finishes; in the tablet case only
		 * this fragment is removed from its host.
		 */
		private void close() {

			Activity activity = getActivity();
			if (activity instanceof OTRAuthenticationActivity) {
				activity.finish();
			}
			else {
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.remove(OTRAuthenticationFragment.this)
				.commit();
			}
		}
	}
}
