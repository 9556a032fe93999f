/*
 * Binds the store's billing service, lists owned purchases page by page, starts buy flows and
 * consumes purchases, turning each store response into an IabResult. That result goes to a
 * listener or, for consume, back to the caller. mService is set when the binding connects and
 * cleared on disconnect or dispose. launchPurchaseFlow sets mRequestCode and mPurchaseListener,
 * and handleActivityResult clears them. The query, purchase and consume methods call mService
 * directly, so startSetup must have reported success before they run. Purchases are checked in
 * verifyPurchase against the X.509 key decoded from mSignatureBase64.
 */
package com.sylarix.barnyarn.billingutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (version 3), bound by intent. Calls run on the UI
 * thread and answer through their listeners; a purchase runs the store's buy intent and is read back
 * in handleActivityResult. Every purchase the store reports must carry a valid SHA1withRSA signature
 * of its JSON under the app's base64 public key: one that does not is neither owned nor bought.
 */
public class IabHelper {
    private static final String TAG = "sylarix";

    protected static final int BILLING_RESPONSE_RESULT_OK = 0;
    protected static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes belong to the helper itself, so they never clash with the store's response
     * codes, which are zero or more.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Sent with every service call. ITEM_TYPE_INAPP limits each call to one-time in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mSignatureBase64;
    private ServiceConnection mServiceConn;
    /**
     * Non-null only between onServiceConnected and a disconnect or dispose.
     */
    private IInAppBillingService mService;
    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Set just before the buy intent is sent. Cleared when its result is read, when sending fails,
     * or by dispose.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives the activity that created the helper, so the binding
        // does not depend on that activity's lifetime.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the store's billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mServiceConn == null)
                    return; // disposed before the store answered
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE; // no service behind the binding
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The listener hears the code from isBillingSupported, so a store that binds but
                // lacks in-app billing v3 still fails setup.
                finishSetup(listener, response);
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false no connection callback follows, so setup finishes here;
        // its dispose then clears mServiceConn.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
            finishSetup(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
    }

    private void finishSetup(OnIabSetupFinishedListener listener, int response) {
        // A helper whose setup failed is dropped by its owner without dispose, so it unbinds itself.
        if (response != BILLING_RESPONSE_RESULT_OK)
            dispose();
        // Only 0 counts as success. For example, 3 from isBillingSupported or -1001 from a
        // RemoteException both give the unavailable message, with IabResult appending the code.
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing v3 for in-app items unavailable."));
    }

    /**
     * Lists the owned purchases. With querySkuDetails the store must also describe the listed skus,
     * or the query fails; the details are not kept, since the game reads ownership only.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // The listener gets this Inventory even on failure; it holds the verified purchases from
        // pages read before the error.
        Inventory inv = new Inventory();
        int response;
        try {
            response = queryPurchases(inv);
            // Sku details are requested only after the purchase listing succeeded. With
            // querySkuDetails false, moreSkus is never read.
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && !moreSkus.isEmpty()) {
                Bundle skus = new Bundle();
                skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                // Only the response code of the details bundle is read; the details themselves are
                // dropped.
                response = responseOf(mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, skus).get(RESPONSE_CODE));
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (JSONException e) {
            response = IABHELPER_BAD_RESPONSE;
        }
        listener.onQueryInventoryFinished(new IabResult(response, "Inventory query"), inv);
    }

    /**
     * The first getPurchases call sends a null token, and each later call sends
     * INAPP_CONTINUATION_TOKEN from the previous page. A non-zero code on any page ends the query
     * with that code, and purchases added earlier stay in inv.
     */
    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continuation = null;
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int response = responseOf(owned.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures pair up by index, so lists of different length cannot be matched
            // and the page is rejected as a bad response.
            if (data == null || signatures == null || data.size() != signatures.size())
                return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < data.size(); i++) {
                // An entry with a bad or missing signature is logged and skipped, so its sku
                // counts as not owned while the rest of the page still counts. A verified entry
                // without productId or purchaseToken throws JSONException, which ends the whole
                // query as -1002.
                if (verifyPurchase(data.get(i), signatures.get(i)))
                    inv.addPurchase(new Purchase(data.get(i)));
                else
                    Log.w(TAG, "MARKET Owned purchase with a bad signature ignored: " + data.get(i));
            }
            // A null token, when the bundle has none, counts as empty and ends the loop.
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuation));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Starts the store's buy intent for sku; the result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        int response;
        try {
            // The store takes extraData as the developer payload; Purchase.getDeveloperPayload
            // reads it back from the signed JSON.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            response = responseOf(buy.get(RESPONSE_CODE));
            PendingIntent pending = buy.getParcelable("BUY_INTENT");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                if (pending == null) {
                    response = IABHELPER_BAD_RESPONSE;
                } else {
                    // Both are stored before the intent is sent, because the result reaches
                    // handleActivityResult only after this method has returned.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // On this path the listener is called later, by handleActivityResult.
                    return;
                }
            }
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        } catch (IntentSender.SendIntentException e) {
            // The flow never started, so the stored listener is dropped and is called below
            // instead.
            mPurchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        // Each path that did not send the intent ends here with a null Purchase. It carries the
        // store's own non-zero code unchanged, -1002 for a missing BUY_INTENT, -1001 or -1004.
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }

    /** Reads the buy intent's result; false when the result is not for the purchase flow in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code is left to the caller, and with no flow in progress
        // any result is ignored.
        if (mPurchaseListener == null || requestCode != mRequestCode)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a second result with the same request code returns
        // false.
        mPurchaseListener = null;

        // Null data is a bad response. Absent extras or an absent code count as success through
        // responseOf. A success code with a result code other than RESULT_OK, such as
        // RESULT_CANCELED, becomes 1.
        int response = data == null ? IABHELPER_BAD_RESPONSE : responseOf(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // An absent purchase or signature extra fails verification here, just like a signature
        // that does not match the app key.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Consumes an owned purchase, so that it can be bought again. */
    public IabResult consume(Purchase purchase) {
        int response;
        try {
            // Runs on the calling thread and returns its result instead of using a listener; the
            // store finds the purchase by its token.
            response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
        } catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        return new IabResult(response, "Consume " + purchase.getSku());
    }

    /** Unbinds the service and forgets the purchase flow in progress. */
    public void dispose() {
        // mServiceConn is null after the first dispose, so a second call does not unbind again;
        // the null also makes a late onServiceConnected return early.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener gone, a buy result that arrives after dispose makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    private static int responseOf(Object code) {
        // The store leaves the code out on success and may send it as a long.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * Returns false instead of throwing for: a null input, a key or signature that is not valid
     * base64, or a key that is not an RSA X.509 key. The signed bytes are the purchase JSON in
     * UTF-8, exactly as the store sent it.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (mSignatureBase64 == null || signedData == null || signature == null)
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "MARKET Signature verification error: " + e);
            return false;
        }
    }
}
