package eu.ixtetro.BillingTools;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store reports as owned, by sku.
 */
public class InAppItems {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Keyed by sku, so a later purchase of the same sku replaces the earlier one.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
