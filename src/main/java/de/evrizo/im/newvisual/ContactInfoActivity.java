/*
 * Shows the details of one contact-list entry and lets the user act on it. onCreate reads the
 * transport, id and login from the intent extras and looks the entry up in the app's contact list.
 * It then fills the fixed rows: avatar, favorite star, service, nickname, status, id, display
 * name, account, group and online-notification toggle. Rows for extra profile fields are added to
 * additional_info_layout from cached user info or when netListener delivers it. Favorite changes
 * stay in memory until onPause, and the options menu offers block, unblock, rename and remove as
 * the transport descriptor allows.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListAdapterData;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.NetListener;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.UserInfo;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ContactListStore;
import de.evrizo.im.util.managers.DeviceContactsManager;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.impluslite.R;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContactInfoActivity extends IMplusActivity {

    /**
     * Entry being shown, found in onCreate by its key. If no entry matches, the activity finishes
     * before any view is built, so the other methods can assume it is set.
     */
    private ContactListElement cle;

    /**
     * Known user-info keys in display order. A key's index here is also the id offset passed to
     * drawAdditionalField. Keys not in this list are drawn after all of these.
     */
    private final String[] predefinedParameters = new String[] {"fullname", "firstname", "middlename", "lastname", "nick", "gender", "age", "phone", "mobile-phone", "home-phone", "work-phone", "primary-email", "email", "birthday", "description", "interests", "interests-popular", "url", "lastSeen"};

    private LinearLayout contactInfoLayout;

    private ImageView avatar;

    private LinearLayout parentLayout;

    /**
     * Assigned only when no cached user info exists and the transport is connected. In every other
     * case it stays null, and drawAdditionalInfo then has no spinner to hide.
     */
    private ImageView processingIcon;

    /**
     * The same fixed id is given to every additional row's value TextView, so it also becomes the
     * item id of that row's Copy menu entry.
     */
    private final int MULTILINE_FIELD_ID = 45186;

    /**
     * Value view of the row whose Copy item was built; every additional row's value shares
     * MULTILINE_FIELD_ID, so the id alone cannot tell the rows apart.
     */
    private View contextValueView;
    
    /**
     * Favorite flag as it was at the last onResume; onPause compares the current flag against it.
     */
    private boolean currentFavoriteState;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);

        if (getIntent() == null) {

            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {

            finish();
            return;
        }

        // getChar gives 0 when the extra is absent. A null or empty id or login becomes "", so
        // getCLEKey always receives non-null strings.
        char transport = bundle.getChar("tr");
        String uid = StringUtils.isEmpty(bundle.getString("id")) ? "" : bundle.getString("id");
        String transportUid = StringUtils.isEmpty(bundle.getString("login")) ? "" : bundle.getString("login");

        // The key built from transport, id and login must match the one the app contact list
        // stores. An unknown key yields null and the activity closes.
        String key = ContactListElement.getCLEKey(transport, uid, transportUid);

        cle = IMplusApp.getContactList().get(key);

        if (cle == null) {

            finish();
            return;
        }

        LayoutInflater inflater = ThemeUtils.getInflater(this);

        contactInfoLayout = (LinearLayout) inflater.inflate(R.layout.ver6_contactinfo_activity, null);

        parentLayout = (LinearLayout) contactInfoLayout.findViewById(R.id.additional_info_layout);

        setContentView(contactInfoLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string.contact_info_title));

        setSupportActionBar(toolbar);

        avatar = (ImageView) contactInfoLayout.findViewById(R.id.avatarimage);
        // The avatar is given the big fixed size before any image is drawn, so later updateAvatar
        // calls keep the same box.
        avatar.getLayoutParams().width = AvatarManager.AVATAR_W_H_BIG;
        avatar.getLayoutParams().height = AvatarManager.AVATAR_W_H_BIG;

        // Only for transport 'B' does tapping the avatar try to open the matching device contact.
        if (cle.getTransport() == 'B') {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToAddressBook();
                }
            });
        }
        updateAvatar(cle);

        final ImageView favoriteUserStar = (ImageView) contactInfoLayout.findViewById(R.id.favorite_user_star);
        // Widens the star's tap area by 50 into its parent so the small icon is easier to hit.
        UIUtils.touchDelegate(favoriteUserStar, (View) favoriteUserStar.getParent(), 50);
        favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
        // Toggling changes only the in-memory flag and the icon. The change is written out by
        // onPause, and only if the flag differs from the one saved at onResume.
        favoriteUserStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cle != null) {
                    cle.setIsFavorite(!cle.getIsFavorite());
                    favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
                }
            }
        });

        TextView service = (TextView) contactInfoLayout.findViewById(R.id.service);
        service.setText(TransportManager.getTransportName(cle.getTransport()));
        // Registered row layouts go through onCreateContextMenu's LinearLayout branch: child 0
        // gives the menu title and child 1 gives the value to copy.
        registerForContextMenu((LinearLayout) contactInfoLayout.findViewById(R.id.contactInfoServiceLayout));

        TextView nickname = (TextView) contactInfoLayout.findViewById(R.id.nickname);
        nickname.setText(cle.getName());
        // Tapping the nickname runs the same favorite toggle as the star.
        nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cle != null) {
                    cle.setIsFavorite(!cle.getIsFavorite());
                    favoriteUserStar.setImageResource(ThemeUtils.getContactFavoriteStarBig(cle.getIsFavorite()));
                }
            }
        });
        registerForContextMenu(nickname);

        ImageView statusicon = (ImageView) contactInfoLayout.findViewById(R.id.statusicon);
        final int contactStatusImage = ResourceManager.getContactStatusImage(cle.getStatus());
        statusicon.setImageResource(contactStatusImage);

        TextView contactid = (TextView) contactInfoLayout.findViewById(R.id.contactid);
        contactid.clearFocus();

        // For transport 'F' the id, its caption and the separator below are hidden, and no context
        // menu is registered for the id row.
        if (cle.getTransport() != 'F') {
            contactid.setText(cle.getID());
            registerForContextMenu((LinearLayout) contactInfoLayout.findViewById(R.id.contactlayout));
        } else {
            contactInfoLayout.findViewById(R.id.contactid_cap).setVisibility(View.GONE);
            contactid.setVisibility(View.GONE);
            contactInfoLayout.findViewById(R.id.imageline3).setVisibility(View.GONE);
        }

        // The display-name row and its top line are shown only when a display name exists.
        if (StringUtils.isEmpty(cle.getDisplayName())) {
            contactInfoLayout.findViewById(R.id.display_name_layout).setVisibility(View.GONE);
            contactInfoLayout.findViewById(R.id.display_name_top_line).setVisibility(View.GONE);
        } else {
            ((TextView) contactInfoLayout.findViewById(R.id.display_name)).setText(cle.getDisplayName());
            registerForContextMenu((LinearLayout) contactInfoLayout.findViewById(R.id.display_name_layout));
        }

        setContactStatus();

        // The account text is the descriptor name, with the login in parentheses when the two
        // differ and the transport is not 'F'. For example, name "Work" and login "me" give "Work
        // (me)". With no descriptor, the layout's default text remains.
        TransportDescriptor transDecr = IMplusApp.getTransport().getDescriptor(cle.getTransport(), cle.getLgn());
        TextView account = (TextView) contactInfoLayout.findViewById(R.id.account);
        registerForContextMenu((LinearLayout) contactInfoLayout.findViewById(R.id.accountlayout));
        if (transDecr != null) {
            String name = transDecr.getTransportDescriptorName();
            if (!name.equals(cle.getLgn()) && cle.getTransport() != 'F') {
                name += " (" + cle.getLgn() + ")";
            }
            account.setText(name);
        }

        // When no group is defined, the group row and its separator are hidden.
        if (cle.isGroipDefined()) {
            TextView group = (TextView) contactInfoLayout.findViewById(R.id.group);
            group.setText(cle.getGroupID());
            registerForContextMenu((LinearLayout) contactInfoLayout.findViewById(R.id.grouplayout));
        } else {
            contactInfoLayout.findViewById(R.id.grouplayout).setVisibility(View.GONE);
            contactInfoLayout.findViewById(R.id.imageline4).setVisibility(View.GONE);
        }

        final CheckBox onlineNotificationCheckBox = (CheckBox) contactInfoLayout.findViewById(R.id.notification_checkbox);
        onlineNotificationCheckBox.setChecked(cle.hasOnlineNotification());
        // Each change takes effect at once. The flag is set on the entry, stored as 1 or 0 and
        // sent to the transport. On tablets the contact list adapter is also rebuilt so the list
        // beside this screen matches.
        onlineNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cle.setHasOnlineNotification(isChecked);
                ContactListStore.getInstance().updateContactOnlineNotifType(cle, (isChecked ? 1 : 0));
                IMplusApp.getTransport().sendFeaturesForContact(isChecked, cle.getTransport(), cle.getLgn(), cle.getID());
                if (IMplusApp.isTabletUI()) {
                    final ContactListAdapterData contactListAdapter = IMplusApp.getContactList().getContactListAdapter();
                    if (contactListAdapter != null) {
                        contactListAdapter.initAdapter();
                    }
                }
            }
        });
        // For transport 'B' the notification row and its description are hidden.
        if (cle.getTransport() == 'B') {
            contactInfoLayout.findViewById(R.id.notificationlayout).setVisibility(View.GONE);
            contactInfoLayout.findViewById(R.id.notification_decription).setVisibility(View.GONE);
        }
        TextView notificationCap = (TextView) contactInfoLayout.findViewById(R.id.notification_cap);
        // Tapping the caption flips the checkbox, which fires the listener above.
        notificationCap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineNotificationCheckBox.setChecked(!onlineNotificationCheckBox.isChecked());
            }
        });

        // Cached user info is drawn immediately. Otherwise, on a connected transport, a spinner
        // runs until userInfoReceived draws the data and hides it. When disconnected, no spinner
        // is shown.
        // Listening starts before the request goes out, so a reply that comes before onResume is kept.
        IMplusApp.getTransport().addNetListener(netListener);
        UserInfo userInfo = TransportManager.getUserInfo(cle.getTransport(), cle.getID(), cle.getLgn(), false);
        if (userInfo != null) {
            drawAdditionalInfo(userInfo);
        } else if (IMplusApp.getTransport() != null && IMplusApp.getTransport().isConnected(cle.getTransport(), cle.getLgn())) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ver4_rotate_icon);
            Drawable processingImg = IMplusApp.getInstance().getResources().getDrawable(R.drawable.connecting);
            processingIcon = (ImageView) contactInfoLayout.findViewById(R.id.processingIcon);
            // Transport 'B' gets no spinner: the icon view is hidden instead of animated.
            if (cle.getTransport() == 'B') {
                processingIcon.setVisibility(View.GONE);
            } else {
                processingIcon.setImageDrawable(processingImg);
                processingIcon.startAnimation(anim);
            }
        }

        // Appends a profile-link row for some transports, built from a fixed base and the contact
        // id. Every such row uses id offset 100, which keeps it clear of the predefined-field
        // offsets 0 to 18.
        if (cle != null) {
            if (cle.getTransport() == 'F') {
                drawURL("http://www.facebook.com/", 1);
            } else if (cle.getTransport() == '4' || cle.getTransport() == 'V') {
                drawURL("http://www.vk.com/", 0);
            } else if (cle.getTransport() == 'O') {
                drawURL("http://www.odnoklassniki.ru/profile/", 0);
            } else if (cle.getTransport() == 'I') {
                String tempId = cle.getID();
                // The 7-character prefix is removed so only the bare id follows the base.
                if (tempId.startsWith("##aim##")) {
                    tempId = tempId.substring(7);
                }
                String url = "http://www.icq.com/people/" + tempId;
                drawAdditionalField("url", url, 100);
            } else if (cle.getTransport() == 'D') {
                drawURL("http://www.renren.com/", 0);
            } else if (cle.getTransport() == '3') {
                String url = "http://b.mig33.com/u/" + cle.getID();
                drawAdditionalField("url", url, 100);
            } else if (cle.getTransport() == 'U') {
                drawURL("http://weibo.cn/u/", 0);
            } else if (cle.getTransport() == 'H') {
                String url = "http://i.feixin.10086.cn/" + cle.getID();
                drawAdditionalField("url", url, 100);
            }
        }
    }

    /**
     * Compose URL and draw it on the screen. Domain name as base.
     *
     * @param domain    Domain name for building URL.
     * @param startchar Char position to start extract CLE id for URL.
     */
    private void drawURL(String domain, int startchar) {
        // A row is drawn only when '@' appears after startchar; the link uses the id text from
        // startchar up to that '@'. For example, id "x12@h" with startchar 0 gives base + "x12",
        // and with startchar 1 it gives base + "12". With no '@' (indexOf is -1), or with '@' at
        // or before startchar, nothing is drawn.
        if (cle.getID().indexOf("@") > startchar) {
            drawAdditionalField("url", domain + cle.getID().substring(startchar, cle.getID().indexOf("@")), 100);
        }
    }

    /**
     * Set CLE status text, showing the blocked message if the CLE is blocked.
     */
    private void setContactStatus() {
        // Called from onCreate and again after block or unblock, so the text and the menu follow
        // the current blocked state.
        TextView status = (TextView) contactInfoLayout.findViewById(R.id.status);
        registerForContextMenu(status);
        // Block and Unblock in the menu follow the blocked state.
        supportInvalidateOptionsMenu();

        // A blocked entry shows the blocked message with a lock icon. Otherwise the personal
        // message is shown with line breaks turned into spaces, or the status's default text when
        // the message is null or empty. The icon is cleared so the lock goes away after
        // unblocking.
        if (cle.isBlocked()) {
            //try to override contact PSM
            status.setText("  " + IMplusApp.getInstance().getString(de.evrizo.R.string.blocked_contact_msg));
            status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
        } else {
            String psm = cle.getPsm();
            if (null == psm || psm.equals("")) {
                status.setText(ResourceManager.getPsmByStatus(cle.getStatus()));
            } else {
                psm = psm.replace("\n", " ");
                status.setText(psm);
            }
            status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The favorite is written only when it differs from the onResume snapshot, so toggling
        // twice in one visit writes nothing.
        if (cle != null)
            if(currentFavoriteState != cle.getIsFavorite())
                ContactListManager.getInstance().updateFavorite(cle, cle.getIsFavorite(), false);
                
        // Stops receiving network events while paused; onResume adds the listener again.
        IMplusApp.getTransport().removeNetListener(netListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Snapshot taken each time the screen returns, so onPause writes only changes made during
        // this visit.
        currentFavoriteState = cle.getIsFavorite();
        IMplusApp.getTransport().addNetListener(netListener);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        String title = "";
        View valueView = null;

        // A directly registered TextView is titled only when it is the nickname or the status.
        // Additional-row value views fall through to an empty title.
        if (v instanceof TextView) {
            valueView = v;
            if (v.getId() == R.id.nickname)
                title = getResources().getString(de.evrizo.R.string.additional_contact_info_nick);
            else if (v.getId() == R.id.status)
                title = getResources().getString(de.evrizo.R.string._status_field_cap);
            else
                title = "";
        } else if (v instanceof LinearLayout) {
            // For a row layout, child 0 is the caption and child 1 is the value. A scroll-view
            // wrapper is unwrapped to its first child.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View innerView = ((ViewGroup) v).getChildAt(i);
                if (i == 0) {
                    title = ((TextView) innerView).getText().toString();
                } else if (i == 1) {
                    if (innerView instanceof HorizontalScrollView || innerView instanceof ScrollView)
                        valueView = ((ViewGroup) innerView).getChildAt(0);
                    else
                        valueView = innerView;
                }
            }
        }

        // Drops the text from the last colon on, so "Group:" becomes "Group". A colon at index 0
        // is left in place.
        int terminal = title.lastIndexOf(":");
        if (terminal > 0 && terminal < title.length())
            title = title.substring(0, terminal);

        if (valueView != null) {
            menu.setHeaderTitle(title);
            // The Copy item uses the value view's id. It is added once, because the framework also
            // asks registered ancestors to fill the same menu, and a value view and its registered
            // row would both offer that id.
            MenuItem copyMenu = menu.findItem(valueView.getId());
            if (copyMenu == null) {
                menu.add(0, valueView.getId(), 0, getString(de.evrizo.R.string.copy));
                // Only additional-row values share the fixed id, so only they are recorded here
                // for onContextItemSelected.
                if (valueView.getId() == MULTILINE_FIELD_ID) {
                    contextValueView = valueView;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        TextView tv = null;
        // Resolution order is: the recorded row value for the shared id, then a TextView found by
        // the item id, then a row layout with that id, using its shared-id child. Text from the
        // view found is copied, and the superclass result is returned.
        if (item.getItemId() == MULTILINE_FIELD_ID && contextValueView instanceof TextView)
            tv = (TextView) contextValueView;
        else if (findViewById(item.getItemId()) instanceof TextView)
            tv = (TextView) findViewById(item.getItemId());
        else if (findViewById(item.getItemId()) instanceof LinearLayout)
            tv = (TextView) ((LinearLayout) findViewById(item.getItemId())).findViewById(MULTILINE_FIELD_ID);

        if (tv != null)
            UIUtils.copyToClipboard(tv.getText(), this);

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_info, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (cle != null) {
            TransportManager tm = IMplusApp.getTransport();
            if (tm != null) {
                TransportDescriptor desc = tm.getDescriptor(cle.getTransport(), cle.getLgn());
                if (desc != null) {
                    // When blocking is supported, exactly one of Block or Unblock is visible,
                    // depending on the blocked state. When there is no descriptor, these items
                    // keep the visibility set in the menu resource.
                    if (desc.isSupportContactBlocking()) {
                        menu.findItem(R.id.menuBlockContact).setVisible(!cle.isBlocked());
                        menu.findItem(R.id.menuUnblockContact).setVisible(cle.isBlocked());
                    } else {
                        menu.findItem(R.id.menuBlockContact).setVisible(false);
                        menu.findItem(R.id.menuUnblockContact).setVisible(false);
                    }
                    menu.findItem(R.id.menuRenameContact).setVisible(desc.isSupportContactRename());
                    menu.findItem(R.id.menuRemoveContact).setVisible(desc.isSupportContactDelete());
                }
            }
            // The user-info item, which opens the device contact, is switched on only for
            // transport 'B'.
            if (cle.getTransport() == 'B') {
                menu.findItem(R.id.menuUserInfo).setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRemoveContact:
                ContactsFragment.showRemoveContactDialog(null, cle, this, true);
                return true;
            case R.id.menuRenameContact:
                ContactsFragment.showRenameContactDialog(cle, this, (TextView) contactInfoLayout.findViewById(R.id.nickname));
                return true;
            case R.id.menuBlockContact:
                // Blocking runs only after the dialog is confirmed. It refreshes the contacts list
                // and the status row, which in turn swaps Block and Unblock in the menu.
                DialogInterface.OnClickListener blockclModerationConfirmClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MessageManager.getInstance().blockContact(cle);
                        ContactsFragment.notifyInvalidateDataForContactsAdapter();
                        setContactStatus();
                    }
                };

                // The dialog helper's return value becomes this handler's result.
                return ContactsFragment.showBlockContactDialog(cle, this, blockclModerationConfirmClick);
            case R.id.menuUnblockContact:
                // Unblocking needs no confirmation and refreshes the same views as blocking.
                ContactsFragment.unBlockContact(cle);
                ContactsFragment.notifyInvalidateDataForContactsAdapter();

                setContactStatus();
                return true;
            case R.id.menuOpenChat:
                ContactsFragment.openDialogWithUser(cle);
                return true;
            case R.id.menuUserInfo:
                goToAddressBook();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Transfer to system address book if it's device contact.
     */
    private void goToAddressBook() {
        // -1 means no stored device id, and the lookup then falls back to matching the entry's
        // name in the device contacts. If both give -1, nothing happens.
        int id = cle.getIdInDeviceCLStore();

        if (id == -1) {// try to find it in standard device cl store
            DeviceContactsManager dcm = DeviceContactsManager.getInstance();
            id = dcm.getContactId(cle.getName());
        }

        boolean canShowDeviceInfo = id != -1;

        if (canShowDeviceInfo) {
            Intent intent = null;
            // Opens the device contact through the contacts provider. Any failure is only logged
            // and the user stays on this screen.
            try {
                Uri uri = Uri.parse("content://com.android.contacts/contacts/" + id);
                intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.e("can't show device contacts info. let's show im+ info. ActivityNotFoundException");
            } catch (Throwable e) {
                Logger.e("can't show device contacts info. let's show im+ info. Throwable", e);
            }
        }
    }

    /**
     * Draw additional info received from server.
     *
     * @param userInfo User info object.
     */
    private void drawAdditionalInfo(UserInfo userInfo) {

        // The spinner is hidden through the main handler even when userInfo is null, so a failed
        // request still stops it.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                //hide rotating icon
                if (processingIcon != null) {
                    processingIcon.clearAnimation();
                    processingIcon.setVisibility(View.GONE);
                }
            }
        });

        if (userInfo == null)
            return;

        // The clone is used as a to-do list. Removing drawn keys from it leaves the user info's
        // own table unchanged, and values are read from that original.
        Hashtable<String, String> toDraw = (Hashtable<String, String>) userInfo.getHashtable().clone();

        // Predefined keys are drawn first, in array order, each with its array index as id offset.
        for (int i = 0, k = predefinedParameters.length; i < k; i++) {
            String param = predefinedParameters[i];
            if (toDraw.containsKey(param)) {
                drawAdditionalField(param, userInfo.getHashtable().get(param), i);
                toDraw.remove(param);
            }
        }

        // Leftover keys follow in the hashtable's iteration order, with offsets counting up from
        // 0.
        if (!toDraw.isEmpty()) {
            int fieldNumber = 0;
            for (Map.Entry<String, String> entry : toDraw.entrySet()) {
                drawAdditionalField(entry.getKey(), entry.getValue(), fieldNumber);
                fieldNumber++;
            }
        }
    }

    /**
     * Draw single info field.
     *
     * @param parameter Parameter name.
     * @param value     Parameter value.
     * @param k         Offset added to the item layout id for the field's views.
     */
    private void drawAdditionalField(String parameter, String value, final int k) {
        final Resources r = IMplusApp.getInstance().getResources();
        boolean multiline = false;
        // Known keys are replaced by localized labels, and unknown keys are shown as they come.
        // Only description switches the row to the multiline layout.
        if ("fullname".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_fullname);
        else if ("firstname".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_firstname);
        else if ("middlename".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_middlename);
        else if ("lastname".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_lastname);
        else if ("nick".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_nick);
        else if ("gender".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_gender);
        else if ("age".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_age);
        else if ("phone".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_phone);
        else if ("mobile-phone".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_mobile_phone);
        else if ("home-phone".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_home_phone);
        else if ("work-phone".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_work_phone);
        else if ("primary-email".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_primary_email);
        else if ("email".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_email);
        else if ("birthday".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_birthday);
        else if ("description".equals(parameter)) {
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_description);
            multiline = true;
        } else if ("interests".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_interests);
        else if ("interests-popular".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_interests_popular);
        else if ("url".equals(parameter))
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_url);
        else if ("lastSeen".equals(parameter)) {
            // Last seen is drawn only once per activity. The flag is set only after a successful
            // parse, so an unparsable value is shown raw and a later one can still be drawn.
            if (lastSeenReceived)
                return;
            
            parameter = r.getString(de.evrizo.R.string.additional_contact_info_last_seen);
            try {
                // The value is parsed as epoch milliseconds and corrected by Utils.getGateDiff
                // before formatting. For example, value "5000" with a diff of 1000 formats instant
                // 4000 as long date, then ", ", then time.
                long timestamp = Long.parseLong(value);
                long gateDiff = Utils.getGateDiff();
                timestamp -= gateDiff;
                DateFormat date = android.text.format.DateFormat.getLongDateFormat(IMplusApp.getInstance().getApplicationContext());
                DateFormat time = android.text.format.DateFormat.getTimeFormat(IMplusApp.getInstance().getApplicationContext());
                value = date.format(timestamp) + ", " + time.format(timestamp);
                lastSeenReceived = true;
            } catch (NumberFormatException e) {
                Logger.d("lastSeen parse error", e);
            }
        }

        LayoutInflater inflater = ThemeUtils.getInflater(this);
        // Each row comes from a fresh inflation with no parent, and the root's id serves as the
        // base for the row's ids.
        final LinearLayout additionalInfoLayout = (LinearLayout) inflater.inflate(R.layout.ver4_contactinfo_additional_item, null);
        LinearLayout contactinfo_additional_linear_layout = ((LinearLayout) additionalInfoLayout.findViewById(R.id.additionalContactInfoLayout));
        // Each row's container takes the id "row layout id + k", so predefined fields are offset
        // by their index in predefinedParameters, extra fields by 0, 1, 2…, and profile URLs by
        // 100. The Copy item of a row's value is not keyed by these ids (see contextValueView).
        contactinfo_additional_linear_layout.setId(additionalInfoLayout.getId() + k);

        registerForContextMenu(contactinfo_additional_linear_layout);

        TextView additionalInfoParameter = ((TextView) additionalInfoLayout.findViewById(R.id.additionalContactInfoParameter));

        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) additionalInfoLayout.findViewById(R.id.additionalContactInfoHScroll);
        // The horizontal scroll view, and for multiline rows the vertical one too, take the same
        // base-plus-k id as the row container.
        horizontalScrollView.setId(additionalInfoLayout.getId() + k);
        TextView additionalInfoValue;
        ScrollView additionalInfoVScroll = null;
        if (multiline) {
            additionalInfoVScroll = (ScrollView) additionalInfoLayout.findViewById(R.id.additionalContactInfoVScroll);
            additionalInfoVScroll.setId(additionalInfoLayout.getId() + k);
            additionalInfoVScroll.setVisibility(View.VISIBLE);
            horizontalScrollView.setVisibility(View.GONE);
            additionalInfoValue = (TextView) additionalInfoLayout.findViewById(R.id.additionalContactInfoValueMultiline);
        } else {
            additionalInfoValue = (TextView) additionalInfoLayout.findViewById(R.id.additionalContactInfoValue);
        }

        // Every value TextView gets the same fixed id. Copy therefore takes the pressed row's value
        // view recorded in onCreateContextMenu rather than looking the id up in the activity.
        additionalInfoValue.setId(MULTILINE_FIELD_ID);
        registerForContextMenu(additionalInfoValue);
        // On phones the label column is fixed at 70 density-scaled pixels and both texts use
        // smaller sizes.
        if (!IMplusApp.isTabletUI()) {
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) additionalInfoParameter.getLayoutParams();
            parameters.width = (int) (70 * IMplusApp.RESDENSITY);
            additionalInfoParameter.setTextSize(12);
            additionalInfoValue.setTextSize(14);
        }
        additionalInfoParameter.setText(parameter);
        additionalInfoValue.setText(value == null ? "" : value);
        additionalInfoParameter.invalidate();
        additionalInfoValue.invalidate();

        final TextView infoValue = additionalInfoValue;
        final ScrollView finalScrollView = additionalInfoVScroll;
        // For multiline rows, once the text spans at least 3 line heights, the vertical scroll
        // view is capped at 58 density-scaled pixels. For example, height 80 with line height 20
        // gives 4, so the cap applies. The listener stays attached and runs on every layout pass.
        final ViewTreeObserver.OnGlobalLayoutListener scrollListener = multiline ? new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (infoValue != null && additionalInfoLayout != null) {
                    if (infoValue.getHeight() / infoValue.getLineHeight() >= 3) {
                        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) finalScrollView.getLayoutParams();
                        parameters.height = (int) (58 * IMplusApp.RESDENSITY);
                        if (finalScrollView != null) {
                            finalScrollView.invalidate();
                        }
                    }
                }
            }
        } : null;

        if (scrollListener != null)
            additionalInfoValue.getViewTreeObserver().addOnGlobalLayoutListener(scrollListener);

        // Adding through the handler queues each row after the current message, so rows appear in
        // the order they were drawn.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                parentLayout.addView(additionalInfoLayout);
            }
        });
    }

    /**
     * Reads the contact-info avatar from AvatarManager. Used at creation and again whenever
     * netListener reports a new avatar for this entry.
     */
    private void updateAvatar(final ContactListElement cle) {
        BitmapDrawable avatarBitmap = AvatarManager.getAvatarForContactInfo(cle);

        avatar.setImageDrawable(avatarBitmap);
    }

    /**
     * Set by drawAdditionalField after the first parsed last-seen value; later last-seen fields
     * are then skipped.
     */
    private boolean lastSeenReceived = false;

    /**
     * Registered in onCreate before the user-info request and again in each onResume; removed in
     * onPause. Both callbacks move their work onto the main handler before touching views.
     */
    private final NetListener netListener = new NetListener() {

        @Override
        public void userInfoReceived(final UserInfo userInfo) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    drawAdditionalInfo(userInfo);
                }
            });
        }

        @Override
        public void avatarUpdated(ContactListElement cle, String avatarId) {
            // Avatar events are ignored unless they carry an entry whose key equals the shown
            // entry's key.
            if (ContactInfoActivity.this.cle == null || cle == null)
                return;

            if (ContactInfoActivity.this.cle.getKey().equals(cle.getKey())) {
                IMplusApp.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAvatar(ContactInfoActivity.this.cle);
                    }
                });
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + getClass().getSimpleName());

        // Id 45 returns the alert built by UIUtils.createOTROfferAlert; any other id gives null.
        switch (id) {
            case 45: {
                return UIUtils.createOTROfferAlert(ContactInfoActivity.this);
            }
            default: {
                break;
            }
        }

        return null;
    }

}
