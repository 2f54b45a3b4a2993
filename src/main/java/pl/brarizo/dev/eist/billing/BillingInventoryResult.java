package pl.brarizo.dev.eist.billing;

import java.util.HashMap;
import java.util.Map;

/** The purchases the store says the player owns, by SKU. */
public class BillingInventoryResult {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of sku, or null when the player does not own it. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
