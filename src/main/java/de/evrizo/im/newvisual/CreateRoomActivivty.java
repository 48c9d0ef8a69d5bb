/*
 * Screen for creating a group chat room on one of the user's connected accounts. onCreate fills a
 * spinner with each connected transport descriptor that supports XMPP conferences. The spinner's
 * selection listener shows or hides the room name, persistent and private options according to the
 * selected transport ID. The create button and the menu item with id 0 both call createRoom, which
 * looks up the descriptor for the selected ID and login, asks the transport manager to create the
 * room with the current field values, then closes the screen. selectedPosition is shared by the
 * selection listener and the adapter's drop-down rows.
 */
package de.evrizo.im.newvisual;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.impluslite.R;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class CreateRoomActivivty extends IMplusActivity {

    private CheckBox persistentBox;
    private CheckBox privateBox;

    private Spinner transports;
    private EditText name;
    /**
     * Index of the spinner entry last reported as selected. It starts at 0, so onCreate selects
     * the first entry, and getDropDownView compares against it to tick the matching row.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // theme setup
        ThemeUtils.onActivityCreateSetTheme(this);

        if (IMplusApp.isTabletUI()) {
            this.setContentView(R.layout.ver6_xmpp_room_wizard);

        } else {
            this.setContentView(R.layout.ver6_xmpp_room_wizard);

        }

        // The toolbar from the layout becomes the action bar, so the options menu built in
        // onCreateOptionsMenu appears in it.
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(de.evrizo.R.string.xmpp_room_title));
        setSupportActionBar(toolbar);


        privateBox = (CheckBox) this.findViewById(R.id.xmpp_private);
        persistentBox = (CheckBox) this.findViewById(R.id.xmpp_persistent);

        persistentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        transports = (Spinner) this.findViewById(R.id.transports);
        name = (EditText) this.findViewById(R.id.xmpp_name);

        // collect connected accounts that support XMPP conferences
        List<TransportDescriptor> aList = new LinkedList<TransportDescriptor>();
        // Only descriptors that are connected when the screen is created are listed. Nothing here
        // rebuilds the list later, so an account that connects afterwards is not offered on this
        // screen.
        Enumeration<TransportDescriptor> elem = IMplusApp.getTransport().getDescriptors().elements();
        TransportDescriptor descr = null;
        while (elem.hasMoreElements()) {
            descr = elem.nextElement();
            if (descr.isConnected() && TransportDescriptor.isServiceSupportXMPPConference(descr.getTrID())) {
                aList.add(descr);
            }
        }
        TransportSpinnerAdapater adapater = new TransportSpinnerAdapater(aList, this);
        transports.setAdapter(adapater);
        // Applies the stored index before the listener is attached; on a fresh screen this is 0,
        // the first connected account.
        transports.setSelection(selectedPosition);
        transports.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            // Sets which options apply to the newly selected account. For transport ID 'G' the
            // persistent and private boxes are unchecked and hidden, along with the room label and
            // the name field. For 'X' only the persistent box is unchecked and hidden, while the
            // private box and the name stay visible. Any other ID shows every option and leaves
            // the check states as they are.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                TransportDescriptor td = (TransportDescriptor) transports.getAdapter().getItem(selectedPosition);
                if (td.getTrID() == 'G') {
                    persistentBox.setChecked(false);
                    persistentBox.setVisibility(View.GONE);

                    privateBox.setChecked(false);
                    privateBox.setVisibility(View.GONE);

                    findViewById(R.id.xmpp_room_label).setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                } else if (td.getTrID() == 'X') {
                    persistentBox.setChecked(false);
                    persistentBox.setVisibility(View.GONE);

                    privateBox.setVisibility(View.VISIBLE);

                    findViewById(R.id.xmpp_room_label).setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                } else {
                    persistentBox.setVisibility(View.VISIBLE);

                    privateBox.setVisibility(View.VISIBLE);

                    findViewById(R.id.xmpp_room_label).setVisibility(View.VISIBLE);
                    name.setVisibility(View.VISIBLE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.create_room_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                createRoom();
            }
        });
    }

    /**
     * Reads the selected descriptor's transport ID and login, then fetches the matching descriptor
     * from the transport manager. It passes that descriptor's ID, login and name, together with
     * the typed room name and the two box states. The last argument is the inverse of the private
     * box, so an unchecked box sends true. Options hidden for 'G' were unchecked on selection, so
     * they arrive as false. The activity finishes right after the request is handed over.
     */
    public void createRoom() {
        Logger.d("Create room");
        final char trID = getSelectedTransportID();
        final String login = getSelectedAccount();
        TransportDescriptor td = IMplusApp.getTransport().getDescriptor(trID, login);

        IMplusApp.getTransport().createXMPPConferenceRoom(td.getTrID(), td.getLogin(), td.getTransportDescriptorName(),
                name.getText().toString(), persistentBox.isChecked(), !privateBox.isChecked());

        finish();
    }

    /**
     * Hides the soft keyboard each time the screen is paused, including after createRoom calls
     * finish().
     */
    public void onPause() {
        super.onPause();
        KeyboardManager.hideKeyboardForActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Create room option
        menu.add(0, 0, 0, de.evrizo.R.string.xmpp_create_room).setIcon(R.drawable.invite_to_group_chat_btn);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Item id 0, the one added in onCreateOptionsMenu, creates the
        // room just like the button. Any other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 0:
                createRoom();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the transport ID of the spinner's current item, or '?' when nothing is selected, for
     * example when the filtered list in onCreate came out empty.
     */
    private char getSelectedTransportID() {
        Object o = transports.getSelectedItem();
        if (o != null) {
            return ((TransportDescriptor) o).getTrID();
        }

        return '?';
    }

    /**
     * Returns the login of the selected descriptor, or null when nothing is selected. Together
     * with getSelectedTransportID it identifies the account for createRoom.
     */
    private String getSelectedAccount() {
        Object o = transports.getSelectedItem();
        if (o != null) {
            return ((TransportDescriptor) o).getLogin();
        }

        return null;
    }

    /**
     * Spinner adapter over the filtered descriptor list; item ids are the positions. Both the
     * closed view and the drop-down rows show the descriptor name and the transport icon from
     * ResourceManager, requested with status value 1.
     */
    public class TransportSpinnerAdapater extends BaseAdapter implements SpinnerAdapter {
        private final List<TransportDescriptor> content;
        private final Activity activity;

        public TransportSpinnerAdapater(List<TransportDescriptor> content, Activity activity) {
            this.content = content;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return content.size();
        }

        @Override
        public TransportDescriptor getItem(int position) {
            return content.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            // A new row is inflated on each call; convertView is not used.
            final View spinView = inflater.inflate(R.layout.ver4_spinner_item_witn_icon, null);
            final TextView textView = (TextView) spinView.findViewById(R.id.spinnerEntryItemText);
            final TransportDescriptor attrElementDescriptor;
            final ImageView transIcon = (ImageView) spinView.findViewById(R.id.spinnerEntryItemIcon);
            // The range check leaves the row without text or icon when the position lies outside
            // the list.
            if (position >= 0 && position < content.size()) {
                attrElementDescriptor = content.get(position);
                textView.setText(attrElementDescriptor.getTransportDescriptorName());
                transIcon.setImageResource(ResourceManager.getTransportIconByStatus(
                        attrElementDescriptor.getTrID(), 1));
            }
            return spinView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            final View spinView = inflater.inflate(R.layout.ver4_spinner_dropdown_item_witn_icon, null);
            final CheckedTextView textView = (CheckedTextView) spinView.findViewById(R.id.spinnerEntryItemText);
            final TransportDescriptor attrElementDescriptor;
            // Ticks the row whose position equals the activity's selectedPosition, so the open
            // list marks the current choice. The selection listener updates that field before the
            // next drop-down is built.
            if (position == selectedPosition) {
                textView.setChecked(true);
            }

            final ImageView transIcon = (ImageView) spinView.findViewById(R.id.spinnerEntryItemIcon);
            if (position >= 0 && position < content.size()) {
                attrElementDescriptor = content.get(position);
                textView.setText(attrElementDescriptor.getTransportDescriptorName());
                transIcon.setImageResource(ResourceManager.getTransportIconByStatus(
                        attrElementDescriptor.getTrID(), 1));
            }
            return spinView;
        }
    }

}
