// Stand-in for the Cashfree checkout screen: it comes back unpaid with the order.
package com.gocashfree.cashfreesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Finishes at once with RESULT_OK, echoing orderId and orderAmount; no checkout screen is shown.
 */
public class CFPaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getIntent().getIntExtra("orientation", 0) == 0
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setResult(RESULT_OK, new Intent()
                .putExtra("orderId", getIntent().getStringExtra("orderId"))
                .putExtra("orderAmount", getIntent().getStringExtra("orderAmount"))
                .putExtra("txStatus", "CANCELLED"));
        finish();
    }
}
