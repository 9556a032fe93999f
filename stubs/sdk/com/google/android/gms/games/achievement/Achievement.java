/*
 * Stand-in for Google Play services' Achievement: one achievement as the games service keeps it.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final int mType;
    int mState;
    int mCurrentSteps;

    public Achievement(String id, int type, int state, int currentSteps) {
        mId = id;
        mType = type;
        mState = state;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
