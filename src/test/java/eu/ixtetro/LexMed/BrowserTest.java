/*
 * Robolectric tests of the term browser. Each test starts BrowserActivity through the base class's
 * helpers, either plainly or with the ACTION_SEARCH intent that search builds. It then drives the
 * screen by clicks, back presses and looper idling. It checks the listed rows, which views are
 * shown and the values stored in Settings. The search mode is kept in Settings, so a mode toggled
 * in one activity is read by later searches in the same test.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Jobs 1, 2, 3, 6, 7 and 18: browse, side index, drill down, search, search mode, rotation. */
public class BrowserTest extends AppTest {

    /**
     * Every bundled term in alphabetical order, joined with comma and space the way rows is
     * compared here. The plain start, the empty query and the rotated screen must all give exactly
     * this string.
     */
    private static final String ALL_TERMS = "Angina pectoris, Asthma bronchiale, Borreliose, Bronchitis, "
            + "Diabetes mellitus, Diabetes mellitus Typ 1, Diabetes mellitus Typ 2, Gastritis, Hypertonie, "
            + "Influenza, Migräne, Pneumonie, Tetanus";

    /**
     * Builds a search intent aimed explicitly at BrowserActivity, with the query under
     * SearchManager.QUERY, and returns the started activity.
     */
    private BrowserActivity search(String query) {
        return startBrowser(new Intent(Intent.ACTION_SEARCH).setClass(app, BrowserActivity.class)
                .putExtra(SearchManager.QUERY, query)).get();
    }

    @Test
    public void startListsTheBundledTermsAtoZWithSideIndexToolbarAndDrawer() {
        BrowserActivity activity = startBrowser();

        assertEquals(ALL_TERMS, rows(activity));
        // The side index adapter holds 27 entries, which is a different count from the thirteen
        // listed terms.
        assertEquals(27, ((ListView) activity.findViewById(R.id.sideIndex)).getAdapter().getCount());
        assertTrue(shown(activity, R.id.sideIndex));
        assertFalse(shown(activity, R.id.txtNoItems));
        assertTrue(shown(activity, R.id.ic_hamburger));
        assertTrue(shown(activity, R.id.searchViewToolbar));
        activity.findViewById(R.id.ic_hamburger).performClick();
        // Opening the drawer is animated, so frames are drawn before isDrawerOpen is asked.
        drawFrames(activity, 60);
        assertTrue(((BaseBrowserActivity) activity).browserDrawerLayout.isDrawerOpen(android.view.Gravity.LEFT));
    }

    @Test
    public void sideIndexLetterJumpsToItsFirstTermAndBackClearsIt() {
        BrowserActivity activity = startBrowser();
        ListView index = (ListView) activity.findViewById(R.id.sideIndex);
        ListView terms = (ListView) activity.findViewById(R.id.lvItems);

        // Position 4 of the side index is D, and the first term under it is Diabetes mellitus.
        int d = 4; // "D"
        index.performItemClick(index.getAdapter().getView(d, null, index), d, d);
        // The jump is not seen at once, so the main looper is advanced 100 ms before the first
        // visible row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Diabetes mellitus", ((ListItem) terms.getAdapter().getItem(terms.getFirstVisiblePosition())).getName());
        assertTrue(((BaseBrowserActivity) activity).isAlphabeticSelected);

        // While a letter is selected, back only clears it and scrolls to the top; the activity
        // keeps running.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());
        assertFalse(((BaseBrowserActivity) activity).isAlphabeticSelected);
        assertEquals(0, terms.getFirstVisiblePosition());
    }

    @Test
    public void categoryRowOpensANewListOfItsTerms() {
        BrowserActivity activity = startBrowser();
        ListView terms = (ListView) activity.findViewById(R.id.lvItems);

        // Row 4 is a category (IS_LEAF 0), so clicking it starts another BrowserActivity rather
        // than details.
        terms.getAdapter().getView(4, null, terms).performClick(); // "Diabetes mellitus", IS_LEAF 0
        Intent next = shadowOf(activity).getNextStartedActivity();

        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // Starting the recorded intent lists the category's own terms: the parent and its two
        // subtypes.
        assertEquals("Diabetes mellitus, Diabetes mellitus Typ 1, Diabetes mellitus Typ 2",
                rows(startBrowser(next).get()));
    }

    @Test
    public void searchListsMatchingTermsUnderTheResultsTitleAndBackReturns() {
        // Lunge occurs only in a description, so this match shows the default mode searches
        // descriptions as well as names.
        BrowserActivity activity = search("Lunge"); // in Pneumonie's description only

        assertEquals("Pneumonie", rows(activity));
        assertEquals("Suchergebnisse: Lunge", text(activity, R.id.TextViewToolbarFoundWord));
        assertTrue(shown(activity, R.id.ic_arrow_back));
        assertFalse(shown(activity, R.id.sideIndex));

        // A result screen finishes on back, unlike the letter case above.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchWithAnEmptyQueryListsAllTerms() {
        assertEquals(ALL_TERMS, rows(search("")));
    }

    @Test
    public void searchWithoutMatchShowsTheNoItemsText() {
        BrowserActivity activity = search("Xylophon");

        assertTrue(shown(activity, R.id.txtNoItems));
        assertFalse(shown(activity, R.id.lvItems));
        assertEquals("Keine passenden Begriffe gefunden.", text(activity, R.id.txtNoItems));
    }

    @Test
    public void searchModeToggleSearchesNamesOnlyAndIsRemembered() {
        BrowserActivity activity = search("Lunge");

        // The all-fields button switches to names only and stores 1; the default of 2 passed to
        // LoadValue would surface if nothing had been saved.
        activity.findViewById(R.id.btn_SearchModeAll).performClick();
        assertEquals(1, Settings.LoadValue(app, Settings.SearchMode, 2));
        assertTrue(shown(activity, R.id.txtNoItems)); // "Lunge" is in no name
        assertTrue(shown(activity, R.id.btn_SearchModeTitle));

        // A new search activity reads the stored mode and keeps names only; Migr still matches the
        // name Migräne.
        BrowserActivity again = search("Migr");
        assertEquals("Migräne", rows(again));
        assertTrue(shown(again, R.id.btn_SearchModeTitle));

        again.findViewById(R.id.btn_SearchModeTitle).performClick();
        // Toggling back stores 2, and here the default of 1 guards against nothing being saved.
        assertEquals(2, Settings.LoadValue(app, Settings.SearchMode, 1));
        assertEquals("Pneumonie", rows(search("Lunge")));
    }

    @Test
    public void rotationKeepsTypedTextAndOpenFlags() {
        ActivityController<BrowserActivity> controller = startBrowser(new Intent(app, BrowserActivity.class));
        BrowserActivity activity = controller.get();
        activity.findViewById(R.id.btn_LangVersion).performClick();
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("Asth");

        // recreate destroys and rebuilds the activity through its saved state, as a rotation does.
        BrowserActivity rotated = controller.recreate().get();

        assertTrue(shown(rotated, R.id.linearLayoutFlags));
        assertEquals("Asth", ((EditText) rotated.findViewById(R.id.search_src_text)).getText().toString());
        // The typed text was only set and never submitted, so the rebuilt list is still
        // unfiltered.
        assertEquals(ALL_TERMS, rows(rotated));
    }
}
