/*
 * Lists the user's saved custom statuses and lets them apply, add, edit, delete or clear them. On
 * phones the list lives in CustomStatusesFragment inside this activity; on tablets show() displays
 * the same fragment as a dialog over the calling activity. The fragment reloads the list from
 * StatusManager on each resume and applies a tapped status through processingChangeStatus. It
 * hands adds and edits to EditGlobalStatusActivity with a bundle keyed globalstatusid,
 * globalstatus and globalstatuspsm. onActivityResult reads the same keys back, stores the result,
 * then either applies it or refreshes the fragment.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

public class CustomStatusesActivity extends BaseFragmentActivity {

    /**
     * Activity last created or found hosting the fragment. It is assigned in onCreate and in the
     * fragment's onActivityCreated, and this class never resets it.
     */
    private static CustomStatusesActivity instance;

    /**
     * Fragment placed in onCreate. The options menu, clickHandler and onActivityResult all call
     * into it, so those paths rely on onCreate having run.
     */
    private CustomStatusesFragment fragment;

    public static CustomStatusesActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.onActivityCreateSetTheme(this);

        instance = this;

        setContentView(R.layout.custom_statuses_activity);

        fragment = new CustomStatusesFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out whatever the container holds, including a fragment the framework
        // restored from savedInstanceState, so the fragment shown is the one kept in the field.
        fragmentTransaction.replace(R.id.statusesFragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Works both embedded in CustomStatusesActivity and as a dialog. Its handlers check
     * getShowsDialog() and dismiss the fragment when it is a dialog before moving on.
     */
    public static class CustomStatusesFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        private ItemsAdapter tAdapter;
        private AlertDialog alertDialog;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver4_statuses_activity, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Also set here when the host is a CustomStatusesActivity; on tablets the fragment
            // can attach to another activity as a dialog.
            if (getActivity() instanceof CustomStatusesActivity) {
                instance = (CustomStatusesActivity) getActivity();
            }

            // Wires the add button only when the inflated layout contains one.
            Button addButton = (Button) BaseFragmentActivity.findViewById(this, R.id.addStatusButton);
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        addNewStatus();
                    }
                });
            }
        }

        /**
         * Applies the tapped status and its text, then closes. As a dialog the fragment dismisses
         * itself; embedded, it finishes the host activity.
         */
        public void onItemClick(AdapterView<?> view, View row, final int position, long id) {
            processingChangeStatus(tAdapter.getItem(position).getStatus(), tAdapter.getItem(position).getText());

            if (getShowsDialog()) {
                dismiss();
            } else {
                getActivity().finish();
            }
        }

        /**
         * Cancels the long-click popup through UIUtils and clears the reference.
         */
        private void closeDialog() {
            UIUtils.safeDialogCancel(alertDialog);
            alertDialog = null;
        }

        /**
         * Used on tablets, where updateStatusList registers it. It builds a popup with an Edit and
         * a Delete button for the pressed row. Edit dismisses this fragment if it is a dialog,
         * closes the popup and opens the editor with the row's id, status byte and text. Delete
         * removes the status from the database and then from the adapter. The popup is shown only
         * while the host activity is not finishing. Returning true consumes the long press, so no
         * item click follows.
         */
        public boolean onItemLongClick(AdapterView<?> view, View row, final int position, long id) {
            SafeAlertDialog.Builder builder;

            builder = new SafeAlertDialog.Builder(getActivity(), "Test");

            builder.setOnCancelListener(this);

            LinearLayout menuContent = (LinearLayout) ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ver5_context_menu_dialog, null);

            Button childButton = ((Button) menuContent.findViewById(R.id.button1));
            childButton.setText(de.evrizo.R.string.edit_status);

            childButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (getShowsDialog()) {
                        dismiss();
                    }
                    closeDialog();

                    Bundle bundle = new Bundle();
                    bundle.putLong("globalstatusid", tAdapter.getItem(position).getId());
                    bundle.putByte("globalstatus", tAdapter.getItem(position).getStatus());
                    bundle.putString("globalstatuspsm", tAdapter.getItem(position).getText());

                    EditGlobalStatusActivity.show(getActivity(), bundle);
                }
            });
            childButton = ((Button) menuContent.findViewById(R.id.button2));
            childButton.setText(de.evrizo.R.string.delete);
            childButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StatusManager.getInstance().removeStatus(tAdapter.getItem(position).getId());
                    tAdapter.remove(tAdapter.getItem(position));
                    closeDialog();
                }
            });

            builder.setView(menuContent);
            alertDialog = builder.create();
            // check if activity isn't finishing
            if (!getActivity().isFinishing()) {
                alertDialog.show();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reloading on every resume picks up changes made to StatusManager's stored statuses
            // while the screen was in the background.
            updateStatusList();
        }


        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            getActivity().getMenuInflater().inflate(R.menu.statuses_context_menu, menu);
        }

        /**
         * Phone path for the context menu items; info.position indexes the adapter. Delete updates
         * the database and the adapter together. Edit opens the editor with the same bundle keys
         * as the long-click popup. A missing menu info returns false, so the item is not handled
         * here.
         */
        public boolean onContextItemSelected(MenuItem item) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info == null) {
                return false;
            }

            switch (item.getItemId()) {
                case R.id.menuDeleteStatus:
                    StatusManager.getInstance().removeStatus(tAdapter.getItem(info.position).getId());
                    tAdapter.remove(tAdapter.getItem(info.position));
                    return true;
                case R.id.menuEdiStatus:

                    if (getShowsDialog()) {
                        dismiss();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putLong("globalstatusid", tAdapter.getItem(info.position).getId());
                    bundle.putByte("globalstatus", tAdapter.getItem(info.position).getStatus());
                    bundle.putString("globalstatuspsm", tAdapter.getItem(info.position).getText());

                    EditGlobalStatusActivity.show(getActivity(), bundle);
                    return true;
            }

            return super.onContextItemSelected(item);
        }

        /**
         * Starts the editor for a new entry: status byte 1, empty text and no globalstatusid key.
         */
        private void addNewStatus() {

            if (getShowsDialog()) {
                dismiss();
            }

            Bundle bundle = new Bundle();
            bundle.putByte("globalstatus", (byte) 1);
            bundle.putString("globalstatuspsm", "");

            EditGlobalStatusActivity.show(getActivity(), bundle);
        }

        /**
         * Builds a new adapter from a fresh copy of the database rows each time, replacing the old
         * one. Phones get a context menu on long press and tablets the popup from onItemLongClick.
         * Both paths read rows from tAdapter, so they see the list as last loaded here.
         */
        public void updateStatusList() {
            ArrayList<StoredStatus> lstStatuses = new ArrayList<>();
            lstStatuses.addAll(StatusManager.getInstance().getStatusesFromDB());
            tAdapter = new ItemsAdapter(getActivity(), lstStatuses);

            ListView statusesList = (ListView) BaseFragmentActivity.findViewById(this, R.id.statusesList);
            statusesList.setAdapter(tAdapter);
            statusesList.setOnItemClickListener(this);

            if (!IMplusApp.isTabletUI()) {
                statusesList.setOnCreateContextMenuListener(this);
            } else {
                statusesList.setOnItemLongClickListener(this);
            }
        }
    }

    /**
     * Click handler for views that send their clicks to the activity. Only statuses_own_wrapper
     * acts, starting the add flow in the fragment.
     */
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.statuses_own_wrapper:
                fragment.addNewStatus();
                break;
            default:
                break;

        }
    }

    /**
     * Caches a row's image and title views in the row's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
    }

    static class ItemsAdapter extends ArrayAdapter<StoredStatus> {

        private ArrayList<StoredStatus> items;
        private LayoutInflater mInflater;

        public ItemsAdapter(Context context, ArrayList<StoredStatus> items) {
            // The same layout from getViewForElement is passed to ArrayAdapter and inflated in
            // getView.
            super(context, getViewForElement(), items);
            this.items = items;
            this.mInflater = ThemeUtils.getInflater(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // convertView is reused when offered; only a new row is inflated and given a holder.
            if (v == null) {
                v = mInflater.inflate(getViewForElement(), null);

                holder = new ViewHolder();
                holder.mTitle = (TextView) v.findViewById(R.id.custom_status_item_title);
                holder.mImage = (ImageView) v.findViewById(R.id.custom_status_item_image);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            StoredStatus status = items.get(position);
            holder.mTitle.setText(status.getText());
            holder.mImage.setImageDrawable(ResourceManager.getImageByGlobalStatus(status.getStatus()));

            return v;
        }
    }

    /**
     * Picks the full row layout when compact mode is disabled and the compact one otherwise. The
     * setting is read again each time a row layout is needed.
     */
    private static int getViewForElement() {
        if (SettingsManager.isCompactModeDisabled()) {
            return R.layout.ver4_custom_status_item;
        }
        return R.layout.ver4_custom_status_item_cm;
    }

    /**
     * A null activity does nothing. On tablets the fragment is shown as an untitled dialog tagged
     * statuses_dialog in the caller's fragment manager, so this activity is not started. On phones
     * the activity is launched instead.
     */
    public static void show(FragmentActivity activity) {

        if (activity == null) {
            return;
        }

        if (IMplusApp.isTabletUI()) {
            CustomStatusesFragment customStatusesFragment = new CustomStatusesFragment();
            customStatusesFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            customStatusesFragment.show(activity.getSupportFragmentManager(), "statuses_dialog");
            return;
        }

        Intent ii = new Intent(activity.getApplicationContext(), CustomStatusesActivity.class);
        activity.startActivity(ii);
    }

    /**
     * Applies a status to the accounts. With at least one connected descriptor it just sets the
     * global status. With none connected and exactly one enabled account, it raises
     * isKeepSelectedStatus, sets the status and connects all accounts. With, say, two enabled
     * accounts it asks MainActivity to show its connect-all dialog, if an instance exists. With no
     * transport manager, or no MainActivity in that case, nothing happens.
     */
    private static void processingChangeStatus(byte status, String statusText) {
        TransportManager transportManager = IMplusApp.getTransport();
        if (transportManager != null) {
            if (transportManager.getConnectedDescriptors().isEmpty()) {

                int enabledAccounts = transportManager.enabledAccounts(false);
                if (enabledAccounts == 1) {
                    IMplusApp.isKeepSelectedStatus = true;
                    transportManager.setGlobalStatus(status, statusText, true);
                    transportManager.connectAll();
                } else if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().showConnectAllDialog(status, statusText);
                }

            } else {
                transportManager.setGlobalStatus(status, statusText, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Create new status option
        menu.add(0, 0, 0, de.evrizo.R.string.create_new_status).setIcon(R.drawable.new_status_btn);
        // Clear status option
        menu.add(0, 1, 0, de.evrizo.R.string.clear_statuses).setIcon(R.drawable.close_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 0:
                // Create new custom status
                Bundle bundle = new Bundle();
                bundle.putByte("globalstatus", (byte) 1);
                bundle.putString("globalstatuspsm", "");

                Intent ii = new Intent(this.getApplicationContext(), EditGlobalStatusActivity.class);
                ii.putExtras(bundle);

                // onActivityResult does not check request code 8; it treats any result that
                // carries extras the same way.
                startActivityForResult(ii, 8);
                return true;
            case 1:
                // Confirms before clearing: Yes removes every stored status and reloads the
                // fragment's list, No just cancels the dialog.
                SafeAlertDialog.Builder adb = new SafeAlertDialog.Builder(this, "Clear notifications");
                adb.setMessage(de.evrizo.R.string.clear_status_notif);

                adb.setPositiveButton(de.evrizo.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichYes) {
                        StatusManager.getInstance().removeAllStatuses();
                        fragment.updateStatusList();
                    }
                });

                adb.setNegativeButton(de.evrizo.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UIUtils.safeDialogCancel(dialog);
                    }
                });
                adb.show();
                return true;
            default:
                // Unknown items are reported as not handled instead of being passed to the
                // superclass.
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data == null) {
            return;
        }
        final Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        // getLong returns 0 when the key is missing, so only an explicit -1 skips removing the old
        // entry.
        long stGlobalStatusID = extras.getLong("globalstatusid");
        byte globalStatus = extras.getByte("globalstatus");
        String globalStatustPsm = extras.getString("globalstatuspsm");

        if (stGlobalStatusID != -1) { // editing
            StatusManager.getInstance().removeStatus(stGlobalStatusID);
        }
        // The result is stored as a new StoredStatus; an edit is therefore a removal followed by
        // this insert.
        StatusManager.getInstance().storeStatus(new StoredStatus(globalStatus, globalStatustPsm));
        // Result code 10 also applies the status and closes the screen; any other code only
        // reloads the list.
        if (resultCode == 10) {
            //set status
            processingChangeStatus(globalStatus, globalStatustPsm);
            finish();
        } else {
            fragment.updateStatusList();
        }
    }
}
