/*
 * Checks the billing module GoogleBillingMoudle against InAppBillingService by comparing the
 * printed outcome of each promise, or the first event that a promise-less method sends to
 * JavaScript. Each test gets its own MainActivity; open installs a store and requires setup to
 * succeed, and call waits through RunApp.settle. The store answers from examples/products.json,
 * while the signature test adds an owned, signed purchase and accepts consumption.
 */
package com.beldalix.google.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.beldalix.*;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.*;
import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final MainActivity activity = RunApp.start();
    /**
     * This is the context's own list, so its new entries show here, and clearing it clears the
     * context's record.
     */
    private final List<List<Object>> toJs = RunApp.context(activity).jsCalls;

    /** Calls the module and waits for its promise's outcome, or for its first event. */
    private String call(String method, Object... arguments) throws Throwable {
        Promise promise = RunApp.call(activity, "GoogleBillingMoudle." + method, arguments);
        // A promise-less method counts as done at its first recorded call to JavaScript, and
        // toJs.get(0) is only that call when the list was empty before, hence the clear below.
        RunApp.settle(activity, () -> promise != null ? promise.settled : !toJs.isEmpty());
        return (promise == null ? toJs.get(0) : promise).toString();
    }

    private void open(InAppBillingService store) throws Throwable {
        RunApp.installStore(activity, store);
        assertEquals("resolved {\"mResponse\":0,\"mMessage\":\"Setup successful.\"}", call("open"));
    }

    private InAppBillingService store() throws Exception {
        return new InAppBillingService(activity, Files.readString(Paths.get("examples/products.json")));
    }

    @Test
    public void setupAndInventoryFromTheCatalogueOneQueryAtATime() throws Throwable {
        // No store is installed yet; the code is read without settling, so this rejection must
        // come at once.
        assertEquals("E_SETUP_ERROR", RunApp.call(activity, "GoogleBillingMoudle.open").code);
        open(store());
        Promise first = RunApp.call(activity, "GoogleBillingMoudle.loadInventory", List.of("coins_100", "gems_5"));
        assertTrue(call("loadInventory", List.of()).startsWith("rejected EUNSPECIFIED: Can't start refresh inventory"));
        RunApp.settle(activity, () -> first.settled);
        // Requires coins_100's catalogue price and title, then, with no closing bracket in
        // between, an empty purchase map, since the store reports nothing owned.
        assertTrue(first.toString().matches("resolved .*\"mPrice\":\"₹80.00\",\"mTitle\":\"100 Coins\"[^\\]]*\"mPurchaseMap\":\\{}}"));
        assertEquals("resolved true", call("close"));
    }

    @Test
    public void unpaidPurchasesFailAndNothingIsOwnedToConsume() throws Throwable {
        open(store());
        // Order matters: a consume before any load is refused for the inventory, and after
        // loadOwnedItems comes back empty it is refused as not purchased.
        assertEquals("rejected E_CONSUME_ERROR: inventory not loaded!", call("consume", "coins_100"));
        assertEquals("resolved []", call("loadOwnedItems"));
        assertEquals("rejected E_CONSUME_ERROR: user did not purchase item", call("consume", "coins_100"));
        // The store's purchase screen finishes cancelled, and settle carries that result back,
        // giving User canceled.
        assertEquals("rejected E_PURCHASE_FAILURE: User canceled.", call("purchase", "coins_100", "pl", 1001));
        assertEquals("rejected E_PURCHASE_FAILURE: User canceled.", call("subscribe", "vip_month", "pl", 1002));
        assertEquals("rejected E_PURCHASE_FAILURE: Unable to buy item gems_5", call("purchase", "gems_5", "pl", 1003));
        assertEquals("[RCTDeviceEventEmitter.emit, E_LOAD_ITEMS_SUCCESS, {data=[]}]", call("loadOwnedItemsWithEvent"));
        toJs.clear();
        assertEquals("[RCTDeviceEventEmitter.emit, E_PURCHASE_FAILURE, {data=User canceled.}]", call("purchaseWithEvent", "coins_100", "pl", 1004));
    }

    @Test
    public void aSignedPurchaseIsAcceptedOnlyUnderItsOwnKey() throws Throwable {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"token-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        InAppBillingService store = new InAppBillingService(activity, "[{\"productId\":\"coins_100\",\"type\":\"inapp\"}]") {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                if (type.equals("inapp")) {
                    owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
                    owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
                }
                return owned;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                // Returning 0 lets the final consume resolve, where the unmodified store answers
                // 8.
                return 0;
            }
        };
        // The key is a static field, so the value in force is saved here and put back after the
        // loop.
        String givenKey = GoogleBillingModule.base64EncodedPublicKey;
        for (String key : new String[]{givenKey, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())}) {
            GoogleBillingModule.base64EncodedPublicKey = key;
            open(store);
            Promise purchase = RunApp.call(activity, "GoogleBillingMoudle.purchase", "coins_100", "pl", 1001);
            // The purchase screen is answered by hand with RESULT_OK and the signed data instead
            // of being run.
            shadowOf(activity).receiveResult(shadowOf(activity.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
            // The regex keeps only what follows mToken":" up to the next quote: the token under
            // the matching key, the failure message under the module's own key; == works because
            // key is that same string object.
            assertEquals(key == givenKey ? "Signature verification failed." : "token-1", purchase.value.toString().replaceAll(".*mToken\":\"|\".*", ""));
        }
        GoogleBillingModule.base64EncodedPublicKey = givenKey;
        assertTrue(call("loadOwnedItems").contains("\"mOrderId\":\"GPA.1\""));
        assertTrue(call("consume", "coins_100").startsWith("resolved {\"mItemType\":\"inapp\""));
    }
}
