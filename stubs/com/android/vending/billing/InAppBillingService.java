// Stand-in for the Play Store's billing service. It answers unpaid: details of its catalogue's
// products only, nothing owned, a purchase screen that comes back cancelled, consume refused.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;

import org.json.*;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final JSONArray mCatalogue;

    public InAppBillingService(Context context, String catalogue) throws JSONException {
        mContext = context;
        mCatalogue = new JSONArray(catalogue);
    }

    private JSONObject product(String sku, String type) {
        for (int i = 0; i < mCatalogue.length(); i++) {
            JSONObject product = mCatalogue.optJSONObject(i);
            if (product.optString("productId").equals(sku) && product.optString("type").equals(type)) return product;
        }
        return null;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = product(sku, type);
            if (product != null) details.add(product.toString());
        }
        Bundle response = new Bundle();
        // The Play Store's reply also carries RESPONSE_CODE; none is put here.
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", product(sku, type) == null ? 4 : 0); // 4: item unavailable
        Intent screen = new Intent(mContext, PurchaseActivity.class);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, 0));
        return response;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the Play Store's reply, this one has no RESPONSE_CODE or
        // INAPP_PURCHASE_ITEM_LIST, and the continuation token is ignored.
        Bundle response = new Bundle();
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return response;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // item not owned
    }
}
