/*
 * Runs as a JUnit test through its own main so Robolectric can start BrowserActivity off a device
 * and print what it shows to standard output. The query system property picks a launcher start
 * when empty or a search start otherwise; the main looper is then idled for a while so posted work
 * can finish. It prints the toolbar title or the search hint in brackets, then each list row's
 * title or the no-items text, and a marker when the ad frame shows.
 */
package eu.ixtetro.LexMed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ixtetro.LexMedDE.BrowserActivity;

/**
 * The start, not a test: launches BrowserActivity under Robolectric as Android starts the app,
 * with what a device provides (Device), and prints what the screen shows. See the README:
 * mvn -q -B test-compile exec:exec [-Dquery=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Exits with 0 only if the run passed, after printing each failure's stack trace to standard
     * error.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);

        String query = System.getProperty("query", "");
        Intent intent = new Intent(app, BrowserActivity.class);
        if (query.isEmpty())
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        else
            intent.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Ten rounds of 50 ms, about half a second, for background threads to post their results;
        // unlike AppTest, nothing fails if the check has not answered by then.
        for (int i = 0; i < 10; i++) { // let the start-up purchase check answer
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TextView title = (TextView) activity.findViewById(R.id.TextViewToolbarFoundWord);
        SearchView searchView = (SearchView) activity.findViewById(R.id.searchViewToolbar);
        System.out.println("[" + (title.getVisibility() == View.VISIBLE ? title.getText() : searchView.getQueryHint()) + "]");

        ListView list = (ListView) activity.findViewById(R.id.lvItems);
        // A hidden list has no rows to print, only the message shown in its place.
        if (list.getVisibility() != View.VISIBLE) {
            System.out.println(((TextView) activity.findViewById(R.id.txtNoItems)).getText());
            return;
        }
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            System.out.println(((TextView) rows.getView(i, null, list).findViewById(R.id.nodeTitle)).getText());
        if (activity.findViewById(R.id.frameAd).getVisibility() == View.VISIBLE)
            System.out.println("(Anzeige)");
    }
}
