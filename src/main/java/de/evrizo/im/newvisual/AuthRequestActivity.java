package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.model.AuthRequest;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.impluslite.R;

import java.util.Vector;

/**
 * Activity for authorization request.
 */

public class AuthRequestActivity extends IMplusListActivity {
    
 
    private AuthRequestTemplatesAdapter adapter; // The adapter for the list of auth request
    private LayoutInflater inflater;
    
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.auth_req_activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        //need to cancel auth request icon
        Informer.cancel(4374);
    }

    /**
     * Resumes the activity.
     * <br>Updates the list of pending auth request.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateTemplateList();
    }
    @Override
    public void finish() {
        super.finish(); 
    }

    /**
     * Updates activity straight after event we want to show 
     */

    public void updateActivityView(){
        updateTemplateList();
    }
    
    /**
     * Processes the user pressing one of the request's buttons.
     */
    public void onItemClick(View button) {
        // The holder lives on the row view two levels above the button. If the button's nesting in
        // auth_req changes, this cast breaks or getTag returns null.
        AuthRequestHolder holder = (AuthRequestHolder) ((View) button.getParent().getParent()).getTag();
        // This is the transport manager's shared vector, not the adapter's copy, so the removal
        // below changes the pending list itself.
        Vector authReqHensWeb = TransportManager.getAuthRequests();

        // A click with no pending requests means the list on screen is stale, so the screen closes
        // instead of answering.
        if (authReqHensWeb.isEmpty()) {
            Logger.e("Auth Requests is empty but there is an auth request click");
            forceFinish();
            return;
        }
        // holder.position indexes the vector as it was when the list was filled. If the vector has
        // since shrunk, the click is ignored: with size 2 and position 2, 1 < 2.
        if (authReqHensWeb.size() - 1  < holder.position) {
            Logger.e("Auth requests index is out of bounds, request index: " + holder.position + ", vector size: " + authReqHensWeb.size());
            return;
        }
        AuthRequest authRequest = ((AuthRequest) authReqHensWeb.get(holder.position));

        String id = authRequest.getId();
        String displayName = authRequest.getLgn();
        char tr = authRequest.getTr();
        Logger.d("Auth Request for: " + authRequest.getTr() + " " +  authRequest.getId() + " " + authRequest.getLgn() + " " + button.getId());

        // Any other view id sends no answer, but the request is still removed below.
        switch (button.getId()) {
            case R.id.allow_and_add_but: //user allows and want to add chat id
                Logger.d(" - allow and add");
                try {
                    // The answer is sent before the add screen opens. If sending throws, the add
                    // screen is not opened.
                    IMplusApp.getTransport().sendAuthResponse(id, displayName, tr, true);
                    Intent intent = new Intent(this, AddContactActivity.class);
                    intent.putExtra("login", displayName);
                    intent.putExtra("service", tr);
		    intent.putExtra("contactid", id);
                    startActivity(intent);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer ALLO AND ADD", e);
                }
                break;

            case R.id.allow_but: //user allows chat id
                Logger.d(" - allow");
                try {
                    IMplusApp.getTransport().sendAuthResponse(id, displayName, tr, true);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer ALLOW", e);
                }
                break;

            case R.id.decline_but: //user declines chat id
                Logger.d(" - decline");
                try {
                    IMplusApp.getTransport().sendAuthResponse(id, displayName, tr, false);
                } catch (Throwable e) {
                    Logger.e("Error in AuthRequest with answer DECLINE", e);
                }
                break;
        }

        // The request is removed whichever branch ran, even when sending threw, so it does not
        // come back on this screen.
        authReqHensWeb.remove(holder.position);
        Informer.setIconInStatusBar();

        // Answering the last request closes the screen. Otherwise the list is rebuilt so the row
        // positions match the shrunk vector.
        if(authReqHensWeb.isEmpty()){
            forceFinish();
        } else {
            updateTemplateList();//update the list elements
        }
    }

    /**
     * Updates the adapter used to populate the ListView.
     */
    private void updateTemplateList() {
        // The adapter is created once and reused on every resume and update.
        if (adapter == null)
            adapter = new AuthRequestTemplatesAdapter(this);

        // Clear-then-refill keeps adapter index equal to vector index, which onItemClick relies on
        // through holder.position.
        synchronized(adapter) {
            Vector authRequests = TransportManager.getAuthRequests();
            adapter.clear();
            int nTemplates = authRequests.size();
            for (int i = 0; i < nTemplates; ++i)
                adapter.add((AuthRequest) authRequests.get(i));
        }

        getListView().setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With nothing pending the screen closes, so resuming it with an empty vector exits at
        // once.
        if (adapter.isEmpty())
            finish();
    }

    /**
     * Finishes the activity
     */
    private void forceFinish() {
        // Finishes whichever activity is active, and only when that is an AuthRequestActivity. If
        // another screen is on top, nothing happens.
        if (IMplusApp.getActiveActivity() instanceof AuthRequestActivity){
            IMplusApp.getActiveActivity().finish();
        }
    }

    /**
     * The adapter for the ListView that stores the requests.
     */
    private class AuthRequestTemplatesAdapter extends ArrayAdapter<AuthRequest> {

        /**
         * The layout id is passed only to satisfy the constructor, since getView inflates rows
         * itself. The inflater is obtained from the context that builds this activity's adapter.
         */
        private AuthRequestTemplatesAdapter(Context context) {
            super(context, getViewForElement());

            if (inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthRequest template = getItem(position);

            View view;
            AuthRequestHolder holder;

            // The allow-and-add button's visibility is set only here, when a row is first
            // inflated. A recycled row keeps the visibility it was given then.
            if (convertView == null) {
                view = inflater.inflate(getViewForElement(), null);

                holder = new AuthRequestHolder();

                holder.trName = (TextView) view.findViewById(R.id.tr_name);
                holder.icon = (ImageView) view.findViewById(R.id.tr_icon);
                holder.messageView = ((TextView) view.findViewById(R.id.msg_text));
                holder.allowAndAddButton = (Button) view.findViewById(R.id.allow_and_add_but);

                if (!template.isAllowAndAndShow())
                    holder.allowAndAddButton.setVisibility(View.GONE);

                ContactListElement clElement = IMplusApp.getContactList().getElement(ContactListElement.getCLEKey(template.getTr(), template.getId(), template.getLgn()));
                if (clElement != null && clElement.isFromCL()) //if already in CL don't offer to add it.
                    holder.allowAndAddButton.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (AuthRequestHolder) view.getTag();
            }
            // a recycled row must point at the request it now shows
            holder.position = position;

            // Id and login are wrapped in <b> and passed through Html.fromHtml below, so they show
            // in bold.
            String message = IMplusApp.getInstance().getResources().getString(de.evrizo.R.string.ver6_authorization_request_text, "<b>" +  template.getId() + "</b>", "<b>" + template.getLgn() + "</b>");
            holder.trName.setText(TransportManager.getDisplayableTransportNameRes(template.getTr()));
            // The icon follows the global transport status, not anything in the request.
            holder.icon.setBackgroundResource(ResourceManager.getImageResIdByStatus(template.getTr(), IMplusApp.getTransport().getGlobalStatus()));
            holder.messageView.setText(Html.fromHtml(message));
            return view;
        }
    }

    //Layout used for each list element
    private static int getViewForElement() {
        return R.layout.auth_req;
    }

    /**
     * A class that holds the child views
     */
    private final class AuthRequestHolder {
        Button allowAndAddButton;
        TextView messageView;
        TextView trName;
        ImageView icon;
        int position;
    }
}
