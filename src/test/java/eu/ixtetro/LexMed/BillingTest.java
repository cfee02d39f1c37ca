/*
 * Tests the ads-free purchase end to end against StandInBillingService, which AppTest resets to
 * unpaid before each test. Each test sets what the service owns or whether purchases go through,
 * starts BrowserActivity, then checks the ad state in Storage, the Module and RunMode values in
 * the options preferences, and the buy button. The last test also clears the process state and
 * starts again, so a bought state must come from the stored preferences.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import eu.ixtetro.BillingTools.BillingReceiver;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Jobs 12 and 13: the ads-free purchase and the start-up purchase check. */
public class BillingTest extends AppTest {

    private static final String ADS_FREE = "eu.ixtetro.option.adfree";

    private SharedPreferences options() {
        return app.getSharedPreferences("options", 0);
    }

    /**
     * Polls through idleUntil, so the query's worker thread and its posted result both get time to
     * run.
     */
    private void waitForAdState(final AdState state) {
        idleUntil("ad state " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Storage.getInstance().adState == state;
            }
        });
    }

    @Test
    public void startUpCheckNotOwnedEnablesAdsAndCountsTheStart() {
        BrowserActivity activity = startBrowser();

        assertEquals(AdState.ENABLED, Storage.getInstance().adState);
        // After one unpaid start the check has stored RunMode 1.
        assertEquals(1, options().getInt("RunMode", 0));
        assertTrue(shown(activity, R.id.btnBuyPremium));
    }

    @Test
    public void startUpCheckOwnedTurnsAdsOff() {
        StandInBillingService.setOwned(app.getPackageName(), ADS_FREE);
        final BrowserActivity activity = startBrowser();

        waitForAdState(AdState.DISABLED);
        idleUntil("the buy button hidden", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown(activity, R.id.btnBuyPremium);
            }
        });
        // The default of 256 keeps a missing key from passing as 128.
        assertEquals(128, options().getInt("Module", 256));
        assertNull(MenuManager.menuReference.findItem(R.id.itemInAppPurchase));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() {
        startBrowser();
        StandInBillingService.setOwned(app.getPackageName(), ADS_FREE); // bought elsewhere

        // The receiver registered for this action starts a new query, which now finds the item
        // owned.
        app.sendBroadcast(new Intent(BillingReceiver.ACTION));

        waitForAdState(AdState.DISABLED);
        assertEquals(128, options().getInt("Module", 256));
    }

    @Test
    public void unpaidPurchaseKeepsTheAds() {
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.btnBuyPremium).performClick();

        // The unpaid service refuses the buy intent, so no purchase screen is requested and
        // nothing is stored.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(AdState.ENABLED, Storage.getInstance().adState);
        assertFalse(options().contains("Module"));
        assertTrue(shown(activity, R.id.btnBuyPremium));
    }

    @Test
    public void purchaseThatGoesThroughTurnsAdsOffAndIsRemembered() {
        StandInBillingService.letPurchasesThrough(true);
        BrowserActivity activity = startBrowser();

        activity.findViewById(R.id.btnBuyPremium).performClick();
        // the store's purchase screen answers; the device hands the answer back to the app
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(activity).getLastIntentSenderRequest();
        // send starts the activity behind the intent sender; the Intent it records is what the
        // result carries back to the activity.
        purchaseScreen.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_OK, answer);

        assertEquals(AdState.DISABLED, Storage.getInstance().adState);
        assertFalse(shown(activity, R.id.btnBuyPremium));
        assertEquals(128, options().getInt("Module", 256));

        // Calling the @Before method again clears process state and resets the service, so the
        // next start can rely only on stored options.
        newProcess(); // the next start, with a store that no longer answers owned
        BrowserActivity next = startBrowser();
        assertEquals(AdState.DISABLED, Storage.getInstance().adState);
        assertFalse(shown(next, R.id.frameAd));
        assertFalse(shown(next, R.id.btnBuyPremium));
    }
}
