package com.sylarix.barnyarn.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: the purchase JSON (INAPP_PURCHASE_DATA) read for its sku,
 * developer payload and token.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Throws JSONException when productId or purchaseToken is missing. developerPayload is
     * optional and reads as an empty string when absent.
     */
    Purchase(String jsonPurchaseInfo) throws JSONException {
        // The signed JSON is kept as received, for the log.
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
