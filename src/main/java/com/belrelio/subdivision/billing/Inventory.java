package com.belrelio.subdivision.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so each SKU holds at most one details entry and one purchase.
     */
    Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {}

    /**
     * Returns the listing details for an in-app product.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns the skus of all purchases in this inventory.
     */
    public List<String> getPurchasedSkus() {
        // Returns a fresh copy; changing it leaves the inventory untouched. Order follows HashMap
        // iteration and is unspecified.
        return new ArrayList<String>(purchases.keySet());
    }

    /**
     * Returns the skus of the purchases of the given type in this inventory.
     *
     * @param itemType
     *            The item type to look for.
     */
    List<String> getPurchasedSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            // Equality is called on the purchase's type, so a null argument matches nothing.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    /**
     * A later purchase with the same SKU replaces the earlier one.
     */
    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
