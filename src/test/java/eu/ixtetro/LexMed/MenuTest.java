/*
 * Robolectric tests of the options menu. choose looks an item up in the menu kept in
 * MenuManager.menuReference and passes it to onMenuItemSelected, so startBrowser must have built
 * the menu first. The tests check which items exist, the search-mode toggle stored in Settings,
 * and the About dialog's links into AdWebViewer. One test checks the purchase started from About.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Job 11: the options menu (search, search mode, buy ads-free, About). */
public class MenuTest extends AppTest {

    /**
     * Uses the same menu object the activity built, so checked state read afterwards reflects the
     * activity's changes. Menu.findItem returns null for an id it lacks.
     */
    private static MenuItem choose(BrowserActivity activity, int itemId) {
        MenuItem item = MenuManager.menuReference.findItem(itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return item;
    }

    @Test
    public void menuHoldsItsItemsAndTheSearchModeItemToggles() {
        // Mode 1 is stored before start, so the search-mode item must come up checked from the
        // stored value.
        Settings.SaveValue(app, Settings.SearchMode, 1);
        BrowserActivity activity = startBrowser();

        Menu menu = MenuManager.menuReference;
        assertNotNull(menu.findItem(R.id.action_search));
        assertNotNull(menu.findItem(R.id.itemInAppPurchase));
        assertNotNull(menu.findItem(R.id.itemAbout));
        assertTrue(menu.findItem(R.id.action_search_mode).isChecked()); // the stored mode

        // Toggling unchecks the item, stores 2 and shows a toast with the names-and-abbreviations
        // text.
        MenuItem mode = choose(activity, R.id.action_search_mode);
        assertFalse(mode.isChecked());
        assertEquals(2, Settings.LoadValue(app, Settings.SearchMode, 1));
        assertEquals(app.getString(R.string.search_abbrev_and_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsNameVersionSourcesAndOpensItsLinks() {
        BrowserActivity activity = startBrowser();

        choose(activity, R.id.itemAbout);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("LexMed DE v1.0", ((android.widget.TextView) about.findViewById(R.id.textAppTitle)).getText().toString());
        assertEquals(7, ((LinearLayout) about.findViewById(R.id.layoutSources)).getChildCount());

        // The second licence button opens the authors URL, passed as the URL extra, and closes the
        // dialog. About is therefore chosen again before the first button is tried.
        about.findViewById(R.id.btnLicence2).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), web.getComponent().getClassName());
        assertEquals(app.getString(R.string.url_authors), web.getStringExtra("URL"));
        assertFalse(about.isShowing());

        choose(activity, R.id.itemAbout);
        about.findViewById(R.id.btnLicence1).performClick(); // the first licence link too
        assertEquals(app.getString(R.string.url_wiki), shadowOf(activity).getNextStartedActivity().getStringExtra("URL"));
    }

    @Test
    public void removeAdsInAboutStartsThePurchase() {
        // The bound billing service is told to let purchases through, so the click can reach the
        // purchase screen.
        StandInBillingService.letPurchasesThrough(true);
        BrowserActivity activity = startBrowser();

        choose(activity, R.id.itemAbout);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAdsRemove).performClick();

        // The purchase screen is launched through an IntentSender, which Robolectric records as
        // the last intent sender request.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest()); // the store's purchase screen
    }
}
