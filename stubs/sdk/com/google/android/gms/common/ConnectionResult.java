/*
 * Stand-in for Google Play services' ConnectionResult: why a connection failed and, when the user
 * can fix it (signing in), the screen that does so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public final class ConnectionResult {
    private final int mErrorCode;
    private final Intent mResolution;

    /** A failure; resolution is the screen that resolves it, or null. */
    public ConnectionResult(int errorCode, Intent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(mResolution, requestCode);
    }
}
