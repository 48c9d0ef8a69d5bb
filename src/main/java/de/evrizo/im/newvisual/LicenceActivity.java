/*
 * Collects a licence key, checks its format locally and, if it passes, stores it in settings and
 * starts a gate session, showing a progress dialog until the net listener reports back. The
 * listener is registered in onCreate and removed in onDestroy. It closes the dialog on every
 * callback and finishes the activity once registration succeeds or fails. Text typed into the key
 * field is saved to settings in onPause and put back in onResume, so it survives a pause or
 * recreation.
 */
package de.evrizo.im.newvisual;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.regex.Pattern;

public class LicenceActivity extends IMplusActivity {

    private EditText licenceCodeBox;
    private SafeProgressDialog registerProgressDialog;
    private Toast shownToast;

    /**
     * Every callback closes the progress dialog. Registration success and error also finish the
     * activity, while a connectivity change leaves the screen open for another try.
     */
    private NetListener netListener = new NetListener() {
        public void registrationSuccesful() {
            cancelProgressDialog();
            LicenceActivity.this.finish();
        }

        public void registrationErrorOccured(String errorMessage) {
            cancelProgressDialog();
            LicenceActivity.this.finish();
        }

        public void connectivityStateChange(boolean isConnected) {
            cancelProgressDialog();
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.licenceactivity);

        // Paired with removeNetListener in onDestroy, which must receive this same listener
        // instance for the removal to match.
        IMplusApp.getTransport().addNetListener(netListener);

        licenceCodeBox = (EditText) findViewById(R.id.licenceCodeBox);

        Button registerButton = (Button) findViewById(R.id.registerlicence_btn);
        Button downloadButton = (Button) findViewById(R.id.download_lite_btn);
        TextView errorText = (TextView) findViewById(R.id.licence_errortext);
        Bundle extras = getIntent().getExtras();
        // The error text is shown only when the launching intent carries a non-empty "errMsg"
        // extra. A missing bundle, a missing extra or an empty string all hide it.
        if (extras != null) {
            String errMsg = extras.getString("errMsg");
            if (errMsg == null || errMsg.equals("")) {
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setText(errMsg);
            }
        } else {
            errorText.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.d("register licence_btn onClick()");
                String licence = licenceCodeBox.getText().toString();
                if (licence != null) {
                    // Trimming and lower-casing happen before the check, so " AB12CD34EF56GH7 "
                    // becomes "ab12cd34ef56gh7", which is 15 characters of a-z and 0-9 and is
                    // accepted; this normalised form is what gets stored.
                    licence = licence.trim().toLowerCase();
                    boolean isCorrectFormat = Pattern.compile("[a-z0-9]+").matcher(licence).matches();
                    // A key is rejected unless it is exactly 15 characters and matches [a-z0-9]+.
                    // An empty field gets its own message and anything else gets the format
                    // message; in both cases nothing is saved or sent.
                    if (licence.length() != 15 || !isCorrectFormat) {
                        if (licence.length() == 0) {
                            shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast, getString(de.evrizo.R.string._lic_cant_be_empty), 0, 0, 0, 0);
                        } else {
                            shownToast = Informer.showNormalToast(LicenceActivity.this, shownToast, getString(de.evrizo.R.string._lic_incorrect_pls_check_input), 0, 0, 0, 0);
                        }
                        return;
                    }

                    // The key is saved before the gate session starts. The dialog then stays up
                    // until a netListener callback cancels it.
                    SettingsManager.setStringProperty("LICENCE_KEY", licence);
                    IMplusApp.getTransport().startGateSession();
                    // The dialog is created once and reused. On a later tap, any copy still
                    // showing is cancelled first and then shown again.
                    if (registerProgressDialog == null) {
                        registerProgressDialog = new SafeProgressDialog(LicenceActivity.this);
                        registerProgressDialog.setMessage(getString(de.evrizo.R.string._registering));
                        registerProgressDialog.show();
                    } else {
                        cancelProgressDialog();
                        registerProgressDialog.show();
                    }
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IMplusActivity.openURL("market://details?id=de.evrizo.impluslite", LicenceActivity.this);
                LicenceActivity.this.finish();

            }
        });

    }

    /**
     * Cancels only a dialog that exists and is showing, so listener callbacks can call it even
     * before any registration was started.
     */
    private void cancelProgressDialog() {
        if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
            UIUtils.safeDialogCancel(registerProgressDialog);
        }
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 0, 0, de.evrizo.R.string.close).setIcon(R.drawable.close_btn);

        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item id 0 is the close item added in onCreateOptionsMenu and exits the whole
        // application. The home item only finishes this activity and still falls through to the
        // superclass handler.
        switch (item.getItemId()) {
            case 0:
                ExitApplicationProcessor.getInstance().exit("LicenceActivity->onKeyDown");
                finish();
                return true;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the text saved by onPause. Null means nothing has been saved yet, so the field
        // keeps its layout value.
        String licenceFieldValue = SettingsManager.getStringProperty("licenceFieldValue", null);
        if (licenceFieldValue != null) {
            licenceCodeBox.setText(licenceFieldValue, TextView.BufferType.EDITABLE);
        }

        //Show keyboard automatically unless device is in landscape mode
        if (getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            // Focus and a forced soft keyboard are applied on every resume outside landscape;
            // onPause hides the keyboard again.
            licenceCodeBox.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SettingsManager.setStringProperty("licenceFieldValue", licenceCodeBox.getText().toString());
        //Hide keyboard if it will be opened
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(licenceCodeBox.getWindowToken(), 0);
    }

    /**
     * Only the view with id buy_online is handled; clicks from other views are ignored.
     */
    public void onClick(final View view) {
        if (view.getId() == R.id.buy_online) {
            Utils.openBuyOnlineURL(this);
        }
    }

    private int getScreenOrientation() {
        Configuration config = IMplusApp.getInstance().getResources().getConfiguration();
        return config.orientation;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IMplusApp.getTransport().removeNetListener(netListener);
    }
}
