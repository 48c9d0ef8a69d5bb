package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.newvisual.model.ContactRow;
import de.evrizo.im.newvisual.model.SearchListBaseAdapter;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.ContactListManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.im.util.managers.SettingsManager;
import de.evrizo.impluslite.R;

/**
 * Lists contacts matching the query. Tapping one opens a chat and closes the hosting activity.
 */
public class SearchActivityFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    /**
     * adapter for contact list, cached
     */
    private static SearchListBaseAdapter adapter;

    /**
     * Number of the latest search; rows of older searches are not added
     */
    private static volatile int searchGeneration;

    /**
     * String to search
     */
    private String mSearchString;


    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ver4_search_fragment, container, false);
    }


    /**
     * Method is called when Activity creates.
     *
     * @param state current state
     */
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // create the list adapter
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Static, so the rows posted by initAdapter reach the adapter of the current fragment; it is
        // built again for each activity.
        adapter = new SearchListBaseAdapter(inflater);

        setListAdapter(adapter);
        // register for context menu
        registerForContextMenu(getListView());
        getListView().setOnItemClickListener(this);
        // Zero is a transparent cache hint, which keeps the list background from flashing while
        // scrolling.
        getListView().setCacheColorHint(0);

    }

    /**
     * The method is called by Android environment each time window becomes
     * active
     */
    @Override
    public void onResume()
    {
        super.onResume();

        /**
         * If application in the some kind of exiting or finishing state than just ignore resume  
         */
        if (ExitApplicationProcessor.getInstance().isExitState())
            return;

        /**
         * Call fix method for adding list divider
         */
        UIUtils.tuneListViewDividers(getListView());
    }


    /**
     * Invoked when user selects search result
     *
     * @param parent   parent list
     * @param view     selected element
     * @param position position in the list
     * @param id       id of selected element
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Rows keep only the contact key, so the contact is looked up again and may be gone (null)
        // if removed since the search.
        ContactRow contrItem = adapter.getItem(position);
        final ContactListElement selObj = IMplusApp.getContactList().getElement(contrItem.getKey());

        if (selObj != null) {
            //open dialog
            openChatDialog(selObj);
        }
        // The activity is finished whether or not the contact was found.
        if (getActivity() != null)
            getActivity().finish();
    }


    /**
     * Make search and show results
     *
     * @param intent Intent from onCreate
     * @return Search String
     */
    public String makeSearchAndShowResult(Intent intent) {
        final String query = intent.getStringExtra(SearchManager.QUERY);

        // For the query abc this gives "abc" with the quotes included; a missing query gives
        // "null" in quotes.
        mSearchString = "\"" + query + "\"";

        // With no query nothing is searched, the adapter keeps its previous rows and null is
        // returned.
        if (query != null) //is not null
        {
            // Lowercased with the default locale before matching.
            showResults(query.toLowerCase());
        }

        return query;
    }

    /**
     * Finds contacts accordingly to search query and displays results.
     *
     * @param query search query
     */
    private void showResults(String query) {
        initAdapter(query);
    }


    /**
     * On open chat dialog.
     *
     * @param selObj SearchContactListElement element
     */
    private void openChatDialog(ContactListElement selObj) {
        ContactsFragment.openDialogWithUser(selObj);
    }


    /**
     * Method creates adapter obtaining search results.
     */
    private void initAdapter(final String query) {
        // Matching runs off the UI thread, and every adapter change is posted to the main handler.
        // The clear is posted before any add, so old rows go first and new rows arrive in order.
        final int generation = ++searchGeneration;
        new Thread(new Runnable() {
            public void run() {
                // clear adapter
                IMplusApp.mHandler.post(new Runnable() {
                    public void run() {
                        if (generation != searchGeneration) return;
                        adapter.clear();
                    }
                });
                //get matching contacts and convert them
                for (final ContactListElement c : SuggestionProvider.getContactsByQuery(query)) {
                    // A contact in several groups becomes one row per group; three groups give
                    // three rows with the same key.
                    if (c.hasMultigroup()) {
                        for (String groupName : c.getGroupIDs()) {
                            final ContactRow contr = new ContactRow(c.getName(), c.getPsm(), groupName, c.getKey(), c.getStatus(), ResourceManager.getTransportIconByStatus(c.getTransport(), c.getStatus()), c.getIsFavorite());
                            // add prepared row
                            IMplusApp.mHandler.post(new Runnable() {
                                public void run() {
                                    if (generation != searchGeneration) return;
                                    adapter.add(contr);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        final ContactRow contr = new ContactRow(c.getName(), c.getPsm(), getGroupName(c), c.getKey(), c.getStatus(), ResourceManager.getTransportIconByStatus(c.getTransport(), c.getStatus()), c.getIsFavorite());
                        // add prepared row
                        IMplusApp.mHandler.post(new Runnable() {
                            public void run() {
                                if (generation != searchGeneration) return;
                                adapter.add(contr);
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            }

        }, "search-init-adapter").start();
    }

    /**
     * Get prepared group name
     *
     * @param el element
     * @return Group name
     */
    private String getGroupName(ContactListElement el) {
        // Group label rules: with groups off every row is "all contacts". With groups on, sort
        // style 1 uses the group id, style 2 the account name, and any other style keeps "all
        // contacts".
        String groupName;

        groupName = IMplusApp.getInstance().getResources().
                getString(de.evrizo.R.string.all_contacts);
        if (SettingsManager.isShowGroupsEnabled()) {
            // status 6 is offline
            if ((el.getStatus() != 6) ||
                    SettingsManager.isHideOfflineEnabled() || !SettingsManager.isShowOfflineGroupEnable()) {
                if (SettingsManager.getContactsSortingStyle() == 1) { // SORT BY GROUP
                    groupName = el.getGroupID();
                } else if (SettingsManager.getContactsSortingStyle() == 2) { // SORT BY ACCOUNT
                    groupName = ContactListManager.getInstance().getAccountDisplayName(el);
                }
            } else {
                groupName = IMplusApp.getInstance().getResources().
                        getString(de.evrizo.R.string.offline_contacts);
            }
        }
        return groupName;
    }

}
