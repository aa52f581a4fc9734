/*
 * Parses a product's details JSON into its SKU, price, title and description, and keeps the raw
 * JSON as well.
 */
package com.beldalix.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        // A missing field reads as an empty string; only getSku is exposed, and Inventory uses it
        // as the map key.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
}
