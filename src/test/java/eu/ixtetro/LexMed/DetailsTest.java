/*
 * Robolectric tests of the details screen opened from a browser row. They check the term's fields,
 * the link buttons that open AdWebViewer, and the share button that depends on an installed
 * package. They also check the lookup of the article title in the device language. The lookup runs
 * as an AsyncTask, so a @Before hook makes tasks run inline. Config qualifiers set the device
 * language per test.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Jobs 4 and 5: term details, the term's page, Messenger, the Wikipedia language link. */
public class DetailsTest extends AppTest {

    @Before
    public void languageLookupInline() {
        // Runs each task on the calling thread, so the language lookup has finished by the time
        // openDetails returns and the views can be checked at once.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Requires that the next started activity is AdWebViewer, builds it from that same intent, and
     * returns the URL its WebView last loaded.
     */
    private String openedInWebViewer(DetailsBrowser activity) {
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebViewer.class.getName(), web.getComponent().getClassName());
        AdWebViewer viewer = Robolectric.buildActivity(AdWebViewer.class, web).setup().get();
        return shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void detailsShowTheTermAndTheLinkOpensItsPage() {
        // Row 1 of the start list is Asthma bronchiale.
        DetailsBrowser activity = openDetails(startBrowser(), 1); // Asthma bronchiale

        assertEquals("Asthma bronchiale", text(activity, R.id.txtName));
        assertTrue(text(activity, R.id.txtDesc).startsWith("Chronische Entzündung der Atemwege"));
        assertEquals("J45", text(activity, R.id.txtIcd));
        assertEquals("Atemwegserkrankungen", text(activity, R.id.txtGroup));
        assertFalse(shown(activity, R.id.buttonSend)); // Messenger is not installed

        activity.findViewById(R.id.btnLink).performClick();
        assertEquals("https://de.wikipedia.org/wiki/Asthma_bronchiale", openedInWebViewer(activity));
    }

    @Test
    public void messengerButtonShowsWhenMessengerIsInstalled() {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Registering a package of this name in the shadow package manager is enough for the share
        // button to appear.
        shadowOf(app.getPackageManager()).installPackage(messenger);

        DetailsBrowser activity = openDetails(startBrowser(), 1);
        assertTrue(shown(activity, R.id.buttonSend));

        activity.findViewById(R.id.buttonSend).performClick(); // the share is handed on
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }

    @Test
    public void deviceLanguageArticleIsLinkedWhenWikipediaHasOne() {
        // English differs from the app's German, so the English title and link are shown.
        DetailsBrowser activity = openDetails(startBrowser(), 1); // device language en

        assertTrue(shown(activity, R.id.btnLink1));
        assertEquals("Asthma", text(activity, R.id.textViewLanguage));
        activity.findViewById(R.id.btnLink1).performClick();
        assertEquals("https://en.wikipedia.org/wiki/Asthma", openedInWebViewer(activity));
    }

    @Test
    @Config(qualifiers = "pl")
    public void escapedLettersOfTheTitleAreDecoded() {
        // Row 11 is Pneumonie; with Polish as the device language, the title must show decoded
        // letters, not escapes.
        DetailsBrowser activity = openDetails(startBrowser(), 11); // Pneumonie: Lungenentzündung

        assertEquals("Zapalenie płuc", text(activity, R.id.textViewLanguage));
    }

    @Test
    public void noArticleInTheDeviceLanguageHidesTheLink() {
        // Row 12 is Tetanus, whose answer has no English article, so both the link and the title
        // stay hidden.
        DetailsBrowser activity = openDetails(startBrowser(), 12); // Tetanus: no English article in the answer

        assertFalse(shown(activity, R.id.btnLink1));
        assertFalse(shown(activity, R.id.textViewLanguage));
    }

    @Test
    public void nothingComingBackEndsLikeNoArticle() {
        // A request that gets nothing back yields an empty string, the same outcome as finding no
        // article.
        assertEquals("", new JSONParser().getJSONFromUrl("https://unreachable.example/w/api.php"));
    }

    @Test
    @Config(qualifiers = "de")
    public void deviceInTheAppsLanguageAsksForNoLink() {
        // A German device needs no lookup, so no URL is built and no second link shows.
        DetailsBrowser activity = openDetails(startBrowser(), 1);

        assertEquals("", activity.urlToGenerateJSON);
        assertFalse(shown(activity, R.id.btnLink1));
    }
}
