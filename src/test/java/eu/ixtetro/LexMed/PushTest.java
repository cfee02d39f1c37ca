/*
 * Robolectric tests of push messages. handling passes a RemoteMessage to MyFirebaseMessService and
 * captures the NotificationHandleService start it asks for, and deliver runs that start. The
 * message then shows as a ProductsDlg in the FragmentActivity in front, using either the payload
 * or an entry read from the Firebase database. The work is not finished when deliver returns, so
 * tests wait with idleUntil for the dialog fragment, the service's last stopSelf or a database
 * answer. A handled message is recorded in FirebaseLocalDAO and as an analytics user property. The
 * token tests drive TokenService and its inner service until the token is stored under the
 * install's key.
 */
package eu.ixtetro.LexMed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import eu.ixtetro.LexMed.AdTools.AdWebViewer;
import eu.ixtetro.LexMed.AppTools.Settings;
import eu.ixtetro.LexMedDE.BrowserActivity;

/** Jobs 15, 16 and 17: push messages as dialogs, started from a notification, token registration. */
public class PushTest extends AppTest {

    /**
     * The URL behind every button in these tests; a clicked button must open exactly this.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=eu.ixtetro.LexMedEN";
    /**
     * A Buttons payload holding one button, b0, so only the first dialog button gets a label.
     */
    private static final String ONE_BUTTON = "{\"b0\":{\"Label\":\"Ansehen\",\"URL\":\"" + STORE_PAGE + "\"}}";

    /**
     * Builds a message's data; DataPayloadComplete travels as the string true or false, and
     * Buttons is left out when null.
     */
    private static Bundle message(String id, String payloadComplete, String buttons) {
        Bundle data = new Bundle();
        data.putString("eu.ixtetro.NotifID", id);
        data.putString("DataPayloadComplete", payloadComplete);
        data.putString("Header", "Neu im Store");
        data.putString("Message", "<b>LexMed EN</b> ist da");
        if (buttons != null)
            data.putString("Buttons", buttons);
        return data;
    }

    /** The messaging host hands the message to the app's service: the start that the app asks for. */
    private Intent handling(Bundle data) {
        // A fresh messaging service per call; the message is passed on as a start of
        // NotificationHandleService, and that start intent is returned.
        MyFirebaseMessService messaging = Robolectric.buildService(MyFirebaseMessService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage(data));
        return nextStartedService(NotificationHandleService.class);
    }

    /** The device runs the service that the message starts. */
    private void deliver(Bundle data) {
        // Each call builds its own service instance and runs one start with flags 0 and start id
        // 1.
        Robolectric.buildService(NotificationHandleService.class, handling(data)).create().startCommand(0, 1);
    }

    /** A message whose text and two buttons are in the database ("DataPayloadComplete" false). */
    private static void storeInDatabase(String id, String text) {
        // One button map is stored under keys 0 and 1, so two dialog buttons labelled Mehr are
        // expected.
        Map<String, Object> button = new HashMap<>();
        button.put("Label", "Mehr");
        button.put("URL", STORE_PAGE);
        Map<String, Object> buttons = new HashMap<>();
        buttons.put("0", button);
        buttons.put("1", button);
        Map<String, Object> entry = new HashMap<>();
        entry.put("NotificationID", id);
        entry.put("Message", text);
        entry.put("Buttons", buttons);
        // push stores the entry under a new generated child of Notifications, so each call adds a
        // separate entry.
        FirebaseDatabase.getInstance().getReference().child("Notifications").push().setValue(entry);
    }

    private static ProductsDlg waitForDialog(final FragmentActivity activity) {
        // The dialog does not exist yet when deliver returns, so the main looper is idled until a
        // fragment with this tag is found.
        idleUntil("the products dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("products_dialog_fragment") != null;
            }
        });
        return (ProductsDlg) activity.getSupportFragmentManager().findFragmentByTag("products_dialog_fragment");
    }

    private static String text(ProductsDlg dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /**
     * Opens the local DAO only for this query and closes it again.
     */
    private boolean handled(String id) {
        FirebaseLocalDAO dao = new FirebaseLocalDAO(app);
        dao.open();
        boolean handled = dao.checkIfNotificationHandled(id);
        dao.close();
        return handled;
    }

    @Test
    public void messageShowsAsDialogAndItsButtonOpensTheLinkAndRecordsIt() {
        BrowserActivity activity = startBrowser();

        // Pr1 has a complete payload and one button. The dialog takes its header and message from
        // the payload, with the bold tags rendered away, and hides the second button.
        deliver(message("Pr1", "true", ONE_BUTTON));
        ProductsDlg dialog = waitForDialog(activity);

        assertEquals("Neu im Store", text(dialog, R.id.prodDlgHeader));
        assertEquals("LexMed EN ist da", text(dialog, R.id.prodDlgText));
        assertEquals("Ansehen", text(dialog, R.id.prodDlgBtn1));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.prodDlgBtn2).getVisibility());

        // The click opens the button's URL and records Pr1 both in the local table and as the
        // Notifications user property.
        dialog.getView().findViewById(R.id.prodDlgBtn1).performClick();
        assertEquals(STORE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(handled("Pr1"));
        assertEquals("Pr1", MedTermsApplication.mFirebaseAnalytics.userProperties.get("Notifications"));
    }

    @Test
    public void messageFromTheDatabaseShowsInDetailsAndCancelRecordsIt() {
        storeInDatabase("Pr7", "Aus der Datenbank");
        // A details screen is in front here, so this checks that the dialog is not tied to the
        // browser.
        Intent details = new Intent(app, DetailsBrowser.class).putExtra("NAME", "Tetanus").putExtra("DESC", "")
                .putExtra("URL", "https://de.wikipedia.org/wiki/Tetanus");
        DetailsBrowser activity = Robolectric.buildActivity(DetailsBrowser.class, details).setup().get();

        // DataPayloadComplete is false and there are no buttons, so the text and both buttons come
        // from the database entry, and the header stays hidden.
        deliver(message("Pr7", "false", null));
        ProductsDlg dialog = waitForDialog(activity);

        assertEquals("Aus der Datenbank", text(dialog, R.id.prodDlgText));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.prodDlgHeader).getVisibility());
        assertEquals("Mehr", text(dialog, R.id.prodDlgBtn2));
        // Cancelling instead of clicking also marks the message handled, once the looper has run.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handled("Pr7"));
    }

    /** Each message that the app broadcast to its screens: "id: text". */
    private String broadcastMessages() {
        // Joins, in send order, each broadcast with the receiver's action as "id: message";
        // broadcasts with other actions are skipped.
        StringBuilder sent = new StringBuilder();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if (BaseBrowserActivity.FirebaseMessageReceiver.ACTION.equals(broadcast.getAction()))
                sent.append(sent.length() == 0 ? "" : ", ").append(broadcast.getStringExtra("eu.ixtetro.NotifID"))
                        .append(": ").append(broadcast.getStringExtra("Message"));
        return sent.toString();
    }

    @Test
    public void messagesCloseTogetherAreEachHandledWholeThenTheServiceStops() {
        storeInDatabase("Pr7", "Aus der Datenbank");
        final ServiceController<NotificationHandleService> service =
                Robolectric.buildService(NotificationHandleService.class).create();

        // Two starts on one service instance, with ids 1 and 2. The first message needs a database
        // read; the second has a complete payload.
        service.withIntent(handling(message("Pr7", "false", null))).startCommand(0, 1);
        service.withIntent(handling(message("Pr1", "true", ONE_BUTTON))).startCommand(0, 2);
        // The service stops itself with the id of its last start, so the wait ends only at
        // stopSelf id 2.
        idleUntil("the service to stop after its last start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).getStopSelfId() == 2;
            }
        });

        // Both broadcasts come out in start order and each is whole: the database text for Pr7 and
        // the raw HTML message for Pr1.
        assertEquals("Pr7: Aus der Datenbank, Pr1: <b>LexMed EN</b> ist da", broadcastMessages());
    }

    private static int productsDialogs(FragmentActivity activity) {
        // Only ProductsDlg fragments are counted; other fragments on the screen do not affect the
        // result.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments(); // null for none
        int dialogs = 0;
        for (Fragment fragment : fragments != null ? fragments : new ArrayList<Fragment>())
            if (fragment instanceof ProductsDlg)
                dialogs++;
        return dialogs;
    }

    /** A screen of the same kind lies stopped below the one in front: the message shows once, in front. */
    private void showsOnceInFront(ActivityController<? extends FragmentActivity> below, FragmentActivity front) {
        deliver(message("Pr1", "true", ONE_BUTTON));
        waitForDialog(front);
        // A last idle lets any second dialog appear before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, productsDialogs(front));
        assertEquals(0, productsDialogs(below.get()));
    }

    @Test
    public void messageShowsOnceInTheListInFront() {
        ActivityController<BrowserActivity> below = startBrowser(new Intent(app, BrowserActivity.class));
        ListView terms = (ListView) below.get().findViewById(R.id.lvItems);
        // Row 4 is a category, so clicking it records an intent for a second BrowserActivity on
        // top.
        terms.getAdapter().getView(4, null, terms).performClick(); // a category's list opens on top
        Intent drillDown = shadowOf(below.get()).getNextStartedActivity();
        // The lower screen is paused and stopped, as it would be under another screen.
        below.pause().stop();

        showsOnceInFront(below, startBrowser(drillDown).get());
    }

    @Test
    public void messageShowsOnceInTheWebViewerInFront() {
        Intent page = new Intent(app, AdWebViewer.class).putExtra("URL", "https://de.wikipedia.org/wiki/Tetanus");
        // Two AdWebViewer instances of the same page; the first is stopped below the second.
        ActivityController<AdWebViewer> below = Robolectric.buildActivity(AdWebViewer.class, page).setup();
        below.pause().stop();

        showsOnceInFront(below, Robolectric.buildActivity(AdWebViewer.class, page).setup().get());
    }

    @Test
    public void messagesNotForProductsOrWithoutButtonsShowNothing() {
        BrowserActivity activity = startBrowser();

        // News1 is not a product message and Pr2 has no buttons, so neither may produce a dialog.
        deliver(message("News1", "true", ONE_BUTTON));
        deliver(message("Pr2", "true", null));
        // Nothing signals that no dialog will come, so the test idles for a fixed 500 ms before
        // checking that none exists.
        final long until = System.currentTimeMillis() + 500; // the service's threads have ended
        idleUntil("a moment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("products_dialog_fragment"));
    }

    @Test
    public void startedFromANotificationShowsTheDialogOnceReady() {
        // The message data sits in the launching intent's extras, as when a notification is
        // tapped.
        Intent notification = new Intent(app, BrowserActivity.class).putExtras(message("Pr3", "true", ONE_BUTTON));

        BrowserActivity activity = startBrowser(notification).get();

        assertEquals("Neu im Store", text(waitForDialog(activity), R.id.prodDlgHeader));
    }

    private Object stored(String path) {
        // One-element arrays let the anonymous listener hand its result to the waiting code.
        final Object[] value = new Object[1];
        final boolean[] answered = new boolean[1];
        // A single read of the value at path; the looper is idled until onDataChange sets
        // answered.
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                answered[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil("the database", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answered[0];
            }
        });
        return value[0];
    }

    /** The token refreshes; the device runs each InnerTokenService start until the condition holds. */
    private void refreshToken(final Callable<Boolean> until) {
        // onTokenRefresh asks for InnerTokenService starts. Each idle step feeds every recorded
        // start into one inner service, with rising start ids, and then tests the caller's
        // condition.
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        final ServiceController<TokenService.InnerTokenService> inner =
                Robolectric.buildService(TokenService.InnerTokenService.class).create();
        final int[] startId = {0};
        idleUntil("the token service", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Intent start; (start = nextStartedService(TokenService.InnerTokenService.class)) != null; )
                    inner.withIntent(start).startCommand(0, ++startId[0]);
                return until.call();
            }
        });
    }

    @Test
    public void tokenIsRegisteredUnderTheInstallsUserKeyOnce() {
        startBrowser();
        // The install's user key is read from Settings after the first start; the token is
        // expected under that key's path.
        final String key = Settings.LoadValue(app, "firebasekey");
        final String path = "BAR/NotifsIDs/" + key;

        refreshToken(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The token is stored under notifidsent in the options preferences once it has
                // been sent, which ends the first wait.
                return app.getSharedPreferences("options", 0).contains("notifidsent");
            }
        });
        String token = app.getSharedPreferences("options", 0).getString("notifidsent", null);
        assertEquals(token, stored(path));

        // The stored value is deleted, so any second upload would show up at the path.
        FirebaseDatabase.getInstance().getReference().child(path).setValue(null);
        refreshToken(new Callable<Boolean>() {
            // The second refresh is given two seconds, then the path must still be empty, because
            // the token is registered only once.
            long until = System.currentTimeMillis() + 2000; // long enough for a second upload

            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
        assertNull(stored(path));
    }
}
