/*
 * Static bridge that forwards product calls to the BillingManager held by the current
 * GameActivity: add registers a product, establish starts a purchase, getDescr returns its price
 * string, link fetches products and reset queries inventory. The activity is looked up on every
 * call.
 */
package com.belrelio.subdivision;

import android.support.annotation.Keep;

import org.flaming0.df3d.Df3dActivity;

@Keep
public class Helper {
    public static String get() {
        return Constants.getInitialValue();
    }

    private static BillingManager getBridge() {
        return ((GameActivity) Df3dActivity.getInstance()).getPurchaseHelper();
    }

    public static void add(String product, boolean consumable) {
        getBridge().addProduct(product, consumable);
    }

    public static void establish(String product) {
        getBridge().purchase(product);
    }

    public static String getDescr(String product) {
        return getBridge().getPriceString(product);
    }

    public static void link() {
        getBridge().fetchProducts();
    }

    /**
     * The notify and fetch methods are declared native; their bodies are bound at run time outside
     * Java.
     */
    public static native void notify1(String err);

    public static native void notify2(String result);

    public static native void notify3(String status, String details);

    public static native void notify4(String err);

    public static native void notify5(String[] owned);

    public static void reset() {
        getBridge().queryInventory();
    }

    public static native void fetch(boolean force);
}
