package com.sylarix.barnyarn.billingutil;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store lists as owned, by sku. Only purchases whose signature was verified are
 * added.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /**
     * Returns null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        // One entry per sku: a later purchase of the same sku replaces the earlier one.
        mPurchases.put(p.getSku(), p);
    }
}
