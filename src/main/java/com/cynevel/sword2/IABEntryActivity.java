/*
 * Connects a Unity game to Google Play in-app billing through IabHelper and reports results to the
 * Unity object "GameRoot" with UnitySendMessage. initIAB must run first, because buy,
 * consumeProduct and receivedBroadcast call mHelper without a null check. Setup registers a
 * purchases-updated receiver and then queries inventory. Owned purchases for the configured IDs go
 * into the static InventoryList. A purchase result returns through onActivityResult to
 * mPurchaseFinishedListener, and consumeProduct hands a stored purchase to
 * mConsumeFinishedListener, which removes it again. Errors pass through complain, which logs them
 * and shows a dialog.
 */
package com.cynevel.sword2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.cynevel.sword.util.IabBroadcastReceiver;
import com.cynevel.sword.util.IabHelper;
import com.cynevel.sword.util.IabResult;
import com.cynevel.sword.util.Inventory;
import com.cynevel.sword.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class IABEntryActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Product IDs parsed from the '#'-separated string given to initIAB, replaced on each
     * successful setup; the inventory listener checks only these IDs.
     */
    static List<String> AllProductIds = new ArrayList<>();
    /**
     * Owned, not yet consumed purchases, filled by inventory queries and successful purchases and
     * emptied by consumption. A query appends without clearing, so a requery can store a SKU
     * again, and each consume removes one entry.
     */
    static Vector<Purchase> InventoryList = new Vector<>();
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Runs after consumeAsync from consumeProduct and keeps InventoryList in step with what was
     * consumed.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(IABEntryActivity.TAG, "IAB=== Consumption finished. Purchase: " + purchase + ", result: " + result);
            // onDestroy sets mHelper to null, so a callback arriving after destruction stops here
            // and leaves the list untouched.
            if (IABEntryActivity.this.mHelper == null) {
                Log.i(IABEntryActivity.TAG, "mHelper is null");
                return;
            }
            if (result.isSuccess()) {
                Log.i(IABEntryActivity.TAG, "IAB=== consume success product = " + purchase.getSku());
            } else {
                IABEntryActivity.this.complain("Error while consuming: " + result);
            }
            // The removal below also runs when the consume failed, so a failed consume still drops
            // the entry.
            Log.i(IABEntryActivity.TAG, "IAB=== End consumption flow.");
            // Drop the first stored purchase with the consumed SKU.
            for (int i = 0; i < IABEntryActivity.InventoryList.size(); i++) {
                if (purchase.getSku().equals(IABEntryActivity.InventoryList.elementAt(i).getSku())) {
                    // Removing inside the loop is fine only because the method returns straight
                    // after, so no index is skipped.
                    IABEntryActivity.InventoryList.remove(i);
                    Log.i(IABEntryActivity.TAG, "IAB=== 从订单列表中移除消耗过的订单: " + purchase.getSku());
                    return;
                }
            }
        }
    };
    IabHelper mHelper;
    /**
     * Shared by the first query after setup and by every requery from receivedBroadcast.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(IABEntryActivity.TAG, "IAB=== Query inventory finished.");
            if (IABEntryActivity.this.mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                IABEntryActivity.this.complain("Failed to query inventory: " + result);
                return;
            }
            Log.i(IABEntryActivity.TAG, "IAB=== Query inventory was successful.");
            String strs = "";
            // With no IDs, strs stays empty and an empty string is still sent to Unity below.
            if (IABEntryActivity.AllProductIds == null || IABEntryActivity.AllProductIds.size() == 0) {
                IABEntryActivity.this.complain("AllProductIds is null or empty");
            } else {
                for (int i = 0; i < IABEntryActivity.AllProductIds.size(); i++) {
                    // getPurchase yields null for products not owned. Example: IDs [a, b, c] with
                    // a and c owned give strs "a#c#", including the trailing '#'.
                    Purchase tmpPurchase = inventory.getPurchase(IABEntryActivity.AllProductIds.get(i));
                    if (tmpPurchase != null) {
                        IABEntryActivity.InventoryList.addElement(tmpPurchase);
                        strs += tmpPurchase.getSku() + "#";
                    }
                }
            }
            UnityPlayer.UnitySendMessage("GameRoot", "QueryInventoryFinish", strs);
            Log.i(IABEntryActivity.TAG, "IAB=== Initial inventory query finished; enabling. strs = " + strs);
        }
    };
    /**
     * Reached through mHelper.handleActivityResult in onActivityResult once the purchase screen
     * closes.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(IABEntryActivity.TAG, "IAB=== Purchase finished: " + result + ", purchase: " + purchase);
            if (IABEntryActivity.this.mHelper == null) {
                UnityPlayer.UnitySendMessage("GameRoot", "BuyFail", "mHelper is null");
            } else if (result.isFailure()) {
                IABEntryActivity.this.complain("Error purchasing: " + result);
                UnityPlayer.UnitySendMessage("GameRoot", "BuyFail", result.getMessage());
            } else if (!IABEntryActivity.this.verifyDeveloperPayload(purchase)) {
                IABEntryActivity.this.complain("Error purchasing. Authenticity verification failed.");
                UnityPlayer.UnitySendMessage("GameRoot", "BuyFail", "Error purchasing. Authenticity verification failed.");
            } else {
                Log.i(IABEntryActivity.TAG, "IAB=== Purchase successful. productId = " + purchase.getSku());
                IABEntryActivity.InventoryList.add(purchase);
                // The payload repeats the SKU on both sides of '#', e.g. "gem100#gem100".
                UnityPlayer.UnitySendMessage("GameRoot", "ExchangePayment", purchase.getSku() + "#" + purchase.getSku());
            }
        }
    };
    static final String TAG = "GoogleIAB";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "IAB=== onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // A result goes to super only when a helper exists and does not claim it; with no helper,
        // nothing handles the result.
        if (this.mHelper != null) {
            if (!this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "IAB=== onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Called by IabBroadcastReceiver when the purchases-updated intent registered in setup
     * arrives, and it requeries the inventory.
     */
    @Override
    public void receivedBroadcast() {
        Log.i(TAG, "IAB=== Received broadcast notification. Querying inventory.");
        try {
            this.mHelper.queryInventoryAsync(this.mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Reads the payload but ignores it and accepts every purchase; buy sends an empty payload.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    /**
     * Unregisters the receiver only if setup got far enough to create it, then disposes of the
     * helper. Clearing mHelper makes pending listeners return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mBroadcastReceiver != null) {
            unregisterReceiver(this.mBroadcastReceiver);
        }
        Log.i(TAG, "Destroying helper.");
        if (this.mHelper != null) {
            this.mHelper.disposeWhenFinished();
            this.mHelper = null;
        }
    }

    /**
     * Every billing error goes here and is both logged and shown to the user in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "IAB=== **** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // Forwards the permission result to the analytics tracker if it is bundled.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reflection keeps the tracker optional: if the class or method is absent, the error is
        // logged and nothing else happens. The null receiver means a static method is invoked.
        try {
            Class<?> classType = Class.forName("com.xindong.tyrantdb.TyrantdbGameTracker");
            Class<?>[] paramClass = {int.class, String[].class, int[].class};
            Method method = classType.getMethod("onRequestPermissionsResult", paramClass);
            method.invoke(null, requestCode, permissions, grantResults);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "onRequestPermissionsResult ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "onRequestPermissionsResult NoSuchMethodException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.i(TAG, "onRequestPermissionsResult IllegalAccessException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "onRequestPermissionsResult IllegalArgumentException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.i(TAG, "onRequestPermissionsResult InvocationTargetException: " + e.getMessage());
        }
    }

    /**
     * productIds is split on '#', e.g. "a#b" becomes [a, b]. An empty string yields one empty ID,
     * not an empty array. Setup is asynchronous, so the inventory query starts only after it
     * succeeds.
     */
    public void initIAB(String base64EncodedPublicKey, String productIds) {
        Log.i(TAG, "IAB=== initIAB called.");
        this.mHelper = new IabHelper(this, base64EncodedPublicKey);
        this.mHelper.enableDebugLogging(true);
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.i(IABEntryActivity.TAG, "IAB=== Setup finished.");
                if (!result.isSuccess()) {
                    IABEntryActivity.this.complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // The receiver is created and registered only after setup succeeds, which is why
                // onDestroy checks it for null.
                IABEntryActivity.this.mBroadcastReceiver = new IabBroadcastReceiver(IABEntryActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                IABEntryActivity.this.registerReceiver(IABEntryActivity.this.mBroadcastReceiver, broadcastFilter);
                // A new list replaces the old one, so IDs from an earlier initIAB call do not
                // carry over.
                IABEntryActivity.AllProductIds = new ArrayList<>();
                String[] arr = productIds.split("#");
                if (arr == null || arr.length == 0) {
                    IABEntryActivity.this.complain("arr is null or empty");
                } else {
                    for (int i = 0; i < arr.length; i++) {
                        IABEntryActivity.AllProductIds.add(arr[i]);
                    }
                }
                Log.i(IABEntryActivity.TAG, "IAB=== Setup successful. Querying inventory.");
                try {
                    // This first query fills InventoryList with purchases still owned from earlier
                    // sessions, so they can be consumed.
                    IABEntryActivity.this.mHelper.queryInventoryAsync(IABEntryActivity.this.mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    IABEntryActivity.this.complain("Error querying inventory. Another async operation in progress. e=" + e.getMessage());
                }
            }
        });
    }

    /**
     * The request code 10001 tags this flow when its result returns to onActivityResult. The empty
     * payload is what verifyDeveloperPayload later receives.
     */
    public void buy(String productId) {
        String s = "";
        try {
            this.mHelper.launchPurchaseFlow(this, productId, 10001, this.mPurchaseFinishedListener, s);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress. e=" + e.getMessage());
        }
    }

    /**
     * Consumes the first stored purchase whose SKU matches. An unknown SKU does nothing, and the
     * entry is removed only later, in mConsumeFinishedListener.
     */
    public void consumeProduct(String productId) {
        if (productId == "") {
            return;
        }
        for (int i = 0; i < InventoryList.size(); i++) {
            if (productId.equals(InventoryList.elementAt(i).getSku())) {
                Log.i(TAG, "IAB=== 向google发送消费请求");
                try {
                    this.mHelper.consumeAsync(InventoryList.elementAt(i), this.mConsumeFinishedListener);
                    return;
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error consuming. Another async operation in progress. e = " + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Sends plain text joined as content + "---" + url, e.g. "Hi" and "x" give "Hi---x". The title
     * labels the app chooser.
     */
    public void share(String content, String imgUri, String url, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content + "---" + url);
        startActivity(Intent.createChooser(sendIntent, title));
        Log.i(TAG, "Share=== .");
    }
}
