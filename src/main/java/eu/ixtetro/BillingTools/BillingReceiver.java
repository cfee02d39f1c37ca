package eu.ixtetro.BillingTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's broadcast that the purchases changed and tells its listener.
 */
public class BillingReceiver extends BroadcastReceiver {

    /**
     * Implemented by whoever registers the receiver; called once for every broadcast received.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    /** The store's broadcast action; register the receiver for it. */
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    private final IabBroadcastListener listener;

    /**
     * The listener may be null; broadcasts are then received and ignored.
     */
    public BillingReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null)
            listener.receivedBroadcast();
    }
}
