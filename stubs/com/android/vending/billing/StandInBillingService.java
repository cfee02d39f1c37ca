/*
 * Stand-in for the store's in-app billing service (version 3), which can't be had here. It
 * answers unpaid: nothing is owned and a purchase does not go through. Only a test's own call
 * (setOwned, letPurchasesThrough) changes that; the start never does. A purchase let through
 * comes back as the store's purchase screen would return it: its answer rides in the buy intent.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    /** The intent the app binds the store's service with. */
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Owned items: sku to purchase data. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static boolean purchasesGoThrough = false;

    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** For a test: the store records sku as bought by packageName. */
    public static synchronized void setOwned(String packageName, String sku) {
        owned.put(sku, purchaseData(packageName, sku, ""));
    }

    /** For a test: whether the next purchases are paid for. */
    public static synchronized void letPurchasesThrough(boolean goThrough) {
        purchasesGoThrough = goThrough;
    }

    /** For a test: back to unpaid, with nothing owned. */
    public static synchronized void reset() {
        owned.clear();
        purchasesGoThrough = false;
    }

    private static String purchaseData(String packageName, String sku, String payload) {
        try {
            return new JSONObject()
                    .put("orderId", "STANDIN." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", payload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                // Every sku gets the fixed price "1,99 €" and its sku as title, whatever the store
                // lists.
                details.add(new JSONObject().put("productId", sku).put("type", type)
                        .put("price", "1,99 €").put("title", sku).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        ArrayList<String> signatures = new ArrayList<>();
        // Signatures are empty strings, unlike the store, which signs each purchase's data.
        for (int i = 0; i < owned.size(); i++)
            signatures.add("");
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        // Unpaid, this call answers USER_CANCELED itself; the store answers OK with a buy intent
        // and reports a cancel through the purchase screen.
        if (!purchasesGoThrough)
            return response(RESULT_USER_CANCELED);
        String data = purchaseData(packageName, sku, developerPayload);
        owned.put(sku, data);
        Intent answer = new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> item : owned.entrySet()) {
            if (item.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(item.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
