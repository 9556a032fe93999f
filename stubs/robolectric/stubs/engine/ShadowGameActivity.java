/*
 * Stand-in for the native engine's side of GameActivity: the sign-in result that the engine gets
 * through GameCenterAuthChanged is kept by Engine.
 */
package stubs.engine;

import com.sylarix.barnyarn.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    @Implementation
    protected static void GameCenterAuthChanged(String userId) {
        Engine.record("GameCenterAuthChanged", userId);
    }
}
