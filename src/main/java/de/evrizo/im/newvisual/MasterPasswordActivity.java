/*
 * Locks the app behind a master-password screen. The entered text is checked by
 * MasterPasswordManager: on success the background timestamp is cleared and the screen closes,
 * otherwise a wrong-password notice appears and the field is emptied. A static flag, set in
 * onResume and cleared in onPause, lets show() avoid starting the screen while it is already in
 * front. isNeeded decides whether the screen is required from the use_master_password setting,
 * whether a password is set, and the background timestamp.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.MasterPasswordManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

public class MasterPasswordActivity extends BaseFragmentActivity {
    private static boolean isMasterPasswordDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);

        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.masterpassword_activity_tablet);
        } else {
            setContentView(R.layout.masterpassword_activity_phone);
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        final EditText passwordEditText = (EditText) findViewById(R.id.mpwd_edittext);

        final Button enterButton = (Button) findViewById(R.id.mpwd_enter_button);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MasterPasswordManager.getInstance().setMasterPasswordIfValid(passwordEditText.getText().toString())) {
                    // Clearing the timestamp removes the condition under which isNeeded asks again
                    // once a password is set.
                    SettingsManager.masterPasswordBackgroundTimestamp = null;

                    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    finish();
                } else {
                    // show wrong password message
                    findViewById(R.id.mpwd_wrong_password_title).setVisibility(View.VISIBLE);
                    // The wrong-password notice stays visible for later attempts in this instance;
                    // only the field is emptied.
                    passwordEditText.setText("");
                }
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action reuses the button's handler, so both paths validate
                // the same way. Other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    enterButton.performClick();
                    return true;
                }
                return false;
            }
        });

        final String hint = SettingsManager.getStringProperty("master_password_hint", null);
        // The hint block appears only for a non-null, non-empty stored hint. The prefix label gets
        // a colon appended at run time.
        if ((hint != null) && (hint.length() > 0)) {
            LinearLayout hintLayout = (LinearLayout) findViewById(R.id.mpwd_hint_layout);
            hintLayout.setVisibility(View.VISIBLE);
            TextView prefix = (TextView) hintLayout.findViewById(R.id.mpwd_hint_prefix);
            prefix.setText(prefix.getText().toString() + ":");
            TextView title = (TextView) hintLayout.findViewById(R.id.mpwd_hint_title);
            title.setText(hint);
        }

        ClickableSpan support = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                FeedbackUtility.supportFeedback(MasterPasswordActivity.this);
            }
        };

        TextView supportHint = (TextView) findViewById(R.id.mpwd_support_hint_title);

        // The forgot-password text may mark its link with two '#' characters. Both are removed,
        // and the text between them becomes a span that opens support feedback.
        final String forgotPasswordString = getResources().getString(de.evrizo.R.string.mp_dialog_forgot_password_title);
        final char sharpChar = '#';
        int firstSharpIndex = forgotPasswordString.indexOf(sharpChar, 0);
        int secondSharpIndex = -1;
        if (firstSharpIndex != -1) {
            secondSharpIndex = forgotPasswordString.indexOf(sharpChar, (firstSharpIndex + 1));
        }

        // With fewer than two '#' characters, the text is shown unchanged and nothing is
        // clickable.
        boolean isTwoHintsContained = (secondSharpIndex != -1);

        if (isTwoHintsContained) {
            String resultString = forgotPasswordString.substring(0, firstSharpIndex)
                    + forgotPasswordString.substring(firstSharpIndex + 1, secondSharpIndex)
                    + forgotPasswordString.substring(secondSharpIndex + 1, forgotPasswordString.length());

            SpannableString ss = new SpannableString(resultString);
            // The end is secondSharpIndex - 1 because removing the first '#' shifts later text
            // left by one. For "ab#cd#ef", first is 2 and second is 5, the result is "abcdef", and
            // the span covers 2 to 4, which is "cd".
            ss.setSpan(support, firstSharpIndex, secondSharpIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // LinkMovementMethod is needed for the span's onClick to receive taps.
            supportHint.setMovementMethod(LinkMovementMethod.getInstance());
            supportHint.setText(ss);
        } else {
            supportHint.setText(forgotPasswordString);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.master_password, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The support item only reveals the support hint. Any other item returns false without
            // calling the superclass.
            case R.id.menuSupport:
                findViewById(R.id.mpwd_support_hint_title).setVisibility(View.VISIBLE);
                return true;
            default:
                break;
        }
        return false;
    }

    public static void show(final Context context) {
        // Nothing starts while an instance is resumed, or when the caller is itself this activity.
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task instead of stacking
        // another.
        if (!isMasterPasswordDialogShown && !(context instanceof MasterPasswordActivity)) {
            Intent intent = new Intent(context, MasterPasswordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isMasterPasswordDialogShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isMasterPasswordDialogShown = true;
    }

    public static boolean isNeeded() {
        // True when the feature is on and either no password is set yet or a background timestamp
        // is present. With the setting off, it is always false.
        if (SettingsManager.getBooleanProperty("use_master_password", false)) {
            if (!MasterPasswordManager.getInstance().isMasterPasswordSet()) {
                return true;
            } else {
                return (SettingsManager.masterPasswordBackgroundTimestamp != null);
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so back never finishes this screen; it hands off to
        // processGoToBackground instead.
        ExitApplicationProcessor.getInstance().processGoToBackground(this, "master_password");
    }

    public static void resetTimer() {
        SettingsManager.masterPasswordBackgroundTimestamp = null;
    }
}
