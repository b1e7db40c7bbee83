package com.galtenor.kxqp.util.billing;

import java.util.HashMap;
import java.util.Map;

/** What a query found: the purchases owned and the listed products, by SKU. */
public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
