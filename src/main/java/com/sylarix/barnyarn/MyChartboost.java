/*
 * Wraps the Chartboost SDK for one GameActivity, passing its lifecycle calls on and handling two
 * interstitial locations, "Launch" and "After Game". The mBlocked flag gates showing: the first
 * onStart in the process clears the cache and requests both locations, and showing stays blocked
 * until the delegate's didCacheInterstitial sees both cached. A show sets mBlocked again, and
 * didDismissInterstitial either clears it or re-requests the location and waits for the cache
 * callback. The inner delegate reports show, close, click and load failure to the activity.
 * onStart must run before showNamedInterstitial, since mStarted gates it and onStop clears it.
 */
package com.sylarix.barnyarn;

import android.util.Log;

import com.chartboost.sdk.CBPreferences;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDefaultDelegate;
import com.chartboost.sdk.Model.CBError;

class MyChartboost {
	private static final String CB_APPID = "YOUR_CHARTBOOST_APP_ID";
	private static final String CB_APPSIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	/**
	 * Static, so the cache reset in onStart runs once per process rather than once for each new
	 * instance.
	 */
	private static boolean smOnce = true;
	
	private boolean				mStarted = false;
	/**
	 * True while waiting for interstitials to be cached or while one is on screen;
	 * showNamedInterstitial does nothing while it is set.
	 */
	private boolean				mBlocked = false;
	private GameActivity		mActivity;
	private Chartboost			mChartboost;
	private MyChartboostDelegate mDelegate;

	MyChartboost(GameActivity owner) {
		mActivity = owner;
		mDelegate = new MyChartboostDelegate();
		mChartboost = Chartboost.sharedChartboost();
		mChartboost.onCreate(mActivity, CB_APPID, CB_APPSIGNATURE, mDelegate);
	}
	
	void onStart() {
		mChartboost.onStart(mActivity);
		mStarted = true;
		CBPreferences.getInstance().setImpressionsUseActivities(true);
		if ( smOnce ) {
            smOnce = false;
            mBlocked = true;
            mChartboost.clearCache();
            mChartboost.cacheInterstitial("Launch");
            mChartboost.cacheInterstitial("After Game");
            Log.d("Chartboost","cacheInterstitial");
		}
	}
	
	/**
	 * Requests only the locations that have nothing cached, so repeated calls don't issue
	 * duplicate requests.
	 */
	void cacheInterstitial() {
		if (!mChartboost.hasCachedInterstitial("Launch"))
			mChartboost.cacheInterstitial("Launch");
		if (!mChartboost.hasCachedInterstitial("After Game"))
			mChartboost.cacheInterstitial("After Game");
	}
	
	
	void onStop() { mStarted = false; mChartboost.onStop(mActivity); }
	void onDestroy() { mChartboost.onDestroy(mActivity); }
	
	boolean onBackPressed() {// If an interstitial is on screen, close it. Otherwise continue as normal.
		return mChartboost.onBackPressed();
	}

	public void showNamedInterstitial(String name) {
        Log.d("MyChartboost" ,"try to show loacation "+name) ;
        // Example: after onStart, with both locations cached and mBlocked false, a call with
        // "After Game" sets mBlocked and shows it; a second call before dismissal is skipped.
        if ( mStarted && !mBlocked & mChartboost.hasCachedInterstitial(name) ) {
            mBlocked = true;
            mChartboost.showInterstitial(name);
            Log.d("MyChartboost" ,"show location "+name) ;
        }
    }
	
	/**
	 * Note: Some callbacks return info and give you the opportunity to modify it or react directly to the callback here.
	 */
	 class MyChartboostDelegate extends ChartboostDefaultDelegate {
        @Override
        public boolean shouldDisplayInterstitial(String location) { return true; }
        @Override
        public boolean shouldRequestInterstitial(String location) {
            // Lets the SDK request a location only when nothing is cached for it.
            return !mChartboost.hasCachedInterstitial(location);
        }
        @Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			return true;
		}
        @Override
        public void didCacheInterstitial(String location)       {
            Log.d("sylarix", "Chartboost interstitial cached for location \"" + location + "\""); 
            // Unblocks only once both locations are cached, so a single cached location does not
            // enable showing.
            if ( mChartboost.hasCachedInterstitial("Launch") && mChartboost.hasCachedInterstitial("After Game") ) {
                mBlocked = false;
            }
        }

        @Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError err)  { Log.d("sylarix", "Chartboost interstitial load failed for location \"" + location + "\": error " + err); mActivity.onInterstitialLoadResult(false); mActivity.onInterstitialClosed();}
        @Override
		public void didDismissInterstitial(String location) {
            // If the dismissed location has nothing cached, it is re-requested and mBlocked stays
            // set until didCacheInterstitial sees both locations cached.
            if ( !mChartboost.hasCachedInterstitial(location) )
                mChartboost.cacheInterstitial(location);
            else 
                mBlocked = false;
        }
        @Override
        public void didCloseInterstitial(String location) { Log.d("sylarix", "Chartboost interstitial closed for location \"" + location + "\""); mActivity.onInterstitialClosed(); }        
        @Override
		public void didClickInterstitial(String location) { Log.d("sylarix", "Chartboost interstitial clicked for location \"" + location + "\""); mActivity.onInterstitialClicked(); }
        @Override
		public void didShowInterstitial(String location) { Log.d("sylarix", "Chartboost interstitial shown for location \"" + location + "\""); mActivity.onInterstitialLoadResult(true); mActivity.onInterstitialOpen(); }

	};
}
