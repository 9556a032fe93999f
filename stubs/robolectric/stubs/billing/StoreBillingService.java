/*
 * Stand-in for the store app's in-app billing service (version 3) on a device. It answers unpaid:
 * nothing is owned and its buy screen ends unpaid. Only a run's own call to setPaid makes the buy
 * screen sell, signing each purchase with the private key that the run made. bind() maps the store's
 * bind intent to it, as a device with the store installed does; the app ships no binding.
 */
package stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

    // Owned purchases by token: {purchase JSON, signature}
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PrivateKey mPaidKey;
    private String mBuySku;
    private String mBuyPayload;
    private int mOrders;

    /** Binds a new store for the store's bind intent. */
    public static StoreBillingService bind() {
        StoreBillingService store = new StoreBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** From now on the buy screen sells, and signs each purchase with this key. */
    public void setPaid(PrivateKey key) {
        mPaidKey = key;
    }

    /**
     * The buy screen ends: its result goes to the activity that started it (unpaid, unless setPaid
     * was called). Returns the result it sent.
     */
    public Intent finishBuy(Activity activity) throws GeneralSecurityException, JSONException {
        Intent result = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (mPaidKey == null) {
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
        } else {
            String token = "token-" + ++mOrders;
            String json = new JSONObject().put("orderId", "order-" + mOrders).put("packageName", activity.getPackageName())
                    .put("productId", mBuySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", mBuyPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mPaidKey);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            mOwned.put(token, new String[] {json, signature});
            result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
            resultCode = Activity.RESULT_OK;
        }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
        return result;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is answered OK. The store service can also answer OK for "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}");
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mBuySku = sku;
        mBuyPayload = developerPayload;
        Intent screen = new Intent("stubs.billing.BUY").putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored, and every owned purchase comes in one answer
        // without INAPP_PURCHASE_ITEM_LIST, which the store sends.
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
