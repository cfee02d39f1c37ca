/*
 * Content provider that answers the system search box with suggestions. For text of two or more
 * characters it builds a SQL query over the DATA table, matching node names or descriptions
 * according to the saved search mode, and returns the matching names of node type 20 in a
 * MatrixCursor. It is read-only and recognises one suggestion path in getType.
 */
package eu.ixtetro.LexMed;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import eu.ixtetro.LexMed.AppTools.Settings;

/**
 * @class MySuggestionProvider
 * @brief Provides search suggestions read from the database.
 *
 */
public class MySuggestionProvider extends ContentProvider {

	final public static String AUTHORITY = "eu.ixtetro.LexMed.MySugestionProvider";

	final private static int SEARCH_SUGGEST = 0;

	/**
	 * Rows added in query must follow this column order: id, text 1, text 2, query, intent data.
	 */
	final private static String[] COLUMN_NAMES = new String[] {
				"_ID",
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_QUERY,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA,
	};

	static private UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, "search_suggest_query",
				SEARCH_SUGGEST);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String searchString = uri.getLastPathSegment();

		MatrixCursor ret = new MatrixCursor(COLUMN_NAMES);

		// Text shorter than two characters yields an empty cursor without touching the database.
		if (searchString.length() < 2) {
			return ret;
		}

		try {
			DatabaseAdapter.Init(getContext(),
					getContext().getString(R.string.dbname_prefix),
					getContext().getString(R.string.language));


			DatabaseAdapter db = DatabaseAdapter.Instance();
			db.Open();

			final int nSearchElements = Settings.LoadValue(
					getContext().getApplicationContext(), Settings.SearchMode, 2);

			String sqlQuery;

			// Single quotes are doubled so the text stays inside the SQL string literal, so it's
			// becomes it''s.
			searchString = searchString.replace("'", "''");
			sqlQuery = "select NODE_NAME from DATA where ";

			// Mode 1 matches the name only and mode 2 the name or description; any other stored
			// value throws, is caught below, and an empty cursor results.
			if (nSearchElements == 1) {
				sqlQuery += "NODE_NAME like '%" + searchString + "%' and NODE_TYPE = 20";
			} else if (nSearchElements == 2) {
				sqlQuery += "( NODE_NAME like '%" + searchString
					+ "%' or NODE_DESC like '%" + searchString + "%' ) and NODE_TYPE = 20";
			} else {
				throw new Exception("Search mode unsupported");
			}

			Cursor names = db.Select(sqlQuery);

			// Each selected name becomes a row: its id, the name as text, as the query and as the
			// intent data that an exact search (ACTION_VIEW) reads; ids 0 to 100 at most.
			int id = 0;
			if (names != null) {
				if (names.moveToFirst()) {
					do {
						String name = names.getString(0);
						ret.addRow(new Object[] { id, name, null, name, name });
					} while (++id <= 100 && names.moveToNext());
				}
				names.close();
			}

			Log.d("fatal", "mysuggestion");
		} catch (Exception e) {
			// the rows added so far are returned
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public String getType(Uri uri) {
		// getType knows only the search_suggest_query path under AUTHORITY; any other URI throws.
		switch (uriMatcher.match(uri)) {
			case SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are not supported; suggestions only come from query.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
