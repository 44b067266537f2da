/*
 * Runs the game's billing path end to end under Robolectric against Store, an in-process fake of
 * the store's billing service. startWith makes the package manager resolve the bind intent and
 * lets bindService hand back the fake. Each test then drives the game through Helper calls and
 * activity results and reads what the game emitted through Game.await, as strings such as
 * notify1(gold). A Mockito static mock of FlurryAgent checks the payment log call.
 */
package com.belrelio.subdivision;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /** Plays the Play Store: lists every asked sku at EUR 1.99, sells, and keeps what the player owns. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Answer code per sku for getBuyIntent; a sku missing from the map gets 0.
         */
        final Map<String, Integer> buyResponse = new HashMap<>();
        final List<String> owned = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();
        /**
         * Answer code for getPurchases: 0 unless a test sets it, as ownedItemsReachNative later
         * sets 6.
         */
        int purchasesResponse;

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"€1.99\","
                        + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}");
            }
            Bundle answer = answer(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = answer(buyResponse.containsKey(sku) ? buyResponse.get(sku) : 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        /**
         * Ignores the continuation token and never returns one, so queryPurchases reads one page.
         * The data comes from purchase(sku), so each token is token-<sku>.
         */
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            for (String sku : owned) {
                data.add(purchase(sku));
            }
            Bundle answer = answer(purchasesResponse);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(owned));
            return answer;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }

        private static Bundle answer(int response) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", response);
            return answer;
        }
    }

    static String purchase(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    private static GameActivity startWith(Store store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "x";
        Application app = RuntimeEnvironment.getApplication();
        // Lets queryIntentServices find the store, so startSetup goes on to bind.
        // withoutAStoreFetchAndPurchaseFail skips this step and gets BILLING_UNAVAILABLE instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // A bind to this component connects straight to the fake, and its isBillingSupported
        // answers 0, so setup succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "x"), store);
        GameActivity game = Game.start();
        // Of the two items, only coins is later expected to be consumed and gold never.
        Helper.add("gold", false);
        Helper.add("coins", true);
        Game.forget();
        return game;
    }

    /** Starts buying sku and checks the store's purchase screen was opened for the purchase flow. */
    private static void buy(GameActivity game, String sku) {
        Helper.establish(sku);
        // This request code is passed back unchanged to onActivityResult, because
        // handleActivityResult ignores results with any other code.
        assertEquals(75521, shadowOf(game).getLastIntentSenderRequest().requestCode);
    }

    private static Intent bought(String sku) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase(sku))
                .putExtra("INAPP_DATA_SIGNATURE", "signed");
    }

    @Test
    public void productsAreFetchedWithTheStorePrice() throws Exception {
        startWith(new Store());
        Helper.link();
        assertEquals("fetch(true)", Game.await("fetch"));
        // "EUR 1.99" matches the currency code and 1990000 micros, not the fake's "€1.99" price
        // string.
        assertEquals("EUR 1.99", Helper.getDescr("gold"));
        assertEquals("EUR 1.99", Helper.getDescr("coins"));
    }

    @Test
    public void purchasesReachNativeAndAnalytics() throws Exception {
        Store store = new Store();
        GameActivity game = startWith(store);
        try (MockedStatic<FlurryAgent> flurry = Mockito.mockStatic(FlurryAgent.class)) {
            game.getAnalyticsListener().onSessionStarted();
            buy(game, "gold");
            Intent data = bought("gold");
            game.onActivityResult(75521, Activity.RESULT_OK, data);
            assertEquals("notify1(gold)", Game.await("notify1"));
            // same() requires the very Intent passed to onActivityResult to reach the payment log.
            flurry.verify(() -> FlurryAgent.logPayment(eq(Activity.RESULT_OK), same(data), any()));
            // Gold was bought, but no token was consumed.
            assertTrue(store.consumed.isEmpty());
        }

        buy(game, "coins");
        game.onActivityResult(75521, Activity.RESULT_OK, bought("coins"));
        assertEquals("notify1(coins)", Game.await("notify1"));
        assertEquals(Arrays.asList("token-coins"), store.consumed);

        // 7 is the code getResponseDescription names "Item already owned". With coins owned, the
        // buy is still expected to end in notify1 and a second consume of token-coins.
        store.buyResponse.put("coins", 7);
        store.owned.add("coins");
        Helper.establish("coins");
        assertEquals("notify1(coins)", Game.await("notify1"));
        assertEquals(Arrays.asList("token-coins", "token-coins"), store.consumed);
    }

    @Test
    public void failedPurchasesReachNative() throws Exception {
        GameActivity game = startWith(new Store());
        buy(game, "gold");
        // RESULT_CANCELED becomes USER_CANCELLED in handleActivityResult even without data, and is
        // expected to come out as notify2.
        game.onActivityResult(75521, Activity.RESULT_CANCELED, null);
        assertEquals("notify2(gold)", Game.await("notify2"));

        buy(game, "gold");
        // With no purchase data, handleActivityResult yields code 6 with "Problem purchasing
        // item". getResponseDescription names 6 "Error", which matches the expected text.
        game.onActivityResult(75521, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals("notify3(gold, Problem purchasing item (response: Error))", Game.await("notify3"));
    }

    @Test
    public void ownedItemsReachNative() throws Exception {
        Store store = new Store();
        startWith(store);
        store.owned.addAll(Arrays.asList("gold", "coins"));
        Helper.reset();
        String owned = Game.await("notify5");
        // Either order of the two owned items is accepted.
        assertTrue(owned, owned.equals("notify5([gold, coins])") || owned.equals("notify5([coins, gold])"));

        // getPurchases now answers 6, so queryPurchases stops with "Error refreshing inventory".
        store.purchasesResponse = 6;
        Helper.reset();
        assertEquals("notify4(Error refreshing inventory (response: Error))", Game.await("notify4"));
    }

    @Test
    public void withoutAStoreFetchAndPurchaseFail() throws Exception {
        // No resolve info is registered here, so startSetup finds no service and service stays
        // null.
        Game.start();
        Helper.add("gold", false);
        Helper.link();
        assertEquals("fetch(false)", Game.await("fetch"));
        Helper.establish("gold");
        // The purchase fails through notSetUp: code 3, which getResponseDescription names "Billing
        // unavailable".
        assertEquals("notify3(gold, Billing service not connected (response: Billing unavailable))",
                Game.await("notify3"));
    }
}
