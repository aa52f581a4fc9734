/*
 * Wraps the store's billing service. startSetup binds to it and checks in-app support. After that,
 * inventory queries and consumption each run on a new thread and report through the main-thread
 * handler, while a purchase opens the store's screen and ends only when the activity result is
 * passed to handleActivityResult. The mAsyncInProgress flag allows one operation at a time: it is
 * set when an operation starts and cleared just before its listener runs, or at once when a
 * purchase fails to start. Each Purchase is built only after its data's signature verifies against
 * the public key given at construction.
 */
package com.beldalix.google.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API 3). Async operations run one at a time off the main
 * thread and report on it. A purchase counts only when its signature verifies with the public key.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are values the service returns, and the negative codes are made here for
     * failures on this side of the call; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    /**
     * Item types sent to the service; consumeAsync sends only ITEM_TYPE_INAPP purchases to be
     * consumed.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * API version passed with every service call and checked at setup.
     */
    private static final int API_VERSION = 3;
    private final Context mContext;
    /**
     * Base64 text of an X.509-encoded RSA public key, decoded again on every signature check.
     */
    private final String mSignatureBase64;
    /**
     * Lets report run listeners on the main thread even though the query and consume work runs on
     * worker threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null until the binding connects, and null again after a disconnect.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the service answered OK to isBillingSupported; runAsync refuses to start
     * while it is false, and disposeWhenFinished clears it.
     */
    private boolean mSetupDone;
    /**
     * Set by flagStartAsync; cleared by report, by handleActivityResult, or by a purchase that
     * failed to start.
     */
    private boolean mAsyncInProgress;
    /**
     * These three are saved when a purchase screen opens, so handleActivityResult can match the
     * request code, call the right listener and verify under the right item type.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is asked for while another one is under way. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than the given one, so the helper holds no
        // reference to a passed-in activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The listener hears either at once, when no service matches or the bind fails, or later from
     * onServiceConnected once the binding comes up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true after a disconnect, so later calls reach a null service,
                // and their catch blocks turn that into the remote-exception or send-intent
                // failure codes.
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    // Any failure of the remote call, not only a RemoteException, is reported as
                    // the helper's own remote-exception code.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK answer marks setup done; any other code, for example 3 for billing
                // unavailable, leaves async calls throwing IllegalStateException.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        // The package is set so the intent is explicit, which bindService requires on newer
        // Android releases.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The service lookup comes first, so bindService is not tried on devices without the
        // store. Either failure drops the connection object, so disposeWhenFinished will not try
        // to unbind it.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; an operation under way still reports. */
    public void disposeWhenFinished() {
        // Unbinds only when setup left a connection, so calling this twice or after a failed setup
        // does nothing extra; clearing mSetupDone makes later async calls throw.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mSetupDone = false;
    }

    /**
     * One-time product purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Same flow for a subscription; consumeAsync will never consume the result.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Starts the store's purchase screen; its result comes back through handleActivityResult. */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // There is no setup check here, unlike runAsync; a null service raises an exception that
        // the catch below reports as SEND_INTENT_FAILED.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            // getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE counts as OK.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // The failure result is built before the branch, so the non-OK path can fall through
            // and report it.
            failure = new IabResult(response, "Unable to buy item " + sku);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // Saved only when the screen will really open, because handleActivityResult uses
                // them to recognise and check its result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Returns with the operation still flagged; it ends when the result comes back
                // through handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            // Covers a null service, a missing BUY_INTENT (a null pending intent) and a failure to
            // send the intent alike.
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase: " + e);
        }
        // The flag is cleared before the listener runs, so the listener may start another
        // operation.
        mAsyncInProgress = false;
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Takes back the purchase screen's result; false for a request code that is not the purchase's own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A different request code, or no purchase pending, leaves the state untouched and returns
        // false, so the caller can route the result elsewhere.
        if (requestCode != mRequestCode || listener == null) return false;
        // Clearing the listener first means a repeated result with the same code returns false
        // rather than reporting twice.
        mPurchaseListener = null;
        mAsyncInProgress = false;
        Purchase purchase = null;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        // A missing intent reads as BAD_RESPONSE, and an intent without RESPONSE_CODE reads as OK.
        // For example, RESULT_OK with RESPONSE_CODE 7 reports code 7, and RESULT_CANCELED reports
        // a user cancel whatever the code.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else try {
            // data is non-null here, since a null intent took the BAD_RESPONSE branch. A failed
            // signature check swaps the success result for VERIFICATION_FAILED and leaves purchase
            // null.
            purchase = verifiedPurchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (IabException e) {
            result = e.getResult();
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Owned items only, without product details.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * In-app items are queried first, then subscriptions. A failure in either reports that result
     * with a null inventory, so items already read are not delivered.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("refresh inventory", () -> {
            Inventory inv = new Inventory();
            try {
                queryInventory(inv, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                queryInventory(inv, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                report(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv));
            } catch (IabException e) {
                report(() -> listener.onQueryInventoryFinished(e.getResult(), null));
            }
        });
    }

    /**
     * Runs on a worker thread. A subscription purchase is never sent to the service and reports
     * INVALID_CONSUMPTION; an exception from the call reports REMOTE_EXCEPTION.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        runAsync("consume", () -> {
            int response = IABHELPER_INVALID_CONSUMPTION;
            try {
                if (purchase.getItemType().equals(ITEM_TYPE_INAPP)) {
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                }
            } catch (Exception e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            // The service's raw code is passed through, with the SKU added to the message:
            // "Consumed gem" for 0, "Error consuming gem" otherwise.
            IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
            report(() -> listener.onConsumeFinished(purchase, result));
        });
    }

    /** Adds the owned items of one type and, when asked, the details of those and of moreSkus. */
    private void queryInventory(Inventory inv, String itemType, boolean querySkuDetails, List<String> moreSkus) throws IabException {
        try {
            // checked throws on a non-OK code, and the first catch below passes that exception on
            // unchanged.
            Bundle owned = checked(mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null));
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ArrayList<String> skuList = new ArrayList<String>();
            // The two lists are read as parallel, so signature i belongs to purchase i; one bad
            // signature ends the whole query with VERIFICATION_FAILED.
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = verifiedPurchase(itemType, purchases.get(i), signatures.get(i));
                inv.addPurchase(purchase);
                // Owned SKUs are collected so their details come back in the same details request.
                skuList.add(purchase.getSku());
            }
            // Duplicates are not removed; Inventory keeps the last details stored for each SKU.
            if (moreSkus != null) skuList.addAll(moreSkus);
            // The details request is skipped when details were not asked for or when there is no
            // SKU to ask about.
            if (!querySkuDetails || skuList.isEmpty()) return;
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle details = checked(mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus));
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(itemType, json));
            }
        } catch (IabException e) {
            // An IabException passes through so its own code survives; anything else, such as a
            // null list or JSON that fails to parse, becomes REMOTE_EXCEPTION.
            throw e;
        } catch (Exception e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.", e);
        }
    }

    private Bundle checked(Bundle response) throws IabException {
        // Same getInt default of 0, so a missing code passes as OK; the message is always the
        // inventory one, since only queryInventory calls this.
        int code = response.getInt("RESPONSE_CODE");
        if (code != BILLING_RESPONSE_RESULT_OK) throw new IabException(code, "Error refreshing inventory.");
        return response;
    }

    /** Returns the purchase when its signature verifies with the public key; else throws. */
    private Purchase verifiedPurchase(String itemType, String purchaseData, String signature) throws IabException {
        try {
            // A new Signature and key are built on each call, so calls from the main and worker
            // threads share no verifier state.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // getBytes uses the platform default charset, which on Android is UTF-8.
            verifier.update(purchaseData.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(itemType, purchaseData, signature);
        } catch (Exception e) {
            // Any exception (bad Base64, a malformed key, null data) is logged only when debug
            // logging is on, then ends in the same failure as a signature mismatch.
            if (mDebugLog) Log.d("IabHelper", "Signature check failed: " + e);
        }
        throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
    }

    private void runAsync(String operation, Runnable work) throws IabAsyncInProgressException {
        // Checked before the flag is set, so a call made before setup throws without blocking
        // later operations.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        flagStartAsync(operation);
        // Each operation gets a new thread; the flag, not the thread, keeps operations from
        // overlapping.
        new Thread(work).start();
    }

    /** Reports on the main thread, where the async operation ends. */
    private void report(Runnable report) {
        // The flag is cleared on the main thread just before the listener runs, so a listener can
        // start the next operation from inside its callback.
        mMainHandler.post(() -> {
            mAsyncInProgress = false;
            report.run();
        });
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The message names the refused operation, for example "Can't start consume: another
        // operation is under way."
        if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is under way.");
        mAsyncInProgress = true;
    }
}
