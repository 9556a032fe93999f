/*
 * Stand-in for Chartboost's settings (com.chartboost.sdk.CBPreferences): keeps whether ads are
 * shown in their own activity. The ad SDK stand-in shows placeholder ads in neither way.
 */
package com.chartboost.sdk;

public class CBPreferences {
    private static final CBPreferences sInstance = new CBPreferences();
    private boolean mImpressionsUseActivities;

    public static CBPreferences getInstance() { return sInstance; }

    public void setImpressionsUseActivities(boolean useActivities) { mImpressionsUseActivities = useActivities; }
}
