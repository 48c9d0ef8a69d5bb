/*
 * Serves the search box's suggestions and keeps a history of past queries. The search framework's
 * suggest URI reaches query, which hands the typed text to querySuggestions. When e.isEmpty
 * accepts the input, recent history rows come from the suggestions table, newest first. Otherwise
 * searchContacts scores the app's contacts and buildSuggestionRow turns each hit into a
 * MatrixCursor row. insert writes history rows into the table made by createSuggestionsTable, and
 * clearHistory deletes them; delete, update and getType do nothing.
 */
package de.evrizo.impluslite;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.model.Contact;
import de.evrizo.im.util.avatar.AvatarProvider;
import de.evrizo.im.util.data.DatabaseHelper;
import de.evrizo.im.util.data.IconProvider;
import de.evrizo.im.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.a.b.e;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://de.evrizo.impluslite.SuggestionProvider/contacts");

	private static final UriMatcher uriMatcher = buildUriMatcher();

	/**
	 * Column order of the contact cursor; each array from buildSuggestionRow fills these six slots
	 * in the same order: id, two text lines, extra data, avatar icon, status icon.
	 */
	private static final String[] searchColumns = new String[] {
			"_id", "suggest_text_1", "suggest_text_2",
			"suggest_intent_extra_data", "suggest_icon_1",
			"suggest_icon_2" };

	/**
	 * Projection for history rows: a constant 0 fills suggest_format, and display1 is used both as
	 * the shown text and as the query that runs again when the row is picked.
	 */
	private static final String[] suggestionsProjection = new String[] {
			"0 AS suggest_format", "display1 AS suggest_text_1",
			"display1 AS suggest_intent_query", "_id" };

	public SuggestionProvider() {
		// Mode 1 equals the base class's DATABASE_MODE_QUERIES flag; the authority string must
		// match the one registered in buildUriMatcher.
		setupSuggestions(
				"de.evrizo.impluslite.SuggestionProvider", 1);
	}

	/**
	 * Overrides the base class's history deletion, so nothing is removed and 0 rows are reported;
	 * update below does the same.
	 */
	@Override
	public int delete(Uri uri, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri tableUri, ContentValues values) {
		// Every failure, including an unknown path, ends in the catch block, so callers get null
		// rather than an exception.
		SQLiteDatabase dbConnection = null;
		Uri returnUri = null;
		long rowId = -1;
		try {
			dbConnection = DatabaseHelper.openWritableDatabase();
			int segmentsSize = tableUri.getPathSegments().size();
			if (segmentsSize < 1) {
				throw new IllegalArgumentException("Unknown Uri");
			}
			// Only the single-segment path "suggestions" is stored. For example
			// ".../suggestions/5" has two segments and falls through with rowId still -1.
			if (tableUri.getPathSegments().get(0).equals(
					"suggestions")
					&& segmentsSize == 1) {
				rowId = DatabaseHelper
						.insert(dbConnection,
								"suggestions",
								"query", values);
				if (rowId > 0) {
					returnUri = Uri.withAppendedPath(
							SuggestionProvider.CONTENT_URI,
							String.valueOf(rowId));
				}
			}

			// Unless the insert branch ran and returned an id, rowId is negative and this throw is
			// caught and logged just below.
			if (rowId < 0) {
				throw new IllegalArgumentException("Unknown Uri");
			}

		} catch (Exception e) {
			Logger.w("store search Err-01", e);
		} finally {
			DatabaseHelper.close(dbConnection);
		}
		// Observers are told only after a successful insert, once the database has been closed in
		// finally.
		if (returnUri != null) {
			getContext().getContentResolver().notifyChange(returnUri,
					null);
		}
		return returnUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs,
			String sortOrder) {

		// Code 2 is registered for the suggest path with or without a trailing segment. The
		// contacts codes 0 and 1 are registered but reach default here and throw.
		int uriType = uriMatcher.match(uri);
		Cursor result = null;
		switch (uriType) {
			case 2 :
				if (selectionArgs == null) {
					throw new IllegalArgumentException(
							"selectionArgs must be provided for the Uri: "
									+ uri);
				}
				// The search framework passes the typed text as the first selection argument.
				result = querySuggestions(selectionArgs[0]);
				break;

			default :
				throw new IllegalArgumentException("Unknown Uri: "
						+ uri);
		}
		return result;
	}

	private Cursor querySuggestions(String input) {
		Cursor result;
		if (e.isEmpty(input)) {
			SQLiteDatabase database = null;
			try {
				database = DatabaseHelper.openReadableDatabase();
				result = database.query(
						"suggestions",
						suggestionsProjection, null, null, null, null,
						"date DESC", null);
			} catch (Exception e) {
				Logger.w("get suggestion Err-03", e);
				result = null;
			} finally {
				DatabaseHelper.close(database);
			}
		} else {
			// searchContacts compares words against lowercased names and IDs, so the input must
			// already be lowercase for matches to be found.
			input = input.toLowerCase();
			MatrixCursor tempResult;
			result = tempResult = new MatrixCursor(searchColumns);

			for (Contact contact : (Vector<Contact>) searchContacts(input)) {
				if (contact != null) {
					// The second text line stays empty for contacts whose transport is 'F'; every
					// other contact shows its ID there.
					tempResult.addRow(buildSuggestionRow("0",
							contact.getName(), (contact.getTransport() == 'F')
									? ""
									: contact.getID(), contact));
				}
			}
		}
		return result;
	}

	/**
	 * Returns only contacts that are available and whose score is above zero, ordered by the
	 * weight comparator. Each contact's weight is left holding its score.
	 */
	public static Vector searchContacts(String input) {
		String[] words = e.split(input, "[ \\.@]");

		Vector result = new Vector();

		Enumeration list = IMplusApp.getContacts().elements();
		while (list.hasMoreElements()) {
			Contact contact = (Contact) list.nextElement();
			if (contact != null && contact.isAvailable()) {
				// if contact is available

				contact.setWeight(0);
				int score = 0;
				// weight of suggestion item

				for (String w : words) {
					// for each word

					String[] names = contact.getName().toLowerCase()
							.split("[ \\.@]");
					// Example: word "an" against "Anna Bell" splits the name into "anna" and
					// "bell". "anna" starts with "an", adding 15 or 10 depending on e.aj; "bell"
					// does not contain it, adding nothing.
					for (String n : names) {
						// compare with each word in name
						// privileged if match is at the beginning of word
						int index = n.toLowerCase().indexOf(w);
						if (index == 0) {
							score += (e.aj(n, w))
									? 15
									: 10;
						} else if (index > 0) {
							score += 2;
						}

					}
					// The score is summed over all words, so the UserId is only tried while no
					// earlier word has matched anything.
					if (score == 0) {
						// if no match with name try match with UserId
						String uid = contact.getID();
						int index = uid.toLowerCase().indexOf(w);
						if (index == 0) {
							score += 3;
						} else if (index > 0) {
							score += 2;
						}
					}
				}

				if (score > 0) {
					// contacts with a status other than 6 rank slightly higher
					if (contact.getStatus() != 6)
						score++;
					contact.setWeight(score);
					// set weight

					result.add(contact);
				}
			}
		}

		try {
			// A comparator failure is logged and the contacts stay in enumeration order.
			Collections.sort(result, Contact.getWeightComparator());
		} catch (RuntimeException e) {
			Logger.w("Can't sort search suggestions", e);
		}

		return result;
	}

	private Object[] buildSuggestionRow(String suggestionNumber,
			String suggestionName, String suggestionData,
			Contact contact) {
		// The icon becomes a file URI string only when an avatar exists, e.en accepts the path and
		// the file is on disk. Otherwise the default avatar resource id is used.
		String imagePath = "";
		if (AvatarProvider.getAvatar(contact) != null) {
			String path = contact.getAvatarPath();
			if (e.en(path)) {
				File file = new File(path);
				Uri.Builder builder;
				builder = new Uri.Builder().scheme("file");
				if (file.exists()) {
					builder.encodedPath(path);
					imagePath = builder.toString();
				}
			}
		}

		if (e.en(imagePath)) {
			return new Object[] { suggestionNumber, suggestionName,
					suggestionData, contact.getKey(), imagePath,
					IconProvider.getStatusIcon(contact.getTransport(),
							contact.getStatus())};
		} else {
			return new Object[] { suggestionNumber, suggestionName,
					suggestionData, contact.getKey(),
					R.drawable.default_avatar,
					IconProvider.getStatusIcon(contact.getTransport(),
							contact.getStatus())};
		}

	}

	/**
	 * Each pattern is matched against the authority the constructor registered; codes 0 and 1 are
	 * registered even though query serves only code 2.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(
				"de.evrizo.impluslite.SuggestionProvider",
				"contacts", 0);
		matcher.addURI(
				"de.evrizo.impluslite.SuggestionProvider",
				"contacts/#", 1);
		matcher.addURI(
				"de.evrizo.impluslite.SuggestionProvider",
				SearchManager.SUGGEST_URI_PATH_QUERY, 2);
		matcher.addURI(
				"de.evrizo.impluslite.SuggestionProvider",
				SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 2);
		return matcher;
	}

	/**
	 * No selection is passed, so every history row is targeted.
	 */
	public void clearHistory() {
		SQLiteDatabase database = null;
		try {
			database = DatabaseHelper.openWritableDatabase();
			DatabaseHelper
					.delete(database,
							"suggestions",
							(String) null, (String[]) null);
		} catch (Exception e) {
			Logger.d("remove Suggestion Err-02", e);
		} finally {
			DatabaseHelper.close(database);
		}
	}

	public static void createSuggestionsTable() {
		SQLiteDatabase database = null;
		try {
			database = DatabaseHelper.openWritableDatabase();
			// Because display1 is UNIQUE ON CONFLICT REPLACE, storing the same text again replaces
			// the older row rather than adding a second one.
			DatabaseHelper.execSql(database,
					"CREATE TABLE IF NOT EXISTS suggestions"
					+ "("
					+ "_id INTEGER PRIMARY KEY, "
					+ "display1 TEXT UNIQUE ON CONFLICT REPLACE, "
					+ "display2 TEXT, "
					+ "icon INTEGER, "
					+ "query TEXT, "
					+ "date LONG"
					+ ");");
		} catch (Exception e) {
			Logger.e("Can't create db table for suggestions", e);
		} finally {
			DatabaseHelper.close(database);
		}
	}

}
