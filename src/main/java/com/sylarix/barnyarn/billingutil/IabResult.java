package com.sylarix.barnyarn.billingutil;

/**
 * The outcome of an in-app billing operation: the store's response code (0 is success, negative
 * codes are the helper's own errors) and a message for the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended for the log. For example, "Success" with 0 gives "Success
        // (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only 0 counts as success. Cancel (1), unavailable (3) and all negative codes are failures.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
