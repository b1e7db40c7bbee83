/*
 * Binding, querying and buying all run through the one service reference that the
 * ServiceConnection from startSetup stores, so queryInventoryAsync and launchPurchaseFlow answer
 * code 3 until the connection has arrived. Inventory queries run on a new thread and post their
 * result back through mainHandler, which is also where asyncInProgress is cleared.
 * launchPurchaseFlow saves a request code and listener that handleActivityResult later matches and
 * uses up once. dispose unbinds the service and forgets any pending purchase, and startSetup calls
 * it first. Failed remote calls and unreadable JSON are reported as code 6.
 */
package com.galtenor.kxqp.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play store's in-app billing service (version 3): binds it, queries the purchases owned
 * and the products' listings, and runs the purchase flow. Listeners are called on the main thread.
 */
public class BillingHelper {

    /**
     * Called from onServiceConnected with the code isBillingSupported returned for subscriptions,
     * or at once with 3 when bindService refuses.
     */
    public interface SetupListener {
        void onIabSetupFinished(BillingResult result);
    }

    /**
     * The inventory is null whenever the result is not a success.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * The purchase is non-null only for a successful result from handleActivityResult;
     * launchPurchaseFlow failures pass null.
     */
    public interface PurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** A listener with nothing to hear. */
    public interface NoOpListener {
    }

    /**
     * Thrown by queryInventoryAsync when a query is already running.
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set on the calling thread and cleared only in the runnable posted to the main thread, so a
     * second query made before the first one's listener has run throws.
     */
    private boolean asyncInProgress = false;
    /**
     * Together with purchaseListener, this marks the one pending purchase flow; a new launch
     * overwrites the old one.
     */
    private int purchaseRequestCode;
    private PurchaseListener purchaseListener;

    /** The key is taken as given: the app verifies its purchases itself. */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Binds the billing service and asks whether it supports subscriptions; a new setup drops the old binding. */
    public void startSetup(final SetupListener listener) {
        // Unbinds any earlier connection and drops a pending purchase listener before a new
        // binding is made.
        dispose();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts at 3 (billing unavailable) in case asInterface gives null.
                int response = 3;
                try {
                    if (service != null) {
                        // API version 3 with type "subs": setup counts as successful only when
                        // subscriptions are supported.
                        response = service.isBillingSupported(3, context.getPackageName(), "subs");
                    }
                } catch (RemoteException e) {
                    response = 6;
                }
                listener.onIabSetupFinished(new BillingResult(response,
                        response == 0 ? "Setup successful." : "Subscriptions are not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection is kept so that dispose can still unbind it.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Makes the intent explicit, because bindService rejects implicit service intents on
        // Android 5.0 and later.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound; the
            // listener is called synchronously.
            serviceConnection = null;
            listener.onIabSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    /** Queries the purchases owned and, when asked, the listings of the given SKUs, off the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final InventoryListener listener) throws BillingException {
        if (asyncInProgress) {
            throw new BillingException("Another inventory query is in progress.");
        }
        asyncInProgress = true;
        // Captured here so that the worker keeps one reference even if dispose clears the field
        // during the query.
        final IInAppBillingService store = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Each step runs only if the one before it returned 0, so the first nonzero
                    // code is the one reported; for example, inapp 0 and subs 2 gives 2, and the
                    // listings are skipped.
                    response = store == null ? 3 : queryPurchases(store, inventory, "inapp");
                    if (response == 0) {
                        response = queryPurchases(store, inventory, "subs");
                    }
                    // With querySkuDetails false no listings are fetched; null or empty SKU lists
                    // also return 0.
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(store, inventory, "inapp", moreItemSkus);
                    }
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(store, inventory, "subs", moreSubsSkus);
                    }
                } catch (RemoteException | JSONException e) {
                    response = 6;
                }
                // The message depends only on success; the code tells which failure happened.
                final BillingResult result = new BillingResult(response,
                        response == 0 ? "Inventory refreshed." : "Error refreshing inventory.");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        asyncInProgress = false;
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * In-app purchases and subscriptions share one map keyed by SKU, so a later entry for the same
     * SKU replaces an earlier one.
     */
    private int queryPurchases(IInAppBillingService store, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        Bundle bundle = store.getPurchases(3, context.getPackageName(), itemType, null);
        int response = bundle.getInt("RESPONSE_CODE");
        if (response == 0) {
            for (String data : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                Purchase purchase = new Purchase(data);
                inventory.purchases.put(purchase.getSku(), purchase);
            }
        }
        return response;
    }

    private int querySkuDetails(IInAppBillingService store, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // Returns 0 without a store call, so the chain in queryInventoryAsync carries on.
        if (skus == null || skus.isEmpty()) {
            return 0;
        }
        Bundle request = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes that type.
        request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle bundle = store.getSkuDetails(3, context.getPackageName(), itemType, request);
        int response = bundle.getInt("RESPONSE_CODE");
        if (response == 0) {
            for (String json : bundle.getStringArrayList("DETAILS_LIST")) {
                SkuDetails details = new SkuDetails(json);
                inventory.skuDetails.put(details.getSku(), details);
            }
        }
        return response;
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
            String extraData) {
        launchPurchaseFlow(act, sku, "subs", null, requestCode, listener, extraData);
    }

    /** Asks the store to buy sku, replacing oldSkus when given, and starts its purchase screen for requestCode. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
            PurchaseListener listener, String extraData) {
        int response = 3;
        try {
            if (service != null) {
                // No old SKUs uses getBuyIntent (API 3); otherwise getBuyIntentToReplaceSkus (API
                // 5) asks the store to replace those subscriptions with sku.
                Bundle bundle = oldSkus == null || oldSkus.isEmpty()
                        ? service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData)
                        : service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, itemType,
                                extraData);
                response = bundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
                    // Stored before the screen starts, so that the result can be matched in
                    // handleActivityResult.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    // The result goes to the activity's onActivityResult, which has to pass it to
                    // handleActivityResult.
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            response = 6;
        }
        // Every failure reaches the listener synchronously, with a null purchase.
        listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy " + sku + "."), null);
    }

    /** Takes the purchase screen's result for the running purchase flow; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results that are not for this flow.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the callback, so a repeated result for the same code returns false
        // instead of calling the listener twice.
        purchaseListener = null;
        // Null data gives 6; a missing RESPONSE_CODE extra counts as 0.
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        // The result code wins: a cancel is 1 even if data says 0, and any other non-OK code is 6;
        // RESULT_OK keeps the code from data, for example 7.
        if (resultCode == Activity.RESULT_CANCELED) {
            response = 1;
        } else if (resultCode != Activity.RESULT_OK) {
            response = 6;
        }
        Purchase purchase = null;
        if (response == 0) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Missing purchase data is parsed as "", which JSONObject rejects, so the result
                // becomes 6.
                purchase = new Purchase(json == null ? "" : json);
            } catch (JSONException e) {
                response = 6;
            }
        }
        listener.onIabPurchaseFinished(new BillingResult(response,
                response == 0 ? "Purchase successful." : "Purchase not completed."), purchase);
        return true;
    }

    /** Unbinds the billing service. */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        // Afterwards queries and purchases answer 3, and handleActivityResult returns false.
        service = null;
        purchaseListener = null;
    }
}
