package com.galtenor.kxqp.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's listing as the billing service reports it (a DETAILS_LIST JSON entry). */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String currencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        currencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /** The currency's country letters for a dollar price (USD gives "US", CAD "CA"), else "". */
    public String getPricePrefix() {
        if (price.contains("$") && currencyCode.length() == 3) {
            return currencyCode.substring(0, 2);
        }
        return "";
    }
}
