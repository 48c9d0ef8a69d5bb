/*
 * Shows device contacts that have email addresses as a checkable list and sends an invitation
 * through the system mail chooser. On tablet UI the fragment opens as a no-title dialog. Elsewhere
 * this activity hosts it under the tag "fragment" and passes the menu's check-all and uncheck-all
 * items to it. After READ_CONTACTS is granted, the fragment loads up to 50 contacts on a
 * background thread, sorts them by name and attaches the adapter on the UI thread. Each contact's
 * check state lives in its tag and is saved to and restored from the instance state Bundle, keyed
 * by contact id.
 */
package de.evrizo.im.newvisual;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepEmailInvitationActivity extends BaseFragmentActivity {

    /**
     * Either the fragment the fragment manager restored after recreation or a new one added in
     * onCreate; the options menu calls into it, so it must be set before any menu item is handled.
     */
    private BeepEMailInvitationFragment fragment;

    /**
     * On tablet UI the dialog fragment is registered under "beep_email_invitation_fragment", the
     * same tag close() uses to find and detach it; other layouts start this activity instead.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepEMailInvitationFragment dialog = new BeepEMailInvitationFragment();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(activity.getSupportFragmentManager(), "beep_email_invitation_fragment");
        } else {
            activity.startActivity(new Intent(activity, BeepEmailInvitationActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_email_invitation_activity);

        //Setting our toolbar as the activity action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.beep_invitation_email_title);
        toolbar.setLogo(null);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager has already restored the fragment under tag
        // "fragment", so adding a new one would stack a second copy on top; a new fragment is
        // created only when none is found.
        if (savedInstanceState != null) {
            fragment = (BeepEMailInvitationFragment) getSupportFragmentManager().findFragmentByTag("fragment");
            if (fragment != null) {
                return;
            }
        }

        fragment = new BeepEMailInvitationFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The tag "fragment" lets both the restore lookup above and onRequestPermissionsResult
        // find this instance again.
        transaction.replace(R.id.beepEMailInvitationFragment, fragment, "fragment");

        transaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.invite_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.checkAll:
            // checkAll is inherited by the fragment; true checks the listed contacts and false
            // clears them.
            fragment.checkAll(true);
            return true;
        case R.id.uncheckAll:
            fragment.checkAll(false);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 is the READ_CONTACTS request made in initControls; on a grant,
        // initControls runs again on the tagged fragment so loading starts. A denial or an empty
        // result array leaves the list unloaded.
        if ((requestCode == 100) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            BeepEMailInvitationFragment fragment = (BeepEMailInvitationFragment) getSupportFragmentManager()
                    .findFragmentByTag("fragment");
            fragment.initControls();
        }
    }

    /**
     * The adapter field and selectedItems, getCheckedUsersEmails, getCheckedUsersNames and
     * checkAll are inherited, since none is declared in this class.
     */
    public static class BeepEMailInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {

        /**
         * Upper bound passed to getEmailContacts, so the list shows at most 50 contacts.
         */
        private final int SHOW_USERS_COUNT = 50;

        /**
         * Bundle from onActivityCreated, kept so the loader thread can reapply saved check states
         * to the contacts it loads later; it is null on first creation.
         */
        private Bundle savedCheckStates;

        /**
         * Fragments are recreated by the framework through a public no-argument constructor, so
         * this must stay.
         */
        public BeepEMailInvitationFragment() {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Code 100 matches the READ_CONTACTS request in initControls; a grant restarts loading
            // here.
            if ((requestCode == 100) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initControls();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View inviteView = inflater.inflate(R.layout.ver6_beep_email_invite, container, false);
            return inviteView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // On tablet UI the layout's height is set to 70% of the screen height, e.g. 1280 px
            // gives 896 px.
            RelativeLayout layout = ((RelativeLayout) findViewById(this, R.id.beepEmailInviteLayout));
            if (IMplusApp.isTabletUI()) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
            }

            // Stored before initControls because the loader thread reads it when it builds the
            // adapter.
            savedCheckStates = savedInstanceState;
            initControls();

            // Loading runs on another thread, so the adapter is usually still null at this point;
            // this loop only covers an adapter that already exists. Ids missing from the Bundle
            // read as false, so those contacts come back unchecked.
            if (savedInstanceState != null && adapter != null) {
                int size = adapter.getCount();

                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact == null) {
                        continue;
                    }
                    contact.setTag(savedInstanceState.getBoolean(Integer.toString(contact.getId())));
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only checked contacts are written, with the contact id in decimal as key and true as
            // value; e.g. a checked contact 42 gives "42" -> true. Unchecked ones are left out and
            // read back as false.
            if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact == null) {
                        continue;
                    }
                    Object tag = contact.getTag();
                    // This is a reference comparison with Boolean.TRUE; a true boxed by autoboxing
                    // is that same cached instance.
                    if (tag == Boolean.TRUE) {
                        outState.putBoolean(Integer.toString(contact.getId()), true);
                    }
                }
            }

            super.onSaveInstanceState(outState);
        }

        /**
         * Reached only on non-tablet UI, where initControls registers the list for context menus;
         * the menu header is the pressed contact's name.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.device_contact_context, menu);

            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;

            DeviceContact contact = adapter.getItem(mi.position);

            menu.setHeaderTitle(contact.getName());
        }

        /**
         * Returns false when the item carries no adapter position info. Otherwise the user-info
         * item opens the contact, and the superclass result is returned at the end.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (item == null) {
                return super.onContextItemSelected(item);
            }
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info == null) {
                return false;
            }
            switch (item.getItemId()) {
            case R.id.menuContextUserInfo:
                DeviceContact contact = adapter.getItem(info.position);
                if (contact == null) {
                    return super.onContextItemSelected(item);
                }

                showUserInfo(contact.getName());
                break;
            default:
                break;
            }

            return super.onContextItemSelected(item);
        }

        /**
         * On tablet UI a one-item dialog titled with the contact's name takes the place of the
         * context menu; returning true marks the long press as handled.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, final long l) {
            if (getActivity() == null) {
                return true;
            }
            final CharSequence[] items = {getString(de.evrizo.R.string.user_info)};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final DeviceContact contact = (DeviceContact) adapterView.getItemAtPosition(i);
            builder.setTitle(contact.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    showUserInfo(contact.getName());
                }
            });
            AlertDialog alert = builder.create();
            // No dialog is shown while the activity is finishing.
            if (!getActivity().isFinishing()) {
                alert.show();
            }
            return true;
        }

        private void showUserInfo(String contactName) {
            int contactId = DeviceContactsManager.getInstance().getContactId(contactName);
            if (contactId != -1) {
                try {
                    // Started from the app's active activity, not from this fragment; a missing
                    // viewer is only logged.
                    IMplusApp.getActiveActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + contactId)));
                } catch (ActivityNotFoundException ex) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        /**
         * Runs from onActivityCreated and again after a READ_CONTACTS grant, and each run creates
         * a new progress dialog and sets the listeners again.
         */
        private void initControls() {
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }

            Button btn = (Button) findViewById(this, R.id.btnSend);

            final ListView lstContacts = (ListView) findViewById(this, R.id.lstUsers);
            // Phone layouts use a context menu; tablet UI uses the long-press dialog in
            // onItemLongClick.
            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(lstContacts);
            } else {
                lstContacts.setOnItemLongClickListener(this);
            }

            // From API 23 the permission is checked at run time. When it is missing, loading waits
            // for the grant, and the fragment's own callback calls this method again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    UIUtils.safeDialogCancel(progressDialog);
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
                } else {
                    loadContacts(progressDialog, lstContacts);
                }
            } else {
                loadContacts(progressDialog, lstContacts);
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Send does nothing while no contact is checked; otherwise the checked
                    // contacts' emails become the recipients.
                    if (selectedItems() <= 0) {
                        //nothing selected
                        return;
                    }

                    createEmailIntent(getCheckedUsersEmails());
                }
            });
        }

        /**
         * The contacts query runs off the UI thread; only setAdapter is posted back to it.
         */
        private void loadContacts(final SafeProgressDialog progressDialog, final ListView lstContacts) {
            Thread loadContactsThread = new Thread("email-contacts-loader") {
                public void run() {
                    // At most SHOW_USERS_COUNT (50) contacts are requested.
                    final ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getEmailContacts(SHOW_USERS_COUNT);

                    // With no email contacts the list is skipped: the mail chooser opens with no
                    // recipients and this screen closes, unless it was closed or detached meanwhile.
                    if (contacts.size() == 0) {
                        UIUtils.safeDialogCancel(progressDialog);
                        if (getActivity() != null) {
                            createEmailIntent(new String[0]);
                            close();
                        }
                        return;
                    }

                    Logger.d("Email Invite items:" + contacts.size());

                    // The list is sorted on the loader thread before the adapter sees it, e.g.
                    // [bob, <no name>, Alice] becomes [Alice, bob, <no name>].
                    Collections.sort(contacts, new Comparator<DeviceContact>() {
                        @Override
                        public int compare(DeviceContact contact1, DeviceContact contact2) {
                            // Sorts case-insensitively by name. Null contacts or names sort last.
                            if (contact1 == null || contact2 == null || contact1.getName() == null || contact2.getName() == null) {
                                boolean missing1 = contact1 == null || contact1.getName() == null;
                                boolean missing2 = contact2 == null || contact2.getName() == null;
                                return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
                            }

                            return contact1.getName().compareToIgnoreCase(contact2.getName());
                        }
                    });

                    // The fragment may have been detached while loading; then no adapter is built,
                    // but the dialog is still cancelled.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The EMAIL view with checkboxes shows an address and a check state on
                        // each row.
                        adapter = new DeviceContactAdapter(activity, contacts, DeviceContactView.EMAIL);
                        adapter.showCheckboxes(true);
                        // Reapplies the states saved by onSaveInstanceState, matched by contact
                        // id, before the list is shown.
                        if (savedCheckStates != null) {
                            for (DeviceContact contact : contacts) {
                                if (contact != null) {
                                    contact.setTag(savedCheckStates.getBoolean(Integer.toString(contact.getId())));
                                }
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lstContacts.setAdapter(adapter);
                            }
                        });
                    }
                    // Reached on every non-empty path, attached or not, so the progress dialog
                    // never stays up after loading.
                    UIUtils.safeDialogCancel(progressDialog);
                }
            };
            loadContactsThread.start();
        }

        /**
         * Recipients go into EXTRA_EMAIL only when there are any. With exactly one recipient, the
         * first checked contact's name is added to the header; otherwise the plain header is used,
         * including for the empty array from loadContacts.
         */
        private void createEmailIntent(String[] targets) {
            // Make an intent for the invitation.

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            if (targets.length > 0) {
                intent.putExtra(Intent.EXTRA_EMAIL, targets);
            }

            String fullHeader;
            if (targets.length == 1) {
                fullHeader = getString(de.evrizo.R.string.beep_invitation_text_header) + " " + getCheckedUsersNames()[0];
            } else {
                fullHeader = getString(de.evrizo.R.string.beep_invitation_text_header);
            }

            // The header is formatted into both the subject and the body string; the body also
            // takes a fixed web address as its second argument.
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(de.evrizo.R.string.beep_invitation_subject, fullHeader));
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(de.evrizo.R.string.beep_invitation_email_text, fullHeader,
                            "http://www.messenger.example/en/products/details.php?product=im&platform=android"));
            // The message/rfc822 type limits the chooser to apps that handle email.
            intent.setType("message/rfc822");

            try {
                // If no app can take the chooser intent, an alert with a single exit button is
                // shown instead.
                startActivity(Intent.createChooser(intent, getString(de.evrizo.R.string.beep_invite_send_mail_header)));
            } catch (ActivityNotFoundException e) {
                // cannot send email for some reason
                Logger.w("no email intent found");
                SafeAlertDialog.Builder builder = new SafeAlertDialog.Builder(getActivity(), "Email intent not found alert");
                builder.setMessage(getActivity().getString(de.evrizo.R.string.cant_start_activity)).setCancelable(false)
                        .setPositiveButton(getActivity().getString(de.evrizo.R.string.exit), null);
                builder.show();
            }
        }

        /**
         * On tablet UI the dialog is found by the tag set in show() and detached with
         * commitAllowingStateLoss, which allows a commit after state was saved. Otherwise the
         * hosting activity finishes.
         */
        private void close() {
            if (IMplusApp.isTabletUI()) {
                BaseDialogFragment dialog = (BaseDialogFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("beep_email_invitation_fragment");
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.detach(dialog);
                transaction.commitAllowingStateLoss();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }

    }
}
