/*
 * Robolectric tests of the navigation drawer in BrowserActivity. Each test clicks one drawer view
 * and checks what follows: the intent the activity starts, the dialog it shows or the setting it
 * stores. The sources list and the flag row are checked for their number of children and for the
 * links those children open. Views that depend on a package are tested by installing the package
 * in the shadow package manager between two activity starts.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Jobs 9 and 10: the drawer's items and the language versions. */
public class DrawerTest extends AppTest {

    /**
     * Takes the next started intent, requires ACTION_VIEW and returns its data string. Each call
     * consumes one intent, so calls must follow clicks one to one.
     */
    private String openedPage(BrowserActivity activity) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void reportSendsAnEmailToSupport() {
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.labelReport).performClick();

        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser intent does,
        // so the inner one is checked.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@ixtetro.eu"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("MedTermDE", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recommendPrivacyLicenceAndCompanyOpenTheirPages() {
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.iconRecommend).performClick();
        // The recommend link is this app's own store page, built from its package name.
        assertEquals("https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedDE", openedPage(activity));
        activity.findViewById(R.id.labelPrivatyPolicy).performClick();
        assertEquals(app.getString(R.string.url_privacy_policy), openedPage(activity));
        activity.findViewById(R.id.licenseLabel).performClick();
        assertEquals(app.getString(R.string.url_licence), openedPage(activity));
        activity.findViewById(R.id.ipixLabel).performClick();
        assertEquals(app.getString(R.string.url_ipix), openedPage(activity));
    }

    @Test
    public void disclaimerShowsAndCanBeTurnedOff() {
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.labelDisclaimer).performClick();
        DisclaimerDialog dialog = (DisclaimerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkNoMore)).setChecked(true);
        // Closing with the box checked stores 0 under ShowDlg8; the default of 1 passed to
        // LoadValue fails the check if nothing was saved.
        dialog.findViewById(R.id.btnClose).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(0, Settings.LoadValue(activity, "ShowDlg8", 1));
    }

    @Test
    public void sourcesExpandWithEachSourceALinkAndCollapse() {
        BrowserActivity activity = startBrowser();
        LinearLayout sources = (LinearLayout) activity.findViewById(R.id.layoutSources);
        assertFalse(shown(activity, R.id.layoutSources));

        activity.findViewById(R.id.llSources).performClick();
        assertTrue(shown(activity, R.id.layoutSources));
        assertTrue(shown(activity, R.id.collapseArrow));
        // There are seven sources, each a TextView whose text must equal the matching description
        // string, in order.
        assertEquals(7, sources.getChildCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(sourceTitle(i), text(sources.getChildAt(i)));
        }
        // The second source opens its site; this intent is read from the application rather than
        // the activity.
        sources.getChildAt(1).performClick();
        assertEquals("https://www.bfarm.de", shadowOf(app).getNextStartedActivity().getDataString());

        // A second click on the same header collapses the list and brings back the expand arrow.
        activity.findViewById(R.id.llSources).performClick();
        assertFalse(shown(activity, R.id.layoutSources));
        assertTrue(shown(activity, R.id.expandArrow));
    }

    /**
     * Maps child index 0 to 6 onto the seven description strings; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private String sourceTitle(int i) {
        int[] titles = {R.string.url_source_desc1, R.string.url_source_desc2, R.string.url_source_desc3,
                R.string.url_source_desc4, R.string.url_source_desc5, R.string.url_source_desc6, R.string.url_source_desc7};
        return app.getString(titles[i]);
    }

    private static String text(android.view.View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void facebookLikeShowsOnlyWhenFacebookIsInstalled() {
        assertFalse(shown(startBrowser(), R.id.facebookLikeButton));

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // A second, fresh activity is started after the install, so the package is present when
        // that screen is built.
        assertTrue(shown(startBrowser(), R.id.facebookLikeButton));
    }

    @Test
    public void flagButtonShowsTheOtherVersionsAndAFlagOpensItsStorePage() {
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.btn_LangVersion).performClick();
        assertTrue(shown(activity, R.id.linearLayoutFlags));
        RecyclerView flags = (RecyclerView) activity.findViewById(R.id.horizontalRecyclerView);
        // The row offers nine other language versions.
        assertEquals(9, flags.getAdapter().getItemCount());

        // The RecyclerView lays out children only when frames are drawn; before that,
        // getChildAt(0) would return null.
        drawFrames(activity, 2);
        flags.getChildAt(0).findViewById(R.id.image).performClick(); // ic_en
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        // Only the prefix is checked: the English store page plus a referrer parameter naming this
        // version; anything after it may vary.
        assertTrue(page, page.startsWith("https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedEN&referrer=utm_source%3DMedTermsDE"));

        // With the flag row open, back only hides the row and the activity stays.
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.linearLayoutFlags));
        assertFalse(activity.isFinishing());
    }
}
