/*
 * Binds to Google Play's billing service and turns its binder calls into listener callbacks on the
 * main thread. startSetup must report success first, because the purchase, query and consume calls
 * read mService without checking it. Those three calls share one slot, mAsyncOperation.
 * flagStartAsync claims the slot or throws, and flagEndAsync frees it just before the listener
 * runs, so a listener may start the next operation. A purchase ends only when the host activity
 * forwards its result to handleActivityResult. Every purchase, whether bought or listed, must pass
 * verifyPurchase against the configured key, and disposal waits until the slot is free.
 */
package com.cynevel.sword.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp").
 * Each async call returns at once; its listener runs later on the main thread.
 * Every purchase is checked against the public key that the helper was given.
 */
public class IabHelper {
    /**
     * These are the codes read from RESPONSE_CODE. This class also produces 3 itself when binding
     * fails and 6 when a remote call or a check fails, so a listener cannot tell those apart from
     * the same codes sent by the service.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Keys of the Bundles and Intent extras exchanged with the service. They must match the
     * service's spelling exactly, or the lookups find nothing.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent with every service call. isBillingSupported is asked about this version during setup.
     */
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    /**
     * Thrown synchronously by flagStartAsync, before any service call or post, so the operation
     * already running is left untouched.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Posts to the main looper. Query and consume make their service calls inside runnables posted
     * here, so they run later on the main thread rather than on a background thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or a dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Name of the running async operation, or null when none is running. It is the only guard
     * against overlapping calls.
     */
    String mAsyncOperation;
    /**
     * Set when disposeWhenFinished is called during an operation. flagEndAsync checks it to finish
     * the disposal later.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * mRequestCode and mPurchaseListener are set only once a purchase screen is launched.
     * handleActivityResult accepts a result only when both still match.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Keeps the application context, so the helper does not hold an activity. The key stays as
     * Base64 text and is decoded again on each verifyPurchase.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        this.mContext = ctx.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    /** Binds to the billing service; the listener hears whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android calls these methods after bindService succeeds. The setup listener is answered
        // directly from them, not through mHandler.
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabHelper.this.mService = IInAppBillingService.Stub.asInterface(service);
                // A null binder from the connection makes asInterface give null, and setup reports
                // code 3.
                if (IabHelper.this.mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service connected with no binder."));
                    return;
                }
                try {
                    // Any non-zero answer is passed to the listener as a failure that carries the
                    // service's own code.
                    int response = IabHelper.this.mService.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
                            ? new IabResult(response, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Nothing rebinds afterwards, so later calls see a null service.
                IabHelper.this.mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, the connection is dropped so dispose will not unbind it.
        // The failure is posted so the listener still runs after startSetup returns, as it would
        // on success.
        if (!this.mContext.bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
            this.mServiceConn = null;
            this.mHandler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    /** Unbinds from the billing service, at once or when the async operation in progress ends. */
    public void disposeWhenFinished() {
        // While an operation runs, this call only sets the flag. flagEndAsync calls this method
        // again once the slot is clear, and that second call unbinds.
        if (this.mAsyncOperation != null) {
            logDebug("Will dispose after async operation finishes: " + this.mAsyncOperation);
            this.mDisposeAfterAsync = true;
            return;
        }
        logDebug("Disposing.");
        if (this.mServiceConn != null) {
            this.mContext.unbindService(this.mServiceConn);
        }
        this.mServiceConn = null;
        this.mService = null;
        // Clearing the listener makes a late handleActivityResult return false.
        this.mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Claims the slot first, so a busy helper throws before asking the service for anything.
        flagStartAsync("launchPurchaseFlow");
        int response;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is sent as the developer payload, which the service copies into the signed
            // purchase data.
            Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On success the slot stays claimed until handleActivityResult frees it. A non-zero
            // code, such as one for an item already owned, falls through to the failure path with
            // that same code.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // Both fields are stored before the screen starts, so the result can be matched
                // however soon it arrives.
                this.mRequestCode = requestCode;
                this.mPurchaseListener = listener;
                IntentSender sender = ((PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT)).getIntentSender();
                // The answer reaches the activity's onActivityResult under requestCode, and the
                // activity must pass it on to handleActivityResult.
                act.startIntentSenderForResult(sender, requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // A failure to send the intent or a remote call is reported as code 6.
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // On failure the result is posted, and the slot is freed inside the runnable just before
        // the listener is told, so the listener can start a new operation.
        this.mPurchaseListener = null;
        final IabResult result = new IabResult(response, "Unable to buy item " + sku + ".");
        this.mHandler.post(() -> {
            flagEndAsync();
            listener.onIabPurchaseFinished(result, null);
        });
    }

    /** Takes the purchase screen's answer; false when the request code is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns false so the caller can handle that result itself. A
        // second delivery of the same result also returns false, because the listener has already
        // been cleared.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        // The listener and the slot are released before the callback, so the callback may consume
        // the purchase at once.
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        this.mPurchaseListener = null;
        flagEndAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0, so only the activity result code and the
        // signature decide.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A cancel is always reported as code 1, whatever code the data carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // For example, RESULT_OK with code 5 reports 5, and any other result code with code 0
        // reports 6.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Empty or missing data or signature fails here as well, and is reported as 6.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed."), null);
            return true;
        }
        try {
            // Only the Purchase constructor can throw JSONException here. Unparseable data that
            // was validly signed is reported as 6.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The slot is claimed now, but the service call waits until the main looper runs the
        // posted runnable.
        flagStartAsync("refresh inventory");
        this.mHandler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                // A null continuation token asks for the first page. Any continuation token in the
                // reply is not read.
                Bundle owned = this.mService.getPurchases(API_VERSION, this.mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                int response = owned.getInt(RESPONSE_CODE);
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // isSuccess is checked first, so when the code is non-zero the lists are never
                // touched, and the inventory stays empty even if they are null. When the code is
                // zero, both lists must be present and the signature list must be at least as long
                // as the data list.
                for (int i = 0; result.isSuccess() && i < dataList.size(); i++) {
                    // An entry with a bad signature is skipped and the result stays successful.
                    // For example, a purchase signed with another key gives an empty inventory
                    // while the service still owns the item.
                    if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        inventory.addPurchase(new Purchase(dataList.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature verification failed, not adding item: " + dataList.get(i));
                    }
                }
            } catch (RemoteException | JSONException e) {
                // If entry 3 fails to parse, the listener gets code 6 together with the entries
                // already added before it.
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
            }
            // The slot is freed before the listener runs, so the listener may start another
            // operation.
            flagEndAsync();
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        this.mHandler.post(() -> {
            IabResult result;
            try {
                logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
                // The service identifies the purchase only by its token. The sku appears only in
                // the messages.
                int response = this.mService.consumePurchase(API_VERSION, this.mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() + "."
                        : "Error consuming sku " + purchase.getSku() + ".");
            } catch (RemoteException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming.");
            }
            flagEndAsync();
            listener.onConsumeFinished(purchase, result);
        });
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Only one operation may run at a time. The exception names both operations, and the slot
        // keeps the first.
        if (this.mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + this.mAsyncOperation + ") is in progress.");
        }
        this.mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    void flagEndAsync() {
        logDebug("Ending async operation: " + this.mAsyncOperation);
        // The slot is cleared before the deferred dispose runs, so that call sees no operation and
        // actually unbinds.
        this.mAsyncOperation = null;
        if (this.mDisposeAfterAsync) {
            disposeWhenFinished();
        }
    }

    /** Checks that the purchase data was signed with SHA1withRSA by the owner of the public key. */
    boolean verifyPurchase(String purchaseData, String signature) {
        // Null or empty input returns false without decoding the key.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // A malformed key or signature throws inside the try, is logged, and gives false
            // rather than an exception.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // These bytes must equal the bytes that were signed, so the purchase data string must
            // reach this method unchanged.
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature could not be checked: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (this.mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
