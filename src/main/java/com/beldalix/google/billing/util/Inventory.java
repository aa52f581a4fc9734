/*
 * Holds an inventory query's results in two maps keyed by SKU, owned purchases and product
 * details, keeping only the last entry added for each SKU.
 */
package com.beldalix.google.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that a query of the store returned, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    /**
     * Returns a new list, so changing it leaves the map alone; the order is the hash map's, not
     * the order of adding.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
    public void removePurchase(Purchase p) { mPurchaseMap.remove(p.getSku()); }

    /**
     * Package-private, so only code in this package, such as IabHelper's query, can add details.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
}
