/*
 * Stand-in for the native engine's side of GPlayGameServicesClient: the game info is loaded once
 * the engine has received nOnCreate, the "GPGS" offsets are kept per id, and the engine's own
 * achievement progress is what the run playing the engine set in Engine (0 otherwise).
 */
package stubs.engine;

import com.sylarix.gplayservices.GPlayGameServicesClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPlayGameServicesClient.class)
public class ShadowGPlayGameServicesClient {
    @Implementation
    protected int GetAchievementProgress(String idAchievement) {
        Engine.record("GetAchievementProgress", idAchievement);
        return Engine.achievementProgress(idAchievement);
    }

    @Implementation
    protected int IsGameInfoLoaded() {
        Engine.record("IsGameInfoLoaded");
        return Engine.count("nOnCreate") > 0 ? 1 : 0;
    }

    @Implementation
    protected void SetAchievementProgressGameInfo(String idAchievement, int keys) {
        Engine.record("SetAchievementProgressGameInfo", idAchievement, keys);
        Engine.setGameInfo(idAchievement, keys);
    }

    @Implementation
    protected int GetAchievementProgressGameInfo(String idAchievement) {
        Engine.record("GetAchievementProgressGameInfo", idAchievement);
        return Engine.gameInfo(idAchievement);
    }
}
