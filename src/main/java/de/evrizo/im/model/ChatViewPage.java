/*
 * Builds one chat page: it inflates a layout that holds a list view, fills a message adapter from
 * the dialog stored under the page key, and builds the long-press menu for message rows. The
 * constructor creates an empty adapter and the view. reinitList then loads the messages from
 * DialogManager, and invalidate refreshes media previews in the visible rows. replaceDialogKey
 * swaps the key, so the next reinitList reads the dialog stored under the new key.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.media.MediaCache;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ChatViewPage {
    private String mKey;

    private View mView;
    private ListView listView;

    private LayoutInflater inflater;

    private ChatMessageAdapter mMessageAdapter;

    /**
     * Adds item ids 0, 2 and 3 (copy, copy all, quote) for every real message row. For a type 0
     * message it also adds item 4 (contact info) and sets a contact header; for any other type it
     * sets a transport header.
     */
    private View.OnCreateContextMenuListener menuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Message m = null;
            // The bounds check skips positions that do not match the current adapter. For example,
            // with 5 items, position 5 gives no menu.
            if (getAdapter() != null && info != null && (info.position >= 0 && info.position < getAdapter().getCount())) {
                m = getAdapter().getItem(info.position);
            }
            if (m == null || menu == null)
                return;
            // Rows that only show a date get no menu at all.
            if (m.isDateOnlyMessage()) {
                return;
            }

            menu.add(0, 0, 0, R.string.copy_message);
            menu.add(0, 2, 0, R.string.copy_all_chat);
            menu.add(0, 3, 0, R.string.quote_message);

            ContactListElement cle = IMplusApp.getContactList().get(m.getKey());

            // If the contact is not in the contact list, the menu keeps the three generic items
            // and has no header.
            if (cle == null) {
                return;
            }

            if (m.getType() == 0) {
                // The header is the contact name.
                menu.setHeaderIcon (cle.isBlocked() ?
                        AvatarManager.AVATAR_BLOCKED :
                        AvatarManager.getAvatarForContact(cle));
                menu.setHeaderTitle(m.getName());
                menu.add(0, 4, 0, R.string.contact_info_title);
            } else {
                // Get the transport descriptor to get transport name and icon
                TransportDescriptor td = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
                menu.setHeaderIcon(AvatarManager.getAvatarForTransport(td));
                // The title is set only when a descriptor is found; the icon is set in every case.
                if (td != null) {
                    menu.setHeaderTitle(td.getTransportDescriptorName());
                }
            }
        }
    };

    public ChatViewPage(Activity context, String key) {
        inflater = ThemeUtils.getInflater(context);
        mKey = key;
        // The adapter starts empty; reinitList fills it.
        mMessageAdapter = new ChatMessageAdapter(context, 0, new ArrayList<Message>());

        mView = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_chat_view, null);

        listView = (ListView) mView.findViewById(de.evrizo.impluslite.R.id.listView1);

        // If the layout has no such list view, the page still returns its view, but no adapter or
        // menu listener is attached.
        if (listView != null) {
            listView.setAdapter(mMessageAdapter);
            listView.setOnCreateContextMenuListener(menuListener);
        }
    }

    public String getDialogKey() {
        return mKey;
    }

    /**
     * Does nothing when the adapter is null or the dialog is unknown, so the page keeps its
     * earlier content. Otherwise it updates the owner contact, then reloads all messages, then
     * notifies the list.
     */
    public void reinitList() {
        if (mMessageAdapter != null) {
            DialogContent dc = DialogManager.getDialogByKey(getDialogKey());

            if (dc != null) {
                final String cle_key = dc.getCleOwnerDialog();
                if (StringUtils.isNotEmpty(cle_key)) {
                    ContactListElement cle = IMplusApp.getContactList().get(cle_key);
                    if (cle != null) {
                        mMessageAdapter.updateCle(cle);
                    }
                }

                mMessageAdapter.setDialogKey(getDialogKey());

                // Clearing and refilling happen under the adapter's lock, so other code that locks
                // the adapter never sees a half-loaded list.
                synchronized (mMessageAdapter) {
                    try {
                        // A failing clear is only logged, and loading goes on.
                        mMessageAdapter.clear();
                    } catch (Exception e) {
                        Logger.e("messageAdapter clear error");
                    }

                    Vector<Message> messages = dc.getMessages();
                    if (messages != null) {
                        for (int i = 0; i < messages.size(); i++) {
                            Message m_local = messages.get(i);
                            mMessageAdapter.add(m_local);
                        }
                    }
                }
                
                // Looks the dialog up again and sets the adapter key to the key the dialog itself
                // reports, which replaces the page key set above when the two differ.
                DialogContent dc_new = DialogManager.getDialogByKey(mKey);
                if (dc_new != null){
                    mMessageAdapter.setDialogKey(dc_new.getDialogKey());
                }

                mMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    public View getView() {
        return mView;
    }

    public ListView getListView() {
        return listView;
    }

    public ChatMessageAdapter getAdapter() {
        return mMessageAdapter;
    }
    
    

    public void replaceDialogKey(String newKey) {
        mKey = newKey;
    }

    /**
     * ListView children exist only for visible rows, so the child index is the position minus the
     * first visible one. For example, with first 10 and last 13, children 0 to 3 are checked, and
     * each one holding a view tagged with tag gets its preview set again from MediaCache.
     */
    public void invalidate(String tag) {
        int fPosition = listView.getFirstVisiblePosition();
        int lPosition = listView.getLastVisiblePosition();
        for (int i = fPosition; i <= lPosition; i++) {
            View root = listView.getChildAt(i - fPosition);
            View layer = root.findViewWithTag(tag);
            if (layer != null) {
                MediaCache.getInstance().setPreview(layer, tag);
            }
        }
    }
}
