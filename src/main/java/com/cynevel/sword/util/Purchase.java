/*
 * Parses the billing service's purchase JSON once, keeping the raw text for toString and three
 * fields for the getters.
 */
package com.cynevel.sword.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the JSON purchase data that the billing service signed. */
public class Purchase {
    String mOriginalJson;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so sku, payload and token are never
        // null. The constructor throws only when the text is not a JSON object.
        this.mSku = o.optString("productId");
        this.mDeveloperPayload = o.optString("developerPayload");
        this.mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return this.mSku;
    }

    public String getDeveloperPayload() {
        return this.mDeveloperPayload;
    }

    public String getToken() {
        return this.mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + this.mOriginalJson;
    }
}
