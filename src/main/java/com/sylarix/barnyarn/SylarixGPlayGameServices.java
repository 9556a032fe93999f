/*
 * Static front for game-service calls (sign-in, achievements, player ID) that forwards each call
 * to a listener supplied through setListener. With no listener set, every query returns a default
 * (false or an empty string) and every action does nothing, so callers can use it before any
 * listener exists. onCreate stores the activity and its application context in static fields.
 */
package com.sylarix.barnyarn;

import android.content.Context;

public class SylarixGPlayGameServices {
	/**
	 * Implemented by whatever supplies the game-service logic; its methods match the static
	 * forwarding methods below.
	 */
	public interface SylarixGPlayGameServicesListener {
		public boolean showAuth();
		public boolean getIsScreenAchievements();
		public void setIsScreenAchievements(boolean val);
		public String getPlayerID();
		public void setAchievementProgress(String id, float value);
		public void setAchievementProgressVec(String id, float value, int p);
		public void unlockAchievement(String id);
		public void showAchievements();
	}

	private static GameActivity mActivity = null;
	private static Context mContext = null;
	private static SylarixGPlayGameServicesListener mListener = null;
	
	public static void onCreate(GameActivity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}
	public static void setListener(SylarixGPlayGameServicesListener listener) {
		mListener = listener;
	}
	
	public static boolean showAuth() {
		if ( mListener != null ) return mListener.showAuth();
		return false;
	}
	public static boolean getIsScreenAchievements() {
		if ( mListener != null ) return mListener.getIsScreenAchievements();
		return false;
	}
	public static void setIsScreenAchievements(boolean val) {
		if ( mListener != null ) mListener.setIsScreenAchievements(val);
	}
	public static String getPlayerID() {
		if ( mListener != null ) return mListener.getPlayerID();
		// An empty string stands for no player when no listener is set.
		return "";
	}
	public static void setAchievementProgress(String id, float value) {
		if ( mListener != null ) mListener.setAchievementProgress(id, value);
	}
	public static void setAchievementProgressVec(String id, float value, int p) {
		if ( mListener != null ) mListener.setAchievementProgressVec(id,value, p);
	}
	public static void unlockAchievement(String id) {
		if ( mListener != null ) mListener.unlockAchievement(id);
		return;
    }
	public static void showAchievements() {
		// Achievements are shown only when the listener's showAuth call returns true.
		if ( mListener != null && mListener.showAuth())
			mListener.showAchievements();
		return;
    }
}
