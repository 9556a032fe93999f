/*
 * Stand-in for Chartboost's default delegate (com.chartboost.sdk.ChartboostDefaultDelegate): the
 * callbacks the ad SDK stand-in makes, allowing every request and display unless overridden.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public class ChartboostDefaultDelegate {
    public boolean shouldDisplayInterstitial(String location) { return true; }
    public boolean shouldRequestInterstitial(String location) { return true; }
    public boolean shouldRequestInterstitialsInFirstSession() { return true; }
    public void didCacheInterstitial(String location) { }
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) { }
    public void didDismissInterstitial(String location) { }
    public void didCloseInterstitial(String location) { }
    public void didClickInterstitial(String location) { }
    public void didShowInterstitial(String location) { }
}
