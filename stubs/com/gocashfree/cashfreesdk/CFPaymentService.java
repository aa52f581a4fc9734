// Stand-in for the Cashfree SDK's CFPaymentService: opens the stand-in checkout for a result.
package com.gocashfree.cashfreesdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * Passes every param and the stored orientation as extras; token, stage and both colours are
 * ignored here.
 */
public class CFPaymentService {
    public static final int REQ_CODE = 9919;
    private static final CFPaymentService sInstance = new CFPaymentService();
    private int mOrientation;

    public static CFPaymentService getCFPaymentServiceInstance() {
        return sInstance;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void doPayment(Activity activity, Map<String, String> params, String token, String stage, String color1, String color2) {
        Intent checkout = new Intent(activity, CFPaymentActivity.class).putExtra("orientation", mOrientation);
        for (Map.Entry<String, String> param : params.entrySet()) {
            checkout.putExtra(param.getKey(), param.getValue());
        }
        activity.startActivityForResult(checkout, REQ_CODE);
    }
}
