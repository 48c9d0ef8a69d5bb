/*
 * Serves search suggestions for the platform search box. query accepts only suggestion-query URIs
 * and passes the first selection argument to buildSuggestionCursor, which either returns saved
 * searches from the "suggestions" table, newest first, or builds an in-memory cursor of ranked
 * contacts. searchContacts scores every searchable contact against the query words and writes the
 * score into each contact's rank, and buildSuggestionRow turns each hit into a row shaped like
 * contactColumns. insert stores a search in the "suggestions" table; update and delete change
 * nothing.
 */
package de.evrizo.implusfull;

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
import de.evrizo.im.contacts.Contact;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.avatars.AvatarProvider;
import de.evrizo.im.util.db.DatabaseHelper;
import de.evrizo.im.util.db.IconProvider;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.a.b.e;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * CONTENT_URI, the URI matcher and setupSuggestions all take the authority from this one
     * constant.
     */
    private final static String AUTHORITY = "de.evrizo.impluslite.SuggestionProvider";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contacts");

    private static final int SEARCH_CONTACTS = 0;
    private static final int SEARCH_CONTACT = 1;
    private static final int SUGGEST_QUERY = 2;

    private static final UriMatcher uriMatcher = createUriMatcher();

    /**
     * MatrixCursor.addRow maps values by position, so this order must match the six-element array
     * built in buildSuggestionRow.
     */
    static private final String[] contactColumns = {
	    BaseColumns._ID,
	    SearchManager.SUGGEST_COLUMN_TEXT_1,
	    SearchManager.SUGGEST_COLUMN_TEXT_2,
	    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
	    SearchManager.SUGGEST_COLUMN_ICON_1,
	    SearchManager.SUGGEST_COLUMN_ICON_2
    };

    /**
     * Projection for stored searches: the format is the constant 0, and display1 is used both as
     * the shown text and as the query run when the entry is picked.
     */
    static private final String[] suggestionColumns = {
	    "0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
	    "display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1,
	    "display1 AS " + SearchManager.SUGGEST_COLUMN_INTENT_QUERY,
	    BaseColumns._ID
    };

    /**
     * query serves only SUGGEST_QUERY; the two contacts codes registered here reach its default
     * branch and throw.
     */
    private static UriMatcher createUriMatcher() {
	UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	uriMatcher.addURI(AUTHORITY, "contacts", SEARCH_CONTACTS);
	uriMatcher.addURI(AUTHORITY, "contacts/#", SEARCH_CONTACT);
	uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST_QUERY);
	uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST_QUERY);
	return uriMatcher;
    }

    public SuggestionProvider() {
	super();
	setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }

    @Override
    public String getType(Uri uri) {

	return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
	SQLiteDatabase db = null;
	long rowId = -1;
	Uri resultUri = null;

	try {
	    db = DatabaseHelper.getWritableDb();
	    int match = uri.getPathSegments().size();

	    if (match >= 1) {
		if (uri.getPathSegments().get(0).equals("suggestions") && match == 1) {
		    rowId = DatabaseHelper.insert(db, "suggestions", "query", values);
		    if (rowId > 0) {
			resultUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
		    }
		}

		// For any other path rowId stays -1, so this throws; the catch below only logs, so callers
		// receive null, not an exception.
		if (rowId < 0) throw new IllegalArgumentException("Unknown Uri");
	    } else {
		throw new IllegalArgumentException("Unknown Uri");
	    }
	} catch (Exception e) {
	    Logger.w("store search Err-01", e);
	} finally {
	    DatabaseHelper.closeDatabase(db);
	}
	// The change notification is sent only on success, after the database is closed. The URI is
	// built on the contacts path, so row 7 gives .../contacts/7.
	if (resultUri != null) {
	    getContext().getContentResolver().notifyChange(resultUri, null);
	}
	return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	Cursor cursor = null;

	switch (uriMatcher.match(uri)) {
	    case SUGGEST_QUERY:
		// The typed text is read from selectionArgs[0]; a non-null but empty array fails with
		// ArrayIndexOutOfBoundsException.
		if (selectionArgs == null) {
		    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
		}
		cursor = buildSuggestionCursor(selectionArgs[0]);
		break;
	    default:
		throw new IllegalArgumentException("Unknown Uri: " + uri);
	}

	return cursor;
    }

    private Cursor buildSuggestionCursor(String query) {
	Cursor cursor = null;
	if (e.isEmpty(query)) {
	    SQLiteDatabase db = null;
	    try {
		// get the list of suggestions
		db = DatabaseHelper.getReadableDb();
		cursor = db.query("suggestions", suggestionColumns, null, null, null, null, "date DESC", null);
	    } catch (Exception e) {
		// On failure the cursor stays null, so query returns null.
		Logger.w("get suggestion Err-03", e);
	    } finally {
		DatabaseHelper.closeDatabase(db);
	    }
	} else {
	    MatrixCursor matrixCursor = new MatrixCursor(contactColumns);
	    // searchContacts lowercases names and IDs but not the query words, so lowercasing must
	    // happen here.
	    query = query.toLowerCase();
	    Vector<Contact> contacts = searchContacts(query);
	    Contact contact;

	    for (int i = 0; i < contacts.size(); i++) {
		contact = contacts.elementAt(i);
		if (contact != null) {
		    // Every row uses "0" as _ID; the second text line is empty for service type 'F' and
		    // the contact ID otherwise.
		    matrixCursor.addRow(buildSuggestionRow("0", contact.getName(), contact.getServiceType() == 'F' ? "" : contact.getID(), contact));
		}
	    }
	    cursor = matrixCursor;
	}

	return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	return 0;
    }

    /**
     * Search the contacts for a specific string.
     *
     * @param query -
     *             The string to search.
     * @return a Vector containing contacts matching with the query.
     */
    static public Vector searchContacts(String query) {
	// The query is split with the same separator pattern that is applied to contact names below.
	String[] words = e.split(query, "[ \\.@]");
	Vector<Contact> results = new Vector<Contact>();
	int rank;

	Enumeration enumeration = IMplusApp.getContacts().elements();
	while (enumeration.hasMoreElements()) {
	    Contact thisContact = (Contact) enumeration.nextElement();

	    if (thisContact != null && thisContact.isSearchable()) {
		rank = 0;
		// Resetting the stored rank means a contact that no longer matches does not keep the score
		// from an earlier search.
		thisContact.setRank(rank);
		// look for name matches and mid-word beginnings
		String[] nameWords;
		String nameWord;
		int index;
		for (String word : words) {
		    // For each query word, a name word starting with it adds 10, plus 5 when the e.aj
		    // check holds, and containing it later adds 2. Example: "an" against "Anna Dean" gives
		    // 10 for "anna" plus 2 for "dean" = 12 before any bonus.
		    nameWords = thisContact.getName().toLowerCase().split("[ \\.@]");
		    for (String aNameWord : nameWords) {
			nameWord = aNameWord.toLowerCase();
			index = nameWord.indexOf(word);
			if (index == 0) {
			    rank += 10;

			    if (e.aj(nameWord, word)) {
				rank += 5;
			    }

			} else if (index > 0) {
			    rank += 2;
			}
		    }

		    // rank accumulates across words, so once any earlier word matched the name, later
		    // words never check the ID. Example: for "bob x", "bob" matching the name means "x" is
		    // not looked for in the ID.
		    if (rank == 0) {
			// no name match so far: look for the string in the id
			index = thisContact.getID().toLowerCase().indexOf(word);
			if (index == 0) {
			    rank += 3;

			} else if (index > 0) {
			    rank += 2;
			}
		    }
		}
		if (rank > 0) {
		    // contacts with a status other than 6 get a small bonus
		    if (thisContact.getStatus() != 6) {
			rank++;
		    }
		    // The score is stored on the shared Contact object, and the rank comparator sorts by
		    // it.
		    thisContact.setRank(rank);
		    results.add(thisContact);
		}
	    }
	}

	try {
	    Collections.sort(results, Contact.getRankComparator());
	} catch (RuntimeException re) {
	    // If sorting fails, the matches are returned in enumeration order.
	    Logger.w("Can't sort search suggestions", re);
	}

	return results;
    }

    /**
     * Build a row for the suggestion cursor
     *
     * @param id
     *            - the id
     * @param col1
     *            - the first column
     * @param col2
     *            - the second column
     * @param contact
     *            - the contact to add
     * @return the row values
     */
    private Object[] buildSuggestionRow(String id, String col1, String col2, Contact contact) {
	// avatarUri becomes a file: URI only when AvatarProvider returns an avatar, the path passes
	// the e.en check and the file exists; otherwise it stays "".
	String avatarUri = "";
	Object avatarIcon;

	// use the contact's photo file if an avatar is available
	if (AvatarProvider.getAvatar(contact) != null) {
	    String photoFile = contact.getAvatarPath();
	    if (e.en(photoFile)) {
		File imageFile = new File(photoFile);
		// Define uri
		Uri.Builder builder = new Uri.Builder().scheme("file");

		if (imageFile.exists()) {
		    builder.encodedPath(photoFile);
		    avatarUri = builder.toString();
		}
	    }
	}

	// An empty avatarUri falls back to a fixed resource id, so the icon column holds either a URI
	// string or an Integer.
	if (!e.en(avatarUri)) {
	    // generic avatar drawable
	    avatarIcon = Integer.valueOf(2130837880);
	} else {
	    avatarIcon = avatarUri;
	}

	// The contact key fills the intent-extra column, so selecting a suggestion hands the key to
	// the launched search intent.
	return new Object[]{
		id,
		col1,
		col2,
		contact.getKey(),
		avatarIcon,
		IconProvider.getStatusIcon(contact.getServiceType(), contact.getStatus())
	};
    }
}
