/*
 * Stand-in for the billing helper's inventory (see IabHelper): it holds no purchase.
 */
package com.cyrotix.odaru.runalarm.util;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
