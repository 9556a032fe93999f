/*
 * Stand-in for Google Play services' achievements service. It keeps the achievements that the run
 * playing the server defines (define): load returns a copy of each, unlock and setSteps change them.
 * Like the service, steps never go down, and ids it does not know are ignored.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    private static final Map<String, Achievement> sServer = new LinkedHashMap<String, Achievement>();

    /** Run side: the server's achievements from now on (none when called without any). */
    public static void define(Achievement... achievements) {
        sServer.clear();
        for (Achievement achievement : achievements) {
            sServer.put(achievement.getAchievementId(), achievement);
        }
    }

    private static Achievement find(GoogleApiClient client, String id) {
        if (!client.hasConnectedApi(Games.API)) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return id == null ? null : sServer.get(id);
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        find(client, null);
        final List<Achievement> copies = new ArrayList<Achievement>();
        for (Achievement a : sServer.values()) {
            copies.add(new Achievement(a.getAchievementId(), a.getType(), a.getState(), a.getCurrentSteps()));
        }
        final AchievementBuffer buffer = new AchievementBuffer(copies);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        Achievement achievement = find(client, id);
        if (achievement != null) achievement.mState = Achievement.STATE_UNLOCKED;
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = find(client, id);
        if (achievement != null) achievement.mCurrentSteps = Math.max(achievement.mCurrentSteps, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        find(client, null);
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
