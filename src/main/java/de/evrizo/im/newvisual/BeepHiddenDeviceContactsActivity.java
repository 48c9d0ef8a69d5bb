/*
 * Shows a read-only list of the device contacts that DeviceContactsManager.getHiddenContacts
 * returns, and lets the user open each one in the system contacts app. Tablet UI shows the
 * fragment as a no-title dialog, while other layouts host it in this activity's container. The
 * fragment loads and sorts the contacts on a background thread, builds an adapter without
 * checkboxes there, and sets it on the list through the UI thread. A context menu on phones or a
 * long-press dialog on tablets leads to showUserInfo, which resolves the contact id by name.
 */
package de.evrizo.im.newvisual;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.DeviceContact;
import de.evrizo.im.model.DeviceContactView;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.DeviceContactAdapter;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BeepHiddenDeviceContactsActivity extends BaseFragmentActivity {

    /**
     * The fragment restored by container id after recreation, or the one added in onCreate.
     */
    private BeepHiddenDeviceContactsFragment fragment;

    /**
     * On tablet UI the tag "beep_hidden_device_contacts_fragment" registers the dialog in the
     * activity's fragment manager.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepHiddenDeviceContactsFragment dialog = new BeepHiddenDeviceContactsFragment();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(activity.getSupportFragmentManager(), "beep_hidden_device_contacts_fragment");
        } else {
            Intent intent = new Intent(activity, BeepHiddenDeviceContactsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver6_beep_hidden_contacts_activity);

        // The lookup is by container id because the replace below adds no tag; a restored fragment
        // is reused rather than stacking a new one.
        if (savedInstanceState != null) {
            fragment = (BeepHiddenDeviceContactsFragment) getSupportFragmentManager().findFragmentById(R.id.beepHiddenContactsFragment);
            if (fragment != null) {
                return;
            }
        }

        fragment = new BeepHiddenDeviceContactsFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(R.id.beepHiddenContactsFragment, fragment);

        transaction.commit();
    }

    /**
     * Extends BaseDialogFragment directly and declares its own adapter field.
     */
    public static class BeepHiddenDeviceContactsFragment extends BaseDialogFragment implements AdapterView.OnItemLongClickListener {

        /**
         * Written by the loader thread and read by the menu callbacks and onSaveInstanceState; it
         * is null until loading finishes.
         */
        private DeviceContactAdapter adapter;

        /**
         * Bundle from onActivityCreated, kept so the loader can reapply saved tags by contact id;
         * it is null on first creation.
         */
        private Bundle savedTags;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contactsView = inflater.inflate(R.layout.ver6_beep_hidden_contacts, container, false);
            return contactsView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Tablet UI gets the two-panel background and 70% of the screen height, e.g. 1000 px
            // gives 700 px; phones get a white background.
            RelativeLayout layout = ((RelativeLayout) findViewById(this, R.id.beepHiddenContactsLayout));
            if (IMplusApp.isTabletUI()) {
                layout.setBackgroundResource(R.color.two_panel_chat_background);
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                params.height = (int) (IMplusApp.SCREEN_HEIGHT * 0.7);
            } else {
                layout.setBackgroundResource(R.color.white);
            }

            // Stored before initControls because the loader thread reads it when it builds the
            // adapter.
            savedTags = savedInstanceState;
            initControls();

            // The adapter is usually still null here because loading runs on another thread; ids
            // missing from the Bundle read as false.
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
            // Only tags equal to Boolean.TRUE are written, as contact id in decimal -> true; all
            // others are left out and read back as false.
            if (adapter != null) {
                int size = adapter.getCount();
                for (int i = 0; i < size; i++) {
                    DeviceContact contact = adapter.getItem(i);
                    if (contact == null) {
                        continue;
                    }
                    Object tag = contact.getTag();
                    if (tag == Boolean.TRUE) {
                        outState.putBoolean(Integer.toString(contact.getId()), true);
                    }
                }
            }

            super.onSaveInstanceState(outState);
        }

        /**
         * Reached only on non-tablet UI, where initControls registers the list; the header is the
         * pressed contact's name.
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
         * Returns false without adapter position info; the user-info item opens the contact before
         * the superclass result is returned.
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
         * On tablet UI a one-item dialog titled with the contact's name replaces the context menu;
         * returning true marks the long press as handled.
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
            if (!getActivity().isFinishing()) {
                alert.show();
            }
            return true;
        }

        private void showUserInfo(String contactName) {
            int contactId = DeviceContactsManager.getInstance().getContactId(contactName);
            if (contactId != -1) {
                try {
                    IMplusApp.getActiveActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/" + contactId)));
                } catch (ActivityNotFoundException ex) {
                    Logger.w("Can't show device contact info");
                }
            }
        }

        /**
         * Shows a progress dialog, sets up the list's menu handling for the current layout, then
         * starts the loader thread.
         */
        private void initControls() {
            final SafeProgressDialog progressDialog = new SafeProgressDialog(getActivity());
            progressDialog.setMessage(getString(de.evrizo.R.string.beep_invitation_loading));
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }

            final ListView lstContacts = (ListView) findViewById(this, R.id.lstUsers);
            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(lstContacts);
            } else {
                lstContacts.setOnItemLongClickListener(this);
            }

            Thread loadContactsThread = new Thread("hidden-contacts-loader") {
                public void run() {
                    // No limit is passed, so the whole list is loaded and sorted.
                    final ArrayList<DeviceContact> contacts = DeviceContactsManager.getInstance().getHiddenContacts();
                    // An empty list still gets an adapter, so the screen stays open and empty
                    // instead of closing.
                    Logger.d("hidden contacts count:" + contacts.size());

                    // Sorts case-insensitively by name. Null contacts or names sort last.
                    Collections.sort(contacts, new Comparator<DeviceContact>() {
                        @Override
                        public int compare(DeviceContact contact1, DeviceContact contact2) {
                            if (contact1 == null || contact2 == null || contact1.getName() == null || contact2.getName() == null) {
                                boolean missing1 = contact1 == null || contact1.getName() == null;
                                boolean missing2 = contact2 == null || contact2.getName() == null;
                                return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
                            }

                            return contact1.getName().compareToIgnoreCase(contact2.getName());
                        }
                    });

                    // If the fragment was detached during loading, no adapter is built, but the
                    // dialog is still cancelled below.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Rows show the account name with no checkboxes; saved tags are still
                        // restored onto the contacts.
                        adapter = new DeviceContactAdapter(activity, contacts, DeviceContactView.ACCOUNT_NAME);
                        adapter.showCheckboxes(false);
                        if (savedTags != null) {
                            for (DeviceContact contact : contacts) {
                                if (contact != null) {
                                    contact.setTag(savedTags.getBoolean(Integer.toString(contact.getId())));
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
                    // Reached whether or not the fragment is attached, so the progress dialog is
                    // always dismissed after loading.
                    UIUtils.safeDialogCancel(progressDialog);
                }
            };
            loadContactsThread.start();
        }

    }
}
