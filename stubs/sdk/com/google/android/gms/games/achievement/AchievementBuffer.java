/*
 * Stand-in for Google Play services' AchievementBuffer: the achievements that a load returned.
 */
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AchievementBuffer extends DataBuffer<Achievement> {
    AchievementBuffer(List<Achievement> achievements) {
        super(achievements);
    }
}
