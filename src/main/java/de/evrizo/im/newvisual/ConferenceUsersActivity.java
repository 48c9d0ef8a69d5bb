/*
 * Shows the participants of a group chat as a sortable list, either embedded full-screen in this
 * activity or popped up as a dialog fragment over another activity. Both paths hand a
 * DialogContent to ConferenceUsersFragment, which builds one ContactRow per participant and group
 * from the shared contact list. It keeps the rows current through contact-list, network and
 * message-manager listeners that are added in onActivityCreated and removed in onDestroy, and it
 * posts list rebuilds to IMplusApp.mHandler. Tapping a row opens a chat with that user, and the
 * info icon shows contact details. A context menu offers user info and, on XMPP conference
 * services, kicking a user. Finishing the activity can reopen the chat tab of the launch activity.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactList;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.listeners.ChatsStateListener;
import de.evrizo.im.model.listeners.ContactListListener;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ConferenceUsersActivity extends BaseFragmentActivity {

    /**
     * Fragment placed into the participiantsFragment container; it stays null when onCreate
     * finishes early, and finish() checks for that.
     */
    private ConferenceUsersFragment fragment;
    /**
     * When true, finish() closes quietly instead of reopening the chat tab; getBoolean yields
     * false when the extra is absent.
     */
    private boolean startFromVCL;

    /**
     * Shows the list as a dialog over any FragmentActivity, looking the DialogContent up again by
     * its key. The tag "participiants_dialog" must match the one handleClick searches for.
     */
    public static void showDialog(final FragmentActivity activity, final DialogContent dialog) {
        ConferenceUsersFragment users = new ConferenceUsersFragment();
        users.setConferenceDialog(DialogManager.getDialogByKey(dialog.getDialogKey()));
        users.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        users.show(activity.getSupportFragmentManager(), "participiants_dialog");
    }

    /**
     * Precondition: showDialog must have been called on the same activity and the fragment must
     * still be attached, otherwise findFragmentByTag finds nothing to forward the click to.
     */
    public static void handleClick(final FragmentActivity activity, final View view) {
        ConferenceUsersFragment users = (ConferenceUsersFragment) activity.getSupportFragmentManager().findFragmentByTag("participiants_dialog");
        users.clickHandler(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.participiants_activity);

        // Without an intent or extras there is no dialog key, so the screen closes; fragment is
        // still null here, so finish() does not relaunch the chat.
        if (getIntent() == null) {
            finish();
            return;
        }
        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }
        String dialogKey = b.getString("DIALOG_ID");
        startFromVCL = b.getBoolean("startfromvcl");

        // The lookup can yield null for an unknown key; the fragment then shows an empty list and
        // skips the title.
        DialogContent dialog = DialogManager.getDialogByKey(dialogKey);

        fragment = new ConferenceUsersFragment();
        fragment.setConferenceDialog(dialog);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.participiantsFragment, fragment);
        ft.commit();
    }

    /**
     * Forwards a view click to the hosted fragment, which reads the row position from the view's
     * tag.
     */
    public void clickHandler(View view) {
        fragment.clickHandler(view);
    }

    @Override
    public void finish() {
        // Unless the screen came from VCL, closing it reopens the conference in the launch
        // activity on the chat tab. NEW_TASK is set because the intent is started while this
        // activity is going away.
        if (fragment != null && fragment.getDialogContent() != null && !startFromVCL) {
            Intent launchDlgActivity = new Intent(this, IMplusApp.getLaunchActivity());
            launchDlgActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchDlgActivity.putExtra("DIALOG_ID", fragment.getDialogContent().getDialogKey());
            launchDlgActivity.putExtra("open_tab", "chat");
            startActivity(launchDlgActivity);
        }
        super.finish();
    }

    /**
     * Works in two modes: shown as a dialog (getShowsDialog true), where its views live in the
     * dialog window, or embedded in ConferenceUsersActivity, where they are looked up in the
     * activity layout.
     */
    public static class ConferenceUsersFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
        /**
         * Item ids for the context menu, matched in onContextItemSelected.
         */
        private static final int USER_INFO = 1;
        private static final int KICK_USER = 2;

        private DialogContent dialog;
        private ParticipantsAdapter clAdapter;
        private ListView list;

        /**
         * Must be called before the fragment reaches onActivityCreated; after recreation the
         * dialog is restored from the key saved in onSaveInstanceState instead.
         */
        public void setConferenceDialog(DialogContent dialog) {
            this.dialog = dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.participiants, container, false);
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A recreated fragment starts with dialog null, so the key saved in
            // onSaveInstanceState is resolved again; an already set dialog is kept.
            if (savedInstanceState != null) {
                String key = savedInstanceState.getString("dialog");
                if (dialog == null && StringUtils.isNotEmpty(key)) {
                    dialog = DialogManager.getDialogByKey(key);
                }
            }
            // The adapter starts empty and is filled by fillList, so each call here builds a fresh
            // list with no duplicate rows.
            clAdapter = new ParticipantsAdapter(getActivity(), new ArrayList<ContactRow>());
            // The same list id is searched in the dialog window or in the activity, depending on
            // how the fragment is shown.
            list = getShowsDialog() ? (ListView) getDialog().findViewById(R.id.participiants_list)
                    : (ListView) getActivity().findViewById(R.id.participiants_list);
            list.setOnItemClickListener(this);
            list.setAdapter(clAdapter);
            fillList();
            clAdapter.sort(ContactRow.getComparator());

            UIUtils.tuneListViewDividers(list);
            addListeners();

            // The context menu is registered only on the phone UI, so on tablets
            // onCreateContextMenu is never reached.
            if (!IMplusApp.isTabletUI()) {
                registerForContextMenu(list);
            }

            // In dialog mode the topic goes into the header TextView if the layout has one;
            // embedded, it becomes the activity title.
            if (dialog != null) {
                if (getShowsDialog()) {
                    TextView title = (TextView) getDialog().findViewById(R.id.participants_header_title);
                    if (title != null) {
                        title.setText(dialog.getTopic());
                    }
                } else {
                    getActivity().setTitle(dialog.getTopic());
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The list is rebuilt on every resume to catch joins or leaves missed while paused;
            // reinit clears the adapter first, so the fill from onActivityCreated is not doubled.
            reinit();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (dialog != null) {
                // Only the key is saved; the DialogContent itself is looked up again through
                // DialogManager on restore.
                outState.putString("dialog", dialog.getDialogKey());
            }
            super.onSaveInstanceState(outState);
        }

        /**
         * Private, but still reachable from the enclosing activity's finish() because the fragment
         * is a nested class.
         */
        private DialogContent getDialogContent() {
            return dialog;
        }

        private void addListeners() {
            // The same field instances are passed to add and remove, so removeListeners in
            // onDestroy detaches exactly what was attached here.
            IMplusApp.getContactList().addContactListListener(contactListener);
            IMplusApp.getTransport().addNetListener(netListener);
            MessageManager.getInstance().addMsListener(msListener);
        }

        private void removeListeners() {
            IMplusApp.getContactList().removeContactListListener(contactListener);
            IMplusApp.getTransport().removeNetListener(netListener);
            MessageManager.getInstance().removeMsListener(msListener);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            removeListeners();
        }

        /**
         * Appends rows without clearing, so callers must start from an empty adapter. The
         * DialogContent is fetched again by key so the current user list is read. Users missing
         * from the contact list get no row. A contact in several groups gets one row per group id,
         * so a key in 2 groups yields 2 rows. Any exception is logged, and the list keeps whatever
         * rows were added before it.
         */
        private void fillList() {
            if (dialog == null) {
                return;
            }
            try {
                Vector<String> users = DialogManager.getDialogByKey(dialog.getDialogKey()).getUsers();
                ContactList cl = IMplusApp.getContactList();

                // Holding the Vector's own lock blocks changes made through its synchronized
                // methods by other threads while the loop iterates, which would otherwise break
                // the iterator.
                synchronized (users) {
                    for (String key : users) {
                        if (cl.containsKey(key)) {
                            ContactListElement cle = cl.get(key);
                            if (cle.hasMultigroup()) {
                                // push all multigroup nodes
                                for (String multigrID : cle.getGroupIDs()) {
                                    ContactRow row = new ContactRow(
                                            cle.getName(),
                                            cle.getPsm(),
                                            multigrID,
                                            cle.getKey(),
                                            cle.getStatus(),
                                            ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                            cle.getIsFavorite()
                                    );
                                    clAdapter.add(row);
                                }
                            } else {
                                ContactRow row = new ContactRow(
                                        cle.getName(),
                                        cle.getPsm(),
                                        cle.getGroupID(),
                                        cle.getKey(),
                                        cle.getStatus(),
                                        ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                        cle.getIsFavorite()
                                );
                                clAdapter.add(row);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d("Fill conference users list error", e);
            }
        }

        /**
         * Posted to the app handler, so it may be called from listener threads. It rebuilds the
         * whole list, then shows either the list or empty_view. For example, a conference whose
         * users are all unknown contacts ends with the list GONE and empty_view VISIBLE.
         */
        private void reinit() {
            IMplusApp.mHandler.post(new Runnable() {
                public void run() {
                    clAdapter.clear();
                    fillList();
                    clAdapter.notifyDataSetChanged();
                    clAdapter.sort(ContactRow.getComparator());

                    list.setVisibility(clAdapter.isEmpty() ? View.GONE : View.VISIBLE);
                    BaseFragmentActivity.findViewById(ConferenceUsersFragment.this, R.id.empty_view)
                            .setVisibility(clAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }

        /**
         * Rebuilds a participant's rows when their contact entry is replaced, and redraws on a
         * general contact-list update.
         */
        private ContactListListener contactListener = new ContactListListener() {

            @Override
            public void elementReplaced(final ContactListElement cle) {
                // execute on UI thread
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        // first check if we really have this element in list

                        ContactRow cr = null;
                        boolean found = false;
                        // Every row with the replaced contact's key is removed, because a
                        // multigroup contact has several rows.
                        for (int i = 0; i < clAdapter.getCount(); i++) {
                            cr = clAdapter.getItem(i);
                            // if we found this element, go and replace it with
                            // new one
                            if (cr.getKey().equals(cle.getKey())) {
                                clAdapter.remove(cr);
                                // Removing shifts later rows down one place, so the index steps
                                // back to check the row that moved into slot i. With rows [A(g1),
                                // A(g2), B], removing A(g1) at i=0 moves A(g2) to 0, and i-- then
                                // i++ checks 0 again.
                                i--;
                                found = true;
                            }
                        }

                        // Rows are rebuilt only for contacts that were already in this list;
                        // replacements of non-participants are ignored. The new rows follow the
                        // contact's current groups, so a changed group count also changes the row
                        // count.
                        if (found) {
                            if (cle.hasMultigroup()) {
                                for (String multigrID : cle.getGroupIDs()) {
                                    ContactRow row = new ContactRow(
                                            cle.getName(),
                                            cle.getPsm(),
                                            multigrID,
                                            cle.getKey(),
                                            cle.getStatus(),
                                            ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                            cle.getIsFavorite()
                                    );
                                    clAdapter.add(row);
                                }
                            } else {
                                ContactRow row = new ContactRow(
                                        cle.getName(),
                                        cle.getPsm(),
                                        cle.getGroupID(),
                                        cle.getKey(),
                                        cle.getStatus(),
                                        ResourceManager.getImageResIdByStatus(cle.getTransport(), cle.getStatus()),
                                        cle.getIsFavorite()
                                );
                                clAdapter.add(row);
                            }
                            clAdapter.notifyDataSetChanged();
                            clAdapter.sort(ContactRow.getComparator());
                        }
                    }
                });
            }

            @Override
            public void contactListUpdated() {
                // No rows are added or removed here; redrawing is enough because getView reads the
                // blocked state, favourite star and avatar live from the contact list.
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        clAdapter.notifyDataSetChanged();
                        clAdapter.sort(ContactRow.getComparator());
                    }
                });
            }
        };

        /**
         * A join or leave in this conference triggers a full rebuild; events for other dialogs, or
         * any event while dialog is null, are ignored.
         */
        private NetListener netListener = new NetListener() {
            @Override
            public void elementJoined(ContactListElement cle, String dlgKey, boolean invisibleEnter, long time) {
                if ((dialog != null) && (StringUtils.equals(dlgKey, dialog.getDialogKey()))) {
                    reinit();
                }
            }

            @Override
            public void elementLeft(ContactListElement cle, String dlgKey, boolean invisibleLeave, long time) {
                if ((dialog != null) && (StringUtils.equals(dlgKey, dialog.getDialogKey()))) {
                    reinit();
                }
            }
        };

        /**
         * Only noUnreadMessages causes a redraw; the other callbacks are deliberately empty.
         */
        private ChatsStateListener msListener = new ChatsStateListener() {
            @Override
            public void noUnreadMessages() {
                IMplusApp.mHandler.post(new Runnable() {
					public void run() {
						clAdapter.notifyDataSetChanged();
					}
				});
            }

            @Override
            public void dialogClosed(String dialogKey) {
            }

            @Override
            public void dialogOpened(DialogContent dialogKey) {
            }

            @Override
            public void noOpenedDialogs() {
            }
        };

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // The row only carries the key, so the full ContactListElement is looked up again
            // before opening the chat.
            ContactRow cr = clAdapter.getItem(position);
            ContactListElement cle = IMplusApp.getContactList().getElement(cr.getKey());
            ContactsFragment.openDialogWithUser(cle);
        }

        public void clickHandler(View v) {
            // The position comes from the Integer tag that getView puts on the info icon and is
            // unboxed here.
            Integer pos = (Integer) v.getTag();
            ContactRow cr = clAdapter.getItem(pos);
            ContactListElement cle = IMplusApp.getContactList().getElement(cr.getKey());
            IMplusActivity.showContactInfo(getActivity(), cle);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            menu.add(0, USER_INFO, Menu.NONE, de.evrizo.R.string.user_info).setIcon(R.drawable.user_info_btn);
            // Kicking is offered only when the conference's transport supports XMPP conferences;
            // dialog must be set by now.
            if (TransportDescriptor.isServiceSupportXMPPConference(dialog.getTransport())) {
                menu.add(0, KICK_USER, Menu.NONE, de.evrizo.R.string.kick_user).setIcon(R.drawable.clear_btn);
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem aItem) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
            // Without adapter menu info the selected position is unknown, so the item is left
            // unhandled.
            if (info == null) {
                return false;
            }
            switch (aItem.getItemId()) {
                case USER_INFO: {
                    ContactRow cr = clAdapter.getItem(info.position);
                    ContactListElement cle = IMplusApp.getContactList().getElement(cr.getKey());
                    IMplusActivity.showContactInfo(getActivity(), cle);
                    return true;
                }
                case KICK_USER: {
                    ContactRow cr = clAdapter.getItem(info.position);
                    ContactListElement cle = IMplusApp.getContactList().getElement(cr.getKey());
                    // The kick uses the contact's transport, login and ID together with the
                    // conference's dialog ID. The host activity is then finished, which may reopen
                    // the chat tab through the override above.
                    IMplusApp.getTransport().kickXMPPConferenceRoom(cle.getTransport(), cle.getLgn(), cle.getID(), dialog.getDialogID());
                    getActivity().finish();
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById calls.
     */
    static class ContactViewHolder {
        ImageView avatar;
        ImageView infoIcon;
        TextView nickView;
        TextView statusView;
    }

    public static class ParticipantsAdapter extends ArrayAdapter<ContactRow> {
        LayoutInflater inflater;

        public ParticipantsAdapter(Context context,
                                   ArrayList<ContactRow> contactList) {
            // The resource id is 0 because getView inflates ver4_contact_item itself and never
            // uses ArrayAdapter's default view.
            super(context, 0, contactList);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ContactRow cr = getItem(position);
            ContactViewHolder holder;
            // A recycled view without a holder tag is treated like a missing one and inflated
            // again.
            if (row == null || row.getTag() == null) {
                holder = new ContactViewHolder();
                row = inflater.inflate(R.layout.ver4_contact_item, null);
                holder.avatar = (ImageView) row.findViewById(R.id.contact_avatar);
                // The avatar's layout params are forced to AvatarManager.AVATAR_W_H in both
                // directions.
                holder.avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H;
                holder.avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H;
                holder.infoIcon = (ImageView) row.findViewById(R.id.contact_info_icon);
                holder.nickView = (TextView)row.findViewById(R.id.contact_nick);
                holder.statusView = (TextView)row.findViewById(R.id.contact_status);
                row.setTag(holder);
            } else {
                holder = (ContactViewHolder) row.getTag();
            }

            // The contact is looked up live. If it has left the contact list, its row is hidden
            // but still counts as a position in the adapter.
            ContactListElement cle = IMplusApp.getContactList().get(cr.getKey());

            if (cle != null) {
                row.setVisibility(View.VISIBLE);
                AvatarManager.displayAvatarForContact(cle,
                        holder.avatar, this);

                // A blocked contact shows the blocked message and lock icon in place of its status
                // text.
                if (cle.isBlocked()) {
                    holder.statusView.setText(IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
                    holder.statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
                } else {
                    String psm = cr.getPsm();
                    // An empty or null personal message falls back to the text for the contact's
                    // status.
                    if (psm == null || psm.equals("")) {
                        holder.statusView.setText(ResourceManager.getPsmByStatus(cr.getStatus()));
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(cr.getStatus()), 0, 0, 0);
                    } else {
                        holder.statusView.setText(psm);
                        holder.statusView.setCompoundDrawablesWithIntrinsicBounds(ResourceManager.getContactStatusImage(cr.getStatus()), 0, 0, 0);
                    }
                }

                holder.nickView.setText(cr.getNick());
                // The favourite star comes from the live contact, not from the flag stored in the
                // row.
                if (cle.getIsFavorite()) {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getContactFavoriteStar(true), 0, 0, 0);
                } else {
                    holder.nickView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                holder.infoIcon.setVisibility(View.VISIBLE);
                // position is read back by the info icon's click handler
                holder.infoIcon.setTag(Integer.valueOf(position));

            } else {
                row.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
