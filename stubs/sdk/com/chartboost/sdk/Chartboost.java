/*
 * Stand-in for Chartboost's interstitial ad SDK (com.chartboost.sdk.Chartboost), which no registry
 * serves. It fetches nothing: a cache request that the delegate allows fills the location with a
 * placeholder ad, showing a cached ad puts it on screen, and Back on it dismisses and closes it. A
 * run can make a location fail to load (setLoadFails).
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Chartboost {
    private static Chartboost sShared;
    private static final Set<String> sFailingLocations = new HashSet<String>();

    /** Location -> placeholder ad waiting to be shown. */
    private final Map<String, String> mCache = new HashMap<String, String>();
    private ChartboostDefaultDelegate mDelegate;
    private Activity mOwner;
    private Activity mStarted;
    private String mOnScreen;

    public static synchronized Chartboost sharedChartboost() {
        if (sShared == null) sShared = new Chartboost();
        return sShared;
    }

    /** A run's switch: from now on, loads for this location fail (true) or succeed (false). */
    public static synchronized void setLoadFails(String location, boolean fails) {
        if (fails) sFailingLocations.add(location);
        else sFailingLocations.remove(location);
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDefaultDelegate delegate) {
        mOwner = activity;
        mDelegate = delegate;
    }

    public void onStart(Activity activity) { mStarted = activity; }

    public void onStop(Activity activity) {
        if (mStarted == activity) mStarted = null;
    }

    public void onDestroy(Activity activity) {
        if (mOwner == activity) {
            mOwner = null;
            mDelegate = null;
        }
    }

    public void clearCache() { mCache.clear(); }

    public boolean hasCachedInterstitial(String location) { return mCache.containsKey(location); }

    public void cacheInterstitial(String location) {
        if (mDelegate == null || !mDelegate.shouldRequestInterstitialsInFirstSession()
                || !mDelegate.shouldRequestInterstitial(location))
            return;
        boolean fails;
        synchronized (Chartboost.class) { fails = sFailingLocations.contains(location); }
        if (fails) {
            mDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        mCache.put(location, "placeholder ad for " + location);
        mDelegate.didCacheInterstitial(location);
    }

    /** Shows the cached ad of the location; an ad is shown once, so the location is empty after. */
    public void showInterstitial(String location) {
        if (mDelegate == null || mStarted == null || mOnScreen != null || !hasCachedInterstitial(location)
                || !mDelegate.shouldDisplayInterstitial(location))
            return;
        mCache.remove(location);
        mOnScreen = location;
        mDelegate.didShowInterstitial(location);
    }

    /** Back on an ad on screen dismisses and closes it (true); otherwise Back is the caller's. */
    public boolean onBackPressed() {
        if (mOnScreen == null) return false;
        String location = mOnScreen;
        mOnScreen = null;
        if (mDelegate != null) {
            mDelegate.didDismissInterstitial(location);
            mDelegate.didCloseInterstitial(location);
        }
        return true;
    }
}
