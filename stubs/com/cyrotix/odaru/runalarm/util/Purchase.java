/*
 * Stand-in for the billing helper's purchase (see IabHelper), which never makes one.
 */
package com.cyrotix.odaru.runalarm.util;

public class Purchase {

    String sku;

    public String getSku() {
        return sku;
    }
}
