package eu.ixtetro.LexMed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMed.IpixAds.WorkerThread;
import eu.ixtetro.LexMedDE.BrowserActivity;

/**
 * Runs each test on a fresh device: the app's process-wide state as at a new start, the stand-in
 * store unpaid, the device's part set up (Device).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void newProcess() {
        // Robolectric runs all tests in one JVM, so statics would carry over between them. The
        // field names are read by reflection and must match the classes.
        for (Class<?> singleton : new Class<?>[] {Storage.class,
                com.google.firebase.database.FirebaseDatabase.class,
                com.google.firebase.iid.FirebaseInstanceId.class})
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "theInstance", null);
        // Cleared rather than replaced, so the WorkerThread class keeps its map.
        ReflectionHelpers.<Hashtable<?, ?>>getStaticField(WorkerThread.class, "runTime").clear();
        AppState.setKeyword("");
        AppState.SearchExact(false);
        AppState.Favourite = 0;
        BaseBrowserActivity.stringInSearchView = "";
        Settings.setReturningHomeActivity(false);
        Settings.detailsCount = 0;
        MenuManager.menuReference = null;
        // Each test starts with the store owning nothing and purchases not let through.
        StandInBillingService.reset();

        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
    }

    /** Lets threads that wait for the ad state end without touching the next test. */
    @After
    public void endProcess() {
        // A state left UNKNOWN is set to ENABLED, so threads still waiting for it finish in this
        // test rather than in the next.
        if (Storage.getInstance().adState == AdState.UNKNOWN)
            Storage.getInstance().adState = AdState.ENABLED;
    }

    /** Runs the main looper until the condition holds (background work included), or fails. */
    protected static void idleUntil(String what, Callable<Boolean> condition) {
        try {
            // Up to 500 rounds of about 10 ms each, roughly 5 s plus the idle time. Exceptions
            // from the condition fail the test.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Starts BrowserActivity with intent, as the launcher or a search does, and waits for the purchase check. */
    protected ActivityController<BrowserActivity> startBrowser(Intent intent) {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        // The activity is usable only once the purchase check has set the ad state away from
        // UNKNOWN.
        idleUntil("the start-up purchase check", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Storage.getInstance().adState != AdState.UNKNOWN;
            }
        });
        return controller;
    }

    protected BrowserActivity startBrowser() {
        return startBrowser(new Intent(app, BrowserActivity.class)).get();
    }

    /** Draws the screen frame by frame, as a device does, so that animations such as the drawer's run. */
    protected static void drawFrames(Activity activity, int frames) {
        // Each frame advances the clock 16 ms, about 60 frames a second. The bitmap size only
        // gives the views somewhere to draw.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    /** Taps the term's row in the browser's list and opens the details it starts. */
    protected static DetailsBrowser openDetails(BrowserActivity browser, int row) {
        ListView terms = (ListView) browser.findViewById(R.id.lvItems);
        terms.getAdapter().getView(row, null, terms).performClick();
        // Robolectric does not start the activity a click asks for; the details screen is built
        // here from the recorded intent.
        DetailsBrowser details = Robolectric.buildActivity(DetailsBrowser.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** The next service the app started of that class, passing over others (the Facebook SDK starts one). */
    protected Intent nextStartedService(Class<?> service) {
        // Reading consumes the started services, including the ones passed over. A second call
        // will not see them again.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
            if (start.getComponent() != null && start.getComponent().getClassName().equals(service.getName()))
                return start;
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The names that the term list shows, in order. */
    protected static String rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lvItems);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Names are joined with ", "; an empty list gives "".
            names.append(names.length() == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.nodeTitle)).getText());
        }
        return names.toString();
    }
}
