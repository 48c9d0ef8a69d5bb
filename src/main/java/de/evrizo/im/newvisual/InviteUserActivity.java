/*
 * Lets the user pick contacts from the contact list and invite them into an existing chat dialog,
 * either inside InviteUserActivity or as a dialog shown over another activity through show(). The
 * fragment works out which account (login plus transport char) the candidates must share, builds a
 * list adapter, and registers a contact-list listener. On each resume it rebuilds the rows from
 * the whole contact list, and listener callbacks post smaller updates to IMplusApp.mHandler. Row
 * selection lives in each ContactRow's invite flag, which inviteUsers reads to send the
 * invitations. The adapter is a static field that the fragment, its posted runnables and the menu
 * actions all share.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.CircleImageView;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.visual.adapters.ContactsAdapter;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

/**
 * Hosts an InviteUserFragment in R.id.inviteUserFragment for the dialog named by the DIALOG_ID
 * extra and forwards the three menu actions to it; finishing reopens that dialog's chat tab.
 */
public class InviteUserActivity extends BaseFragmentActivity {
    /**
     * Set only when onCreate found extras; the menu handlers call it without a null check.
     */
    private InviteUserFragment fragment;
    /**
     * Static, so every fragment instance and every posted runnable sees the same adapter;
     * onActivityCreated replaces it, onDestroy may clear it, and runnables check for null before
     * use.
     */
    private static ContactsBaseAdapter ceAdapter;

    public static class InviteUserFragment extends BaseDialogFragment {

        /**
         * Login and transport of the account that candidates must belong to; set in
         * onActivityCreated and compared against each contact in reinit and in the listener
         * callbacks.
         */
        private String login;
        private char transport;

        /**
         * Supplied through setFragmentDialog before attach, or looked up again from the saved key
         * after the fragment is recreated.
         */
        private DialogContent dialog;
        private Button invite_btn;
        private ListView list;
        /**
         * Registered at the end of onActivityCreated and removed in onDestroy.
         */
        private ContactListListener contactListListener;

        /**
         * Must be called before the fragment is attached, because onActivityCreated reads dialog
         * to choose the account.
         */
        public void setFragmentDialog(final DialogContent d) {
            dialog = d;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume picks up contact changes made while the screen was
            // paused; it does nothing until onActivityCreated has created the adapter.
            reinit();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            IMplusApp.getContactList().removeContactListListener(contactListListener);
            // A recreated screen's fragment may have set its own adapter already; only this one's is dropped.
            if (list != null && list.getAdapter() == ceAdapter)
                ceAdapter = null;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View res = inflater.inflate(R.layout.inviteuser, container, false);
            return res;
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // A recreated fragment loses its dialog field, so the key saved in onSaveInstanceState
            // is used to find it again; a dialog already set through setFragmentDialog takes
            // precedence.
            if (savedInstanceState != null) {
                final String dialogId = savedInstanceState.getString("dialogId");
                if (dialog == null)
                    dialog = DialogManager.getDialogByKey(dialogId);
            }

            invite_btn = (Button) findViewById(this, R.id.invite_btn);

            invite_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    inviteUsers();
                }
            });
            // group is the key of the contact list element that owns the dialog; it stays null
            // when there is no dialog.
            String group = null;
            if (dialog != null) {
                group = dialog.getCleOwnerDialog();
                try {
                    // The empty-state text names the dialog's transport; any failure here is
                    // ignored so that setup continues.
                    TextView tv = (TextView) findViewById(this, R.id.text_empty);
                    tv.setText(getString(de.evrizo.R.string.no_online_users, TransportManager.getTransportName(dialog.getTransport())));
                } catch (Exception ex) {
                }
            }

            // The account is taken from the owning contact if it is in the contact list, otherwise
            // from the account descriptor for a conference on a service that passes
            // isServiceSupportXMPPConference; with neither, the hosting activity is finished.
            if (group != null && IMplusApp.getContactList().containsKey(group)) {
                transport = IMplusApp.getContactList().get(group).getTransport();
                login = IMplusApp.getContactList().get(group).getLgn();
            } else if (dialog != null && dialog.isConference() && TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())) {
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(dialog.getTransport(), dialog.getLogin());
                transport = td.getTrID();
                login = td.getLogin();
            } else {
                // When shown through show(), getActivity() is the parent activity, so that
                // activity is the one finished.
                getActivity().finish();
                return;
            }
            // Starts empty; onResume runs after this and fills it through reinit.
            ceAdapter = new ContactsBaseAdapter(getActivity(), new ArrayList<ContactRow>());
            list = (ListView) findViewById(this, R.id.invite_user_list);
            list.setItemsCanFocus(true);

            list.setAdapter(ceAdapter);

            // The checkboxes show and change each ContactRow's invite flag, and inviteUsers reads
            // only that flag, not the ListView's checked positions.
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            list.setCacheColorHint(0);

            UIUtils.tuneListViewDividers(list);

            // Registered last because the callbacks read dialog, login, transport and ceAdapter,
            // all of which are set above.
            registerContactListListener();
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Only the key is saved, and dialog is dereferenced without a check, so it must be set
            // by the time state is saved.
            savedInstanceState.putString("dialogId", dialog.getDialogKey());
            super.onSaveInstanceState(savedInstanceState);
        }

        /**
         * Read by InviteUserActivity.finish to decide whether to reopen the chat.
         */
        private DialogContent getDialogContent() {
            return dialog;
        }

        private void deselectAll() {
            setCheckBoxForAccount(false);
        }

        private void selectAll() {
            setCheckBoxForAccount(true);
        }

        /**
         * Sets the flag on every row, including extra rows for a contact in several groups, then
         * notifies so the visible checkboxes redraw from the flags.
         */
        private void setCheckBoxForAccount(final boolean check) {
            final int count = ceAdapter.getCount();
            for (int i = 0; i < count; i++) {
                ContactRow fr = ceAdapter.getItem(i);
                fr.setInvite(check);
            }
            ceAdapter.notifyDataSetChanged();
        }

        /**
         * Collects checked rows and resolves each key to its current contact element, skipping
         * keys no longer in the contact list. A contact with two checked group rows is added
         * twice.
         */
        private void inviteUsers() {
            final int ceCount = ceAdapter.getCount();

            final ArrayList<ContactListElement> usersIds = new ArrayList<ContactListElement>();
            for (int i = 0; i < ceCount; i++) {
                final ContactRow row = ceAdapter.getItem(i);

                if (row.isInvite()) {
                    ContactListElement cle = IMplusApp.getContactList().getElement(row.getKey());
                    if (cle != null)
                        usersIds.add(cle);
                }
            }
            // With nothing selected, a toast is shown and the screen stays open.
            if (usersIds.size() == 0) {
                Informer.buildToast(getString(de.evrizo.R.string.invite), getString(de.evrizo.R.string.please_select_users_to_invite_first), Toast.LENGTH_LONG).show();
                return;
            }
            if (dialog != null) {
                // For a dialog that is not a conference, each existing participant found in the
                // contact list is also sent an invitation to the same dialog ID, before the
                // selected contacts.
                if ((usersIds.size() > 0) && (!dialog.isConference())) {
                    for (final String cleToInvite : dialog.getUsers()) {

                        if (IMplusApp.getContactList().containsKey(cleToInvite)) {
                            final ContactListElement to = IMplusApp.getContactList().get(cleToInvite);
                            IMplusApp.getTransport().inviteUserToConference(to.getTransport(), to.getLgn(), to.getID(), dialog.getDialogID());
                        }
                    }
                }
                for (final ContactListElement ce : usersIds)
                    IMplusApp.getTransport().inviteUserToConference(ce.getTransport(), ce.getLgn(), ce.getID(), dialog.getDialogID());
            }
            // A dialog-style fragment is dismissed; an embedded one finishes its activity, which
            // reopens the chat tab through InviteUserActivity.finish.
            if (getShowsDialog())
                dismiss();
            else {
                getActivity().finish();
            }
        }


        /**
         * Clears and refills the adapter from the whole contact list. It skips dialog members and
         * keeps only contacts whose login and transport match the chosen account.
         */
        private void reinit() {
            if (ceAdapter == null || dialog == null) {
                return;
            }
            // A failed clear is logged and the rebuild still goes ahead.
            try {
                ceAdapter.clear();
            } catch (Throwable t) {
                Logger.e("InviteUserActivity -> reinit(), Error while clear adapater");
            }
            final Enumeration<ContactListElement> iter = IMplusApp.getContactList().elements();

            ContactListElement cle;
            while (iter.hasMoreElements()) {
                cle = iter.nextElement();
                if (dialog.hasUser(cle)) {
                    continue;
                }
                // && binds tighter than ||, so a 'K' contact passes on account match alone. For
                // any other transport, isServiceSupportConference must hold, the status must be
                // neither 6 nor 8, and the native transport must equal the transport. Example: a
                // same-account contact with status 6 is kept only if its transport is 'K'.
                if (!cle.getLgn().equals(login) ||
                        (cle.getTransport() != transport) || !(cle.getTransport() == 'K' ||
                        TransportDescriptor.isServiceSupportConference(cle.getTransport()) &&
                                cle.getStatus() != 6 && cle.getStatus() != 8 &&
                                cle.getNativeTransport() == cle.getTransport())) continue;

                // A contact in several groups gets one row per group, all with the same key;
                // groups A and B give two rows, each with its own invite flag.
                if (cle.hasMultigroup()) {
                    java.util.List<String> groups = cle.getGroupIDs();
                    for (String group : groups) {
                        ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), group, cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                        ceAdapter.add(row);
                    }
                } else {
                    ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                    ceAdapter.add(row);
                }
                // Notifies after each contact rather than once at the end.
                ceAdapter.notifyDataSetChanged();
            }

            // Sorted once, after every row has been added.
            ceAdapter.sort(ContactRow.getComparator());

            checkVisibility();
        }

        /**
         * Hides the list and shows the empty view when the adapter is empty, and the reverse
         * otherwise. Any exception, such as a missing view, is ignored.
         */
        private void checkVisibility() {
            try {
                if (list != null)
                    list.setVisibility(ceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                View empty = findViewById(this, R.id.empty_view);
                empty.setVisibility(ceAdapter == null || !ceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            } catch (Exception ignored) {
            }
        }

        /**
         * Register necessary listener to listen to the changes in the contactlist
         */
        private void registerContactListListener() {

            // Without a contact list no listener is created, and contactListListener stays null.
            if (IMplusApp.getContactList() == null)
                return;

            // Contact list listener used to populate contact list
            contactListListener = new ContactListListener() {

                // A full rebuild is posted to IMplusApp.mHandler, so reinit runs on that handler's
                // thread rather than in the notifying caller.
                public void contactListUpdated() {
                    IMplusApp.mHandler.post(new Runnable() {

                        public void run() {
                            // reinit our list
                            reinit();
                        }
                    });
                }

                // Adds rows for a new contact that passes a filter built like reinit's, except
                // that status 6 is the only status it excludes; dialog members are ignored.
                public void elementAdded(final ContactListElement cle) {
                    if (dialog == null || dialog.hasUser(cle))
                        return;
                    if (cle.getLgn().equals(login) && cle.getTransport() == transport &&
                            (cle.getTransport() == 'K' ||
                                    TransportDescriptor.isServiceSupportConference(cle.getTransport()) &&
                                            cle.getStatus() != 6 &&
                                            cle.getNativeTransport() == cle.getTransport())) {
                        final Runnable update = new Runnable() {

                            @Override
                            public void run() {
                                // onDestroy may have cleared the adapter before this posted
                                // runnable runs.
                                if (ceAdapter == null) return;
                                if (cle.hasMultigroup()) {
                                    java.util.List<String> groups = cle.getGroupIDs();
                                    for (String group : groups) {
                                        final ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), group, cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                                        ceAdapter.add(row);
                                    }
                                } else {
                                    final ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                                    ceAdapter.add(row);
                                }
                                ceAdapter.notifyDataSetChanged();
                                ceAdapter.sort(ContactRow.getComparator());

                                checkVisibility();
                            }
                        };
                        IMplusApp.mHandler.post(update);
                    }
                }

                // Removes a contact's rows only if, as it is now, it passes the same filter as
                // elementAdded.
                public void elementRemoved(final ContactListElement cle) {

                    if (dialog == null || dialog.hasUser(cle))
                        return;
                    if (cle.getLgn().equals(login) && cle.getTransport() == transport &&
                            (cle.getTransport() == 'K' ||
                                    TransportDescriptor.isServiceSupportConference(cle.getTransport()) &&
                                            cle.getStatus() != 6 &&
                                            cle.getNativeTransport() == cle.getTransport())) {
                        final Runnable update = new Runnable() {

                            @Override
                            public void run() {
                                if (ceAdapter == null) return;

                                // Every row with the key is removed, one per group of the
                                // contact.
                                for (int i = 0; i < ceAdapter.getCount(); i++) {
                                    final ContactRow row = ceAdapter.getItem(i);

                                    if (row.getKey().equals(cle.getKey())) {
                                        ceAdapter.remove(row);
                                        ceAdapter.notifyDataSetChanged();
                                        i--;
                                    }
                                }

                                ceAdapter.sort(ContactRow.getComparator());

                                checkVisibility();
                            }
                        };
                        IMplusApp.mHandler.post(update);
                    }
                }

                // Dialog members are ignored. For everyone else the runnable always drops the
                // existing rows by key and re-adds them only if eligible, so a contact that stops
                // qualifying disappears and one that starts qualifying appears.
                public void elementReplaced(final ContactListElement cle) {
                    if (dialog == null || dialog.hasUser(cle))
                        return;
                    // Evaluated once when the callback arrives, not when the posted runnable runs.
                    final boolean eligible = cle.getLgn().equals(login) && cle.getTransport() == transport &&
                            (cle.getTransport() == 'K' ||
                                    TransportDescriptor.isServiceSupportConference(cle.getTransport()) &&
                                            cle.getStatus() != 6 &&
                                            cle.getNativeTransport() == cle.getTransport());
                    {
                        final Runnable update = new Runnable() {

                            @Override
                            public void run() {
                                if (ceAdapter == null) return;
                                // Removes every row with this key, then, if the contact still
                                // qualifies, adds one row per current group.
                                for (int i = 0; i < ceAdapter.getCount(); i++) {
                                    final ContactRow row = ceAdapter.getItem(i);

                                    if (row.getKey().equals(cle.getKey())) {
                                        ceAdapter.remove(row);
                                        ceAdapter.notifyDataSetChanged();
                                        i--;
                                    }
                                }

                                if (eligible && cle.hasMultigroup()) {
                                    java.util.List<String> groups = cle.getGroupIDs();
                                    for (String group : groups) {
                                        final ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), group, cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                                        ceAdapter.add(row);
                                    }
                                    ceAdapter.notifyDataSetChanged();
                                } else if (eligible) {
                                    final ContactRow row = new ContactRow(cle.getName(), cle.getPsm(), cle.getGroupID(), cle.getKey(), cle.getStatus(), ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()), cle.getIsFavorite());
                                    synchronized (ceAdapter) {
                                        ceAdapter.add(row);
                                        ceAdapter.notifyDataSetChanged();
                                    }
                                }

                                ceAdapter.sort(ContactRow.getComparator());

                                checkVisibility();
                            }
                        };
                        IMplusApp.mHandler.post(update);
                    }
                }
            };
            IMplusApp.getContactList().addContactListListener(contactListListener);
        }
    }

    /**
     * Resource id 0 is never inflated, because getView builds every row itself from
     * ver4_contact_item using ContactsAdapter's view holder.
     */
    static class ContactsBaseAdapter extends ArrayAdapter<ContactRow> {
        private LayoutInflater inflater;

        public ContactsBaseAdapter(Context context, ArrayList<ContactRow> objects) {
            super(context, 0, objects);
            inflater = ThemeUtils.getInflater(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ContactRow contact = getItem(position);
            ContactsAdapter.ContactViewHolder contactViewHolder;

            // A new view is inflated when nothing is recycled or the recycled view has no holder
            // tag; the invite checkbox is made visible because that shared item layout is used
            // here.
            if (convertView == null || convertView.getTag() == null) {
                contactViewHolder = new ContactsAdapter.ContactViewHolder();
                convertView = inflater.inflate(R.layout.ver4_contact_item, null);

                contactViewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.contact_avatar);
                // Both avatar dimensions are forced to AvatarManager.AVATAR_W_H, and the corner
                // radius comes from settings.
                contactViewHolder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                contactViewHolder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
                contactViewHolder.avatar.setCornerRadius(SettingsManager.gerAvatarRadius());
                contactViewHolder.trIcon = (ImageView) convertView.findViewById(R.id.contact_tr_icon);
                contactViewHolder.nickView = (TextView) convertView.findViewById(R.id.contact_nick);
                contactViewHolder.statusView = (TextView) convertView.findViewById(R.id.contact_status);

                contactViewHolder.invite = (CheckBox) convertView.findViewById(R.id.contact_invite);
                contactViewHolder.invite.setVisibility(View.VISIBLE);
                convertView.setTag(contactViewHolder);
            } else

                contactViewHolder = (ContactsAdapter.ContactViewHolder) convertView.getTag();

            ContactListElement cle = null;

            // The row keeps only a key; the live contact element is fetched on each bind.
            if (contact != null) cle = IMplusApp.getContactList().get(contact.getKey());

            // A row whose contact has left the contact list is hidden, not removed, so it still
            // counts in getCount; inviteUsers skips it because the lookup returns null.
            if (contact == null || cle == null) {
                convertView.setVisibility(View.GONE);
                return convertView;
            }
            convertView.setVisibility(View.VISIBLE);

            AvatarManager.displayAvatarForContact(cle, contactViewHolder.avatar, this);

            // Blocked contacts show a fixed message with a lock icon in place of their status
            // text.
            if (cle.isBlocked()) {
                contactViewHolder.statusView.setText(IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
                contactViewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
            } else {
                // The psm and status come from the row, captured when it was built; an empty psm
                // falls back to the text for the status.
                final String psm = contact.getPsm();

                if (StringUtils.isNotEmpty(psm)) {
                    contactViewHolder.statusView.setText(psm);
                    contactViewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
                } else {
                    contactViewHolder.statusView.setText(ResourceManager.getPsmByStatus(contact.getStatus()));
                    contactViewHolder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(contact.getStatus()), 0, 0, 0);
                }
            }

            contactViewHolder.nickView.setText(contact.getNick());
            // The star is taken from the live contact, not from the row's copy.
            if (cle.getIsFavorite()) {
                contactViewHolder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
            } else {
                contactViewHolder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }


            contactViewHolder.trIcon.setImageResource(contact.getTransportIcon());

            // The checkbox is set from the row's flag on every bind, so a recycled view never
            // shows another row's state.
            contactViewHolder.invite.setChecked(contact.isInvite());
            // The listener is replaced on each bind so it refers to the contact now shown in this
            // view.
            contactViewHolder.invite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    CheckBox cb = (CheckBox) v;
                    contact.setInvite(cb.isChecked());
                }
            });

            // set on click listener for single item
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (v == null) return;

                    // Clicking anywhere on the row toggles its checkbox and copies the new state
                    // into the row.
                    CheckBox cb = (CheckBox) v.findViewById(R.id.contact_invite);
                    cb.setChecked(!cb.isChecked());
                    contact.setInvite(cb.isChecked());
                }
            });

            return convertView;
        }
    }

    public InviteUserActivity() {
    }

    /**
     * Shows the invite dialog for the given dialog content within a parent activity
     *
     * @param parentActivity
     * @param dc
     */
    public static void show(final FragmentActivity parentActivity, final DialogContent dc) {
        // Does nothing if either argument is null. The dialog content is set before show(), so
        // onActivityCreated can find it; the fragment is added under the tag "invite_dialog".
        if (dc == null || parentActivity == null) return;
        InviteUserFragment dialog = new InviteUserFragment();
        dialog.setFragmentDialog(dc);
        dialog.setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
        dialog.show(parentActivity.getSupportFragmentManager(), "invite_dialog");
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.invite_user_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.invite_user);
        setSupportActionBar(toolbar);

        // Without extras the activity finishes at once; fragment is still null, so finish skips
        // reopening the chat.
        final Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
        if (bundle == null) {
            finish();
            return;
        } else {
            // If no dialog matches the key, dc is null and the fragment's onActivityCreated takes
            // its else branch, which finishes the activity.
            final DialogContent dc = DialogManager.getDialogByKey(bundle.getString("DIALOG_ID"));
            fragment = new InviteUserFragment();
            fragment.setFragmentDialog(dc);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.inviteUserFragment, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The item ids 0, 1 and 2 are the ones matched in onOptionsItemSelected.
        menu.add(0, 0, 0, getString(de.evrizo.R.string.invite)).setIcon(R.drawable.invite_to_group_chat_btn);
        menu.add(0, 1, 0, getString(de.evrizo.R.string.select_all));
        menu.add(0, 2, 0, getString(de.evrizo.R.string.deselect_all));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Assumes onCreate created the fragment; that is true whenever the activity had extras.
        switch (item.getItemId()) {
            case 0:
                fragment.inviteUsers();
                return true;
            case 1:
                fragment.selectAll();
                return true;
            case 2:
                fragment.deselectAll();
                return true;
        }
        return false;
    }

    @Override
    public void finish() {
        // Whenever the fragment has a dialog, the launch activity is started on its chat tab with
        // the dialog key. This also covers the path where the fragment finishes because it could
        // not find an account.
        if (fragment != null && fragment.getDialogContent() != null) {
            final Intent chatIntent = new Intent(this, IMplusApp.getLaunchActivity());
            // FLAG_ACTIVITY_NEW_TASK is set on the intent before it is started.
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chatIntent.putExtra("open_tab", "chat");
            chatIntent.putExtra("DIALOG_ID", fragment.getDialogContent().getDialogKey());
            startActivity(chatIntent);
        }
        super.finish();
    }
}
