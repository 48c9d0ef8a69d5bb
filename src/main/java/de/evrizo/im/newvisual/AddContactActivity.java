/*
 * Lets the user add a contact to one of the connected accounts that allow adding contacts, or
 * create a new group for it. onCreate fills the transport spinner from the transport's
 * descriptors, and each transport selection refills the group spinner, changes the ID field's
 * input type and changes which controls show. addContact checks the entry against the contact list
 * and a per-transport ID rule, then passes it to the transport. For transport 'H' it instead opens
 * a confirmation dialog whose positive button launches a URL built from the last gate server and
 * the session ID. The field selectedPosition is shared by the selection listener and the drop-down
 * adapter so the open list can mark the current row.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AddContactActivity extends IMplusActivity {

    /**
     * Last toast shown by isContactIDCorrect, handed back to Informer on each new message so it
     * can reuse that toast.
     */
    private Toast shownToast;
    private Spinner transports;
    private EditText addname;
    private EditText addid;
    private Spinner groups;
    private TextView groupsLabel;
    private Button createGroupButton;

    /**
     * Spinner index of the chosen transport; starts at 0 and is updated only by the selection
     * listener. TransportSpinnerAdapater reads it to tick the matching drop-down row.
     */
    private int selectedPosition;

    /**
     * Builds the screen in a fixed order: views and transport list first, then the selection
     * listener, then the preselection from extras, then the groups. Extras may carry "contactid",
     * "nickname" and "login" to prefill the form.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        if (IMplusApp.isTabletUI()) {
            setContentView(R.layout.tablet_add_contact_layout);
        } else {
            setContentView(R.layout.ver6_addcontact_activity);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string.add_contact));
        setSupportActionBar(toolbar);

        Bundle extras = null;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }

        transports = (Spinner) findViewById(R.id.transports);
        final List<TransportDescriptor> tdList = new LinkedList<TransportDescriptor>();
        TransportDescriptor td;
        addid = (EditText) findViewById(R.id.addid);
        String idid = "";
        String idname = "";
        if (extras != null) {
            idid = extras.getString("contactid");
        }
        if (extras != null) {
            idname = extras.getString("nickname");
        }
        addid.setText(idid);
        addname = (EditText) findViewById(R.id.addname);
        // StringUtils.isEmpty is true for both null and "", so a missing nickname leaves the field
        // as laid out.
        if (!StringUtils.isEmpty(idname)) addname.setText(idname);
        addname.setInputType(16384 + 1);
        // Keeps only descriptors that are connected and support adding contacts. If none qualify,
        // the spinner is empty and getSelectedTransportID returns '?'.
        for (Enumeration<TransportDescriptor> e = IMplusApp.getTransport().getDescriptors().elements(); e.hasMoreElements(); ) {
            td = e.nextElement();
            if (td.isConnected() && td.isSupportContactAdd()) {
                tdList.add(td);
            }
        }

        final TransportSpinnerAdapater transportAdapter = new TransportSpinnerAdapater(tdList, this);
        transports.setAdapter(transportAdapter);
        // Restores the stored index, which is 0 on a fresh activity.
        transports.setSelection(selectedPosition);

        // Sets the ID field's input type for the first transport now, because the listener is not
        // attached yet.
        final char transportId = getSelectedTransportID();
        addid.setInputType(SkypeConfigurationActivity.getInputTypeByTransport(transportId));

        // Looked up before the listener is set: the preselection below may run it at once.
        groupsLabel = (TextView) findViewById(R.id.select_groups_label_field);
        groups = (Spinner) findViewById(R.id.groups_choice_field);
        createGroupButton = (Button) findViewById(R.id.add_group_btn);

        // Runs on every transport change. It refills the groups, resets the ID input type and
        // switches the controls for the chosen transport.
        transports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                AddContactActivity.this.fillgroupList();

                final char transportId = getSelectedTransportID();
                addid.setInputType(SkypeConfigurationActivity.getInputTypeByTransport(transportId));

                // 'K' hides only the create-group button. 'H' also hides the group, nickname and
                // ID fields because its contacts are added through a web page. Any other transport
                // shows everything.
                if (transportId == 'K') {
                    createGroupButton.setVisibility(View.GONE);
                    changeSomeComponentsVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);

                } else if (transportId == 'H') {
                    createGroupButton.setVisibility(View.GONE);
                    changeSomeComponentsVisibility(View.GONE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.continue_add_fetion_user);
                } else {
                    createGroupButton.setVisibility(View.VISIBLE);
                    changeSomeComponentsVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);
                }
                // Stored last so the drop-down adapter ticks this row the next time the list
                // opens.
                selectedPosition = arg2;
            }

            public void onNothingSelected(final AdapterView<?> arg0) {
            }
        });

        // Preselects the account whose login equals the "login" extra. If there is no match, or
        // the extra is absent (equals(null) is false), the loop ends with i equal to the count and
        // the selection is left alone.
        if (extras != null) {
            String acc = extras.getString("login");
            int i;
            for (i = 0; i < transportAdapter.getCount(); ++i) {
                if (transportAdapter.getItem(i).getLogin().equals(acc)) {
                    break;
                }
            }
            if (i < transportAdapter.getCount()) {
                transports.setSelection(i);
            }
        }

        // Fills the groups for whatever is selected at this point, without waiting for the
        // listener to fire.
        fillgroupList();

        // Mirrors the listener's branches for the current selection. The 'K' branch sets no button
        // text, so the layout's text stays.
        final char transportID = getSelectedTransportID();
        if (transportID == 'K') {
            createGroupButton.setVisibility(View.GONE);
        } else if (transportID == 'H') {
            createGroupButton.setVisibility(View.GONE);
            changeSomeComponentsVisibility(View.GONE);
            ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.continue_add_fetion_user);
        } else {
            ((Button) findViewById(R.id.add_contact_btn)).setText(de.evrizo.R.string.add_contact);
        }

        createGroupButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                createGroup();
            }
        });

        findViewById(R.id.add_contact_btn).setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                addContact();
            }
        });
    }

    /**
     * Shows or hides the group selector, the nickname field and the contact ID field together with
     * their labels.
     */
    private void changeSomeComponentsVisibility(final int visibility) {
        findViewById(R.id.select_groups_label_field).setVisibility(visibility);
        findViewById(R.id.groups_choice_field).setVisibility(visibility);
        findViewById(R.id.nick_label).setVisibility(visibility);
        findViewById(R.id.addname).setVisibility(visibility);
        findViewById(R.id.addid).setVisibility(visibility);
        findViewById(R.id.addid_label).setVisibility(visibility);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard before the activity leaves the foreground, so it is not left
        // open over the next screen.
        KeyboardManager.hideKeyboardForActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.add_contact, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Only changes items for transport 'H', relabelling "add" as "continue" and hiding group
        // creation, so it matches the on-screen button.
        final char transportID = getSelectedTransportID();
        if (transportID == 'H') {
            menu.findItem(R.id.menuAddContact).setTitle(de.evrizo.R.string.continue_add_fetion_user);
            menu.findItem(R.id.menuCreateGroup).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menuCreateGroup:
                createGroup();
                return true;
            case R.id.menuAddContact:
                addContact();
                return true;
            // The toolbar's home button simply closes the screen without adding anything.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the managed dialogs: id 1 for a duplicate contact, id 2 for the transport 'H'
     * confirmation. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());
        Dialog dialog = null;
        switch (id) {

            case 1:

                dialog = new AlertDialog.Builder(this).setMessage(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.contact_already_in_CL)).setPositiveButton(IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int whichButton) {
                    }
                }).create();
                break;
            case 2:
                // addContact puts the login into this static Bundle just before showDialog(2).
                // Managed dialogs are built once per id, so the login read here is the one from
                // the first call.
                final String login = SettingsManager.showDialogExtras.getString("login");
                dialog = new SafeAlertDialog.Builder(this, "Add fetion user")
                        .setMessage(de.evrizo.R.string.add_fetion_user_desc)
                        .setPositiveButton(getString(de.evrizo.R.string.continue_add_fetion_user), new Dialog.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                String url = getFetionAddUserURL(login);
                                // Adds a scheme only when the built URL lacks one, so Uri.parse
                                // gives ACTION_VIEW an absolute web address.
                                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                    url = "http://" + url;
                                }
                                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivityForResult(i, 0);
                                // Closes the screen right after launching the browser, so no
                                // result from that launch is handled here.
                                finish();
                            }
                        })
                        .setNegativeButton(getString(de.evrizo.R.string.cancel), new Dialog.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                UIUtils.safeDialogCancel(dialog);
                                finish();
                            }
                        }).create();
                break;
        }

        return dialog;
    }

    /**
     * Replaces the group spinner's adapter with the groups of the descriptor that matches the
     * selected transport and account. An empty list hides the spinner and its label.
     */
    private void fillgroupList() {
        final char transportID = getSelectedTransportID();
        final String selectedAccount = getSelectedAccount();
        final TransportDescriptor descriptor = IMplusApp.getTransport().getDescriptor(transportID, selectedAccount);
        // the groups found in the CL for the selected account and transport
        ArrayList<String> al;
        // A null descriptor, for example when no transport is selected, falls back to an empty
        // group list instead of failing.
        if (descriptor != null) {
            al = descriptor.getGroups();
        } else {
            al = new ArrayList<String>();
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, al);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        groups.setAdapter(adapter);
        if (al.size() < 1) {
            groups.setVisibility(View.GONE);
            groupsLabel.setVisibility(View.GONE);
        } else {
            groups.setVisibility(View.VISIBLE);
            groupsLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns '?' when the spinner has no selection, which isContactIDCorrect rejects and which
     * matches none of the special transport cases.
     */
    private char getSelectedTransportID() {
        final Object obj = transports.getSelectedItem();
        return obj != null ? ((TransportDescriptor) obj).getTrID() : '?';
    }

    private String getSelectedAccount() {
        final Object obj = transports.getSelectedItem();
        return obj != null ? ((TransportDescriptor) obj).getLogin() : null;
    }

    private boolean isContactIDCorrect(final char protocolID, final String contactID) {
        if (protocolID == 'M') {
            // msn contact id must be an email address
            if (!Pattern.compile(".+@.+\\.[a-z]+").matcher(contactID).matches()) {
                shownToast =
                        Informer.showNormalToast(this,
                                shownToast,
                                getString(de.evrizo.R.string._illegal_msn_contact_id),
                                Toast.LENGTH_LONG,
                                Gravity.BOTTOM, 0, 0);
                return false;
            }
        } else if (protocolID == 'A') {
            // aim accepts screen names and email ids
            if (Pattern.compile(".+@.+\\.[a-z]+").matcher(contactID).matches()) {
                return true;
            }

            if (contactID.length() < 3 || contactID.length() > 16) {
                shownToast =
                        Informer.showNormalToast(this,
                                shownToast,
                                getString(
                                        de.evrizo.R.string._illegal_aol_length_contact_id),
                                Toast.LENGTH_LONG,
                                Gravity.BOTTOM, 0, 0);
                return false;
            }

            if (Character.isDigit(contactID.charAt(0))) {
                shownToast =
                        Informer.showNormalToast(this,
                                shownToast,
                                getString(
                                        de.evrizo.R.string._illegal_aol_letter_contact_id),
                                Toast.LENGTH_LONG,
                                Gravity.BOTTOM, 0, 0);
                return false;
            }
        } else if (protocolID == '?') return false;
        return true;
    }

    /**
     * Transport 'H' only opens dialog 2. Other transports read the trimmed fields, reject
     * duplicates, reject an empty ID, validate the ID, then send the add request and close the
     * screen.
     */
    private void addContact() {
        final char transportID = getSelectedTransportID();
        final String selectedAccount = getSelectedAccount();
        // The login travels through SettingsManager.showDialogExtras because dialog 2 is built in
        // onCreateDialog, which receives only the id.
        if (transportID == 'H') {
            final Bundle b = new Bundle();
            b.putString("login", selectedAccount);
            SettingsManager.showDialogExtras = b;
            showDialog(2);
        } else {

            final String contactid;
            final String nickname;
            final String group;
            contactid = addid.getText().toString().trim();
            nickname = addname.getText().toString().trim();
            String temp;
            // Uses an empty group name when the spinner holds no group, shown or hidden.
            group = groups.getCount() > 0 ? groups.getSelectedItem().toString() : "";

            if (transportID == 'G' && contactid != null && !contactid.endsWith("@gmail.com")) {
                temp = contactid + "@gmail.com";
            } else temp = contactid;

            final String id = temp;
            // A contact counts as a duplicate only if it has the same transport, the same account
            // login and the same final ID and isFromCL is true. For 'Y', entries whose group ID
            // equals the address book name are skipped, so they can be added again.
            for (Enumeration<ContactListElement> e = IMplusApp.getContactList().elements(); e.hasMoreElements(); ) {
                final ContactListElement cle = e.nextElement();
                if (cle.getTransport() == transportID &&
                        cle.getLgn().equals(selectedAccount) &&
                        !(transportID == 'Y' &&
                                cle.getGroupID().equals(getString(de.evrizo.R.string.address_book))) &&
                        cle.isFromCL() && cle.getID().equals(id)) {
                    if (!isFinishing()) showDialog(1);
                    return;
                }
            }
            // The empty check runs after the duplicate check, and validation uses the raw trimmed
            // text, not the suffixed id.
            if (addid.getText().toString().trim().length() > 0) {
                if (!isContactIDCorrect(transportID, addid.getText().toString().trim())) {
                    return;
                }

                // Sends the suffixed id but the nickname as typed, which may be empty, together
                // with the chosen group.
                IMplusApp.getTransport().sendAddContact(transportID, selectedAccount, id, nickname, group);

                finish();
            } else {
                // An empty ID keeps the screen open, and closing the message moves focus back to
                // the ID field.
                new SafeAlertDialog.Builder(this, "Contact can't be empty").setMessage(de.evrizo.R.string._contactid_cantbe_empty).setNeutralButton(
                        de.evrizo.R.string.close, new android.content.DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog, final int which) {
                                addid.requestFocus();
                            }
                        }).show();
            }
        }
    }

    private String getFetionAddUserURL(final String login) {
        final StringBuilder url = new StringBuilder();
        String server = SettingsManager.getLastGateConnectedWithoutPort();
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "http://" + server;
        }
        // Port 80 is appended whatever scheme the server string had.
        server += ":80";
        url.append(server).append(SettingsManager.getFetionAddBuddyUrl());
        url.append("?lgn=" + Utils.urlEncoding(login));
        url.append("&sid=" + Utils.urlEncoding(IMplusApp.getTransport().getPoster().getSessionID()));
        return url.toString();
    }

    /**
     * Asks for a new group name and adds it to the current group adapter only, so it is sent with
     * the next addContact call. Blank names, the address book name and names already listed are
     * ignored.
     */
    private void createGroup() {
        final EditText newgroup = new EditText(this);
        newgroup.setInputType(16384 + 1);
        new SafeAlertDialog.Builder(this, "Create group").setTitle(de.evrizo.R.string.insert_new_group).setView(
                newgroup).setPositiveButton(de.evrizo.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
                final String myGroup = newgroup.getText().toString();
                if (myGroup.equals("")) {
                    return;
                }
                final ArrayAdapter<String> adapter = (ArrayAdapter<String>) groups.getAdapter();
                // The name is compared exactly, so "Work" and "work" count as different groups.
                if (!myGroup.equals(IMplusApp.getInstance().getString(de.evrizo.R.string.address_book)) &&
                        adapter.getPosition(myGroup) < 0) {
                    adapter.add(myGroup);
                    groups.setSelection(adapter.getPosition(myGroup));
                    // Visibility is based on the count after adding. Adding "Work" to an empty
                    // list gives a count of 1, so the spinner stays hidden, yet "Work" is selected
                    // and addContact still sends it.
                    if (adapter.getCount() <= 1) {
                        groups.setVisibility(View.GONE);
                        groupsLabel.setVisibility(View.GONE);
                    } else {
                        groups.setVisibility(View.VISIBLE);
                        groupsLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }).setNegativeButton(de.evrizo.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int whichButton) {
            }
        }).show();

    }

    /**
     * Spinner adapter over a fixed list of descriptors, showing each one's name and a status icon
     * for its transport ID.
     */
    public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter {

        private final List<TransportDescriptor> content;
        private final Activity activity;

        public TransportSpinnerAdapater(final List<TransportDescriptor> content, final Activity activity) {
            this.content = content;
            this.activity = activity;
        }

        public int getCount() {
            return content.size();
        }

        public TransportDescriptor getItem(final int position) {
            return content.get(position);
        }

        public long getItemId(final int position) {
            return position;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. An out-of-range
         * position returns the row with no text or icon set.
         */
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            final View row = inflater.inflate(R.layout.ver4_spinner_item_witn_icon, null);
            final TextView label = (TextView) row.findViewById(R.id.spinnerEntryItemText);
            final ImageView icon = (ImageView) row.findViewById(R.id.spinnerEntryItemIcon);
            if (position >= 0 && position < content.size()) {
                final TransportDescriptor td = content
                        .get(position);
                label.setText(td.getTransportDescriptorName());
                icon.setImageResource(ResourceManager.getTransportIconByStatus(td.getTrID(), 1));
            }
            return row;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            final View row = inflater.inflate(R.layout.ver4_spinner_dropdown_item_witn_icon, null);
            final CheckedTextView label = (CheckedTextView) row.findViewById(R.id.spinnerEntryItemText);
            // Ticks the row at the activity's selectedPosition. Rows are newly inflated each time,
            // so other rows start unchecked.
            if (position == selectedPosition) {
                label.setChecked(true);
            }
            final ImageView icon = (ImageView) row.findViewById(R.id.spinnerEntryItemIcon);
            if (position >= 0 && position < content.size()) {
                final TransportDescriptor td = content
                        .get(position);
                label.setText(td.getTransportDescriptorName());
                icon.setImageResource(ResourceManager.getTransportIconByStatus(td.getTrID(), 1));
            }
            return row;
        }
    }
}
