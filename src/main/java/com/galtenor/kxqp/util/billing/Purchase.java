/*
 * Parses one purchase JSON object into immutable fields, and the constructor fails if the JSON
 * cannot be read.
 */
package com.galtenor.kxqp.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it (its INAPP_PURCHASE_DATA JSON). */
public class Purchase {

    private final String sku;
    private final String orderId;
    private final String developerPayload;
    private final int purchaseState;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required, since getString throws when it is missing; the other fields fall
        // back to empty strings or 0.
        sku = o.getString("productId");
        orderId = o.optString("orderId");
        developerPayload = o.optString("developerPayload");
        // A missing purchaseState counts as purchased.
        purchaseState = o.optInt("purchaseState", 0);
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** Purchase state 0: purchased. */
    public boolean isActive() {
        return purchaseState == 0;
    }
}
