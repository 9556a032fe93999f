/*
 * Stand-in for Chartboost's error model (com.chartboost.sdk.Model.CBError): the reason a location
 * failed to load.
 */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError { NO_AD_FOUND }
}
