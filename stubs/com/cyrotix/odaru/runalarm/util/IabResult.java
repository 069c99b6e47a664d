/*
 * Stand-in for the billing helper's result type (see IabHelper): success or failure only.
 */
package com.cyrotix.odaru.runalarm.util;

public class IabResult {

    private final boolean success;

    public IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
