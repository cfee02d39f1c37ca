/*
 * Parses one item's details JSON: a missing productId makes the constructor throw JSONException,
 * while a missing price becomes an empty string.
 */
package eu.ixtetro.BillingTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details as the store lists them (DETAILS_LIST).
 */
public class SKUDetails {
    private final String itemType;
    private final String sku;
    private final String price;

    public SKUDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        this.sku = json.getString("productId");
        this.price = json.optString("price");
    }
}
