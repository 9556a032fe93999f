/*
 * Keeps process-wide static timing state: storeHideTime records when the shell was hidden, and
 * ready reports whether more than the interval has passed since then.
 */
package com.sylarix.shellview;

import android.util.Log;

public class SvTimer {
	
	private static long hideTime = 0;
	private static long intervalTime = 30*60*1000; // 30 min
	private static final String tag = "SvTimer";
	
	public static void storeHideTime() {
		hideTime = System.currentTimeMillis();
		Log.d(tag, "storeHideTime: " + hideTime);
	}

	/**
	 * Minutes are converted to milliseconds, so 1.5 becomes 90000.
	 */
	public static void setIntervalTime(float min) {
		// time in minute
		intervalTime = (long) (min * 1000 * 60);
		Log.d(tag, "setIntervalTime: " + min);
	}
	
	public static Boolean ready() {
		Boolean rc = false;
		// A hideTime of 0 means none is recorded, so ready stays false until storeHideTime runs;
		// clearHideTime returns to that state.
		if(hideTime > 0) {
			long curTime = System.currentTimeMillis();
			long delta = curTime - hideTime;
			rc = delta > intervalTime;
		}
		Log.d(tag, "ready: " + rc);
		return rc;
	}
	
	public static void clearHideTime() {
		hideTime = 0;
		Log.d(tag, "clearHideTime");
	}
	
	public static long showIntervalTime() {
		return intervalTime;
	}
	
	public static long showDelta() {
		return System.currentTimeMillis() - hideTime;
	}
}
