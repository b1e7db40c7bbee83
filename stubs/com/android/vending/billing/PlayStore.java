/*
 * Stand-in for the Play store app's billing service, a host that can't be had here. It lists only
 * the products its caller adds, holds no purchase (unpaid), answers a buy request with a
 * BUY_INTENT, and plays the purchase screen's answer: cancelled, unless a test's own call to
 * setPaying(true) lets the purchase through; then it is kept as owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    private boolean paying = false;
    private String[] pending;
    private List<String> pendingOldSkus;

    public PlayStore(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String price, long priceAmountMicros,
            String currencyCode) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
    }

    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
            String newSku, String type, String developerPayload) {
        JSONObject product = products.get(newSku);
        if (product == null || !type.equals(product.optString("type"))) {
            return response(4);
        }
        pending = new String[] {packageName, newSku, developerPayload};
        pendingOldSkus = oldSkus;
        // Unlike the Play store's buy intent, nothing answers this one; a result exists only when
        // a test calls answerPurchase.
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (type.equals(products.get(purchase.getKey()).optString("type"))) {
                data.add(purchase.getValue());
            }
        }
        Bundle bundle = response(0);
        // Only the purchase data list is returned and the continuation token is ignored; the Play
        // store also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    /** The purchase screen's answer to the last buy request: fills data and returns the activity result. */
    public synchronized int answerPurchase(Intent data) throws JSONException {
        if (pending == null || !paying) {
            data.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        String purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", pending[0]).put("productId", pending[1])
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pending[2]).put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        if (pendingOldSkus != null) {
            owned.keySet().removeAll(pendingOldSkus);
        }
        owned.put(pending[1], purchase);
        pending = null;
        data.putExtra("RESPONSE_CODE", 0);
        // No INAPP_DATA_SIGNATURE is added, unlike the Play store, which signs each purchase
        // result.
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        return Activity.RESULT_OK;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
