package eu.ixtetro.LexMed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import java.io.File;

import standin.StandInNetwork;

/**
 * The host's part that a device provides to the app: the store's billing service (its stand-in)
 * bound for the billing intent, and the stand-in network.
 */
final class Device {

    /**
     * Network replies come from the files under stubs/network. The billing intent (its action plus
     * the store package) is bound to StandInBillingService, so the app's bindService reaches it
     * within the test.
     */
    static void setUp(Application app) {
        StandInNetwork.install(new File("stubs/network"));
        Intent bind = new Intent(StandInBillingService.ACTION_BIND).setPackage(StandInBillingService.STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(StandInBillingService.STORE_PACKAGE, "StandInBillingService"),
                new StandInBillingService(app));
    }
}
