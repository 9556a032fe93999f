/*
 * Stand-in for the market's licence service as the licence verification library reaches it
 * (com.google.android.vending.licensing.LicenseChecker). That server can't be had here: every check
 * is refused, answered on the main thread as a server's reply would be.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker {
    public interface Callback {
        /**
         * The library's dontAllow takes an int reason code.
         */
        void dontAllow();
    }

    private final Handler mHandler;

    /** The public key would verify the server's signed reply; no reply comes, so it is unused. */
    public LicenseChecker(Context context, String publicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void checkAccess(final Callback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
