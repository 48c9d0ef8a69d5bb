/*
 * Lets the user tick device contacts and send them an SMS invitation through the platform's
 * messaging app. The static show method either starts BeepSMSInvitationActivity, which holds the
 * fragment in its layout, or on tablet layouts shows the same fragment as a dialog under a fixed
 * tag. The fragment loads contacts on a background thread, sorts them by name, restores saved
 * check marks and gives the adapter to the list on the UI thread. Sending to one contact opens the
 * SMS composer at once, while several are packed into a Bundle for the host activity's dialog 27.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactSource;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Phone-layout host that keeps a reference to the fragment so its toolbar menu items can reach it.
 */
public class BeepSMSInvitationActivity extends BaseFragmentActivity {

    /**
     * Set in onCreate, either from the restored fragment manager or as a new instance; the
     * check-all menu items call into it.
     */
    private BeepSMSInvitationFragment fragment;

    /**
     * The tag given here is the one close() later looks up to detach the dialog on tablets, so the
     * two must match.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepSMSInvitationFragment fragment = new BeepSMSInvitationFragment();
            fragment.setStyle(1, 0);
            fragment.show(activity.getSupportFragmentManager(), "beep_sms_invitation_fragment");
        } else {
            activity.startActivity(new Intent(activity, BeepSMSInvitationActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.ver6_beep_sms_invitation_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.beep_invitation_sms_title);
        toolbar.setLogo(null);
        setSupportActionBar(toolbar);

        // After recreation the fragment manager has already put the fragment back into the
        // container, so the early return keeps that copy instead of adding a second one.
        if (savedInstanceState != null) {
            fragment = (BeepSMSInvitationFragment) getSupportFragmentManager().findFragmentById(R.id.beepSMSInvitationFragment);
            if (fragment != null) {
                return;
            }
        }

        fragment = new BeepSMSInvitationFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.beepSMSInvitationFragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.invite_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // checkAll(true) marks every contact and checkAll(false) clears them; both rely on
        // fragment having been set in onCreate.
        switch (item.getItemId()) {
            case R.id.checkAll:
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
    protected Dialog onCreateDialog(int id, Bundle vars) {
        Logger.d("Show dialog with Bundles " + id + " in " + getClass().getSimpleName());
        // Only id 27 is built here; it is the dialog the send button requests when more than one
        // contact is selected, with the selection carried in vars.
        switch (id) {
            case 27:
                return MainActivity.createBeepSendMultipleSMSDialog(this, vars);
            default:
                return super.onCreateDialog(id, vars);
        }
    }

    /**
     * Handles loading, selection and sending; on phones the user-info action comes from a context
     * menu, on tablets from a long-click dialog.
     */
    public static class BeepSMSInvitationFragment extends BaseInviteDialogFragment implements AdapterView.OnItemLongClickListener {
        /**
         * Limit handed to getSMSContacts for how many contacts to fetch.
         */
        private final int SHOW_USERS_COUNT = 30;

        /**
         * State passed to onActivityCreated, applied once the loader thread has built the adapter.
         */
        private Bundle savedState;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.ver6_beep_sms_invite, container, false);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            RelativeLayout relativeLayout = (RelativeLayout) BaseFragmentActivity.findViewById(this, R.id.beepSMSInviteLayout);
            if (IMplusApp.isTabletUI()) {
                ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
                // On tablets the layout takes a fixed share of the screen: with SCREEN_HEIGHT 1000
                // the height becomes 700, truncated to int.
                params.height = (int) (0.7 * IMplusApp.SCREEN_HEIGHT);
            }

            // Kept for the loader thread, which applies the saved check marks after it has built
            // the adapter; it must be set before initControls starts that thread.
            savedState = savedInstanceState;
            initControls();

            // getBoolean returns false for ids that were never saved, so those contacts come back
            // unchecked.
            if (savedInstanceState != null) {
                if (adapter != null) {
                    int num = adapter.getCount();
                    for (int i = 0; i < num; i++) {
                        DeviceContact item = adapter.getItem(i);
                        if (item != null)
                            item.setTag(savedInstanceState.getBoolean(Integer.toString(item.getId())));
                    }
                }
            }

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only checked contacts are written, keyed by their id as a string, for example id 42
            // under key "42"; unchecked ones are left out and read back as false.
            if (adapter != null) {
                int num = adapter.getCount();
                for (int i = 0; i < num; i++) {
                    DeviceContact item = adapter.getItem(i);
                    if (item != null) {
                        if (item.getTag() == Boolean.TRUE) {
                            outState.putBoolean(Integer.toString(item.getId()), true);
                        }
                    }
                }
            }
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.device_contact_context, menu);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // info.position indexes the same adapter the list shows, so the header names the
            // long-pressed contact.
            DeviceContact contact = adapter.getItem(info.position);
            menu.setHeaderTitle(contact.getName());
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            if (item == null) {
                return super.onContextItemSelected(item);
            }
            // The position of the selected contact comes with the menu info.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Without menu info there is no position to look up, so the selection is reported as
            // not handled.
            if (info == null) {
                return false;
            }
            int itemId = item.getItemId();
            if (itemId == R.id.menuContextUserInfo) {
                DeviceContact contact = adapter.getItem(info.position);
                if (contact == null) {
                    return super.onContextItemSelected(item);
                } else {
                    showUserInfo(contact.getName());
                }
            }
            // Every path, a handled user-info request included, still returns the superclass
            // result.
            return super.onContextItemSelected(item);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // This listener is registered only on tablets; a fragment without an activity shows
            // nothing, yet the long click is still reported as consumed by returning true.
            if (getActivity() != null) {
                final CharSequence[] items = {getString(de.evrizo.R.string.user_info)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final DeviceContact contact = (DeviceContact) parent.getItemAtPosition(position);
                builder.setTitle(contact.getName());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        showUserInfo(contact.getName());
                    }
                });
                AlertDialog alert = builder.create();
                // An activity that is already finishing gets no dialog.
                if (!getActivity().isFinishing()) {
                    alert.show();
                }
            }

            return true;
        }

        /**
         * Static so the loader thread and the send button can both call it; it uses whichever
         * activity IMplusApp reports as active and does nothing if there is none or names is null.
         */
        public static void createSMSIntent(String phones, String[] names) {
            Activity activity = IMplusApp.getActiveActivity();
            if (activity == null || names == null)
                return;
            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                // An empty phone string adds no address, so the composer opens without recipients;
                // the no-contacts path relies on this.
                if (StringUtils.isNotEmpty(phones)) {
                    smsIntent.putExtra("address", phones);
                }
                String text;
                String name = "";
                // A single name is appended to the header, so header "Hi" and name "Ann" give "Hi
                // Ann"; zero or several names use the header alone.
                if (names.length == 1) {
                    name = activity.getString(de.evrizo.R.string.beep_invitation_text_header) + " " + names[0];
                } else {
                    name = activity.getString(de.evrizo.R.string.beep_invitation_text_header);
                }
                text = activity.getString(de.evrizo.R.string.beep_invitation_text, name, "http://www.messenger.example/en/products/details.php?product=im&platform=android");
                smsIntent.putExtra("sms_body", text);
                activity.startActivity(smsIntent);
            } catch (Exception e) {
                Logger.w("no SMS intent found");
                SafeAlertDialog.Builder alertbox = new SafeAlertDialog.Builder(activity, "SMS intent not found Alert");
                alertbox.setMessage(activity.getString(de.evrizo.R.string.cant_start_activity)).setCancelable(false)
                        .setPositiveButton(activity.getString(de.evrizo.R.string.exit), null);
                alertbox.show();
            }
        }

        /**
         * Runs an intent with view user information.
         * @param name Contact name
         */
        private void showUserInfo(String name) {
            // -1 means the manager found no device contact for this name, and then nothing
            // happens; the name is the only lookup key.
            int contactId = DeviceContactsManager.getInstance().getContactId(name);
            if (contactId != -1) {
                try {
                    Activity activity = IMplusApp.getActiveActivity();
                    // The id is appended as the last path segment of the contacts content URI, so
                    // contact 17 ends in "/contacts/17".
                    Uri uri = Uri.parse("content://com.android.contacts/contacts/" + contactId);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        private void initControls() {
            // The progress dialog stays up until the loader thread cancels it on one of its two
            // exits.
            final SafeProgressDialog dialog = new SafeProgressDialog(getActivity());
            dialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            final Button btnSend = (Button) findViewById(this, R.id.btnSend);
            // Phones get a long-press context menu served by onCreateContextMenu and
            // onContextItemSelected; tablets use onItemLongClick instead.
            final ListView lstContacts = (ListView) findViewById(this, R.id.lstUsers);
            // register lstContacts on context menu
            if (!IMplusApp.isTabletUI())   // context menu for phones
                registerForContextMenu(lstContacts);
            else {
                lstContacts.setOnItemLongClickListener(this);
            }
            (new Thread("sms-contacts-loader") {
                public void run() {
                    ArrayList<DeviceContact> liveContacts = DeviceContactsManager.getInstance().getSMSContacts(IMplusApp.getContactList().getContactLists('B'), SHOW_USERS_COUNT);
                    // With no contacts the screen is skipped: the progress dialog is cancelled, an
                    // empty SMS composer opens and the screen closes.
                    if (liveContacts.size() == 0) {
                        UIUtils.safeDialogCancel(dialog);
                        createSMSIntent("", new String[0]);
                        close();
                        return;
                    }
                    Logger.d("SMS Invite items:" + liveContacts.size());

                    // Sort contacts
                    Collections.sort(liveContacts, new Comparator<DeviceContact>() {
                        // Orders by name ignoring case, so "anna" comes before "Bob".
                        public int compare(DeviceContact contact1, DeviceContact contact2) {
                            // Contacts with a missing name sort last.
                            if (contact1 == null || contact2 == null || contact1.getName() == null || contact2.getName() == null) {
                                boolean missing1 = contact1 == null || contact1.getName() == null;
                                boolean missing2 = contact2 == null || contact2.getName() == null;
                                // Two missing names compare equal; if only contact1's is missing
                                // the result is 1 and it sorts after contact2, otherwise -1.
                                return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
                            }
                            return contact1.getName().compareToIgnoreCase(contact2.getName());
                        }
                    });

                    Activity activity = getActivity();
                    // If the fragment lost its activity while loading, no adapter is built and the
                    // list stays empty, but the progress dialog is still cancelled below.
                    if (activity != null) {
                        adapter = new DeviceContactAdapter(activity, liveContacts, DeviceContactView.PHONE);
                        adapter.showCheckboxes(true);
                        // Saved marks are applied here as well as in onActivityCreated, because
                        // the adapter only exists once this thread has built it.
                        if (savedState != null) {
                            int num = adapter.getCount();
                            for (int i = 0; i < num; i++) {
                                DeviceContact item = adapter.getItem(i);
                                if (item != null)
                                    item.setTag(savedState.getBoolean(Integer.toString(item.getId())));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                lstContacts.setAdapter(adapter);
                            }
                        });
                    }

                    UIUtils.safeDialogCancel(dialog);
                    Map<String, String> spinnerValues = new HashMap<String, String>();
                    for (DeviceContactSource next : DeviceContactSource.values())
                        spinnerValues.put(next.toString(), Integer.toString(getContactsCountBySource(liveContacts, next)));
                }
            }).start();

            btnSend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A count of 0 does nothing; 1 opens the composer straight away for that
                    // contact.
                    int count = selectedItems();
                    if (count == 1) {
                        createSMSIntent(getCheckedUsersPhones(), getCheckedUsersNames());
                    } else if (count > 1) {
                        Bundle bundle = new Bundle();
                        // The count travels as a string, next to the joined phones and the names
                        // array.
                        bundle.putString("selectedItems", String.valueOf(count));
                        bundle.putString("selectedUsers", getCheckedUsersPhones());
                        bundle.putStringArray("selectedUsersNames", getCheckedUsersNames());
                        // The activity's dialog 27 asks before the SMS app opens: on phones this
                        // screen stays until it is answered, on tablets the host shows it.
                        getActivity().showDialog(27, bundle);
                        if (IMplusApp.isTabletUI()) {
                            close();
                        }
                    }
                }
            });
        }

        /**
         * Called from the loader thread and the send button; on tablets it detaches the dialog
         * fragment found under the tag set in show, on phones it finishes the activity.
         */
        private void close() {

            if (IMplusApp.isTabletUI()) {
                // The loader thread gets here too, maybe after the dialog was closed or detached.
                if (getActivity() == null) {
                    return;
                }
                BaseDialogFragment fragment = (BaseDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("beep_sms_invitation_fragment");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                // commitAllowingStateLoss lets the detach go through even after the activity's
                // state has been saved, when a plain commit would throw.
                ft.commitAllowingStateLoss();
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }

    }
}
