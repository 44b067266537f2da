/*
 * Wraps the in-app billing client so the game can register products, fetch their prices, buy them
 * and list owned items, with results handed back through Helper callbacks. addProduct fills a map
 * keyed by SKU, fetchProducts adds price data for those keys, and purchase records pendingSku
 * before launching the flow that PurchaseCallback answers. Billing-client calls are posted to the
 * UI thread, while each notify method posts its Helper call to the game thread. The host activity
 * must forward activity results through handleActivityResult, which passes them to the billing
 * client.
 */
package com.belrelio.subdivision;

import android.content.Intent;

import com.belrelio.subdivision.billing.BillingClient;
import com.belrelio.subdivision.billing.BillingResult;
import com.belrelio.subdivision.billing.Inventory;
import com.belrelio.subdivision.billing.Purchase;
import com.belrelio.subdivision.billing.SkuDetails;

import org.flaming0.df3d.Df3dLog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class BillingManager {

    private static String logTag = "ShipsBilling";
    private final GameActivity gameActivity;
    private BillingClient billingClient;
    /**
     * Registered products keyed by SKU. Only addProduct inserts entries and populateProducts
     * updates their price fields in place, so a lookup for a SKU never added returns null.
     */
    private HashMap<String, ProductInfo> products;

    /**
     * SKU of the latest purchase call, overwritten by each new one. Consume and query errors and
     * the already-owned branch of PurchaseCallback report against it instead of a SKU carried by
     * the callback.
     */
    private String pendingSku;

    BillingManager(GameActivity gameActivity) {
        products = new HashMap<>();
        this.gameActivity = gameActivity;

        billingClient = new BillingClient(gameActivity);
        billingClient.enableDebugLogging(Df3dLog.isDebugEnabled());

        Df3dLog.info(logTag, "Starting setup");
        billingClient.startSetup(new BillingClient.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                Df3dLog.info(logTag, "Setup finished.");
                if (!result.isSuccess()) {
                    Df3dLog.error(logTag, "Problem setting up in-app billing: " + result);
                }
            }
        });
    }

    /**
     * Copies price, currency code and micro-unit price from the fetched inventory into each
     * registered product. Only SKUs already in products are looked up, so the map get cannot miss.
     * A SKU without details keeps its previous values, which start as null strings and zero
     * micros.
     */
    private void populateProducts(Inventory inventory) {
        if (inventory == null) {
            Df3dLog.warning(logTag, "populateProductsWithData failed because inventory is NULL");
            return;
        }
        List<String> productIds = getProductIds();
        for (String productId : productIds) {

            SkuDetails details = inventory.getSkuDetails(productId);
            if (details != null) {
                ProductInfo info = products.get(productId);
                info.price = details.getPrice();
                info.currency = details.getCurrencyCode();
                info.priceMicros = details.getPriceAmountMicros();
            } else {
                Df3dLog.warning(logTag, "Can't get SKU details for " + productId);
            }
        }
    }

    /**
     * On success, reports the SKU taken from the purchase as bought. An error result, or an
     * exception when starting the consume, is reported against pendingSku.
     */
    private void consumePurchase(final Purchase purchase) {
        try {
            billingClient.consumeAsync(purchase, new BillingClient.ConsumeListener() {
                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                    Df3dLog.info(logTag, "onConsumeFinished with result " + result);
                    if (result.isSuccess()) {
                        notifyPurchased(purchase.getSku());
                    } else {
                        notifyPurchaseError(pendingSku, result.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            notifyPurchaseError(pendingSku, e.getMessage());
        }
    }

    /**
     * Like each notify method, hops to the game thread so Helper is only called from there,
     * whichever thread the billing callback ran on.
     */
    private void notifyPurchaseError(final String productId, final String error) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Helper.notify3(productId, error);
            }
        });
    }

    private void notifyProductsFetched(final boolean result) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Df3dLog.info(logTag, "notifyProductsDataFetched with result " + result);
                Helper.fetch(result);
            }
        });
    }

    private void notifyInventory(final String[] allOwnedSkus) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Helper.notify5(allOwnedSkus);
            }
        });
    }

    /**
     * Consumables are consumed first on the UI thread and reported only once consumption succeeds,
     * while other products are reported as bought at once. For a SKU never added, info is null,
     * and the exception is caught and reported against pendingSku.
     */
    private void handlePurchase(final Purchase purchase) {
        try {
            String sku = purchase.getSku();
            ProductInfo info = products.get(sku);
            if (info.consumable) {
                gameActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        consumePurchase(purchase);
                    }
                });
            } else {
                notifyPurchased(sku);
            }

        } catch (Exception e) {
            notifyPurchaseError(pendingSku, e.getMessage());
        }
    }

    /**
     * Finds the existing purchase of one SKU and consumes it, for a consumable reported as already
     * owned. Query failures report against pendingSku, and an exception when starting the query
     * reports against sku.
     */
    private void queryProduct(final String sku) {
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                List<String> skus = new ArrayList<String>();
                skus.add(sku);

                try {
                    billingClient.queryInventoryAsync(false, skus, null,
                            new BillingClient.QueryInventoryListener() {
                                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                    Df3dLog.info(logTag, "onQueryInventoryFinished with result " + result);
                                    if (result.isSuccess()) {
                                        Purchase purchase = inventory.getPurchase(sku);
                                        consumePurchase(purchase);
                                    } else {
                                        notifyPurchaseError(pendingSku, result.getMessage());
                                    }
                                }
                            });
                } catch (Exception e) {
                    notifyPurchaseError(sku, e.getMessage());
                }
            }
        });
    }

    private void notifyPurchased(final String productId) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Helper.notify1(productId);
            }
        });
    }

    private List<String> getProductIds() {
        return new ArrayList<>(products.keySet());
    }

    private void notifyCancelled(final String productId) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Helper.notify2(productId);
            }
        });
    }

    private void notifyInventoryError(final String error) {
        gameActivity.runOnGameThread(new Runnable() {
            public void run() {
                Helper.notify4(error);
            }
        });
    }

    /**
     * Formats the currency code, a space and two decimals of the micro-unit price. For example,
     * USD with 1990000 micros gives 1990000 / 1000000.0 = 1.99 and so "USD 1.99". An unknown
     * product id throws inside the try and yields null.
     */
    String getPriceString(String productId) {
        String result = null;
        NumberFormat decimalEU;
        try {
            ProductInfo info = products.get(productId);
            decimalEU = new DecimalFormat("#0.00");
            result = info.currency + " " + decimalEU.format(info.priceMicros / 1000000.0d);
        } catch (Exception e) {

        };

        return result;
    }

    /**
     * Queries with no SKU list and, on success, sends the purchased SKUs of the inventory as an
     * array. An error result or a thrown exception goes to notifyInventoryError instead.
     */
    void queryInventory() {
         gameActivity.runOnUiThread(new Runnable() {
             public void run() {
                 try {
                     billingClient.queryInventoryAsync(false, null, null,
                             new BillingClient.QueryInventoryListener() {
                                 public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                     if (result.isSuccess()) {
                                         String[] values = inventory.getPurchasedSkus().toArray(new String[0]);
                                         notifyInventory(values);
                                     } else {
                                         notifyInventoryError(result.getMessage());
                                     }
                                }
                             });
                } catch (Exception e) {
                    notifyInventoryError(e.getMessage());
                }
            }
        });
    }

    /**
     * Forwards the result to the billing client first, then logs a payment for the purchase
     * request code when an analytics listener is set. Exceptions are only logged, so no Helper
     * notification comes from here.
     */
    void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    billingClient.handleActivityResult(requestCode, resultCode, intent);

                    // 75521 is the request code of the purchase flow
                    if (requestCode == 75521) {
                        if (gameActivity.getAnalyticsListener() != null) {
                            gameActivity.getAnalyticsListener().logPayment(resultCode, intent);
                        }
                    }

                } catch (Exception e) {
                    Df3dLog.error(logTag, "onActivityResult failed! " + e.getMessage());
                }
            }
        });
    }

    /**
     * Must run before fetchProducts, which only asks for registered SKUs. A repeated id is ignored
     * with a warning, so the first consumable flag is kept.
     */
    void addProduct(String productId, boolean consumable) {
        if (products.containsKey(productId)) {
            Df3dLog.warning(logTag, "Failed to add duplicate product: " + productId);
            return;
        }

        ProductInfo productInfo = new ProductInfo();
        productInfo.consumable = consumable;
        productInfo.sku = productId;

        products.put(productId, productInfo);
    }

    /**
     * Fills products before notifying, so prices are in place by the time Helper.fetch runs on the
     * game thread. populateProducts runs even on a failed result and returns early on a null
     * inventory. If starting the query throws, the game is told the fetch failed.
     */
    void fetchProducts() {
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    billingClient.queryProductsAsync(getProductIds(),
                            new BillingClient.QueryInventoryListener() {
                                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                    Df3dLog.info(logTag, "onQueryInventoryFinished with result: " + result);
                                    populateProducts(inventory);
                                    notifyProductsFetched(result.isSuccess());
                                }
                            });
                } catch (Exception e) {
                    Df3dLog.warning(logTag, "Failed to fetchInAppData " + e.getMessage());
                    notifyProductsFetched(false);
                }
            }
        });
    }

    /**
     * pendingSku is set on the calling thread before the flow is posted, and the flow uses request
     * code 75521, the one handleActivityResult checks. Only BillingException is caught here, and
     * it is reported against this sku.
     */
    public void purchase(final String sku) {
        pendingSku = sku;

        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    billingClient.launchPurchaseFlow(gameActivity, sku, 75521, new PurchaseCallback(sku));
                } catch (BillingClient.BillingException e) {
                    notifyPurchaseError(sku, e.getMessage());
                }
            }
        });
    }

    void dispose() {
        try {
            if (billingClient != null)
                billingClient.dispose();
            billingClient = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * priceMicros holds the price times one million, which getPriceString divides back. The other
     * price fields come from populateProducts, and consumable from addProduct.
     */
    private class ProductInfo {
        boolean consumable;
        String sku;
        String price;
        long priceMicros = 0;
        String currency;
    }

    private class PurchaseCallback implements BillingClient.PurchaseFinishedListener {

        private String productId;

        PurchaseCallback(String productId) {
            this.productId = productId;
        }

        /**
         * Success goes through handlePurchase. For an already-owned item, the product is looked up
         * by pendingSku: a consumable is re-queried and consumed via queryProduct, and anything
         * else is reported as bought at once. Cancellation and every other error are reported
         * against this callback's productId, the SKU it was created for.
         */
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Df3dLog.info(logTag, "onIabPurchaseFinished with result " + result);
            if (result.isSuccess()) {
                handlePurchase(purchase);
            } else if (result.getResponseCode() == 7) {
                // Item already owned
                ProductInfo product = products.get(pendingSku);
                if (product == null) {
                    notifyPurchaseError(pendingSku, "Failed to locate game product");
                } else {
                    if (product.consumable)
                        queryProduct(pendingSku);
                    else
                        notifyPurchased(pendingSku);
                }
            } else if (result.getResponseCode() == -1005) {
                // Purchase cancelled by the user
                notifyCancelled(productId);
            } else {
                notifyPurchaseError(productId, result.getMessage());
            }
        }
    }
}
