/*
 * Offers ways to invite friends to install the app. show opens a dialog fragment on tablets or
 * starts this activity on phones, and the activity hosts the same fragment in its own layout. The
 * fragment builds its option list from SMS (only when the device has telephony), email and share
 * entries. It maps a tapped row position back to its action, and positions shift by one when SMS
 * is absent.
 */
package de.evrizo.im.newvisual;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.InvitationManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invite friend to install iM+ app activity
 */
public class BeepInvitationActivity extends BaseFragmentActivity {
    private BeepInvitationFragment fragment;

    /**
     * On tablets the fragment is shown as an untitled dialog under the tag
     * "beep_invitation_fragment"; otherwise a new activity instance is started.
     */
    public static void show(FragmentActivity activity) {
        if (IMplusApp.isTabletUI()) {
            BeepInvitationFragment fragment = new BeepInvitationFragment();
            fragment.setStyle(BaseInviteDialogFragment.STYLE_NO_TITLE, 0);
            fragment.show(activity.getSupportFragmentManager(), "beep_invitation_fragment");
        } else {
            Intent intent = new Intent(activity, BeepInvitationActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);
        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver6_beep_invitation_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(de.evrizo.R.string.beep_invite_friends_to_implus);

        setSupportActionBar(toolbar);

        // A fresh fragment replaces whatever sits in the container on each onCreate, including one
        // restored after recreation.
        fragment = new BeepInvitationFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.beepInvitationFragment, fragment);
        fragmentTransaction.commit();
    }

    public static class BeepInvitationFragment extends BaseInviteDialogFragment {
        /**
         * Set in initControls before the list is built; both createOptionsList and the click
         * listener read it, so row positions and actions stay aligned.
         */
        private boolean hasSMSOption;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ver6_beep_invite, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            initControls();
        }

        private void initControls() {
            PackageManager pm = getActivity().getPackageManager();
            hasSMSOption = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            ListView optionsList = (ListView) BaseFragmentActivity.findViewById(this, R.id.lstOptions);
            // Binds each row's "image" and "name" entries to the row's image and name views.
            optionsList.setAdapter(new SimpleAdapter(getActivity(), createOptionsList(), R.layout.ver6_beep_invite_option,
                                                     new String[]{"image", "name", "menuImage"}, new int[]{androidx.appcompat.R.id.image, R.id.name}));
            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With telephony the rows are SMS, email, share, so position 1 is email.
                    // Without it they are email, share, so position 1 is share. Any other position
                    // does nothing.
                    if (hasSMSOption) {
                        if (position == 0) { //sms
                            BeepSMSInvitationActivity.show(getActivity());
                        } else if (position == 1) {//email
                            BeepEmailInvitationActivity.show(getActivity());
                        } else if (position == 2) {//share
                            InvitationManager.nativeAndroidInvite(getActivity());
                        }
                    } else {
                        if (position == 0) { //email
                            BeepEmailInvitationActivity.show(getActivity());
                        } else if (position == 1) {//share
                            InvitationManager.nativeAndroidInvite(getActivity());
                        }
                    }
                }
            });
        }

        /**
         * Builds the SMS entry every time but adds it only when telephony is present. The order
         * SMS, email, share must match the positions handled in the click listener.
         */
        private List<Map<String, ?>> createOptionsList() {
            List<Map<String, ?>> options = new ArrayList();

            Map<String, Object> option = new HashMap<String, Object>();
            option.put("image", R.drawable.sms);
            option.put("name", getString(de.evrizo.R.string.beep_invite_by_sms));
            if (hasSMSOption) {
                options.add(option);
            }

            option = new HashMap<String, Object>();
            option.put("image", R.drawable.email);
            option.put("name", getString(de.evrizo.R.string.beep_invite_by_mail));
            options.add(option);

            option = new HashMap<String, Object>();
            option.put("image", R.drawable.share);
            option.put("name", getString(de.evrizo.R.string.beep_invite_share));
            options.add(option);

            return options;
        }
    }
}
