/*
 * Hosts the React Native screen and connects the payment module to it. onCreate hands this
 * activity to DoPaymentModule, and onActivityResult converts the checkout result's extras into a
 * JavaScript map for that module.
 */
package com.beldalix;

import android.content.Intent;
import android.os.Bundle;

import com.beldalix.dopayment.DoPaymentModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.gocashfree.cashfreesdk.CFPaymentService;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DoPaymentModule.init(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Cashfree checkout's result goes to JavaScript as a payment event
        if (requestCode == CFPaymentService.REQ_CODE && data != null) {
            // A result for another request code, or one that came back without an intent, is
            // ignored here.
            DoPaymentModule.sendEvent(Arguments.fromBundle(data.getExtras()));
        }
    }
}
