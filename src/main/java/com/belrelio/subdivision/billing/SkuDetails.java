package com.belrelio.subdivision.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String sku;
    String price;
    long priceAmountMicros;
    String currencyCode;

    /**
     * Parses one entry of the store's DETAILS_LIST, e.g. {"productId":"coins","price":"€1.99",
     * "price_amount_micros":1990000,"price_currency_code":"EUR"}. Only productId is required.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.getString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the formatted price as shown by the store, currency sign included.
     */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /**
     * Returns the ISO 4217 currency code, e.g. "EUR".
     */
    public String getCurrencyCode() {
        return currencyCode;
    }
}
