/*
 * Implements the in-app market over IabHelper, with one short-lived helper per operation.
 * UpdateProductsOwned, PurchaseProduct and ConsumeProduct set what to do and call _connect, which
 * first disconnects any earlier helper, then runs setup, then an inventory query; its listener may
 * consume a product or launch a purchase flow, and each path ends in Disconnect. Disconnect
 * disposes the helper and pushes every known quantity and busy=false to the context, which must
 * implement IMarketListener; purchase flows also need it to be a GameActivity. Busy simply means a
 * helper exists. Each launched purchase carries a random payload that the purchase callback must
 * match once.
 */
package com.sylarix.barnyarn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.sylarix.barnyarn.billingutil.IabHelper;
import com.sylarix.barnyarn.billingutil.IabResult;
import com.sylarix.barnyarn.billingutil.Inventory;
import com.sylarix.barnyarn.billingutil.Purchase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class MarketGoogle implements IMarket{
    private static final String TAG = "sylarix";
    private Context mContext;

    // --- IN-APP BILLING RELATED VARIABLES ---
    // The helper object
    private IabHelper mHelper;

    // Product ids
    private ArrayList<String>           mKnownProducts;
    /**
     * Parallel to mKnownProducts: index i holds the owned quantity of product i, so both lists
     * must always grow together.
     */
    private ArrayList<Integer> 	        mQuantities;

    // Product to purchase in current operation
    private String                       mProductToPurchase;
    /**
     * Product to consume when the next inventory result arrives; null when none is pending.
     */
    private String                       mProductToConsume;
    // Payload issued for the purchase flow in progress
    private String                       mPendingPayload;
    /**
     * The payload and product are compared in _verifyDeveloperPayload and cleared there, so each
     * payload can match at most once.
     */
    private String                       mPendingPayloadProduct;
    private final SecureRandom           mPayloadRandom = new SecureRandom();
    /**
     * Static debug switches: mDbgOffline selects DbgIabHelper, mDbgQuantity of 0 or more overrides
     * reported quantities, and mDbgPurchase makes a purchase set that override to 1.
     */
    private static boolean              mDbgOffline = false;
    private static int					mDbgQuantity = -1;
    private static boolean				mDbgPurchase = false;
    /**
     * Passed to every new helper, so SetKey must be called before the first _connect.
     */
    private static String                smPubKey;

    // (arbitrary) request code for the purchase flow
    private static final int REQUESTCODE = 10001;

    public static void SetKey(String str)
    {
        smPubKey = str;
    }

    MarketGoogle(Context context)
    {
        mContext = context;
        mKnownProducts = new ArrayList<String>();
        mQuantities    = new ArrayList<Integer>();
    }

    public void RegisterProduct(String id)
    {
        // Duplicate ids are ignored; a new id starts at quantity 0.
        if ( _getProductIndex(id) == -1 )
        {
            mKnownProducts.add(id);
            mQuantities.add(0);
        }
    }

    public void UpdateProductsOwned()
    {
        // An empty product means no purchase, so the inventory result only refreshes quantities
        // and disconnects.
        mProductToPurchase = "";
        _connect();
    }

    public void PurchaseProduct(String id)
    {
        Log.d(TAG, "MARKET purchase requested");
        if (_getProductIndex(id) != -1)
        {
            mProductToPurchase = id;
            _connect();
            if(mDbgPurchase)
            {
                mDbgQuantity = 1;
            }
        }
        else
        {
            // An unknown id still ends in Disconnect, so the listener is told busy=false.
            Disconnect();
        }
    }

    public void ConsumeProduct(String id)
    {
        if (_getProductIndex(id) != -1)
        {
        	mProductToConsume = id;
            // Clearing the purchase makes this connection consume only.
            mProductToPurchase = "";
            _connect();
        }
        else
        {
            Disconnect();
        }
    }

    public boolean IsBusy()
    {
        // A helper is created in _connect and nulled by Disconnect or a setup failure, so busy
        // covers the whole operation.
        return mHelper != null;
    }

    public int GetOwnedQuantity( String productId )
    {
        if(mHelper != null)
        {
            // Quantities may only be read while idle; asking during an operation throws.
            throw new IllegalStateException();
        }
        int index = _getProductIndex( productId );
        // Unknown ids report 0.
        return ( index != -1 ? mQuantities.get( index ) : 0 );
    }

    public void Disconnect()
    {
        if (mHelper != null)
        {
            // Quantities are pushed only when a helper was open, so a Disconnect while idle only
            // reports busy=false; e.g. with mDbgQuantity at 3 every product is reported as 3.
            mHelper.dispose();
            mHelper = null;

            for (int i = 0; i< mKnownProducts.size(); i++)
            {
            	if(mDbgQuantity >= 0)
            	{
            		((IMarketListener)mContext).setProductQuantity(mKnownProducts.get(i), mDbgQuantity);
            	}
            	else
            	{
            		((IMarketListener)mContext).setProductQuantity(mKnownProducts.get(i), mQuantities.get(i));
            	}
            }
        }

        Log.d(TAG, "MARKET Disconnect, busy = false ");
        ((IMarketListener)mContext).setMarketBusy(false);
    }

    private void _connect()
    {
        // Ending the earlier operation first also pushes its quantities before the new one reports
        // busy.
        Disconnect();

        Log.d(TAG, "MARKET Connect, busy = true ");
        ((IMarketListener)mContext).setMarketBusy(true);

        // mDbgOffline picks DbgIabHelper instead of the real helper.
        if( mDbgOffline )
            mHelper = new DbgIabHelper(mContext, smPubKey);
        else
            mHelper = new IabHelper(mContext, smPubKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess())
                {
                    _queryInventoryUpdate();
                }
                else
                {
                    // Nulling the helper first makes Disconnect skip dispose and the quantity
                    // push, so it only reports busy=false.
                    mHelper = null;
                    Disconnect();
                    // Oh noes, there was a problem.
                    Log.e(TAG,"MARKET Failed to set up: " + result);
                    // The dialog appears only for a requested purchase when billing is
                    // unavailable; plain refreshes fail with just a log line.
                    if(mProductToPurchase.length() != 0 && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
                    {
                        AlertDialog alert = new AlertDialog.Builder(mContext).create();
                        alert.setMessage("Billing service unavailable on device. Please check your Google Play settings.");
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }

                }
            }
        });
    }

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            if (result.isSuccess())
            {
                if(mDbgOffline)
                {
                    // Offline mode reports every product as mDbgQuantity, or 0 when it is
                    // negative.
                    for (int i = 0; i< mKnownProducts.size(); i++)
                    {
                        mQuantities.set(i, ( mDbgQuantity < 0 ? 0 : mDbgQuantity ) );
                    }
                    if(mProductToPurchase != "" )
                    {
                        mHelper.launchPurchaseFlow((GameActivity)mContext, mProductToPurchase, REQUESTCODE, mPurchaseFinishedListener, _genPayloadForProduct(mProductToPurchase));
                    }
                    else
                    {
                        Disconnect();
                    }
                }
                else
                {
                    // Quantities are 1 when the inventory holds a purchase for the id and 0
                    // otherwise.
                    for (int i = 0; i< mKnownProducts.size(); i++)
                    {
                        Purchase p = inv.getPurchase(mKnownProducts.get(i));
                        mQuantities.set(i, ( p == null ? 0 : 1 ) );
                    }
                    // Consumption happens only when the product is owned and the consume call
                    // succeeds; the pending consume is cleared either way.
                    if(mProductToConsume != null && inv.hasPurchase(mProductToConsume) && mHelper.consume(inv.getPurchase(mProductToConsume)).isSuccess())
                        mQuantities.set(_getProductIndex(mProductToConsume), 0);
                    mProductToConsume = null;

                    // A product already owned is not bought again; the connection just closes.
                    if(mProductToPurchase != "" && !inv.hasPurchase(mProductToPurchase))
                    {
                        mHelper.launchPurchaseFlow((GameActivity)mContext, mProductToPurchase, REQUESTCODE, mPurchaseFinishedListener, _genPayloadForProduct(mProductToPurchase));
                    }
                    else
                    {
                        Disconnect();
                    }
                }
            }
            else
            {
                Disconnect();
            }
        }
    };

    // Callback for when a purchase / consume item is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "MARKET Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isSuccess())
            {
                // bought
                if (_verifyDeveloperPayload(purchase))
                {
                    Log.d(TAG, "MARKET Purchase successful.");
                    // An id missing from the list is appended with quantity 1, keeping both lists
                    // the same length.
                    int index = _getProductIndex(purchase.getSku());
                    if(index != -1)
                    {
                        mQuantities.set(index, 1);
                    }
                    else
                    {
                        Log.e(TAG,"MARKET Purchased unknown product: " + purchase.getSku());
                        mKnownProducts.add(purchase.getSku());
                        mQuantities.add(1);
                    }
                }
                else
                {
                    Log.e(TAG,"MARKET Error purchasing. Authenticity verification failed.");
                }
            }
            else
            {
                Log.e(TAG,"MARKET Error purchasing: " + result);
            }

            // Cleared so a later connection does not launch this purchase again.
            mProductToPurchase = "";
            Disconnect();
        }
    };

    private String _genPayloadForProduct(String productId)
    {
        // Each of the 16 characters is code 32 to 127: nextInt(96) gives 0 to 95, plus 32; e.g. 33
        // yields 'A' (65).
        int payloadLen = 16, min = ' ', range = 96;
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < payloadLen; j++)
        {
            char c = (char) (mPayloadRandom.nextInt(range) + min);
            sb.append(c);
        }

        final String retVal = sb.toString();
        // Each launch overwrites the stored payload, so only the most recent flow can verify.
        mPendingPayload = retVal;
        mPendingPayloadProduct = productId;
        Log.d(TAG, "MARKET Generated payload for product " + productId + " is " +retVal);
        return retVal;
    }

    boolean _verifyDeveloperPayload(Purchase p) {
        final String productId = p.getSku();
        final String payload = p.getDeveloperPayload();
        Log.d(TAG, "MARKET Validating purchase payload: " + payload);

        // Taking and clearing the expected values before comparing means a second callback with
        // the same payload fails.
        final String expected = mPendingPayload;
        final String expectedProduct = mPendingPayloadProduct;
        mPendingPayload = null;
        mPendingPayloadProduct = null;

        if (payload != null && expected != null && payload.equals(expected)
                && productId != null && productId.equals(expectedProduct))
        {
            Log.d(TAG, "MARKET Purchase payload valid");
            return true;
        }
        else
        {
            Log.d(TAG, "MARKET Purchase payload invalid");
            return false;
        }
    }

    // Query for the additional products
    private void _queryInventoryUpdate()
    {
        ArrayList<String> moreSkus = new ArrayList<String>();
        for (int i = 0; i< mKnownProducts.size(); i++)
        {
            moreSkus.add(mKnownProducts.get(i));
        }
        // The known ids are passed so the query covers each of them; mQueryFinishedListener
        // receives the result.
        mHelper.queryInventoryAsync(true, moreSkus,	mQueryFinishedListener);
    }

    /**
     * Linear search using equals; returns -1 when absent, including for a null id.
     */
    int _getProductIndex(String id)
    {
        for (int i = 0; i< mKnownProducts.size(); i++)
        {
            if (mKnownProducts.get(i).equals(id))
                return i;
        }
        return -1;
    }

    // Passes the purchase flow result on to the billing helper
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Not handled without an open connection (mHelper is null before it opens and after
        // Disconnect); the purchase then shows as owned at the next UpdateProductsOwned.
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
