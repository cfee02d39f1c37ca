/*
 * Binds the store's in-app billing service and runs its two operations, an owned-items query and a
 * purchase flow, reporting each outcome to a listener as a BillingResult. startSetup must come
 * first: its connection callback stores the service interface and sets setupDone, and the query
 * and purchase methods call that service field. queryInventoryAsync and launchPurchaseFlow share
 * one busy slot, asyncOperation, which startAsync takes and endAsync frees, so only one runs at a
 * time. A purchase spans two calls: launchPurchaseFlow keeps the request code and listener, and
 * handleActivityResult uses them when the activity passes on the store's answer.
 */
package eu.ixtetro.BillingTools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service, version 3: binds it, asks what is owned and runs
 * the purchase flow. Purchases are taken as the store reports them; their signatures are not
 * checked here.
 */
public class BillingService {
    private static final String TAG = "BillingService";

    /**
     * The store's response codes this class compares against; 3 is also the setup result when the
     * service cannot be bound or the binder gives no interface.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of this class, not the store's
    public static final int ERROR_REMOTE_EXCEPTION = -1001;
    /**
     * Negative, so they never clash with the store's codes; BillingResult.isSuccess counts them as
     * failures like any nonzero code.
     */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;

    /**
     * Passed to every service call here, so only version 3 and one-time in-app items are ever
     * asked for.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, InAppItems inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when another asynchronous operation has not finished yet. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Taken from getApplicationContext, so binding and the package name do not depend on the
     * caller's activity.
     */
    private final Context context;
    /**
     * Set in onServiceConnected and cleared on disconnect; null until setup has connected, so
     * queries and purchases need startSetup to have succeeded first.
     */
    private IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;
    private boolean setupDone = false;
    /**
     * Name of the running asynchronous operation, or null when idle; only the synchronized
     * startAsync and endAsync write it.
     */
    private String asyncOperation = null;
    /**
     * purchaseRequestCode and purchaseListener are kept by launchPurchaseFlow for
     * handleActivityResult; a non-null listener marks a purchase screen still awaiting its answer.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener = null;

    /** The key is for signature checks, which this class does not make. */
    public BillingService(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public IInAppBillingService getMService() {
        return service;
    }

    /** Binds the store's billing service; the listener hears whether billing v3 is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // AIDL's asInterface returns null for a null binder, which the next step reports
                // as billing unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    // Asks whether version 3 supports one-time items for this package; a response
                    // of 3, for example, gives a failure result with the not-supported message,
                    // and setupDone stays false.
                    int response = (service == null) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                // setupDone holds only after a successful check; this callback, and so the
                // listener, runs on the main thread, where Android delivers connection callbacks.
                setupDone = result.isSuccess();
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // No listener hears of the disconnect; callers see it only through isSetupDone and
                // a null service.
                service = null;
                setupDone = false;
            }
        };

        // The explicit package limits the bind to the store's app; if bindService returns false
        // the connection is dropped and the listener hears unavailable at once, on the calling
        // thread.
        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindIntent.setPackage("com.android.vending");
        if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Asks the store for the owned items on a worker thread; the listener hears on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Takes the busy slot before any work; if another operation holds it the exception
        // propagates and no thread starts.
        startAsync("refresh inventory");
        // Bound to the main looper, so the listener runs on the main thread whichever thread did
        // the query.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh inventory per query; on failure it may hold the pages read before the
                // error, and it goes to the listener either way.
                final InAppItems inventory = new InAppItems();
                BillingResult result;
                try {
                    int response = queryPurchases(inventory);
                    result = new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(ERROR_BAD_RESPONSE, "Error parsing owned items.");
                }
                // The slot is freed on the worker before the result is posted, so the listener may
                // start another operation at once.
                endAsync();
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases, repeating with each page's continuation token until it is null
     * or empty. A non-OK page code is returned as it stands, a page without either list gives
     * ERROR_BAD_RESPONSE, and a JSONException from any purchase ends the whole query. For example,
     * pages of 3 and 1 items add 4 purchases, keyed by sku, so a repeated sku keeps the later one.
     */
    private int queryPurchases(InAppItems inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchases == null || signatures == null)
                return ERROR_BAD_RESPONSE;
            // Purchase data and signatures are paired by index.
            for (int i = 0; i < purchases.size(); i++)
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Opens the store's purchase screen for sku; the activity hands its result to handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            // On a refused buy intent the slot is freed and the listener hears the store's code
            // with no purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endAsync();
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, because its answer arrives later through
            // handleActivityResult.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Each failure frees the slot and reports a null purchase to the listener,
            // synchronously on this thread.
            endAsync();
            listener.onIabPurchaseFinished(new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endAsync();
            listener.onIabPurchaseFinished(new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /** @return whether the result belonged to the purchase flow */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no purchase pending, return false so
        // the activity handles them itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        // Taken and cleared before reporting, so a repeated result with the same code is ignored
        // and the listener may start a new operation.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        // Any non-OK activity result or missing data counts as cancelled, whatever the reason.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new BillingResult(ERROR_USER_CANCELLED, "Purchase cancelled."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // OK with no purchase data becomes ERROR_BAD_RESPONSE, so the listener never gets OK
        // without a purchase; any other code is passed on.
        if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            listener.onIabPurchaseFinished(new BillingResult(response == BILLING_RESPONSE_RESULT_OK
                    ? ERROR_BAD_RESPONSE : response, "Purchase failed."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * Reads RESPONSE_CODE as any Number, Integer or Long; a null bundle or absent key maps to OK,
     * so an Intent without extras gives 0, and a value of another type throws ClassCastException.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = (bundle == null) ? null : bundle.get("RESPONSE_CODE");
        if (code == null)
            return BILLING_RESPONSE_RESULT_OK; // the store leaves it out on success
        return ((Number) code).intValue();
    }

    /**
     * Synchronized with endAsync because the inventory worker calls endAsync while the main thread
     * may call startAsync.
     */
    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        Log.d(TAG, "Starting async operation: " + operation);
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }
}
