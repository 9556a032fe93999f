/*
 * Wraps android.util.Log with one process-wide minimum level and one shared tag. Each of v, d, i,
 * w and e writes only when the stored level is at or below its own level, and setLevel changes
 * that threshold for every caller.
 */
package com.sylarix.gplayservices.utils;

import android.util.Log;

public final class Logger
{
	public static final int LEVEL_VERBOSE = 0;
	public static final int LEVEL_DEBUG  = 1;
	public static final int LEVEL_INFO  = 2;
	public static final int LEVEL_WARNING  = 3;
	public static final int LEVEL_ERROR  = 4;
	
	/**
	 * Defaults to errors only, so until setLevel is called only e() reaches the log.
	 */
	private static int mLogLevel = LEVEL_ERROR;
	private static String mLogTag = "Sylarix GPlay Game Services";

	/**
	 * Clamps out-of-range input into 0..4: 7 becomes LEVEL_ERROR and -2 becomes LEVEL_VERBOSE.
	 */
	public static void setLevel(int lvl) {
		if (lvl > LEVEL_ERROR) {
			lvl = LEVEL_ERROR;
		} else if (lvl < LEVEL_VERBOSE) {
			lvl = LEVEL_VERBOSE;
		}

		mLogLevel = lvl;
	}

	public static void setTag(String tag) {
		
	}
	
	public static void v(final String msg){
		if (mLogLevel <= LEVEL_VERBOSE){
			Log.v(mLogTag, msg);
		}
	}
	
	public static void d(final String msg){
		if (mLogLevel <= LEVEL_DEBUG){
			Log.d(mLogTag, msg);
		}
	}
	
	public static void i(final String msg){
		if (mLogLevel <= LEVEL_INFO){
			Log.i(mLogTag, msg);
		}
	}
	
	public static void w(final String msg){
		if (mLogLevel <= LEVEL_WARNING){
			Log.w(mLogTag, msg);
		}
	}
	
	public static void e(final String msg){
		if (mLogLevel <= LEVEL_ERROR){
			Log.e(mLogTag, msg);
		}
	}
}
