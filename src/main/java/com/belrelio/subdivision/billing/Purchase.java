package com.belrelio.subdivision.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase as reported by the store.
 */
public class Purchase {
    String itemType;
    String sku;
    String token;

    /**
     * Parses the store's purchase data (INAPP_PURCHASE_DATA), e.g.
     * {"productId":"coins","purchaseToken":"..."}. A missing token reads as an empty string.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
