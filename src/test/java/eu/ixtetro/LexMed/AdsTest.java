/*
 * Robolectric tests of the ads on an unpaid install, each starting from AppTest's fresh-device
 * state: banners in the browser, details and web viewer, ad rows in list adapters, the
 * interstitial after repeated details views, and the offline ad with its downloaded files. A paid
 * install is set up by writing Module 128 to the options preferences before the browser starts.
 * Network state is set through the connectivity shadow, so one test can go offline and come back
 * online.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMed.AdTools.ListViewDoubleAdExtensionAdapter;
import eu.ixtetro.LexMed.AdTools.ListViewSingleAdExtensionAdapter;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Job 14: banners, the interstitial, offline ads and their download. */
public class AdsTest extends AppTest {

    /**
     * The store pages an offline ad may link to; the pick is not fixed, so the click test accepts
     * any of the three.
     */
    private static final String EN_AD = "https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedEN";
    private static final String PL_AD = "https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedPL";
    private static final String FR_AD = "https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedFR"; // downloaded

    /**
     * Sets Wi-Fi and mobile alike, so any network query the app makes sees the same state.
     */
    private void network(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * A banner counts only when the ad frame is visible and holds exactly one child, an AdView.
     */
    private static boolean hasBanner(android.app.Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frameAd);
        return shown(activity, R.id.frameAd) && frame.getChildCount() == 1 && frame.getChildAt(0) instanceof AdView;
    }

    /**
     * Opens the web viewer on a fixed article page with the AD extra set to showAd, taking it
     * through create, start and resume.
     */
    private AdWebViewer openWebViewer(int showAd) {
        Intent intent = new Intent(app, AdWebViewer.class).putExtra("URL", "https://de.wikipedia.org/wiki/Influenza")
                .putExtra("AD", showAd);
        return Robolectric.buildActivity(AdWebViewer.class, intent).setup().get();
    }

    @Test
    public void bannersShowWhileAdsAreOn() {
        BrowserActivity browser = startBrowser();

        assertTrue(hasBanner(browser));
        assertTrue(hasBanner(openDetails(browser, 0)));
        AdWebViewer viewer = openWebViewer(1);
        // Runs posted work so the viewer's banner is in place before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasBanner(viewer));
    }

    /**
     * Scans rows in order and builds the first one with id 0 without a convertView, so the view is
     * newly made; null if no row has that id.
     */
    private static View adRow(BaseAdapter list) {
        for (int row = 0; row < list.getCount(); row++)
            if (list.getItemId(row) == 0) // the ad's row
                return list.getView(row, null, null);
        return null;
    }

    @Test
    public void listsWithAdRowsEachShowTheirOwnBanner() {
        BrowserActivity browser = startBrowser();
        ArrayAdapter<String> terms = new ArrayAdapter<>(browser, R.layout.alphabetical_list_item, new String[] {"A", "B", "C"});

        // Each ad row goes into its own new parent; addView throws if the view already has a
        // parent or is null, so the test fails if two adapters share one banner view or one
        // adapter has no ad row.
        new FrameLayout(browser).addView(adRow(new ListViewSingleAdExtensionAdapter(browser, terms, ListViewSingleAdExtensionAdapter.AD_ON_TOP)));
        new FrameLayout(browser).addView(adRow(new ListViewSingleAdExtensionAdapter(browser, terms, ListViewSingleAdExtensionAdapter.AD_ON_TOP)));
        new FrameLayout(browser).addView(adRow(new ListViewDoubleAdExtensionAdapter(browser, terms)));
        new FrameLayout(browser).addView(adRow(new ListViewDoubleAdExtensionAdapter(browser, terms)));
    }

    @Test
    public void noBannersWhenAdsFree() {
        // 128 is the Module value a completed purchase stores (see BillingTest), so the app starts
        // as paid.
        app.getSharedPreferences("options", 0).edit().putInt("Module", 128).commit();
        BrowserActivity browser = startBrowser();

        assertFalse(shown(browser, R.id.frameAd));
        assertFalse(shown(openDetails(browser, 0), R.id.frameAd));
    }

    @Test
    public void everyThirdDetailsViewShowsAnInterstitial() {
        BrowserActivity browser = startBrowser();

        // The details count starts at zero from AppTest; two views show no dialog, the third shows
        // both the loading dialog and the interstitial, with the loading dialog closed by then.
        openDetails(browser, 0);
        openDetails(browser, 0);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        openDetails(browser, 0);
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // "loading" and the ad
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutConnectionAnOfflineAdShowsAndOpensItsLink() {
        network(false);
        AdWebViewer viewer = openWebViewer(1);
        FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.frameAd);
        ViewGroup ad = (ViewGroup) frame.findViewById(R.id.frmAdLayout);
        assertTrue(shown(viewer, R.id.frameAd));
        assertTrue(ad.getChildAt(0).getBackground() != null); // the ad's picture

        ad.getChildAt(0).performClick(); // still offline: asks to turn the network on
        assertEquals(app.getString(R.string.dialog_enable_net_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Back online, the same click starts an activity whose data is one of the store links.
        network(true);
        ad.getChildAt(0).performClick();
        String link = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(link, Arrays.asList(EN_AD, PL_AD, FR_AD).contains(link));
    }

    @Test
    public void downloaderFetchesTheCurrentOfflineAds() throws Exception {
        // Offline, the viewer still starts the ad download; the test waits until the FR ad's
        // picture exists and the installed list matches the served file byte for byte.
        network(false);
        openWebViewer(1);
        final File served = new File("stubs/network/ads/OfflineAds.xml");
        final File installed = new File(app.getFilesDir(), "OfflineAds.xml");

        idleUntil("the download", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new File(app.getFilesDir(), "ad_lexmed_fr.png").isFile()
                        && Arrays.equals(Files.readAllBytes(served.toPath()), Files.readAllBytes(installed.toPath()));
            }
        });
    }
}
