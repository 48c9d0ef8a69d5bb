/*
 * Backs the app's search box with two kinds of rows: past search strings kept in a suggestions
 * table, and contacts from the in-memory contact list ranked by a word-match score. query accepts
 * only the search-suggestion path. An empty filter returns stored queries newest first; any other
 * filter scores contacts in getContactsByQuery and turns each into a MatrixCursor row through
 * columnValuesOfQuery. insert stores a search, and initDataStorage must have created the table
 * before insert, query or clearHistory can work. Each database access opens a handle and closes it
 * in finally.
 */
package de.evrizo.common;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarManager;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.ResourceManager;
import de.evrizo.impluslite.R;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * handles the storage of recently executed search queries and the contact suggestions
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Base of the Uris returned by insert; a stored row comes back as this path plus its row id,
     * e.g. .../contacts/7.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://de.evrizo.impluslite.provider/contacts");

    private static final UriMatcher sURIMatcher = makeUriMatcher();

    /**
     * suggestion table cursor projection
     */
    private static final String[] COLUMNS = {
            "_id", 
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1, 
            SearchManager.SUGGEST_COLUMN_ICON_2 
    };

    /**
     * deletes all rows of the suggestions table.
     */
    public void clearHistory() {
        // Errors are only logged, so a failed clear leaves the table as it was and the caller is
        // not told.
        SQLiteDatabase db = null;
        try {
            db = DBManager.openWritableDB();
            
            DBManager.delete(db, "suggestions", null, null);
        } catch (Exception e) {
            Logger.d("remove Suggestion Err-02", e);
        }finally{
            DBManager.safeClose(db);
        }
    }

    public static void initDataStorage(){
        SQLiteDatabase db = null;
        try{
            db = DBManager.openWritableDB();
            
            // display1 is UNIQUE ON CONFLICT REPLACE, so storing the same display text again
            // removes the old row and inserts a new one, which is how a repeated search gets its
            // latest date; IF NOT EXISTS lets this run more than once without error.
            DBManager.execSQL(
                    db,
                    "CREATE TABLE IF NOT EXISTS suggestions(_id INTEGER PRIMARY KEY, display1 TEXT UNIQUE ON CONFLICT REPLACE, "
                            + "display2 TEXT, icon INTEGER, query TEXT, date LONG);"
            );
        }catch(Exception e){
            Logger.e("Can't create db table for suggestions", e);
        }finally{
            DBManager.safeClose(db);
        }
    }

    /**
     * Used for the recent-queries cursor: display1 fills both the shown text and the query column,
     * and format is fixed at 0.
     */
    private static final String[] mSuggestionProjection = new String[] {
            "0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
            "display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
            "display1 AS " + SearchManager.SUGGEST_COLUMN_QUERY,
            "_id"};

    public SuggestionProvider() {
        super();
        setupSuggestions("de.evrizo.impluslite.provider", DATABASE_MODE_QUERIES);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = null;
        Uri ret = null;
        try {
            db = DBManager.openWritableDB();
            long rowID = -1L;

            // Only a Uri with exactly one segment, suggestions, is stored; any other shape leaves
            // rowID at -1 and throws, which the catch turns into a warning and a null return.
            List<String> segments = uri.getPathSegments();
            int size = segments.size();
            if (size < 1) {
                throw new IllegalArgumentException("Unknown Uri");
            }
            if (segments.get(0).equals("suggestions")) {
                if (size == 1) {
                    rowID = DBManager.insert(db, "suggestions", "query", values);
                    if (rowID > 0) {
                        ret = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowID));
                    }
                }
            }
            if (rowID < 0) {
                throw new IllegalArgumentException("Unknown Uri");
            }
        } catch (Exception e) {
            Logger.w("store search Err-01", e);
        } finally {
            DBManager.safeClose(db);
        }
        if (ret != null) {
            getContext().getContentResolver().notifyChange(ret, null);
        }
        return ret;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // UriMatch to produce results
        switch (sURIMatcher.match(uri)) {
            // return suggestions
            case 2:
                // The filter text is read from selectionArgs[0], so a null array is rejected
                // before indexing.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    /**
     * for an empty query - return the last queries from the suggestion table,
     * otherwise the matching CL entries.
     * @param query configured filter
     * @return a MatrixCursor object with the CL filter result OR a Cursor object for the suggestion query
     */
    private Cursor getSuggestions(String query) {

        if (StringUtils.isEmpty(query)) {//send recent queries
            Cursor cur = null;
            SQLiteDatabase db = null;
            try {
                db = DBManager.openReadableDB();
                // Rows are ordered by date descending, so the most recent searches come first; on
                // error cur stays null.
                cur = db.query("suggestions", mSuggestionProjection, null, null, null, null, "date DESC", null);
            } catch (Exception e) {
                Logger.w("get suggestion Err-03", e);
            } finally {
                DBManager.safeClose(db);
            }
            return cur;
        } else { // main job - CL filter

            MatrixCursor cur = new MatrixCursor(COLUMNS);
            ContactListElement sle = null;

            // Lowercased here because getContactsByQuery compares against lowercased names and IDs
            // without lowering the keywords itself.
            Vector<ContactListElement> contacts = getContactsByQuery(query.toLowerCase());

            for (ContactListElement c : contacts) {
                if (c != null) {
                    sle = c;
                    char trans = sle.getTransport();
                    // For transport 'F' the second line is left empty; for every other transport
                    // it shows the contact ID. Every row gets _id 0.
                    if (trans == 'F') {
                        cur.addRow(columnValuesOfQuery("0", sle.getName(), "", sle));
                    } else {
                        cur.addRow(columnValuesOfQuery("0", sle.getName(), sle.getID(), sle));
                    }
                }
            }
            return cur;
        }
    }

    /**
     * implements the criteria for matching CL entries to filter
     * @param query String filter
     * @return all CL entries matching the filter
     */
    public static Vector<ContactListElement> getContactsByQuery(String query) {
        // StringUtils.split treats each character of the second argument as a separator and drops
        // empty tokens. A query of only separators therefore yields no keywords and no results,
        // while names below are split with String.split as a regex.
        String[] queryKeywords = StringUtils.split(query, "[ \\.@]");
        Vector <ContactListElement> result = new Vector <ContactListElement> ();
        
        ContactListElement sle;
        for (Enumeration enumeration = IMplusApp.getContactList().elements(); enumeration.hasMoreElements();) {
            sle = (ContactListElement) enumeration.nextElement();
            if (sle != null && sle.isVisibleInCL()) {
                // Every visible contact is reset to 0 first, so one that fails this filter carries
                // no score left from an earlier search.
                sle.setSearchCounter(0);
                // calculate the matching weight
                int curMatchCount = 0;
                // first in the full name
                for (String keywordFromQuery : queryKeywords) {
                    // Scores add up over all keywords and name words: a word equal to the keyword
                    // gives 15, one starting with it 10, one containing it later 2. For query "an"
                    // and name "Anna Bell", "anna" starts with "an" for 10 and "bell" adds
                    // nothing.
                    String[] fullNameWords = sle.getName().toLowerCase().split("[ \\.@]");
                    for (String wordFromName : fullNameWords) {
                        int index = wordFromName.toLowerCase().indexOf(keywordFromQuery);
                        if (index == 0) { // startsWith 
                            curMatchCount += wordFromName.equals(keywordFromQuery) ? 15 : 10;
                        } else if (index > 0) {
                            curMatchCount += 2;
                        }
                    }
                    
                    if (curMatchCount == 0) {
                        // lookup in the ID only whenever the name was rejected
                        // same logic, different value to match
                        int index = sle.getID().toLowerCase().indexOf(keywordFromQuery);
                        if (index == 0) { // startsWith
                            curMatchCount += 3;
                        } else if (index > 0) {
                            curMatchCount += 2;
                        }
                    }
                }
                
                // Only contacts with a positive score are kept; the extra point for a status other
                // than 6 makes the "Anna Bell" example above total 11.
                if (curMatchCount > 0) {
                    // small bonus for contacts whose status is not 6
                    if (sle.getStatus() != 6) {
                        curMatchCount++;
                    }
                    sle.setSearchCounter(curMatchCount);
                    result.add(sle);
                }
            }
        }

        try {
            // Order comes from the comparator in ContactListElement; if sorting throws, the
            // failure is logged and the list is returned in contact-list order.
            Collections.sort(result, ContactListElement.getSearchComparator());        
        } catch (RuntimeException e) {
            Logger.w("Can't sort search suggestions", e);
        }
        
        return result;
    }
    
    private Object[] columnValuesOfQuery(String id, String name, String phone, ContactListElement sle) {
        Object pictureUri = "";
        // A file Uri is used only when the contact has an avatar, a non-empty avatar path and that
        // file exists; otherwise pictureUri stays an empty string and is replaced by the no_avatar
        // drawable id.
        if (AvatarManager.getAvatarForContact(sle) != null) {
            String avatarFilePath = sle.getAvatarPath();
            if (StringUtils.isNotEmpty(avatarFilePath)) {
                File file = new File(avatarFilePath);
                Uri.Builder uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_FILE);
                if (file.exists()) {
                    uriBuilder.encodedPath(avatarFilePath);
                    pictureUri = uriBuilder.toString();
                }
            }
        }

        if (!StringUtils.isNotEmpty((String) pictureUri)) {
            pictureUri = R.drawable.no_avatar;
        }

        // Values follow the order of COLUMNS, so a change to either array must be made in the
        // other too.
        Object[] columnValues = new Object[] {
            id, // id
            name,// suggest_text_1
            phone, // suggest_text_2
            sle.getKey(), // suggest_intent_extra_data
            pictureUri, // suggest_icon_1
            ResourceManager.getTransportIconByStatus(sle.getTransport(), sle.getStatus()), // suggest_icon_2
        };
        return columnValues;
    }

    /**
     * configure the UriMatcher for the SuggestionProvider
     * @return the initialized Uri matcher
     */
    private static UriMatcher makeUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Codes 0 and 1 are registered but query handles only code 2, so they end in its default
        // branch; the suggestion path with or without a trailing segment maps to 2.
        matcher.addURI("de.evrizo.impluslite.provider", "contacts", 0);
        matcher.addURI("de.evrizo.impluslite.provider", "contacts/#", 1);
        matcher.addURI("de.evrizo.impluslite.provider", SearchManager.SUGGEST_URI_PATH_QUERY, 2);
        matcher.addURI("de.evrizo.impluslite.provider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*",2);
        return matcher;
    }

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
