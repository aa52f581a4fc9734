/*
 * Bridges in-app billing to React Native through IabHelper, offering each operation in two styles:
 * one settles a Promise and the other emits a device event whose name is one of the E_ codes. open
 * creates the helper and starts setup; the query, purchase and consume methods all dereference
 * mHelper and so rely on open having run first. loadOwnedItems and loadOwnedItemsWithEvent cache
 * the inventory in userInvo, which consume requires; purchases add to that cache and consumes
 * remove from it. Purchase flows finish through onActivityResult, which hands results to the
 * helper, and close disposes the helper.
 */
package com.beldalix.google.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.beldalix.google.billing.util.IabHelper;
import com.beldalix.google.billing.util.IabResult;
import com.beldalix.google.billing.util.Inventory;
import com.beldalix.google.billing.util.Purchase;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements ActivityEventListener so the results of purchase flows started from the current
 * activity come back to this module.
 */
public class GoogleBillingModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private ReactApplicationContext mContext;
    private final Gson gson = new Gson();
    static String base64EncodedPublicKey = "base64EncodedPublicKey";
    /**
     * Cached inventory; null until loadOwnedItems or loadOwnedItemsWithEvent succeeds, and
     * loadInventory never sets it.
     */
    private Inventory userInvo;
    /**
     * Null before open and after close; every callback checks it so that work finishing after
     * close reports a disconnect.
     */
    private IabHelper mHelper;

    private static final String TAG = "GoogleBillingMoudle";

    /**
     * These codes serve both as Promise rejection codes and as event names in the event-style
     * methods.
     */
    private static final String E_PURCHASE_ERROR = "E_PURCHASE_ERROR";
    private static final String E_PURCHASE_FAILURE = "E_PURCHASE_FAILURE";
    private static final String E_PURCHASE_SUCCESS = "E_PURCHASE_SUCCESS";
    private static final String E_PURCHASE_PAYLOAD_VERIFY = "E_PURCHASE_PAYLOAD_VERIFY";
    private static final String E_PURCHASE_DISCONNECT = "E_PURCHASE_DISCONNECT";

    private static final String E_CONSUME_ERROR = "E_CONSUME_ERROR";
    private static final String E_CONSUME_SUCCESS = "E_CONSUME_SUCCESS";
    private static final String E_CONSUME_FAILURE = "E_CONSUME_FAILURE";


    private static final String E_LOAD_INVENTORY_FAILURE = "E_LOAD_INVENTORY_FAILURE";
    private static final String E_SETUP_ERROR = "E_SETUP_ERROR";
    private static final String E_SETUP_DISCONNECT = "E_SETUP_DISCONNECT";

    private static final String E_LOAD_ITEMS_ERROR = "E_LOAD_ITEMS_ERROR";
    private static final String E_LOAD_ITEMS_SUCCESS = "E_LOAD_ITEMS_SUCCESS";
    private static final String E_LOAD_ITEMS_FAILURE = "E_LOAD_ITEMS_FAILURE";
    private static final String E_LOAD_INVENTORY_DISCONNECT = "E_LOAD_INVENTORY_DISCONNECT";


    /**
     * Registering the listener here is what routes onActivityResult calls to the helper.
     */
    public GoogleBillingModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        reactContext.addActivityEventListener( this );
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }

    /**
     * Only logs; callers still have to reject or emit on their own.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }

    /**
     * On success the Promise resolves with the IabResult serialized to JSON by Gson; setup
     * failures reject with E_SETUP_ERROR.
     */
    @ReactMethod
    public void open(final Promise promise) {
        // Both guards throw synchronously before a helper is created, so in those cases the
        // Promise is never settled by this method.
        if (GoogleBillingModule.base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
        }
        if (mContext.getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        Log.d(TAG, "Creating IAB helper.");
        // Each call replaces mHelper with a new helper.
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    promise.reject(E_SETUP_ERROR, "Problem setting up in-app billing: " + result);
                    return;
                }
                // Covers close having run while setup was still pending.
                if (mHelper == null) {
                    promise.reject(E_SETUP_DISCONNECT, "There is no connection");
                    return;
                }
                promise.resolve(gson.toJson(result));
                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });
    }

    /**
     * disposeWhenFinished lets any pending operation end first; clearing the field afterwards
     * makes its callback take the disconnect branch. Resolves true even when no helper existed.
     */
    @ReactMethod
    public void close(Promise promise){
        try {
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
            promise.resolve(true);
        }catch (Exception e){
            promise.reject(e);
        }

    }

    /**
     * Copies the JavaScript array into a Java list and resolves with the whole inventory as JSON.
     * The result is not stored in userInvo, so consume cannot use it.
     */
    @ReactMethod
    public void loadInventory(final ReadableArray skus, final Promise promise){
        ArrayList<String> skuz = new ArrayList<>();
        for (int i = 0; i < skus.size(); i++) {
            skuz.add(skus.getString(i));
        }
        try{
            mHelper.queryInventoryAsync(true, skuz, null, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (mHelper == null) {
                                promise.reject(E_SETUP_DISCONNECT,"there is no connection");
                                return;
                            }
                            if (result.isFailure()) {
                                promise.reject(E_LOAD_INVENTORY_FAILURE,"Failed to query inventory: " + result.getMessage());
                                return;
                            }
                            promise.resolve(gson.toJson(inventory));
                        }
                    }
            );
        }catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            promise.reject(e);
        }
    }

    /**
     * Resolves with the JSON of all purchases and caches the full inventory in userInvo, which
     * consume and consumeWithEvent need.
     */
    @ReactMethod
    public void loadOwnedItems(final Promise promise){

        try{
            mHelper.queryInventoryAsync(
                    new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                            if (mHelper == null) {
                                promise.reject(E_LOAD_INVENTORY_DISCONNECT,"there is no connection");
                                return;
                            }
                            if (result.isFailure()) {
                                promise.reject(E_LOAD_ITEMS_FAILURE,result.getMessage());
                                return;
                            }
                            userInvo = inventory;

                            promise.resolve(gson.toJson(inventory.getAllPurchases()));
                        }
                    }
            );
        }catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            promise.reject(e);
        }
    }

    /**
     * Event-style twin of loadOwnedItems: every outcome emits a map whose "data" string is the
     * purchases JSON or an error message, under E_LOAD_ITEMS_SUCCESS, E_LOAD_ITEMS_FAILURE,
     * E_LOAD_INVENTORY_DISCONNECT or E_LOAD_ITEMS_ERROR.
     */
    @ReactMethod
    public void loadOwnedItemsWithEvent(){
        try{
            mHelper.queryInventoryAsync(
                    new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                            WritableMap responce = Arguments.createMap();
                            if (mHelper == null) {
                                responce.putString("data", "Disposed!");
                                sendEvent(E_LOAD_INVENTORY_DISCONNECT,responce);
                                return;
                            }
                            if (result.isFailure()) {
                                responce.putString("data", result.getMessage());
                                sendEvent(E_LOAD_ITEMS_FAILURE,responce);
                                return;
                            }
                            userInvo = inventory;
                            responce.putString("data", gson.toJson(inventory.getAllPurchases()));
                            sendEvent(E_LOAD_ITEMS_SUCCESS,responce);
                        }
                    }
            );
        }catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            WritableMap responce = Arguments.createMap();
            responce.putString("data", e.getMessage());
            sendEvent(E_LOAD_ITEMS_ERROR,responce);
        }
    }

    /**
     * Starts a subscription flow on the current activity, handing sku, id and pl to the helper
     * unchanged. The callback checks, in order, disconnect, failure and payload, then records the
     * purchase and resolves with its JSON.
     */
    @ReactMethod
    public void subscribe (final String sku,final String pl,final int id,final Promise promise) {
        try {
            mHelper.launchSubscriptionPurchaseFlow(getCurrentActivity(), sku,id,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (mHelper == null) {
                                promise.reject(E_PURCHASE_DISCONNECT,"Connection Error!");
                                return;
                            }
                            if (result.isFailure()) {
                                promise.reject(E_PURCHASE_FAILURE,result.getMessage());
                                return;
                            }
                            if (!verifyDeveloperPayload(purchase)) {
                                promise.reject(E_PURCHASE_PAYLOAD_VERIFY,"could not verify developer payload");
                                return;
                            }
                            // Adding to the cache lets consume find the new purchase without
                            // reloading, but only if the inventory was loaded beforehand.
                            if (userInvo!=null) {
                                userInvo.addPurchase(purchase);
                            }
                            promise.resolve(gson.toJson(purchase));
                        }
                    },pl
            );

        } catch (Exception e) {
            promise.reject(E_PURCHASE_ERROR,e.getMessage());
        }
    }

    /**
     * Same steps and outcomes as subscribe, but launches the helper's regular purchase flow.
     */
    @ReactMethod
    public void purchase (final String sku,final String pl,final int id,final Promise promise) {
        try {
            mHelper.launchPurchaseFlow(getCurrentActivity(), sku,id,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (mHelper == null) {
                                promise.reject(E_PURCHASE_DISCONNECT,"Connection Error!");
                                return;
                            }
                            if (result.isFailure()) {
                                promise.reject(E_PURCHASE_FAILURE,result.getMessage());
                                return;
                            }
                            if (!verifyDeveloperPayload(purchase)) {
                                promise.reject(E_PURCHASE_PAYLOAD_VERIFY,"could not verify developer payload");
                                return;
                            }
                            if (userInvo!=null) {
                                userInvo.addPurchase(purchase);
                            }
                            promise.resolve(gson.toJson(purchase));
                        }
                    },pl
            );

        } catch (Exception e) {
            promise.reject(E_PURCHASE_ERROR,e.getMessage());
        }
    }

    /**
     * Event-style twin of purchase. Failures emit a "data" message under the matching E_ code, but
     * on success the event name is TAG ("GoogleBillingMoudle") and the purchase JSON sits under
     * the key E_PURCHASE_SUCCESS, so listeners must subscribe to that name and read that key.
     */
    @ReactMethod
    public void purchaseWithEvent (final String sku,final String pl, final int id) {
        try {
            mHelper.launchPurchaseFlow(getCurrentActivity(), sku,id,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            WritableMap responce = Arguments.createMap();
                            if (mHelper == null) {
                                responce.putString("data", "Connection Error!");
                                sendEvent(E_PURCHASE_DISCONNECT,responce);
                                return;
                            }
                            if (result.isFailure()) {
                                responce.putString("data", result.getMessage());
                                sendEvent(E_PURCHASE_FAILURE,responce);
                                return;
                            }
                            if (!verifyDeveloperPayload(purchase)) {
                                responce.putString("data", "could not verify developer payload");
                                sendEvent(E_PURCHASE_PAYLOAD_VERIFY,responce);
                                return;
                            }
                            if (userInvo!=null) {
                                userInvo.addPurchase(purchase);
                            }
                            responce.putString(E_PURCHASE_SUCCESS, gson.toJson(purchase));
                            sendEvent(TAG,responce);
                        }
                    },pl
            );

        } catch (Exception e) {
            WritableMap responce = Arguments.createMap();
            responce.putString("data", e.getMessage());
            sendEvent(E_PURCHASE_ERROR,responce);
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("unused")
        String payload = p.getDeveloperPayload();

        /*
         * When the developer provides the product ID, this is where should
         * verify that the payload matches the expected value associated with
         * that product ID. Otherwise, this method should always return true.
         */

        return true;
    }

    /**
     * Emits through the device event emitter of the context saved in the constructor; params may
     * be null.
     */
    private void sendEvent( String eventName,  @Nullable WritableMap params) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Rejects with E_CONSUME_ERROR if the inventory has not been loaded or holds no purchase for
     * sku, and otherwise consumes the cached purchase asynchronously. For example, after
     * loadOwnedItems a first consume of "gem" resolves and removes it from the cache, and a second
     * call rejects with "user did not purchase item" until the inventory is reloaded.
     */
    @ReactMethod
    public void consume(final String sku, final Promise promise){
        if (userInvo!=null) {
            if (userInvo.hasPurchase(sku)) {
                try {
                    mHelper.consumeAsync(userInvo.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                // Checked again because the callback runs later than the outer
                                // check.
                                if (userInvo!=null) {
                                    userInvo.removePurchase(purchase);
                                }
                                promise.resolve(gson.toJson(purchase));
                            } else {
                                promise.reject(E_CONSUME_FAILURE,result.getMessage());
                            }
                        }
                    });
                } catch (Exception e){
                    promise.reject(E_CONSUME_ERROR,e.getMessage());
                }

            } else {
                promise.reject(E_CONSUME_ERROR,"user did not purchase item");
            }
        } else {
            promise.reject(E_CONSUME_ERROR,"inventory not loaded!");
        }
    }

    /**
     * Event-style twin of consume with the same checks; each outcome emits a map with a "data"
     * string under E_CONSUME_SUCCESS, E_CONSUME_FAILURE or E_CONSUME_ERROR.
     */
    @ReactMethod
    public void consumeWithEvent(final String sku){
        if (userInvo!=null) {
            if (userInvo.hasPurchase(sku)) {

                try {
                    mHelper.consumeAsync(userInvo.getPurchase(sku), new IabHelper.OnConsumeFinishedListener() {
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            WritableMap responce = Arguments.createMap();
                            if (result.isSuccess()) {
                                if (userInvo!=null) {
                                    userInvo.removePurchase(purchase);
                                }
                                responce.putString("data", gson.toJson(purchase));
                                sendEvent(E_CONSUME_SUCCESS,responce);
                            } else {
                                responce.putString("data", result.getMessage());
                                sendEvent(E_CONSUME_FAILURE,responce);
                            }
                        }
                    });
                } catch (Exception e){
                    WritableMap responce = Arguments.createMap();
                    responce.putString("data", e.getMessage());
                    sendEvent(E_CONSUME_ERROR,responce);
                }

            } else {
                WritableMap responce = Arguments.createMap();
                responce.putString("data", "user did not purchase item");
                sendEvent(E_CONSUME_ERROR,responce);
            }
        } else {
            WritableMap responce = Arguments.createMap();
            responce.putString("data", "inventory not loaded!");
            sendEvent(E_CONSUME_ERROR,responce);
        }
    }

    /**
     * Required by ActivityEventListener; new intents play no part in billing here.
     */
    @Override
    public void onNewIntent(Intent intent) {

        //IGNORE

    }

    /**
     * Hands every activity result to the helper once it exists. When the helper reports the result
     * as not its own, a warning event is emitted under the TAG name; results arriving after close
     * are ignored.
     */
    @Override
    public void onActivityResult(Activity currentactivity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            WritableMap responce = Arguments.createMap();
            responce.putString("Warning","you need to use your activity to perfom billing");
            sendEvent(TAG,responce);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * JavaScript reaches the module under this name, which matches TAG.
     */
    @Override
    @Nonnull
    public String getName() {
        return "GoogleBillingMoudle";
    }
}
