// Stand-in for Google Play's in-app billing service, which is not rebuilt here: it keeps in memory
// the purchases that it owns and signs their data with an RSA key of its own, whose public half
// getPublicKey gives out. It answers unpaid: its purchase screen ends cancelled unless a test's own
// call to payNextPurchase lets the next purchase be paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InMemoryBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final KeyPair keyPair;
    // Owned purchases by sku: {purchase data, signature, purchase token}.
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private Bundle pendingBuy;
    private boolean payNext;

    public InMemoryBillingService(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Lets the next purchase screen end paid. Only a test's own call does this. */
    public void payNextPurchase() {
        payNext = true;
    }

    /** What the purchase screen of the last buy intent hands back to the activity that started it. */
    public Instrumentation.ActivityResult answerPurchaseScreen() throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!payNext || pendingBuy == null) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        payNext = false;
        String sku = pendingBuy.getString("sku");
        // The real service's purchase data also carries fields such as orderId, purchaseTime and
        // purchaseState. This stub writes only these four.
        JSONObject json = new JSONObject()
                .put("packageName", pendingBuy.getString("packageName"))
                .put("productId", sku)
                .put("developerPayload", pendingBuy.getString("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString());
        String purchaseData = json.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(purchaseData.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(sku, new String[] {purchaseData, signature, json.getString("purchaseToken")});
        pendingBuy = null;
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The package is ignored and only "inapp" counts as supported. Google Play also supports
        // "subs" on devices that offer subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 7);
            return result;
        }
        // Any sku gets a buy intent here, while Google Play refuses skus that are not set up for
        // the app.
        pendingBuy = new Bundle();
        pendingBuy.putString("packageName", packageName);
        pendingBuy.putString("sku", sku);
        pendingBuy.putString("developerPayload", developerPayload);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtras(pendingBuy);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type, package and continuation token are ignored, and the stub returns every owned
        // purchase in one page. Google Play can split a long list and return a continuation token.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
