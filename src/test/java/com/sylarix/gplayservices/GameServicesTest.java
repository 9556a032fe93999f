/*
 * Drives the game's Google Play Games and Google+ bridge under Robolectric and checks it through
 * the calls that the Engine class records from the native side. Each test sets up the server
 * first, either the achievements with Achievements.define or the sign-in outcome with
 * GoogleApiClient.failConnections. It then starts the game through GameRun and reads both the
 * achievement objects and Engine's call log. Sign-in reaches the engine as GameCenterAuthChanged
 * with the player id, or with an empty id when it fails. Server state and the VectorAchievements
 * queue are static and shared, so resetServer restores them after every test.
 */
package com.sylarix.gplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;
import com.sylarix.barnyarn.GameActivity;
import com.sylarix.barnyarn.GameGLSurfaceView;
import com.sylarix.barnyarn.GameRun;
import com.sylarix.barnyarn.SylarixGPlayGameServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.engine.Engine;
import stubs.gl.ShadowGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    /**
     * Runs after every test because the connection failure, the defined achievements and the
     * VectorAchievements queue are static and would otherwise leak into the next test;
     * failConnections(null) lets connections succeed again.
     */
    @After
    public void resetServer() {
        GoogleApiClient.failConnections(null);
        Achievements.define();
        GPlayGameServicesClient.VectorAchievements.clear();
    }

    @Test
    public void firstFramesSignInAndTheEngineUsesAchievements() {
        // Both start revealed with zero steps, so any later step count or unlocked state can only
        // come from the calls below.
        Achievement steps = new Achievement("steps", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 0);
        Achievement star = new Achievement("star", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0);
        Achievements.define(steps, star);
        // Starting the game is enough to sign in: the first frames connect, and the engine
        // receives the player id.
        GameRun run = GameRun.start();
        assertTrue(Engine.received("GameCenterAuthChanged(player-1)"));
        assertEquals("player-1", SylarixGPlayGameServices.getPlayerID());

        SylarixGPlayGameServices.unlockAchievement("star");
        // Fractional progress is cut to whole steps: 3.9 ends as 3 steps on the server.
        SylarixGPlayGameServices.setAchievementProgress("steps", 3.9f);
        assertEquals(Achievement.STATE_UNLOCKED, star.getState());
        assertEquals(3, steps.getCurrentSteps());

        // Queued progress waits for the next sign-in (the game back on screen).
        SylarixGPlayGameServices.setAchievementProgressVec("steps", 0f, 5);
        // Stopping the game must not apply the queued value, so the steps stay at 3 while the
        // activity is off screen.
        run.controller.pause().stop();
        assertEquals(3, steps.getCurrentSteps());
        run.controller.start().resume();
        // Idling lets the reconnection finish; the second GameCenterAuthChanged marks the new
        // sign-in, after which the queued 5 is applied.
        GameRun.idle();
        assertEquals(2, Engine.count("GameCenterAuthChanged"));
        assertEquals(5, steps.getCurrentSteps());

        SylarixGPlayGameServices.showAchievements();
        assertTrue(SylarixGPlayGameServices.getIsScreenAchievements());
        // The achievements screen is started for result with request code 5000, and only
        // delivering that result clears the screen flag.
        ShadowActivity.IntentForResult screen = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(5000, screen.requestCode);
        shadowOf(run.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertFalse(SylarixGPlayGameServices.getIsScreenAchievements());
    }

    @Test
    public void signInBeforeGameInfoIsRepeatedFromAFrameAndSyncsAchievements() {
        // Recorded calls and progress are cleared first so the counts below see only this test;
        // each engine value is later compared with the server steps set just after.
        Engine.clear();
        Engine.setAchievementProgress("behind", 7);
        Engine.setAchievementProgress("ahead", 2);
        Engine.setAchievementProgress("done", 100);
        Achievement behind = new Achievement("behind", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 4);
        Achievement ahead = new Achievement("ahead", Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, 5);
        Achievement done = new Achievement("done", Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0);
        Achievements.define(behind, ahead, done);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The engine asks for sign-in before its first frame has created the game info.
        GameGLSurfaceView.jInitGPG();
        GameRun.idle();
        assertEquals(0, Engine.count("GameCenterAuthChanged"));

        // One frame loads the game info, and the pending sign-in is then retried from a frame.
        ShadowGLSurfaceView.drawFrames(activity.getGLView(), 1);
        GameRun.idle();
        assertTrue(Engine.received("GameCenterAuthChanged(player-1)"));
        // Per achievement: behind (engine 7, server 4) raises the server to 7; ahead (engine 2,
        // server 5) keeps the server at 5 and stores 2 - 5 = -3 as game info under the id with
        // GPGS appended; done (engine 100) unlocks the standard achievement.
        assertEquals(7, behind.getCurrentSteps());
        assertEquals(5, ahead.getCurrentSteps());
        assertTrue(Engine.received("SetAchievementProgressGameInfo(aheadGPGS, -3)"));
        assertEquals(Achievement.STATE_UNLOCKED, done.getState());
        // While the negative offset is kept, progress goes to the game info, not to the server.
        SylarixGPlayGameServices.setAchievementProgress("ahead", 6f);
        assertEquals(5, ahead.getCurrentSteps());
        assertTrue(Engine.received("SetAchievementProgressGameInfo(aheadGPGS, 6)"));
    }

    @Test
    public void failedSignInGivesNoPlayerAndShowAuthResolvesIt() {
        // Every connection fails with a result carrying a sign-in intent, so the game starts
        // signed out.
        GoogleApiClient.failConnections(new ConnectionResult(4, new Intent("sign-in")));
        GameRun run = GameRun.start();
        // A failed sign-in still notifies the engine, with an empty player id.
        assertTrue(Engine.received("GameCenterAuthChanged()"));
        assertEquals("", SylarixGPlayGameServices.getPlayerID());

        // The player signs in from the game: the sign-in screen comes back through request 9001.
        assertFalse(SylarixGPlayGameServices.showAuth());
        ShadowActivity.IntentForResult screen = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(9001, screen.requestCode);
        // Connections must succeed again before the result arrives, because delivering RESULT_OK
        // for request 9001 reconnects.
        GoogleApiClient.failConnections(null);
        shadowOf(run.activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(Engine.received("GameCenterAuthChanged(player-1)"));
        // Once connected, showAuth returns true.
        assertTrue(SylarixGPlayGameServices.showAuth());
    }

    @Test
    public void googlePlusLogsInListsFriendsAndLogsOut() {
        // The first person is the signed-in user; the other two come back as friends, and bob has
        // no names and no picture.
        People.setPeople(new Person("me", "Me", "Mia", null),
                new Person("ann", "Ann B", "Ann", "https://pics.invalid/ann.jpg?sz=50"),
                new Person("bob", null, null, null));
        GPlusClient plus = new GPlusClient(GameRun.start().activity);
        // showAuth returns false here, while login and the user's info, sent by id, have already
        // reached the engine.
        assertFalse(plus.showAuth());
        assertTrue(Engine.received("__OnLogin()"));
        assertTrue(Engine.received("__OnGPUserInfo(me)"));

        plus.RequestFriendsInformation();
        GameRun.idle();
        // The engine receives a friends buffer with a count of 2.
        assertTrue(Engine.received("__OnGPFriendsInfo(2)"));
        assertEquals("Ann", plus.GetFriendName("ann"));
        assertEquals("Ann B", plus.GetFriendDisplayName("ann"));
        // The picture URL's size parameter is rewritten from sz=50 to sz=150.
        assertEquals("https://pics.invalid/ann.jpg?sz=150", plus.GetFriendDisplayNamePicUrl("ann"));
        // A missing name or picture comes back as an empty string.
        assertEquals("", plus.GetFriendName("bob"));
        assertEquals("", plus.GetFriendDisplayNamePicUrl("bob"));

        plus.LogOut();
        assertTrue(Engine.received("__OnLogout()"));
        // After logout the friend data is gone, so lookups return empty strings.
        assertEquals("", plus.GetFriendDisplayName("ann"));
    }
}
