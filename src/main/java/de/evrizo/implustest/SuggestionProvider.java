/*
 * Content provider behind the search box: insert stores a typed query in the "suggestions" table,
 * and query answers the search-suggest URIs. Given empty text, query returns the stored queries
 * newest first; otherwise it returns a MatrixCursor of contacts. Those contacts are ranked by
 * findMatchingContacts and turned into rows by buildRow. Every call opens its own database handle
 * through DatabaseHelper and closes it in a finally block. The delete, update and getType methods
 * do no work.
 */
package de.evrizo.implustest;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.contact.Contact;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatar.AvatarProvider;
import de.evrizo.im.util.helpers.DatabaseHelper;
import de.evrizo.im.util.helpers.IconProvider;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.a.b.StringUtils;

public class SuggestionProvider extends SearchRecentSuggestionsProvider{

	/**
	 * Base for the URIs that insert returns: the new row id is appended to it, e.g. row 7 gives
	 * ".../contacts/7".
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://de.evrizo.impluslite.SuggestionProvider/contacts");
    /**
     * Built once per class load; query serves only match code 2 and rejects every other code.
     */
    private final static UriMatcher uriMatcher = createUriMatcher();
    /**
     * The column order must match the array order built by buildRow: id, title, details, contact
     * key, avatar, status icon.
     */
    private static final String[] matrixColumns =  {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_ICON_2};
    /**
     * The display1 column is aliased to both the text and the intent query, so picking a recent
     * suggestion reruns the same text; the format column is the constant 0.
     */
    private static final String[] suggestionProjection = new String[] {
    	"0 AS "+  SearchManager.SUGGEST_COLUMN_FORMAT,
        "display1 AS "+ SearchManager.SUGGEST_COLUMN_TEXT_1,
        "display1 AS "+ SearchManager.SUGGEST_COLUMN_INTENT_QUERY,
        "_id"
    };
    
    public SuggestionProvider() {
        super();
        // This authority must match the one registered in createUriMatcher, or no suggest URI will
        // match.
        setupSuggestions("de.evrizo.impluslite.SuggestionProvider", 1);
    }

    //BEGIN INHERITED METHODS
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted without touching the database.
        return 0;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    /**
     * Reports zero rows updated; stored suggestions are never changed here.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The returned URI is non-null only on success; every failure, including an unknown path, is
     * caught, logged and turned into a null result.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.getWritableDb();
            int urlType = uri.getPathSegments().size();
            if (urlType < 1) {
                throw new IllegalArgumentException("Unknown Uri");
            }
            String suggestPath = uri.getPathSegments().get(0);
            long rowId = -1;
            if (suggestPath.equals("suggestions") && (urlType == 1)) {
                rowId = DatabaseHelper.insert(db, "suggestions", "query", values);
                // A row id of 0 leaves result null but does not trigger the "Unknown Uri" throw
                // below, because that check is only for negative ids.
                if (rowId > 0) {
                    result = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
                }
            }
            
            // Any path other than a lone "suggestions" segment leaves rowId at -1. The throw is
            // caught a few lines down, so callers get null rather than an exception.
            if (rowId < 0) {
                throw new IllegalArgumentException("Unknown Uri");
            }
        } catch (Exception e) {
            Logger.w("store search Err-01",e);
        }finally{
            DatabaseHelper.close(db);
        }
        // Observers are notified only after the handle is closed, and only for a stored row.
        if (result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    /**
     * The typed text arrives as selectionArgs[0]; projection, selection and sortOrder are ignored.
     * Codes 0 and 1 reach the default branch and throw.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor out = null;
        switch (uriMatcher.match(uri)) {
            
            case 2:
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                out = querySuggestions(selectionArgs[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return out;
    }


    /**
     * Returns null if reading the stored queries fails. Each contact row has id "0"; its details
     * column is empty for transport 'F' and holds the contact ID otherwise.
     */
    private Cursor querySuggestions(String query) {
    	Cursor matrix = null;
        if(StringUtils.isEmpty(query))
        {
            SQLiteDatabase db = null;
            try{
                db = DatabaseHelper.getReadableDb();
                //Get suggestions sorted by last time used 
                matrix = db.query("suggestions", suggestionProjection, null, null, null, null, "date DESC", null);
            }catch(Exception e)
            {
                Logger.w("get suggestion Err-03",e);
            }finally{
                DatabaseHelper.close(db);
            }
        }else{
            // The text is lowercased because findMatchingContacts compares it against lowercased
            // names and IDs.
            Vector<Contact> contacts = findMatchingContacts(query.toLowerCase());
            MatrixCursor rows = new MatrixCursor(matrixColumns);
            for(Contact contact : contacts) {
            	if(contact != null) {
                    rows.addRow(buildRow("0", contact.getName(), contact.getTransport()=='F' ? "" : contact.getID(), contact));
            	}
            }
            matrix = rows;
        }
        return matrix;
    }
    
    /**
     * Scores every searchable contact against each query part and returns those with a positive
     * score, highest rank first per the rank comparator. The score is also written into the
     * contact. Example, assuming aj returns false: for "an sm" against "Anna Smith", "an" is a
     * prefix of "anna" (+10), "sm" is a prefix of "smith" (+10), and a status other than 6 adds 1,
     * giving 21.
     */
    public static Vector findMatchingContacts(String query) {
    	String[] queryParts = StringUtils.split(query, "[ \\.@]");
        Vector<Contact> resultList = new Vector<Contact>();
        Enumeration contacts = IMplusApp.getContacts().elements();
        while (contacts.hasMoreElements())
        {
            Contact contact = (Contact) contacts.nextElement();
           if(contact!=null && contact.isSearchable()) {
        	   // Resets the stored rank on each searchable contact, so a contact scored by an
        	   // earlier search does not keep its old value.
        	   contact.setRank(0);
               int rank = 0;
               for(String queryPart : queryParts) {
	               // Contact names are split on spaces, dots and '@', so parts of an e-mail-like
	               // name can each match.
	               String[] names = contact.getName().toLowerCase().split("[ \\.@]");
	               for(String name : names) {
		               // A match at index 0 is a prefix (10 or 15 points); a match further in is a
		               // substring (2 points).
		               int index = name.toLowerCase().indexOf(queryPart);
		               if(index == 0){
		            	   if(StringUtils.aj(name, queryPart)){
		            		   rank += 15;
		            	   } else {
		            		   rank += 10;
		            	   }
		               } else if(index > 0) {
		            	   rank += 2;
		               }
	               }
	               // The ID is checked only while the running total is still 0. Once any part has
	               // matched a name, later parts skip the ID fallback.
	               if(rank == 0) {
	            	   int index = contact.getID().toLowerCase().indexOf(queryPart);
			           if(index == 0){
	            		   rank += 3;
			           } else if(index > 0) {
			        	   rank += 2;
			           }
	               }
               }
               if(rank > 0) {
            	   if(contact.getStatus()!=6) {
            		   rank++;
            	   }
                   contact.setRank(rank);
    		       resultList.add(contact);
               }
           } 
        }
        try
        {
        	// If sorting throws, the failure is only logged and the list is returned in
        	// enumeration order.
        	Collections.sort(resultList, Contact.getRankComparator());
        }
        catch (RuntimeException e)
        {
            Logger.w("Can't sort search suggestions", e);
        }
        return resultList;
    }
    
    /**
     * Builds one cursor row in matrixColumns order. The avatar cell is a "file" URI string only
     * when an avatar exists, its path passes the en check and the file is on disk; otherwise it is
     * the fallback resource id.
     */
    private Object[] buildRow(String id, String title, String details, Contact contact) 
    {
		Object avatar = "";
		String uri = "";
		if(AvatarProvider.getAvatar(contact) != null)
		{
			String avatarPath = contact.getAvatarPath();
			if(StringUtils.en(avatarPath))
			{
		    	File avatarFile = new File(avatarPath);
		    	Uri.Builder uriBuilder = new Uri.Builder().scheme("file");
		    	if(avatarFile.exists())
		    	{
		    		// encodedPath keeps the file path as given, so the URI is "file:" followed by
		    		// the raw path.
		    		uriBuilder = uriBuilder.encodedPath(avatarPath);
		    		uri = uriBuilder.toString();
		    		avatar = uri;
		    	}
			}
		}
		// The uri stays empty whenever any of the three checks above fails, so each of those cases
		// lands here.
		if(!StringUtils.en(uri)) 
		{
			// fallback drawable resource id
	    	avatar = 2130837880;
		}
	    return new Object[]{id, title, details, contact.getKey(), avatar, IconProvider.getStatusIcon(contact.getTransport(), contact.getStatus())};
    }

    
    //URL Matching
    private static UriMatcher createUriMatcher() {
    // Both the bare and the trailing-segment suggest URIs map to 2, so query handles them alike.
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("de.evrizo.impluslite.SuggestionProvider", "contacts", 0);
        matcher.addURI("de.evrizo.impluslite.SuggestionProvider", "contacts/#", 1);
        matcher.addURI("de.evrizo.impluslite.SuggestionProvider", "search_suggest_query", 2);
        matcher.addURI("de.evrizo.impluslite.SuggestionProvider", "search_suggest_query/*", 2);
        return matcher;
    }

}
