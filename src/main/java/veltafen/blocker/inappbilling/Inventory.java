/*
 * Keyed by sku, so a second purchase with the same sku replaces the first; only the billing
 * package can add purchases.
 */
package veltafen.blocker.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user owns, by sku.
 */
public class Inventory {

    private final Map<String, BillingPurchase> purchases = new HashMap<>();

    /**
     * The purchase of sku, or null when it is not owned.
     */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
