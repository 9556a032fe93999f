/*
 * Stand-in for the native engine's side of GameJNI (crash handler set-up and movie events): each
 * native call is kept by Engine.
 */
package stubs.engine;

import com.sylarix.barnyarn.GameJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameJNI.class)
public class ShadowGameJNI {
    @Implementation
    protected static void nSetUpHockeyApp(String filesPath) {
        Engine.record("nSetUpHockeyApp", filesPath);
    }

    @Implementation
    protected static void nOnMovieFinish() {
        Engine.record("nOnMovieFinish");
    }

    @Implementation
    protected static void nOnMovieSkip() {
        Engine.record("nOnMovieSkip");
    }

    @Implementation
    protected static void nCrash() {
        Engine.record("nCrash");
    }
}
