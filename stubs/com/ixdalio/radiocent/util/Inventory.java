// Stand-in for Inventory of Google's in-app billing v3 sample helper (util package; billing is not rebuilt):
// the purchases owned, by sku. No billing service runs here, so nothing is owned: the map stays empty
// unless a test in this package fills it.
package com.ixdalio.radiocent.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    static final Map<String, Purchase> owned = new HashMap<>();

    private final Map<String, Purchase> purchases = new HashMap<>(owned);

    /** Returns null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
