package de.evrizo.im.newvisual;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.evrizo.common.SuggestionProvider;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;

/**
 * Hosts SearchActivityFragment and handles both typed searches (ACTION_SEARCH) and clicked
 * suggestions (ACTION_VIEW). Only typed queries are saved as recent suggestions.
 */
public class SearchActivity extends BaseFragmentActivity
{
    private SearchActivityFragment fragment;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        ThemeUtils.onActivityCreateSetTheme(this);

        setContentView(R.layout.ver6_search_activity);

        // Attaching ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //setup my fragment as fragment
        fragment = new SearchActivityFragment();
        // A fresh fragment replaces the old one on every onCreate. The commit is asynchronous, so
        // makeSearchAndShowResult runs before the fragment is attached; it only reads the intent
        // and the static adapter.
        FragmentManager fragmentmanager = getSupportFragmentManager();
        FragmentTransaction fragmenttransaction = fragmentmanager.beginTransaction();
        fragmenttransaction.replace(R.id.searchFragment, fragment);
        fragmenttransaction.commit();

        //get intent for detect either search or view intent
        Intent intent = getIntent();

        //check if intent is search is for SearchActivity
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The authority and mode 1 must match the recent-suggestions provider's setup, or
            // saved queries never appear as suggestions.
            String query = fragment.makeSearchAndShowResult(intent);
            //save result
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "de.evrizo.impluslite.provider",
                    1);
            suggestions.saveRecentQuery(query, null);

        }

        //check if intent is for viewing in SearchActivity
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Assumes every ACTION_VIEW intent carries extras; getExtras() returning null would
            // throw here.
            Object obj = extras.get(SearchManager.EXTRA_DATA_KEY);
            if (obj != null) {
                //a clicked suggestion carries the contact key
                Logger.i("SearchContact suggestion clicked");
                ContactListElement cont = IMplusApp.getContactList().get((String) obj);
                // Finishing after opening the chat keeps back from returning to the search screen.
                openChatDialog(cont);
                //close
                finish();
            } else {
                // A view intent without a contact key falls back to running its query.
                fragment.makeSearchAndShowResult(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same handling as onCreate, for intents delivered while this activity is alive.
        // getIntent() is not updated, so the passed intent is used directly.
        super.onNewIntent(intent);

        //check if intent is search is for SearchActivity
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = fragment.makeSearchAndShowResult(intent);

            //save this request
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "de.evrizo.impluslite.provider",
                    1);
            suggestions.saveRecentQuery(query, null);

        }

        //check if intent is for viewing in SearchActivity
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Object obj = extras.get(SearchManager.EXTRA_DATA_KEY);
            if (obj != null) {
                //a clicked suggestion carries the contact key
                Logger.i("Suggestion clicked");
                ContactListElement cont = IMplusApp.getContactList().get((String) obj);
                openChatDialog(cont);
                //close
                finish();
            } else {
                fragment.makeSearchAndShowResult(intent);
            }
        }
    }

    /**
     * Creates search menu for searchable activity.
     *
     * @param menu menu to fill
     * @return Returns <code>true</code> if correctly initialized menu, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        final MenuItem search = menu.findItem(R.id.search);
        SearchView sv = (SearchView) search.getActionView();
        // Binds the view to this activity's searchable configuration, so submitting sends
        // ACTION_SEARCH back here.
        sv.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Opens already expanded. Collapsing it closes the activity through the listener below.
        MenuItemCompat.expandActionView(search);
        ViewGroup.LayoutParams layoutParams = sv.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        sv.setLayoutParams(layoutParams);
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                finish();
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });
        return true;
    }

    /**
     * Handles selection of a menu item.
     *
     * @param item selected item
     * @return Returns <code>true</code> if the item was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Ids 0 and 1 are matched literally; menu items reach these cases only if their ids
            // equal these values.
            case 0:
                onSearchRequested();
                return true;
            case 1:
                SuggestionProvider sug = new SuggestionProvider();
                sug.clearHistory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * opens chat dialog for search user
     */
    private void openChatDialog(ContactListElement element) {
        if (element != null) //just to be sure, contact should exists, but mark as from search result if result opened
        {
            element.setFromSearch(true);
            ContactsFragment.openDialogWithUser(element);
        }
    }
}
