package com.cynevel.sword.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases that an inventory query found, by sku. */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return this.mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        this.mPurchaseMap.put(p.getSku(), p);
    }
}
