/*
 * Wraps the store's in-app billing service. startSetup binds the service, and onConnected
 * publishes it in the volatile service field once isBillingSupported answers OK. Every operation
 * reads that field into a local snapshot. Each public operation first claims the single
 * runningOperation slot under the object lock. Queries and consume then work on a new thread,
 * while a purchase opens the store's screen and waits for handleActivityResult. Each result is
 * turned into a BillingResult, handed to a finish method that frees the slot, and posted to the
 * main looper. A launched purchase keeps the slot until a matching activity result or dispose.
 */
package com.belrelio.subdivision.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for in-app items.
 * Every listener is called on the main thread, never from inside the method that started the
 * operation. Only one asynchronous operation may run at a time; starting another one throws
 * {@link BillingException}.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";
    /**
     * Sent with every service call; setup asks isBillingSupported for this same version, so a
     * store without it never sets service.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Used twice in startSetup: to check that a service resolves at all, and then to bind it,
     * restricted to the one package.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /** The store accepts at most this many skus in one getSkuDetails call. */
    private static final int SKU_DETAILS_BATCH = 20;

    // Store response codes this class checks or produces; the store's others pass through.
    static final int OK = 0;
    /**
     * Reported both when no store can be bound and by notSetUp, so callers see one code whether
     * the store is missing or setup has not succeeded.
     */
    static final int BILLING_UNAVAILABLE = 3;

    // Local error codes
    static final int REMOTE_EXCEPTION = -1001;
    /**
     * Negative, unlike the store codes 0 to 8 that getResponseDescription names, so both sets can
     * share one code field and one switch.
     */
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_ERROR = -1008;

    private final Context context;
    private final String packageName;
    /**
     * post queues every listener call here, so listeners run on the main thread whether the work
     * finished on a background thread or on the caller's.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    /**
     * Kept only so dispose can unbind; set back to null when binding fails, so dispose never
     * unbinds a connection that was never bound.
     */
    private ServiceConnection connection;
    /** Set only while bound to a service that supports in-app billing. */
    private volatile IInAppBillingService service;
    /**
     * Set just before binding and read once by onConnected, which clears it; the bind-failure path
     * clears it too, so the setup listener hears at most one result from the connection.
     */
    private SetupListener setupListener;
    /**
     * Volatile because dispose writes it while queued main-thread runnables and late service
     * callbacks read it to decide whether to do anything.
     */
    private volatile boolean disposed;

    /** Name of the running asynchronous operation, or null. */
    private String runningOperation;
    /**
     * Both guarded by the object lock. A non-null purchaseListener marks a purchase screen that is
     * waiting for its result under purchaseRequestCode.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        /**
         * The inventory is null when the result is a failure.
         */
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface PurchaseFinishedListener {
        /**
         * The purchase is null unless the result is a success.
         */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Thrown when an operation is started while another asynchronous operation is still running.
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingClient(Context context) {
        this.context = context;
        // Read once; the package name goes with every service call and the billing-support check.
        this.packageName = context.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the store's billing service. Finishes with code 3 when no store resolves on the
     * device; every later call then reports an error through its listener.
     */
    @SuppressWarnings("deprecation")
    public void startSetup(final SetupListener listener) {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // Checking first lets a device without the store report BILLING_UNAVAILABLE through the
        // listener, rather than attempting a bind that cannot resolve.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            postSetupResult(listener, new BillingResult(BILLING_UNAVAILABLE, "Billing service not found"));
            return;
        }

        // Stored before bindService, because onServiceConnected arrives later and onConnected
        // reads it from there.
        setupListener = listener;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so service stays null and no
                // setup result is delivered.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected");
                // asInterface gives null for a null binder; onConnected reports that as "Not a
                // billing service".
                onConnected(IInAppBillingService.Stub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected");
                // New calls now fail with notSetUp until a reconnection passes the support check
                // again. An operation already running keeps using its own snapshot.
                service = null;
            }
        };
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if needed. A SecurityException is treated like a
            // false return.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Failed bind: the listener is told once, and nothing is left for onConnected or dispose
        // to act on.
        if (!bound) {
            connection = null;
            setupListener = null;
            postSetupResult(listener, new BillingResult(BILLING_UNAVAILABLE, "Cannot bind billing service"));
        }
    }

    /**
     * Runs on the main thread. Only the first connection reports to the setup listener; a
     * reconnection just checks billing support again.
     */
    private void onConnected(IInAppBillingService s) {
        BillingResult result;
        if (s == null) {
            result = new BillingResult(BILLING_UNAVAILABLE, "Not a billing service");
        } else {
            try {
                // Any non-OK answer becomes the result code as is, and service stays unset, so
                // each later operation fails with notSetUp.
                int response = s.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                result = new BillingResult(response, response == OK ? "Setup successful" : "In-app billing not supported");
                if (response == OK) {
                    // Publishing only on OK is what lets every operation treat a null snapshot as
                    // not set up.
                    service = s;
                }
            } catch (RemoteException e) {
                result = new BillingResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
            }
        }
        // Read and cleared together, so a reconnection after onServiceDisconnected rechecks
        // support without calling the setup listener a second time.
        SetupListener listener = setupListener;
        setupListener = null;
        if (listener != null) {
            postSetupResult(listener, result);
        }
    }

    private void postSetupResult(final SetupListener listener, final BillingResult result) {
        logDebug("Setup finished: " + result);
        // Even the early no-store failure in startSetup is posted, so the listener runs after
        // startSetup returns; nothing is delivered once disposed.
        post(new Runnable() {
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    /**
     * Fetches the listing details of the given skus. The inventory holds details only.
     */
    public void queryProductsAsync(final List<String> skus, final QueryInventoryListener listener)
            throws BillingException {
        // The slot is claimed before the null check, so the not-set-up failure also goes through
        // finishQuery, which frees the slot again.
        startOperation("queryProducts");
        // Snapshot of the volatile field: the background thread keeps using s even if a disconnect
        // clears service meanwhile.
        final IInAppBillingService s = service;
        if (s == null) {
            finishQuery(listener, notSetUp(), null);
            return;
        }
        runInBackground("queryProducts", new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                BillingResult result = querySkuDetails(s, skus, inventory);
                // On failure, details already collected from earlier batches are dropped with the
                // inventory, and the listener gets null.
                finishQuery(listener, result, result.isSuccess() ? inventory : null);
            }
        });
    }

    /**
     * Fetches the player's owned in-app items; the inventory holds purchases only. The callers
     * never ask for listing details, so querySkuDetails, moreItemSkus and moreSubsSkus (kept for
     * the callers' signature) are not used: use {@link #queryProductsAsync} for details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryListener listener) throws BillingException {
        startOperation("queryInventory");
        final IInAppBillingService s = service;
        if (s == null) {
            finishQuery(listener, notSetUp(), null);
            return;
        }
        runInBackground("queryInventory", new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                // Only purchases are collected here, page by page, into the one inventory.
                BillingResult result = queryPurchases(s, inventory);
                finishQuery(listener, result, result.isSuccess() ? inventory : null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener)
            throws BillingException {
        startOperation("consume");
        final IInAppBillingService s = service;
        if (s == null) {
            finishConsume(listener, purchase, notSetUp());
            return;
        }
        runInBackground("consume", new Runnable() {
            public void run() {
                BillingResult result;
                // Fails with BAD_RESPONSE without calling the store. Purchase reads a missing
                // purchaseToken as an empty string, so such purchases end up here too.
                if (purchase == null || purchase.getToken() == null || purchase.getToken().length() == 0) {
                    result = new BillingResult(BAD_RESPONSE, "Purchase has no token");
                } else {
                    try {
                        // The store's answer becomes the result code as is; only the message
                        // differs between OK and the rest.
                        int response = s.consumePurchase(API_VERSION, packageName, purchase.getToken());
                        result = new BillingResult(response, response == OK ? "Consumed " + purchase.getSku()
                                : "Error consuming " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResult(REMOTE_EXCEPTION, "RemoteException while consuming");
                    }
                }
                finishConsume(listener, purchase, result);
            }
        });
    }

    /**
     * Starts the store's purchase screen for result with the given request code. The outcome
     * arrives through {@link #handleActivityResult}, which must be given the activity's results.
     *
     * @throws BillingException if another asynchronous operation is still running
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) throws BillingException {
        // After a successful launch the slot stays claimed while the screen is open. Only a
        // matching handleActivityResult or dispose frees it.
        startOperation("launchPurchaseFlow");
        IInAppBillingService s = service;
        if (s == null) {
            finishPurchase(listener, notSetUp(), null);
            return;
        }
        try {
            logDebug("Buying " + sku);
            Bundle buyIntentBundle = s.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, "");
            // A null bundle gives BAD_RESPONSE and a bundle without RESPONSE_CODE gives OK, so an
            // answer that carries no code moves on to the BUY_INTENT check.
            int response = responseCodeOf(buyIntentBundle);
            if (response != OK) {
                finishPurchase(listener, new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                finishPurchase(listener, new BillingResult(BAD_RESPONSE, "No buy intent"), null);
                return;
            }
            // Registered under the lock before the screen starts, so the result can never arrive
            // before the listener is in place.
            synchronized (this) {
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
            }
            // The outcome comes back to this activity's result callback with requestCode and has
            // to be forwarded to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Unregisters the listener set above, so a stray result with this request code cannot
            // finish the purchase a second time.
            clearPurchaseListener();
            finishPurchase(listener, new BillingResult(SEND_INTENT_FAILED, null), null);
        } catch (RemoteException e) {
            clearPurchaseListener();
            finishPurchase(listener, new BillingResult(REMOTE_EXCEPTION, "RemoteException while buying"), null);
        }
    }

    /**
     * Finishes the running purchase flow. Results of other request codes, or when no purchase
     * flow is running, are ignored.
     */
    @SuppressWarnings("deprecation")
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseFinishedListener listener;
        synchronized (this) {
            // Returning here skips finishOperation, so an unrelated result leaves the purchase
            // holding the slot.
            if (purchaseListener == null || requestCode != purchaseRequestCode) {
                return;
            }
            listener = purchaseListener;
            // Taken and cleared under the lock, so a second result with the same code finds null
            // and is ignored.
            purchaseListener = null;
        }

        BillingResult result;
        Purchase purchase = null;
        // Checks run in this order: cancel wins even when data is present, then missing data, then
        // any result code other than OK; only RESULT_OK with data reads the extras. Example:
        // RESULT_OK with RESPONSE_CODE 6 and no INAPP_PURCHASE_DATA gives code 6, "Problem
        // purchasing item".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(USER_CANCELLED, null);
        } else if (data == null) {
            result = new BillingResult(BAD_RESPONSE, "No data in purchase result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new BillingResult(UNKNOWN_ERROR, "Unexpected purchase result code " + resultCode);
        } else {
            // A missing RESPONSE_CODE extra reads as OK, so success then rests on
            // INAPP_PURCHASE_DATA being present.
            int response = codeOf(data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE"));
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (response != OK) {
                result = new BillingResult(response, "Problem purchasing item");
            } else if (purchaseData == null) {
                result = new BillingResult(BAD_RESPONSE, "No purchase data in purchase result");
            } else {
                try {
                    // Data without productId throws JSONException, which gives BAD_RESPONSE with
                    // purchase left null.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData);
                    result = new BillingResult(OK, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(BAD_RESPONSE, "Failed to parse purchase data");
                }
            }
        }
        finishPurchase(listener, result, purchase);
    }

    /**
     * Unbinds the billing service. Listener calls not yet delivered are dropped, and later calls
     * report billing as unavailable.
     */
    public void dispose() {
        // Set first, so runnables already queued and late service callbacks stop before anything
        // else is cleared.
        disposed = true;
        service = null;
        setupListener = null;
        // Frees the slot and forgets a pending purchase, so a later activity result is ignored.
        synchronized (this) {
            runningOperation = null;
            purchaseListener = null;
        }
        if (connection != null) {
            try {
                // Unbinding a connection the context does not hold throws
                // IllegalArgumentException; here it is logged, and dispose still completes.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unbinding billing service failed: " + e.getMessage());
            }
            connection = null;
        }
    }

    /**
     * Returns a short description of a response code.
     */
    public static String getResponseDescription(int code) {
        switch (code) {
            case OK:
                return "OK";
            // Store codes 1 to 8 have no constants in this class and are named here by value.
            case 1:
                return "User cancelled";
            case 2:
                return "Service unavailable";
            case BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case 4:
                return "Item unavailable";
            case 5:
                return "Developer error";
            case 6:
                return "Error";
            case 7:
                return "Item already owned";
            case 8:
                return "Item not owned";
            case REMOTE_EXCEPTION:
                return "Remote exception";
            case BAD_RESPONSE:
                return "Bad response from the store";
            case SEND_INTENT_FAILED:
                return "Could not start the purchase screen";
            case USER_CANCELLED:
                return "Purchase cancelled";
            case UNKNOWN_ERROR:
                return "Unknown error";
            default:
                return "Unknown response code " + code;
        }
    }

    // Runs on a background thread.
    private BillingResult queryPurchases(IInAppBillingService s, Inventory inventory) {
        // Null asks for the first page. Each answer's INAPP_CONTINUATION_TOKEN asks for the next,
        // and a null or empty token ends the loop, with all pages added to one inventory.
        String continuationToken = null;
        try {
            do {
                Bundle owned = s.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
                int response = responseCodeOf(owned);
                if (response != OK) {
                    return new BillingResult(response, "Error refreshing inventory");
                }
                ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (purchaseData == null) {
                    return new BillingResult(BAD_RESPONSE, "Purchase data list missing");
                }
                for (int i = 0; i < purchaseData.size(); i++) {
                    // One unparsable entry ends the whole query with BAD_RESPONSE.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i)));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && continuationToken.length() > 0);
        } catch (RemoteException e) {
            return new BillingResult(REMOTE_EXCEPTION, "RemoteException while refreshing inventory");
        } catch (JSONException e) {
            return new BillingResult(BAD_RESPONSE, "Failed to parse purchase data");
        }
        return new BillingResult(OK, "Inventory refreshed");
    }

    // Runs on a background thread.
    private BillingResult querySkuDetails(IInAppBillingService s, List<String> skus, Inventory inventory) {
        try {
            // Batches of 20. With 45 skus the loop asks for 0 to 19, then 20 to 39, then 40 to 44,
            // where Math.min caps the last end at 45. An empty list makes no call and succeeds
            // with an empty inventory.
            for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
                Bundle query = new Bundle();
                // The subList view is copied into a new ArrayList, because the bundle stores an
                // ArrayList.
                query.putStringArrayList("ITEM_ID_LIST",
                        new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + SKU_DETAILS_BATCH))));
                Bundle details = s.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                int response = responseCodeOf(details);
                // A failing batch ends the whole query; details from earlier batches are not
                // reported.
                if (response != OK) {
                    return new BillingResult(response, "Error querying sku details");
                }
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                if (list == null) {
                    return new BillingResult(BAD_RESPONSE, "Sku details list missing");
                }
                for (String json : list) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            return new BillingResult(REMOTE_EXCEPTION, "RemoteException while querying sku details");
        } catch (JSONException e) {
            return new BillingResult(BAD_RESPONSE, "Failed to parse sku details");
        }
        return new BillingResult(OK, "Sku details fetched");
    }

    /**
     * Returns the RESPONSE_CODE of a service answer; a null answer is a bad response.
     */
    @SuppressWarnings("deprecation")
    private static int responseCodeOf(Bundle answer) {
        if (answer == null) {
            return BAD_RESPONSE;
        }
        return codeOf(answer.get("RESPONSE_CODE"));
    }

    /**
     * A missing code counts as OK; the store sends it as an int, sometimes as a long.
     */
    private static int codeOf(Object value) {
        // Example: a Long 6 gives 6. Any other type, such as a String, gives BAD_RESPONSE.
        if (value == null) {
            return OK;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Long) {
            return (int) ((Long) value).longValue();
        }
        return BAD_RESPONSE;
    }

    private static BillingResult notSetUp() {
        return new BillingResult(BILLING_UNAVAILABLE, "Billing service not connected");
    }

    /**
     * The check and the claim happen under one lock, so two threads cannot both start an
     * operation.
     */
    private synchronized void startOperation(String operation) throws BillingException {
        if (runningOperation != null) {
            throw new BillingException("Can't start " + operation + " because " + runningOperation
                    + " is still running");
        }
        runningOperation = operation;
        logDebug("Starting " + operation);
    }

    private synchronized void finishOperation() {
        logDebug("Finished " + runningOperation);
        // The slot is freed before the listener is posted, so a listener can start the next
        // operation from its callback without a BillingException.
        runningOperation = null;
    }

    private synchronized void clearPurchaseListener() {
        purchaseListener = null;
    }

    private void runInBackground(String operation, Runnable work) {
        // Each query or consume gets its own new thread, named after the operation for debugging.
        new Thread(work, "BillingClient " + operation).start();
    }

    private void finishQuery(final QueryInventoryListener listener, final BillingResult result,
            final Inventory inventory) {
        finishOperation();
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void finishConsume(final ConsumeListener listener, final Purchase purchase,
            final BillingResult result) {
        finishOperation();
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private void finishPurchase(final PurchaseFinishedListener listener, final BillingResult result,
            final Purchase purchase) {
        finishOperation();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * Delivers on the main thread; dropped once disposed.
     */
    private void post(final Runnable r) {
        // disposed is checked when the runnable runs, not when it is queued, so results queued
        // just before dispose are dropped too.
        mainHandler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    r.run();
                }
            }
        });
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(TAG, msg);
        }
    }
}
