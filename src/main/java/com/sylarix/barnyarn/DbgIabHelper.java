/*
 * Answers each billing call at once, on the caller's thread, and never binds a service. Setup
 * reports success, the inventory query returns an empty Inventory, and a purchase reports
 * user-cancelled with no Purchase. Only these three methods are overridden, so consume, dispose
 * and handleActivityResult still run the IabHelper code.
 */
package com.sylarix.barnyarn;

import android.app.Activity;
import android.content.Context;

import com.sylarix.barnyarn.billingutil.IabHelper;
import com.sylarix.barnyarn.billingutil.IabResult;
import com.sylarix.barnyarn.billingutil.Inventory;

import java.util.List;

/**
 * IabHelper for offline debugging (MarketGoogle's mDbgOffline): binds no billing service, owns
 * nothing and grants nothing; a purchase ends as cancelled. Debug quantities come from MarketGoogle.
 */
public class DbgIabHelper extends IabHelper {
    DbgIabHelper(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
    }

    @Override
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Offline debug billing."));
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Offline: nothing owned."), new Inventory());
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The sku only goes into the message. mPurchaseListener stays null, so the inherited
        // handleActivityResult returns false for any activity result.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Offline: " + sku + " not bought."), null);
    }
}
