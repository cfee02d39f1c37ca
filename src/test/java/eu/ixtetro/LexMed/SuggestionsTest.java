/*
 * Drives the German suggestion provider through the app's content resolver the way the search
 * framework does, then opens BrowserActivity with a chosen row's intent data and checks the listed
 * term and toolbar title. It also checks that the provider follows the stored Settings.SearchMode,
 * and that for a single letter it returns an empty cursor that still has its columns.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMedDE.BrowserActivity;
import eu.ixtetro.LexMedDE.MySuggestionProviderDE;

/** Job 8: search suggestions from MySuggestionProviderDE; choosing one runs an exact search. */
public class SuggestionsTest extends AppTest {

    /** What the search framework asks the provider for the typed text. */
    private Cursor suggest(String typed) {
        return app.getContentResolver().query(Uri.parse("content://" + MySuggestionProviderDE.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed)), null, null, null, null);
    }

    private static String column(Cursor cursor, String name) {
        // getColumnIndexOrThrow makes a missing column fail the test with an exception instead of
        // reading at index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void typedLettersSuggestTermsAndChoosingOneListsThatTerm() {
        Cursor suggestions = suggest("Migr");

        assertFalse(suggestions.isClosed());
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Migräne", column(suggestions, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals("Migräne", column(suggestions, SearchManager.SUGGEST_COLUMN_QUERY));
        String data = column(suggestions, SearchManager.SUGGEST_COLUMN_INTENT_DATA);

        // the framework starts the searchable activity with the suggestion's action and data
        BrowserActivity chosen = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(data))
                .setClass(app, BrowserActivity.class)).get();
        assertEquals("Migräne", rows(chosen));
        assertEquals("Suchergebnisse: Migräne", text(chosen, R.id.TextViewToolbarFoundWord));
    }

    @Test
    public void suggestionsFollowTheStoredSearchMode() {
        assertEquals(1, suggest("Lunge").getCount()); // names and descriptions: Pneumonie

        Settings.SaveValue(app, Settings.SearchMode, 1); // names only
        // With names only, "Lunge", which matched only through a description, gives no row, while
        // three names still match "Diab".
        assertEquals(0, suggest("Lunge").getCount());
        assertEquals(3, suggest("Diab").getCount());
    }

    @Test
    public void oneLetterSuggestsNothing() {
        Cursor suggestions = suggest("D");

        assertEquals(0, suggestions.getCount());
        // The empty result must still carry the suggestion columns; this checks the intent-data
        // one.
        assertTrue(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA) >= 0);
    }
}
