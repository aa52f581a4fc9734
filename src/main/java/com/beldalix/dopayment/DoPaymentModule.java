/*
 * Exposes a React Native method that turns a JavaScript options map into string parameters and
 * starts a payment through the CFPaymentService SDK. It also offers a static hook for pushing
 * events back to JavaScript. Both the activity and the React context live in static fields: init
 * must be called with an activity before doPayment does anything, and the constructor stores the
 * context that sendEvent uses. doPayment returns nothing to JavaScript and only prints failures,
 * so any payment outcome must reach the script through sendEvent.
 */
package com.beldalix.dopayment;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.gocashfree.cashfreesdk.CFPaymentService;

import java.util.HashMap;
import java.util.Map;

public class  DoPaymentModule extends ReactContextBaseJavaModule {

    /**
     * Static, so it holds the context of the most recently constructed module and lets the static
     * sendEvent reach JavaScript without a module instance.
     */
    private static ReactApplicationContext mContext;
    private static final String EVENT_EMITTER_NAME = "nativeEventEmitterDoPayment";

    public DoPaymentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        DoPaymentModule.mContext = reactContext;
    }

    /**
     * Set only through init; while it is null, doPayment returns at once with no error and no
     * callback.
     */
    private static Activity mActivity;

    @ReactMethod
    public void doPayment(ReadableMap payOptions, String env, String paymentOption) {
        if (mActivity == null) {
            return;
        }
        try {
            // The cast fails for any ReadableMap that is not a ReadableNativeMap; the exception is
            // caught below and only printed.
            HashMap<String, Object> data = ((ReadableNativeMap)payOptions).toHashMap();

            // Only keys that are present with a non-null value are copied, each converted with
            // toString; a JavaScript number arrives as a Double, so an orderAmount of 100 becomes
            // "100.0".
            Map<String, String> params = new HashMap<>();

            Object appId = data.get("appId");
            Object orderId = data.get("orderId");
            Object orderAmount = data.get("orderAmount");
            Object orderNote = data.get("orderNote");
            Object customerName = data.get("customerName");
            Object customerPhone = data.get("customerPhone");
            Object customerEmail = data.get("customerEmail");
            Object notifyUrl = data.get("notifyUrl");

            if (appId != null) {
                params.put("appId",appId.toString());
            }
            if (orderId != null) {
                params.put("orderId",orderId.toString());
            }
            if (orderAmount != null) {
                params.put("orderAmount",orderAmount.toString());
            }
            if (orderNote != null) {
                params.put("orderNote",orderNote.toString());
            }
            if (customerName != null) {
                params.put("customerName",customerName.toString());
            }
            if (customerPhone != null) {
                params.put("customerPhone",customerPhone.toString());
            }
            if (customerEmail != null) {
                params.put("customerEmail",customerEmail.toString());
            }
            if (notifyUrl != null) {
                params.put("notifyUrl",notifyUrl.toString());
            }

         // orientationMode
            CFPaymentService cfPaymentService = CFPaymentService.getCFPaymentServiceInstance();
            cfPaymentService.setOrientation(0);
            // env and paymentOption are passed through unchanged, together with two fixed hex
            // strings.
            cfPaymentService.doPayment(mActivity, params, env, paymentOption, "#FE6483", "#ffffff");

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init( Activity activity) {
        mActivity = activity;
    }

    /**
     * Emits obj under the event name nativeEventEmitterDoPayment; the event is silently dropped if
     * no module has been constructed yet.
     */
    public static void sendEvent( Object obj) {
        if (mContext == null) {
            return;
        }
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_EMITTER_NAME, obj);
    }

    @Override
    public String getName() {
        return "DoPayment";
    }
}
