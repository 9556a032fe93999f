/*
 * Stand-in for Google Play services' Status: the code of a call's outcome, 0 for success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
