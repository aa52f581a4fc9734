/*
 * Parses a purchase's JSON once, at construction, into the fields the billing helper reads, and
 * keeps the raw JSON and its signature next to them.
 */
package com.beldalix.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: its purchase data (JSON) and that data's signature.
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException only when the text is not a JSON object; a missing field becomes an
        // empty string through optString.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    /**
     * The token is what consumeAsync sends to the service to consume the purchase.
     */
    public String getToken() { return mToken; }
}
