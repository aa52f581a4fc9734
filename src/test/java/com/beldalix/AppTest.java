/*
 * Robolectric tests that start MainActivity through RunApp and call the React bridge by module and
 * method name. They check which native modules exist, that notifications are posted and open the
 * app, and that a payment call starts a checkout and emits its result to JavaScript.
 */
package com.beldalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts its own activity and
     * React context.
     */
    private final MainActivity activity = RunApp.start();
    private final ReactContext context = RunApp.context(activity);
    private final ShadowApplication app = shadowOf(activity.getApplication());

    @Test
    public void startCreatesTheModulesAndViewManagersOfTheFourPackages() throws Throwable {
        // The names are compared as one string, so both the set of modules and its order must
        // match.
        assertEquals("[GoogleBillingMoudle, NotificationModule, DoPayment, UIManager]", context.nativeModules.keySet().toString());
        assertSame(activity, context.getCurrentActivity());
        // Creating view tag 3 through the picker's manager should place a view with id 3 in the
        // activity.
        RunApp.call(activity, "UIManager.createView", 3, "PickerViewManager", 1, Map.of());
        assertNotNull(activity.findViewById(3));
    }

    @Test
    public void notifyPostsNumberedNotificationsThatOpenMainActivityWithTheirOwnMessage() throws Throwable {
        context.onHostResume(null);
        for (String name : new String[]{"Asha", "Ravi"}) {
            assertEquals("resolved true", RunApp.call(activity, "NotificationModule.send", "{\"nickname\":\"" + name + "\",\"message\":\"Hi\"}").toString());
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Notification ids follow send order, starting at 1, so the second send has id 2.
        Notification second = shadowOf(manager).getNotification(2);
        assertEquals("Ravi: Hi", second.extras.getString(Notification.EXTRA_TITLE) + ": " + second.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Tapping a notification opens MainActivity with the JSON that was sent, unchanged, under
        // message_json.
        assertEquals("{\"nickname\":\"Asha\",\"message\":\"Hi\"}", opens.getStringExtra("message_json"));
    }

    @Test
    public void paymentOpensTheCheckoutAndEmitsItsUnpaidResultAlsoForANumber() throws Throwable {
        RunApp.call(activity, "DoPayment.doPayment", Map.of("orderId", "o-1", "orderAmount", "80"), "TEST", "");
        assertEquals("80", app.peekNextStartedActivity().getStringExtra("orderAmount"));
        // Waits until something has been sent to JavaScript, then expects exactly one event
        // carrying the order fields and status CANCELLED.
        RunApp.settle(activity, () -> !context.jsCalls.isEmpty());
        assertEquals("[[RCTDeviceEventEmitter.emit, nativeEventEmitterDoPayment, {txStatus=CANCELLED, orderAmount=80, orderId=o-1}]]",
                context.jsCalls.toString());
        // A number passed from JavaScript arrives as a double, so the amount 80 reaches the
        // checkout as the text "80.0".
        RunApp.call(activity, "DoPayment.doPayment", Map.of("orderId", "o-2", "orderAmount", 80), "TEST", "");
        assertEquals("80.0", app.peekNextStartedActivity().getStringExtra("orderAmount"));
    }
}
