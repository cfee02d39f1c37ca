/*
 * Parses the store's purchase JSON into the fields the app reads, and keeps the raw text and
 * signature for toString.
 */
package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (INAPP_PURCHASE_DATA).
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // productId is required, so without it the constructor throws JSONException and the caller
        // gets no purchase; purchaseToken and developerPayload are optional and become empty
        // strings when absent.
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
        this.developerPayload = json.optString("developerPayload");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + originalJson + ", signature: " + signature;
    }
}
