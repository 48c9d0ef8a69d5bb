/*
 * Lets the user create or edit a stored global status, which pairs a status level with a personal
 * message, and optionally apply it right away. show() picks how to present the editor: on tablet
 * UI as a dialog fragment, otherwise by starting this activity, which hosts the same fragment in
 * its own layout. Either way the request bundle reaches the fragment as its arguments. The
 * fragment fills a message box and a three-item spinner from the keys "globalstatusid",
 * "globalstatus" and "globalstatuspsm". On save it validates the message, hands a new bundle with
 * the same keys to MainActivity.saveGlobalStatus, and closes itself.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.KeyboardManager;
import de.evrizo.im.util.managers.StatusManager;
import de.evrizo.im.util.managers.StoredStatus;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class EditGlobalStatusActivity extends BaseFragmentActivity {
   
    public static void show(FragmentActivity activity, Bundle extras) {
        // A null activity returns silently. On tablets, any Throwable from showing the dialog is
        // logged and swallowed, so the caller never sees the failure.
        if (activity == null) {
            return;
        }
        if (IMplusApp.isTabletUI()) {
            final EditGlobalStatusFragment frag = new EditGlobalStatusFragment(extras);
            frag.setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
            try {
            	frag.show(activity.getSupportFragmentManager(), "change_status_dialog");
            } catch (Throwable t) {
            	Logger.d("EditGlobalStatusActivity->show() activity: " + activity);
                Logger.e("EditGlobalStatusActivity->show() error", t);
            }
        } else {
            final Intent intent = new Intent(activity.getApplicationContext(), 
                    EditGlobalStatusActivity.class);
            // On phones the extras travel on the intent, and onCreate rebuilds the fragment from
            // them.
            intent.putExtras(extras);
            activity.startActivity(intent);
        }
    }
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        ThemeUtils.onActivityCreateSetTheme(this);
        
        setContentView(R.layout.change_status_activity);
        
        // Without extras there is nothing to edit, so the activity closes at once instead of
        // showing an empty form.
        if (getIntent() != null && getIntent().getExtras() != null) {
            
            final Bundle extras = getIntent().getExtras();
            final EditGlobalStatusFragment frag = new EditGlobalStatusFragment(extras);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace puts the fragment into the layout's changeStatusFragment container, so the
            // phone screen shows the same UI as the tablet dialog.
            transaction.replace(R.id.changeStatusFragment, frag);
            transaction.commit();
        } else {
            finish();
        }
    }
    
    public static class EditGlobalStatusFragment extends BaseDialogFragment {

        private Bundle extras;
        
        /**
         * Used when the framework recreates the fragment. onActivityCreated then reads the extras
         * back from the fragment's arguments.
         */
        public EditGlobalStatusFragment() {
            
        }
        
        public EditGlobalStatusFragment(Bundle extras) {
            this.extras = extras;
            // Storing the extras as arguments lets a fragment rebuilt through the no-argument
            // constructor find them again in onActivityCreated.
            setArguments(extras);
        }
        
        private EditText psmBox = null;
        private Spinner statuses;
        private ArrayAdapter<String> adapter;
        /**
         * Holds the id of the stored status being edited, or -1 for a new entry. checkTitle uses
         * it to skip the entry itself, and confirmSaveStatus sends it back.
         */
        private long id = 0;
        
        /**
         * Index order must match the codes used below: 0 is code 1, 1 is 2 and 2 is 3. The labels
         * are read once, from application resources, when the class loads.
         */
        private static final String[] stdStatuses = new String[] { 
            IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_online),
            IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_away),
            IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.st_dnd) };
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.changestatus, container, false);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // -1 means no status was supplied. If extras exist without a "globalstatus" key,
            // getByte yields 0 instead, so the save button is shown and getIndexByStatus(0)
            // selects index 0.
            byte status = -1;
            String psm = "";
            extras = getArguments();
            if (extras != null) {
               
                // The presence of an id key marks an edit of an existing entry, and the panel
                // label switches to the "edit" text.
                if (extras.containsKey("globalstatusid")){
                   
                    id = extras.getLong("globalstatusid");
                    final TextView editLabel = (TextView) findViewById(this, R.id.modify_psm_panel_label);
                    if (editLabel != null) {
                        editLabel.setText(getResources().getString(de.evrizo.R.string.edit));
                    }
                } else {
                    id = -1;
                }
               
                status = extras.getByte("globalstatus");
                psm = extras.getString("globalstatuspsm");
            }
           
            // With a status supplied, both buttons are wired: save stores only (set=false), and
            // save-and-use also applies it (set=true). Otherwise only save-and-use gets a
            // listener, and the save button keeps its layout visibility.
            if (status != -1) {
                Button b = (Button) findViewById(this, R.id.save_status_btn);
                b.setVisibility(View.VISIBLE);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmSaveStatus(false);
                    }
                });
               
                Button bb = (Button) BaseFragmentActivity.findViewById(
                		EditGlobalStatusFragment.this, 
                		R.id.saveanduse_status_btn);
                bb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmSaveStatus(true);
                    }
                });
            } else {
               
            	Button bbb = (Button) BaseFragmentActivity.findViewById(
            			EditGlobalStatusFragment.this, 
            			R.id.saveanduse_status_btn);
                bbb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmSaveStatus(true);
                    }
                });
            }
            
            psmBox = (EditText) findViewById(this, R.id.psm);
            psmBox.setMaxLines(3);
            // A null or empty message is replaced by a default text formatted with the platform
            // name.
            if (StringUtils.isEmpty(psm))
                psm = getString(de.evrizo.R.string._default_psm, 
                		IMplusApp.isPlaybookBuild ? "PlayBook" : "Android");
            psmBox.setText(psm);
           
            statuses = (Spinner) findViewById(this, R.id.statuses);
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stdStatuses);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            statuses.setAdapter(adapter);
           
            // The spinner starts on the supplied status, or else on the transport's current global
            // status.
            if (status != -1)
                statuses.setSelection(getIndexByStatus(status));
            else
                statuses.setSelection(getIndexByStatus(IMplusApp.getTransport().getGlobalStatus()));
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // The keyboard is shown for the message box on each resume and hidden again on pause.
            KeyboardManager.showKeyboardForView(getActivity(), psmBox);
        }
       
        @Override
        public void onPause() {
            super.onPause();
            KeyboardManager.hideKeyboardForView(getActivity(), psmBox);
        }
       
        /**
         * Exact, case-sensitive match against every stored status but the one being edited, so an
         * edit may keep its text.
         */
        private boolean checkTitle(String newTitle){
            // The database is queried on every save attempt, and the loop returns on the first
            // duplicate it finds.
            final ArrayList<StoredStatus> statuses = StatusManager.getInstance().getStatusesFromDB();
            for(int i = 0; i < statuses.size(); i++){
                if (statuses.get(i).getId() != id && StringUtils.equals(statuses.get(i).getText(), newTitle)){
                    return true;
                }
            }
            return false;
        }
       
        private void confirmSaveStatus(boolean set){
            final int pos = statuses.getSelectedItemPosition(); 
            final byte status = getStatusFromString(adapter.getItem(pos));
            // The checks run in a fixed order: duplicate, then empty, then length. An empty
            // message therefore draws the duplicate toast if some other stored status also has
            // empty text.
            final String newPSM = psmBox.getText().toString();
           
            if (checkTitle(newPSM)){
                Informer.showNormalToast(getActivity(), null, 
                		getString(de.evrizo.R.string._no_status_repeat), 
                		Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 40);
                return;
            } else if(newPSM.length() <= 0){
                Informer.showNormalToast(getActivity(), null, 
                		getString(de.evrizo.R.string._status_msg_cantbe_empty), 
                		Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 40);
                return;
            } else if (newPSM.length() > 130) {
                Informer.showNormalToast(getActivity(), null, 
                		getString(de.evrizo.R.string._no_longer_130), 
                		Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 40);
                return;
            } else { 
                final Bundle extras = new Bundle();
                extras.putLong("globalstatusid", id);
                extras.putByte("globalstatus", status);
                extras.putString("globalstatuspsm", newPSM);
                // The "globalstatus.set" key is added only when applying, so a plain save bundle
                // lacks it.
                if (set) {
                    extras.putBoolean("globalstatus.set", set);
                }
               
                final MainActivity activity = MainActivity.getInstance();
                // If no MainActivity instance exists, nothing is saved, but the editor still
                // closes below.
                if (activity != null) {
                    activity.saveGlobalStatus(extras);
                }
               
                if (IMplusApp.isTabletUI()) {
                    // On tablets the fragment is dismissed only when it is shown as a dialog. On
                    // phones the hosting activity is finished instead.
                    if (getShowsDialog()) {
                        dismiss();
                    }
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
               
                final CustomStatusesActivity csa = CustomStatusesActivity.getInstance();
                // When applying, the custom statuses screen is closed too, after the keyboard is
                // hidden.
                if (set && csa != null) {
                    KeyboardManager.hideKeyboardForActivity(getActivity());
                    csa.finish();
                }
            }
        }
       
        // 1 = online, 2 = away, 3 = do not disturb
        private byte getStatusFromString(String st){
            // The selected label is matched against stdStatuses by exact string. Any other label
            // returns -1.
            if (st.equals(stdStatuses[0]))
                return 1;
            if (st.equals(stdStatuses[1]))
                return 2;
            if (st.equals(stdStatuses[2]))
                return 3;
           
            return -1;
        } 
       
        private int getIndexByStatus(byte status){
            // This is the inverse of getStatusFromString. Any other code, for example 0 or -1,
            // falls through to index 0, the first label.
            switch (status) {
                case 1:
                    return 0;
                case 2:
                    return 1;
                case 3:
                    return 2;
            }
           
            return 0;
        }
    }

}
