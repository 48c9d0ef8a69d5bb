/*
 * A debug settings screen. onCreate inflates the layout and fills the spinners (gate, client-stats
 * choice, country, OTR override), the text fields and the checkboxes from SettingsManager, and
 * wires buttons that act at once: printing settings, clearing logs, dumping dialogs, toggling ads
 * mode. Most choices are only written back by saveSettings, which runs on pause, when instance
 * state is saved and on the back key. The OTR spinner and the gate spinner's SSL rule write
 * straight away. Picking the gate labelled "Custom IP" reveals the host and port fields through
 * showFields and records that index in positionCustom, which saveSettings later uses as the slot
 * to overwrite in URLProvider's gate table.
 */
package de.evrizo.im.newvisual;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.CountryDescriptor;
import de.evrizo.im.net.Poster;
import de.evrizo.im.net.URLProvider;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.model.CountryAdapter;
import de.evrizo.im.util.FeedbackUtility;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.LogCollector;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import org.apache.commons.lang.StringUtils;

public class DebugActivity extends IMplusActivity {

    private TextView connectLabel;
    private TextView connectLabelPort;
    private TextView connectLabelAvatarPort;
    private EditText customGateText;
    private EditText customGatePortText;
    private EditText customAvatarPortText;
    private Spinner gates;
    private Spinner countries;
    private CheckBox sslBox;
    private CheckBox showMessageIdCheckbox;

    /**
     * Stays -1 until the "Custom IP" entry is selected; showFields(true) is only called right
     * after it is set, so saveSettings indexes gateURLS with it only while the custom fields are
     * visible.
     */
    private int positionCustom = -1;
    private Spinner enableFlurry;
    /**
     * The gate labels in the same order they are added to the gate adapter, so a spinner position
     * indexes this array directly.
     */
    private String[] choices;
    /**
     * The last toast shown; each Informer.showNormalToast call receives it and replaces it with
     * its result.
     */
    private Toast shownToast;
    private EditText appReviewCountryCode;

    /**
     * The selected index, not the label, is stored under "clientStatsKey"; the default index 2
     * picks "Determine by Gate".
     */
    private static final String[] flurrychoices = new String[]{"Enable", "Disable", "Determine by Gate"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the theme call happens before the layout is inflated.
        ThemeUtils.onActivityCreateSetTheme(this);
        setTitle("Branch: " + IMplusApp.getBranchModif());
        setContentView(R.layout.debug_settings);

        connectLabel = (TextView) findViewById(R.id.connecttitle);
        connectLabelPort = (TextView) findViewById(R.id.connecttitleport);
        connectLabelAvatarPort = (TextView) findViewById(R.id.connecttitleavatarport);
        customGateText = (EditText) findViewById(R.id.connectcustomgateip);
        customGatePortText = (EditText) findViewById(R.id.connectcustomport);
        customAvatarPortText = (EditText) findViewById(R.id.connectcustomavatarport);
        gates = (Spinner) findViewById(R.id.servers);

        ArrayAdapter<String> adapterGates = new ArrayAdapter<String>(this, R.layout.spinner_item);
        adapterGates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gates.setAdapter(adapterGates);

        choices = URLProvider.URL_CHOICE_LABELS;
        for (String choice : choices) {
            adapterGates.add(choice);
        }
        // Restores the saved gate index (default 0). Spinner also reports its initial selection on
        // its first layout, after onCreate has assigned sslBox, so the listener below runs once
        // for the restored gate and applies the SSL rule and field visibility.
        gates.setSelection(SettingsManager.getIntProperty("CONNECT_VIA", 0));
        gates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.i("Select gate: " + choices[position]);
                // Position 0 forces SSL on and positions 1 to 3 force it off, both written to
                // settings immediately; any later position leaves the checkbox as the user set it.
                if (position == 0) {
                    sslBox.setChecked(true);
                    SettingsManager.setBooleanProperty("connectbyssl", true);
                }
                if (position == 1 || position == 2 || position == 3) {
                    sslBox.setChecked(false);
                    SettingsManager.setBooleanProperty("connectbyssl", false);
                }
                // The custom entry is found by its label rather than a fixed index, so it keeps
                // working if URL_CHOICE_LABELS is reordered.
                if (StringUtils.equals("Custom IP", choices[position])) {

                    positionCustom = position;
                    showFields(true);
                } else {
                    showFields(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countries = (Spinner) findViewById(R.id.countries);
        if (countries != null) {
            countries.setVisibility(View.VISIBLE);
            countries.setAdapter(new CountryAdapter(IMplusApp.getActiveActivity()));
            // Restores the stored spinner position; saveSettings writes the current position back
            // under the same key.
            countries.setSelection(SettingsManager.getIntProperty("CURRENT_COUNTRY_CODE_POS", 0));
        }
        TextView countriesLabel = (TextView) findViewById(R.id.countries_label);
        if (countriesLabel != null) {
            countriesLabel.setVisibility(View.VISIBLE);
        }

        appReviewCountryCode = (EditText) findViewById(R.id.appreview_country_code);
        if (appReviewCountryCode != null) {
            appReviewCountryCode.setVisibility(View.VISIBLE);
            appReviewCountryCode.setText(SettingsManager.getStringProperty("APPREVIEW_COUNTRY_CODE", ""));
        }
        TextView appReviewCountryCodeLabel = (TextView) findViewById(R.id.appreview_country_code_label);
        if (appReviewCountryCodeLabel != null) {
            appReviewCountryCodeLabel.setVisibility(View.VISIBLE);
        }

        Button debugEmail = (Button) findViewById(R.id.debug_email_logs_btn);
        debugEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsManager.printAllSettingsToLog();
                FeedbackUtility.emailDebugLogsToSupport(DebugActivity.this);
            }
        });

        enableFlurry = (Spinner) findViewById(R.id.flurrychoise);

        ArrayAdapter<String> adapterGates1 = new ArrayAdapter<String>(this, R.layout.spinner_item);
        adapterGates1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        enableFlurry.setAdapter(adapterGates1);

        for (String flurryChoice : flurrychoices) {
            adapterGates1.add(flurryChoice);
        }

        // Default 2 selects "Determine by Gate" when nothing has been stored.
        enableFlurry.setSelection(SettingsManager.getIntProperty("clientStatsKey", 2));

        sslBox = (CheckBox) findViewById(R.id.sslbox);
        sslBox.setChecked(SettingsManager.connectWithSSL());

        showMessageIdCheckbox = (CheckBox) findViewById(R.id.show_message_id);
        showMessageIdCheckbox.setChecked(SettingsManager.getBooleanProperty("show_message_id"));

        Button printSettingsToLog = (Button) findViewById(R.id.printSettingsToLog);
        printSettingsToLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsManager.printAllSettingsToLog();
                shownToast = Informer.showNormalToast(DebugActivity.this, shownToast, "All Settings are printed to log",
                        Toast.LENGTH_SHORT, 0, 0, 0);
            }
        });

        Button clearLog = (Button) findViewById(R.id.clearLog);
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                LogCollector.removeAllLogs();
            }
        });

        Button saveChatList = (Button) findViewById(R.id.saveChatsList);
        saveChatList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.saveDialogsToLog();
            }
        });

        Button billing = (Button) findViewById(R.id.clearbilling);
        // The billing title and button are always hidden here, so the clear-billing button is
        // never reachable.
        findViewById(R.id.billingtitle).setVisibility(View.GONE);
        billing.setVisibility(View.GONE);
        //region Ads

        final Button ads = (Button) findViewById(R.id.enableads);

        // Labels the button before the first click so it matches the stored mode.
        updateAdsModeButton(ads);
        ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.changeAdsMode();
                // The relabel is posted to the button's message queue, so it runs after this click
                // handler returns and reads the mode changeAdsMode left.
                ads.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdsModeButton(ads);
                    }
                });
            }
        });

        Button forceVideoAds = (Button) findViewById(R.id.videoads);
        forceVideoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.setLongProperty("ads-on-time-after-video-ad", 0L);
            }
        });

        LinearLayout verboseDebugTitle = (LinearLayout) findViewById(R.id.verbose_debug_title_id);
        if (verboseDebugTitle != null) {
            verboseDebugTitle.setVisibility(View.VISIBLE);

            CheckBox vdCheckBox = (CheckBox) verboseDebugTitle.findViewById(R.id.verbose_debug_id);
            if (vdCheckBox != null) {
                // Only restores the checkbox; saveSettings writes its state back and switches
                // Logger at the same time.
                vdCheckBox.setChecked(SettingsManager.getBooleanProperty("is_enable_verbose_debug"));
            }
        }

        Spinner forceOtrChooser = (Spinner) findViewById(R.id.debug_settings_force_otr_spinner);
        if (forceOtrChooser != null) {
            String[] forceOtrChoices = new String[]{"As it is", "Force bought", "Force NOT bought"};

            ArrayAdapter<String> forceOtrAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
            forceOtrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            forceOtrChooser.setAdapter(forceOtrAdapter);

            for (String choice : forceOtrChoices) {
                forceOtrAdapter.add(choice);
            }

            forceOtrChooser.setSelection(SettingsManager.getIntProperty("otr_purchased_debug", 0));
            forceOtrChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 only stores the index and leaves OTRManager untouched. Because
                    // the initial selection also fires this listener, an override of 1 or 2 is
                    // re-applied each time the screen opens.
                    if(position == 1) {
                        OTRManager.getInstance().setOTRPurchased(true);
                    } else if(position == 2) {
                        OTRManager.getInstance().setOTRPurchased(false);
                    }

                    SettingsManager.setIntProperty("otr_purchased_debug", position);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }


        //endregion
    }

    /**
     * The text names the action a click will take: "Normal mode" while ads are forced, "Force Ads"
     * otherwise.
     */
    private void updateAdsModeButton(Button ads) {
        ads.setText(SettingsManager.isAdsForced() ? "Normal mode" : "Force Ads");
    }

    /**
     * Shows or hides the six custom-gate views and, when showing, prefills them from settings. The
     * gate address label is then based on the saved "CONNECT_VIA", not the spinner: if 0 is saved
     * and the user picks entry 2, the label stays hidden until a save happens and this method runs
     * again.
     */
    protected void showFields(boolean show) {
        setVisibilityToField(connectLabel, show);
        setVisibilityToField(customGateText, show);
        setVisibilityToField(connectLabelPort, show);
        setVisibilityToField(customGatePortText, show);
        setVisibilityToField(connectLabelAvatarPort, show);
        setVisibilityToField(customAvatarPortText, show);
        if (show) {
            customGateText.setText(SettingsManager.getStringProperty("customgateurl", ""));
            int currentPort = SettingsManager.getIntProperty("customgateport", 0);
            // A stored port of 0 means none was saved, so the port field keeps whatever text it
            // already has.
            if (currentPort != 0)
                customGatePortText.setText(String.valueOf(currentPort));
            customAvatarPortText.setText(SettingsManager.getStringProperty("customavatarport", ""));
        }
        if (SettingsManager.getIntProperty("CONNECT_VIA", 0) != 0) {
            ((TextView) findViewById(R.id.gate_address)).setText("Using Gate: " + URLProvider.getConnectUrl());
            findViewById(R.id.gate_address).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gate_address).setVisibility(View.GONE);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden fields take no space in the layout.
     */
    private void setVisibilityToField(View mv, boolean show) {
        mv.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen by any route persists the current choices; a failed save only shows
        // the toast.
        saveSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Read before saving so a gate change made on this screen can be detected afterwards.
            int oldPos = SettingsManager.getIntProperty("CONNECT_VIA", 0);
            // Returning false without reaching super skips the activity's own back handling, so
            // the screen stays open with the invalid-host toast.
            if (!saveSettings()) {
                return false;
            }
            // A changed gate triggers a dialog; cancelling it, for example with the back key,
            // finishes this screen and exits the application.
            if (oldPos != SettingsManager.getIntProperty("CONNECT_VIA", 0)) {
                new SafeAlertDialog.Builder(IMplusApp.getActiveActivity(), "Exit")
                        .setMessage("Press back key to restart IM+")
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                                ExitApplicationProcessor.getInstance().exit("DebugActivity->onKeyDown");
                            }
                        }).show();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Returns false when the custom fields are visible but the host is empty, or when any step
     * throws. For example, port text "abc" makes parseInt throw, the catch shows the hostname
     * toast and returns false; the gate table slot and "customgateurl" written just before have
     * already been changed, while nothing after that step is saved.
     */
    private boolean saveSettings() {
        try {

            // isShown is true only while the label and all its ancestors are visible, which here
            // means showFields(true) last ran.
            if (connectLabel.isShown()) {
                // we want to save it to settings
                String newSetGateUrl = customGateText.getText().toString().trim();
                String newSetPort = customGatePortText.getText().toString().trim();
                String newSetAvatarPort = customAvatarPortText.getText().toString().trim();
                if (StringUtils.isEmpty(newSetGateUrl)) {
                    shownToast = Informer.showNormalToast(this, shownToast, getString(de.evrizo.R.string._check_is_hostname_valid),
                            Toast.LENGTH_SHORT, 0, 0, 0);
                    return false;
                }
                String[][] gateURLS = URLProvider.getGateURLS();
                // Writes the new host into the positionCustom slot of the array getGateURLS
                // returns, paired with the test gate suffix.
                gateURLS[positionCustom] = new String[]{newSetGateUrl, URLProvider.getTestGateSuffix()};
                SettingsManager.setStringProperty("customgateurl", newSetGateUrl);
                // An empty port falls back to Poster's gate connect port; text that is not a
                // number throws and lands in the catch block.
                SettingsManager.setIntProperty("customgateport", !StringUtils.isEmpty(newSetPort) ? Integer
                        .parseInt(newSetPort) : Poster.getGateConnectPort());
                // The avatar port is kept as a string and not parsed, so any non-empty text is
                // accepted; empty falls back to AvatarManager's port.
                SettingsManager.setStringProperty("customavatarport", StringUtils.isEmpty(newSetAvatarPort) ? AvatarManager
                        .getAvatarConnectPort() : newSetAvatarPort);
            }

            if (IMplusApp.getTransport().hasConnectedTransports()) {
                IMplusApp.getTransport().sendModeOpts(true);
            }

            SettingsManager.setIntProperty("CONNECT_VIA", gates.getSelectedItemPosition());
            // Stored with an empty host and port 0 on every save, whether or not the gate changed.
            SettingsManager.setLastGateConnected("", 0);
            int flurryKeyItemPosition = enableFlurry.getSelectedItemPosition();
            SettingsManager.setIntProperty("clientStatsKey", flurryKeyItemPosition);
            SettingsManager.setBooleanProperty("connectbyssl", sslBox.isChecked());
            int currentPos = countries.getSelectedItemPosition();
            CountryDescriptor cm = (CountryDescriptor) countries.getAdapter().getItem(currentPos);
            if (cm != null) {
                String iso = cm.getISOCountryCode();
                // An empty ISO code is stored as "auto".
                if (StringUtils.isEmpty(iso)) {
                    SettingsManager.setStringProperty("SELECTED_COUNTRY", "auto");
                } else {
                    SettingsManager.setStringProperty("SELECTED_COUNTRY", iso);
                }
                SettingsManager.setIntProperty("CURRENT_COUNTRY_CODE_POS", currentPos);
            }
            // The code is only saved when the field is visible; onCreate makes it visible whenever
            // the layout contains it.
            if (appReviewCountryCode.isShown()) {
                SettingsManager.setStringProperty("APPREVIEW_COUNTRY_CODE", appReviewCountryCode.getText().toString());
            }
            SettingsManager.setBooleanProperty("show_message_id", showMessageIdCheckbox.isChecked());
            LinearLayout verboseDebugTitle = (LinearLayout) findViewById(R.id.verbose_debug_title_id);
            if (verboseDebugTitle != null) {
                verboseDebugTitle.setVisibility(View.VISIBLE);

                CheckBox vdCheckBox = (CheckBox) verboseDebugTitle.findViewById(R.id.verbose_debug_id);
                if (vdCheckBox != null) {
                    // Both the persisted setting and Logger are updated, so the verbose-logging
                    // change takes effect without a restart.
                    SettingsManager.setEnableVerboseLog(vdCheckBox.isChecked());
                    Logger.enableVerboseLog(vdCheckBox.isChecked());
                }
            }
            return true;

        } catch (Exception e) {
            shownToast = Informer.showNormalToast(this, shownToast, getString(de.evrizo.R.string._check_is_hostname_valid),
                    Toast.LENGTH_SHORT, 0, 0, 0);
            return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also saves when instance state is saved, so choices survive the activity being
        // destroyed; a failing save shows its toast here too.
        saveSettings();
    }
}
